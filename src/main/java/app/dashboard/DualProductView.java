/*
 * Dashboard tile that shows one product in its top half and a related SmartFan or SmartFanLight in
 * its bottom half. Each half has its own type icon, on/off toggle, ring, progress bar and
 * reachability icon. bindProduct must be called first: it picks the fan device, looks up the child
 * views, takes each device's primary on/off control and runs the initial binding. While attached,
 * the view is registered on the EventBus, and events about the top product redraw both halves
 * through refreshProductViews. Click handlers flip the controls or retry connections.
 */
package app.dashboard;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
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
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.OnOffControl;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.SmartFan;
import com.miraro.connected.device.SmartFanLight;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.product.FragmentProduct;

public class DualProductView extends RelativeLayout implements Filter {

    private ViewProductType topProductTypeView;
    private ViewProductType botProductTypeView;
    private AppCompatImageView topRingView;//purpleRingImageViewTop(ViewId)
    private AppCompatImageView botRingView;//purpleRingImageViewBot(ViewId)
    private AppCompatImageView thumbnailView;//thumbnailImageView(ViewId)
    private AppCompatImageView iotView;//iotImageView(ViewId)
    private FrameLayout topToggle;//toggleSwitchTop(ViewId)
    private FrameLayout botToggle;//toggleSwitchBot(ViewId)
    private AbstractDevice product;
    /**
     * Set in bindProduct to a related SmartFan or SmartFanLight. bindProduct dereferences it
     * straight away, so the product must have one.
     */
    private AbstractDevice fanProduct;
    /**
     * Primary on/off controls of the two devices. Either may be null, which hides that half's type
     * view and makes its toggle ignore clicks.
     */
    private OnOffControl topState;
    private OnOffControl botState;
    /**
     * Owner for the LiveData observers on the name and the image; it must be set before
     * bindNameViews or bindThumbnailAndToggles runs.
     */
    private BaseLifecycleFragment lifecycleOwner;

    public DualProductView(Context context) {
        super(context);
        inflate(getContext(), R.layout.view_dashboard_dual_product, this);
    }

    /**
     * Redraws state after events. Unlike bindProduct, it does not rebind the thumbnail observer or
     * the toggle listeners.
     */
    private void refreshProductViews() {
        bindNameViews();
        updateProgressBars();
        setViewProductType(false);
        updateReachabilityIcons();
    }

    private void onNameClicked(View view) {
        AnalyticsLogger.logDeviceOpened(product);
        NavigationController.getInstance().showFragmentOverlap(FragmentProduct.createDeviceFragment(product));
    }

    private void setThumbnail(Bitmap bitmap) {
        // The bitmap is blurred with radius 30 before it is displayed.
        Bitmap blurred = BitmapBlur.blur(bitmap, 30);
        thumbnailView.setImageBitmap(blurred);
    }

    private void onTopToggleClicked(View view) {
        // Clicks are ignored while the top product's connection is unreachable or while it has no
        // on/off control.
        if (!product.getConnection().isReachable() || topState == null)
            return;
        topState.setOn(!topState.isOn());
        // The rings animate toward the state just set.
        animateRings(topState.isOn(), true, topToggle, topRingView);
    }

    private void onBottomToggleClicked(View view) {
        // The bottom half checks fanProduct's own connection, not the top product's.
        if (!fanProduct.getConnection().isReachable() || botState == null)
            return;

        botState.setOn(!botState.isOn());
        animateRings(botState.isOn(), true, botToggle, botRingView);
    }

    private void onTopReachabilityClicked(View view) {
        // Marks a state callback as pending and delays reachability by 1000. Discovery is
        // restarted only when the connection has transports to try; connect is then called either
        // way.
        product.getConnection().setPendingStateCallback(true);
        product.getConnection().delayReachability(1000);
        if (product.getConnection().getTransportsToTry().size() > 0) {
            DeviceManager.getInstance().restartDiscovery();
        }
        product.getConnection().connect();
    }

