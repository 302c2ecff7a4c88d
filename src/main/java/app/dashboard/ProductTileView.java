/*
 * Dashboard tile for a single device, showing a blurred thumbnail, its name, a product-type
 * control, a progress bar and a reachability icon. bind stores the device, a lifecycle owner for
 * the LiveData observers and the device's on/off control, then runs each bind step. refresh
 * repeats those steps, except the thumbnail one, whenever a bus event names this device or its
 * connection. Tapping the thumbnail toggles power and animates the alpha, tapping the name opens
 * the product screen, and tapping the reachability icon starts a reconnect.
 */
package app.dashboard;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.analytics.AnalyticsLogger;
import app.colors.DeviceCategory;
import app.colors.FirmwareUpdateState;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.cyritro.ui.view.BitmapBlur;
import com.cyritro.ui.view.IDevProgressBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.OnOffControl;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.product.FragmentProduct;

public class ProductTileView extends RelativeLayout implements Filter
{

    private AppCompatImageView purpleRingImageView, thumbnailImageView, iotImageView;
    private ViewProductType productTypeView;
    /**
     * Null when the device has no on/off control; then thumbnail taps do nothing and the
     * product-type view stays hidden.
     */
    private OnOffControl powerState;
    private AbstractDevice product;
    /**
     * The device whose name observer has been registered; it is compared with product so that
     * refreshes do not add a second observer for the same device.
     */
    private AbstractDevice nameObservedProduct;

    private BaseLifecycleFragment lifecycleOwner;


    public ProductTileView(Context context)
    {
        super(context);
        inflate(getContext(), R.layout.view_dashboard_product_tile, this);
    }


    /**
     * Must be called before the tile receives bus events, because accept and every bind step read
     * product, powerState and lifecycleOwner.
     */
    public void bind(AbstractDevice device, BaseLifecycleFragment lifecycleOwner)
    {
        thumbnailImageView = findViewById(R.id.thumbnailImageView);
        purpleRingImageView = findViewById(R.id.purpleRingImageView);
        iotImageView = findViewById(R.id.iotImageView);
        productTypeView = findViewById(R.id.viewProductType);

        this.product = device;
        this.lifecycleOwner = lifecycleOwner;
        this.powerState = device.getOnOffControl();

        // The IoT icon is hidden here and again on every reachability bind.
        iotImageView.setVisibility(GONE);

        bindThumbnail();
        bindName();
        updateProgress();
        setViewProductType(false);
        bindReachability();
    }