    private void onBottomReachabilityClicked(View view) {
        fanProduct.getConnection().setPendingStateCallback(true);
        fanProduct.getConnection().delayReachability(1000);
        if (fanProduct.getConnection().getTransportsToTry().size() > 0) {
            DeviceManager.getInstance().restartDiscovery();
        }
        fanProduct.getConnection().connect();
    }

    private void bindNameViews() {
        TextView nameView = findViewById(R.id.nameTextView);
        // Removing this owner's observers first keeps repeated refreshes from stacking several
        // name observers on the same LiveData.
        product.getCustomNameLiveData().removeObservers(lifecycleOwner);
        product.getCustomNameLiveData().observe(lifecycleOwner, nameView::setText);
        nameView.setOnClickListener(this::onNameClicked);
    }

    private void animateRings(boolean isOn, boolean animate, View v, View ring) {
        // Without animation the final alphas are set directly: the toggle overlay is 0.5 when off
        // and 0 when on, and the ring is 1 when on and 0 when off.
        if (!animate) {
            v.setAlpha(isOn ? 0.0f : 0.5f);
            ring.setAlpha(isOn ? 1.0f : 0.0f);
        } else {
            // Both fades run together for 500 ms on an accelerating curve, between the same end
            // values as the direct branch.
            ValueAnimator anim1 = isOn ? ValueAnimator.ofFloat(0.5f, 0.0f) : ValueAnimator.ofFloat(0.0f, 0.5f);
            anim1.setDuration(500);
            anim1.setInterpolator(new AccelerateInterpolator());
            anim1.addUpdateListener(valueAnimator -> v.setAlpha((float) valueAnimator.getAnimatedValue()));
            ValueAnimator anim2 = isOn ? ValueAnimator.ofFloat(0f, 1f) : ValueAnimator.ofFloat(1f, 0f);
            anim2.setDuration(500);
            anim2.setInterpolator(new AccelerateInterpolator());
            anim2.addUpdateListener(valueAnimator -> ring.setAlpha((float) valueAnimator.getAnimatedValue()));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(anim1, anim2);
            set.start();

        }
    }

    private void setViewProductType(boolean animate) {
        // A half's type view is visible only if its connection is reachable with grace and it has
        // an on/off control.
        topProductTypeView.setVisibility(product.getConnection().isReachableWithGrace() && topState != null ? VISIBLE : GONE);
        if (topState != null) {
            boolean on = topState.isOn();
            if (product.getProductType() == DeviceCategory.Other) {
                // For the Other category, the alternate image is chosen when the device has an
                // outlet feature.
                topProductTypeView.setUseAlternateImage(product.getOutletFeature() != null);
            }

            topProductTypeView.setProductCategory(product.getProductType());
            if (product.getBrightnessFeature() != null) {
                topProductTypeView.setBrightness((int) product.getBrightnessFeature().getBrightness());
            }
            topProductTypeView.setOnAnimated(on, animate);
            // The rings are always set here without animation, even when animate is true; only the
            // type view animates.
            animateRings(on, false, topToggle, topRingView);
        }

        botProductTypeView.setVisibility(fanProduct.getConnection().isReachableWithGrace() && botState != null ? VISIBLE : GONE);
        if (botState != null) {
            boolean on = botState.isOn();
            if (fanProduct.getProductType() == DeviceCategory.Other) {
                botProductTypeView.setUseAlternateImage(fanProduct.getOutletFeature() != null);
            }

            botProductTypeView.setProductCategory(fanProduct.getProductType());
            if (fanProduct.getBrightnessFeature() != null) {
                botProductTypeView.setBrightness((int) fanProduct.getBrightnessFeature().getBrightness());
            }
            botProductTypeView.setOnAnimated(on, animate);
            animateRings(on, false, botToggle, botRingView);
        }
    }

    private void bindThumbnailAndToggles() {
        if (product.hasCachedImage()) {
            AnalyticsLogger.trackViewShown(thumbnailView);
        }
        product.getRectangleImageLiveData().observe(lifecycleOwner, this::setThumbnail);
        topToggle.setOnClickListener(this::onTopToggleClicked);
        botToggle.setOnClickListener(this::onBottomToggleClicked);
    }

    private void updateProgressBars() {
        IDevProgressBar topProgress = findViewById(R.id.progressBarTop);
        IDevProgressBar botProgress = findViewById(R.id.progressBarBot);

        // The spinner shows while the device is connecting or while firmware is installing.
        topProgress.setVisibility(product.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Connecting
                || product.getConnection().getFirmwareStatus() == FirmwareUpdateState.Installing ? VISIBLE : GONE);

        botProgress.setVisibility(fanProduct.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Connecting
                || fanProduct.getConnection().getFirmwareStatus() == FirmwareUpdateState.Installing ? VISIBLE : GONE);
    }

    private void updateReachabilityIcons() {
        ImageView topReachabilityIcon = findViewById(R.id.reachabilityImageViewTop);
        ImageView botReachabilityIcon = findViewById(R.id.reachabilityImageViewBot);

        // The IoT icon is hidden on every refresh as well as in bindProduct.
        iotView.setVisibility(View.GONE);

        // The unreachable icon is hidden during a firmware install, so during an install the
        // progress bar shows in its place.
        topReachabilityIcon.setVisibility(product.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Unreachable &&
                product.getConnection().getFirmwareStatus() != FirmwareUpdateState.Installing ? VISIBLE : GONE);

        botReachabilityIcon.setVisibility(fanProduct.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Unreachable &&
                fanProduct.getConnection().getFirmwareStatus() != FirmwareUpdateState.Installing ? VISIBLE : GONE);

        topReachabilityIcon.setOnClickListener(this::onTopReachabilityClicked);
        botReachabilityIcon.setOnClickListener(this::onBottomReachabilityClicked);

    }

    @Override
    public boolean accept(Event2 event) {
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice device = event.getParamOfType(AbstractDevice.class);

        // Product events match by identity with the top device. Type or switch-service changes
        // redraw the type views with animation.
        if (productEvent != null && device == product) {
            switch (productEvent) {
                case PRODUCT_TYPE_CHANGED:
                case SWITCH_SERVICE_CHANGED:
                    setViewProductType(true);
                    break;
            }
        }

        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        ProductDevice productDevice = event.getParamOfType(ProductDevice.class);

        // Device events are matched only against the top product's connection, yet
        // refreshProductViews redraws both halves. Events on fanProduct's connection alone do not
        // match.
        if (deviceEvent != null && productDevice == product.getConnection()) {
            switch (deviceEvent) {
                case SWITCHED_TRANSPORT:
                case REACHABILITY_CHANGED:
                case STATE_EVENT:
                    refreshProductViews();
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }

    public void bindProduct(AbstractDevice device, BaseLifecycleFragment lifecycleOwner) {
        product = device;
        // If several related devices qualify, the last one in the list is kept.
        for (AbstractDevice rd : this.product.getRelatedDevices()) {
            if (rd instanceof SmartFan || rd instanceof SmartFanLight)
                fanProduct = rd;
        }

        thumbnailView = findViewById(R.id.thumbnailImageView);
        topRingView = findViewById(R.id.purpleRingImageViewTop);
        botRingView = findViewById(R.id.purpleRingImageViewBot);
        iotView = findViewById(R.id.iotImageView);
        topToggle = findViewById(R.id.toggleSwitchTop);
        botToggle = findViewById(R.id.toggleSwitchBot);
        topProductTypeView = findViewById(R.id.viewProductTypeTop);
        botProductTypeView = findViewById(R.id.viewProductTypeBot);

        // lifecycleOwner is assigned before the binders below, which observe LiveData with it.
        this.lifecycleOwner = lifecycleOwner;
        this.topState = product.getPrimaryControl();
        this.botState = fanProduct.getPrimaryControl();
        iotView.setVisibility(View.GONE);

        // The one-time thumbnail and toggle setup runs first, then the same steps as
        // refreshProductViews.
        bindThumbnailAndToggles();
        bindNameViews();

        updateProgressBars();
        setViewProductType(false);
        updateReachabilityIcons();

    }

}