    @Override
    public boolean accept(Event2 event)
    {
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice device = (AbstractDevice) event.getParamOfType(AbstractDevice.class);

        // Events are matched by identity against this tile's device, so events about other devices
        // are ignored; type or switch changes animate the product-type view.
        if (productEvent != null && device == product)
        {
            switch (productEvent)
            {
                case PRODUCT_TYPE_CHANGED:
                case SWITCH_SERVICE_CHANGED:
                    setViewProductType(true);
                    break;
            }
        }

        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        ProductDevice connection = (ProductDevice) event.getParamOfType(ProductDevice.class);
        // Device events are matched against the connection object; state, transport and
        // reachability changes rebind everything without animation.
        if (deviceEvent != null && connection == product.getConnection())
        {
            switch (deviceEvent)
            {
                case STATE_EVENT:
                case SWITCHED_TRANSPORT:
                case REACHABILITY_CHANGED:
                    refresh();
                    break;
            }
        }
        return false;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this);
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }


    /**
     * Skips bindThumbnail, because its image observer is already registered from bind.
     */
    private void refresh()
    {
        bindName();
        updateProgress();
        setViewProductType(false);
        bindReachability();
    }


    private void openProduct(View view)
    {
        AnalyticsLogger.logProductOpened(product.getConnection());
        NavigationController.getInstance().showFragmentOverlap(FragmentProduct.createDeviceFragment(product));
    }




    private void updateThumbnailAlpha(ValueAnimator animation)
    {
        // The animator was built with ofFloat, so its value is a boxed Float that is unboxed here.
        this.thumbnailImageView.setAlpha((float) animation.getAnimatedValue());
    }


    private void updateRingAlpha(ValueAnimator animation)
    {
        this.purpleRingImageView.setAlpha((float) animation.getAnimatedValue());
    }


    private void setThumbnailBlurred(Bitmap smallBitmap)
    {
        // Each bitmap that the image LiveData emits is run through BitmapBlur with 30, and only
        // the result is shown.
        Bitmap blurredBitmap = BitmapBlur.blur(smallBitmap, 30);
        this.thumbnailImageView.setImageBitmap(blurredBitmap);
    }



    private void onThumbnailClicked(View view)
    {
        if (!product.getConnection().isReachable())
        {
            // You don't do anything if the product isn't reachable
            return;
        }
        if (powerState == null)
        {
            return;
        }
        // Flips the control, then reads isOn back instead of reusing on, so the animation follows
        // what the control reports after setOn.
        boolean on = !powerState.isOn();
        powerState.setOn(on);
        setPowerState(powerState.isOn(), true);
    }


    private void onReachabilityClicked(View view)
    {
        // Reconnect sequence: mark a state callback as pending and delay reachability by 1000
        // before connecting. Discovery restarts only when the connection still has transports to
        // try, and connect is called either way.
        product.getConnection().setPendingStateCallback(true);
        product.getConnection().delayReachability(1000);
        if (product.getConnection().getTransportsToTry().size() > 0)
        {
            DeviceManager.getInstance().restartDiscovery();
        }

        product.getConnection().connect();
    }


    private void bindName()
    {
        TextView nameTextView = findViewById(R.id.nameTextView);
        // LiveData observers are not removed here, so this guard stops repeated refreshes from
        // stacking observers that all write to the same TextView.
        if (nameObservedProduct != product)
        {
            nameObservedProduct = product;
            product.getCustomNameLiveData().observe(lifecycleOwner, customName -> {
                nameTextView.setText(customName);
            });
        }
        // Reassigned on every call; setting the same listener again has no further effect.
        nameTextView.setOnClickListener(this::openProduct);
    }


    private void setPowerState(boolean on, boolean animated)
    {
        // Raw set image alpha without an animation
        if (!animated)
        {
            // Static alpha: on gives the thumbnail 1.0 and the ring 1.0, off gives the thumbnail
            // 0.25 and the ring 0.0, so the ring disappears when the device is off.
            thumbnailImageView.setAlpha(on ? 1.0f : 0.25f);
            purpleRingImageView.setAlpha(!on ? 0.0f : 1.0f);
            return;
        }

        // Use an animation instead
        ValueAnimator thumbnail = on ? ValueAnimator.ofFloat(0.25f, 1) : ValueAnimator.ofFloat(1, 0.25f);
        // The animated path covers the same range over 500 ms for both images; for example,
        // turning on fades the thumbnail from 0.25 to 1 and the ring from 0 to 1 together.
        thumbnail.setDuration(500);
        thumbnail.setInterpolator(new AccelerateInterpolator());
        thumbnail.addUpdateListener(this::updateThumbnailAlpha);

        ValueAnimator ring = on ? ValueAnimator.ofFloat(0.0f, 1.0f) : ValueAnimator.ofFloat(1, 0.0f);
        ring.setDuration(500);
        ring.setInterpolator(new AccelerateInterpolator());
        ring.addUpdateListener(this::updateRingAlpha);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(thumbnail, ring);

        set.start();
    }


    private void bindThumbnail()
    {
        // Analytics fires only when a cached image exists; the observer is registered either way.
        if (product.hasCachedImage()) AnalyticsLogger.trackViewShown(thumbnailImageView);

        product.getRectangleImageLiveData().observe(lifecycleOwner, this::setThumbnailBlurred);
        thumbnailImageView.setOnClickListener(this::onThumbnailClicked);
    }


    private void updateProgress()
    {
        IDevProgressBar progressBar = findViewById(R.id.progressBar);
        // The progress bar shows while connecting or while firmware installs; either condition
        // alone is enough.
        progressBar.setVisibility(
                product.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Connecting ||
                        product.getConnection().getFirmwareStatus() == FirmwareUpdateState.Installing ?
                        VISIBLE : GONE);
    }


    private void setViewProductType(boolean animated)
    {
        // The control shows only when the connection is reachable within its grace and the device
        // has an on/off control.
        productTypeView.setVisibility(product.getConnection().isReachableWithGrace() && powerState != null ?
                VISIBLE : GONE);

        if (powerState != null)
        {
            boolean on = powerState.isOn();
            // Devices of category Other switch to the alternate image when they expose an outlet
            // feature.
            if (product.getProductType() == DeviceCategory.Other)
            {
                productTypeView.setUseAlternateImage(product.getOutletFeature() != null);
            }

            productTypeView.setProductCategory(product.getProductType());
            if (product.getBrightnessFeature() != null)
            {
                // Cast to int for the view; any fractional part is dropped.
                productTypeView.setBrightness((int) product.getBrightnessFeature().getBrightness());
            }
            // Only the product-type view uses animated; the thumbnail and ring below always change
            // straight to their final values.
            productTypeView.setOnAnimated(on, animated);
            // Also set our thumbnail / ring image alpha
            setPowerState(on, false);
        }
    }


    private void bindReachability()
    {
        ImageView reachabilityImageView = findViewById(R.id.reachabilityImageView);

        iotImageView.setVisibility(GONE);

        // The icon shows only when the device is unreachable and no firmware install is running;
        // during an install the progress bar from updateProgress shows instead.
        reachabilityImageView.setVisibility(product.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Unreachable
                && product.getConnection().getFirmwareStatus() != FirmwareUpdateState.Installing
                ? VISIBLE : GONE);
        reachabilityImageView.setOnClickListener(this::onReachabilityClicked);
    }

}
