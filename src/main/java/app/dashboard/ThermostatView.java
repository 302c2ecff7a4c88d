/*
 * Dashboard tile for a thermostat device, showing a blurred thumbnail, its name, the target
 * temperature, a mode status icon and up/down arrows. bind looks up the child views, stores the
 * device, its thermostat controller and a lifecycle owner, wires the listeners and draws the
 * current state. After that, bus events for this device or its connection redraw the tile. Tapping
 * the thumbnail toggles an adjusting mode that slides the arrows and temperature into view and
 * collapses again after a timer. The arrows step the target temperature within the unit's limits.
 */
package app.dashboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsLogger;
import c.i.a.async.TaskManager;
import app.colors.FirmwareUpdateState;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.units.TemperatureUnit;

import com.cyritro.ui.view.BitmapBlur;
import com.cyritro.ui.view.IDevProgressBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.ThermostatController;
import com.miraro.connected.device.ThermostatDisplay;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentProduct;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.AutoRepeatTouchListener;

public class ThermostatView extends RelativeLayout implements Filter
{

    private ImageView ringImageView, thumbnailImageView, iotImageView;
    private FrameLayout thermostatFrameLayout, temperatureFrameLayout;
    private TextView temperatureTextView;
    private ImageView upImageView, downImageView, statusIconView;

    private AbstractDevice device;
    /**
     * Null when the device has no thermostat controller; then the UI draws as offline and the
     * arrows do nothing.
     */
    private ThermostatController thermostat;

    private BaseLifecycleFragment lifecycleOwner;

    /**
     * True while the arrows are expanded; flipped by thumbnail taps and cleared by collapse.
     */
    private boolean adjusting = false;

    /**
     * Pending collapse task; each tap removes the previous one before posting a new one, and
     * detaching removes it.
     */
    private Runnable resetRunnable;

    /**
     * The device whose name observer is registered.
     */
    private AbstractDevice nameObservedDevice;


    public ThermostatView(Context context)
    {
        super(context);
        inflate(getContext(), R.layout.view_dashboard_thermostat, this);
    }


    /**
     * Must run before bus events arrive, since accept and refresh read device and thermostat; the
     * arrow listeners exist from construction but act only once thermostat is set.
     */
    public void bind(AbstractDevice device, BaseLifecycleFragment lifecycleOwner)
    {
        thumbnailImageView = findViewById(R.id.thumbnailImageView);
        downImageView = findViewById(R.id.downImageView);
        upImageView = findViewById(R.id.upImageView);
        ringImageView = findViewById(R.id.ringImageView);

        iotImageView = findViewById(R.id.iotImageView);
        statusIconView = findViewById(R.id.thermostatStatusIconView);
        temperatureTextView = findViewById(R.id.temperatureTextView);
        thermostatFrameLayout = findViewById(R.id.thermostatFrameLayout);
        temperatureFrameLayout = findViewById(R.id.temperatureFrameLayout);

        this.device = device;
        this.lifecycleOwner = lifecycleOwner;
        this.thermostat = device.getThermostatController();

        if (device.hasCachedImage()) AnalyticsLogger.trackViewShown(thumbnailImageView);
        device.getRectangleImageLiveData().observe(this.lifecycleOwner, this::setThumbnailBlurred);
        thumbnailImageView.setOnClickListener(this::onThermostatClicked);
        // The same AutoRepeatTouchListener handles both touch and key input for each arrow.
        downImageView.setOnTouchListener(decreaseListener);
        downImageView.setOnKeyListener(decreaseListener);
        upImageView.setOnTouchListener(increaseListener);
        upImageView.setOnKeyListener(increaseListener);

        bindName();

        updateProgress();
        bindReachability();
        updateThermostatUi();
    }


    @Override
    public boolean accept(Event2 event)
    {
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);

        // Matched by identity against this tile's device; mode and target changes only redraw the
        // temperature area.
        if (productEvent != null && eventDevice == device)
        {
            switch (productEvent)
            {
                case THERMO_CURRENT_HEATING_COOLING_STATE_CHANGED:
                case THERMO_TARGET_TEMP_CHANGED:
                    updateThermostatUi();
                    break;
            }
        }

        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        ProductDevice connection = (ProductDevice) event.getParamOfType(ProductDevice.class);
        // Connection events rebind the name, progress, reachability and thermostat UI together.
        if (deviceEvent != null && connection == device.getConnection())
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
        // Drops a pending collapse so it does not run after the view has left the window.
        TaskManager.getScheduler().remove(resetRunnable);
    }


    private void refresh()
    {
        bindName();
        updateProgress();
        bindReachability();
        updateThermostatUi();
    }


    private void animateThermostat(boolean show)
    {
        // Offsets come from the down arrow's current layout. For example, a bottom of 120 moves
        // the frame down by 60, and a down-arrow y of 80 moves the up arrow by -80 and the down
        // arrow by +80.
        int thermoTarget = downImageView.getBottom() / 2;
        float upTranslation = downImageView.getY() * -1;
        float downTranslation = downImageView.getY();
        ObjectAnimator thermoScroll = ObjectAnimator.ofFloat(thermostatFrameLayout,
                "translationY",
                show ? thermoTarget : 0);
        thermoScroll.setDuration(300);
        // The temperature fades in when showing and out when hiding, over 100 ms, while the slides
        // take 300 ms.
        ValueAnimator temperatureFade = show ? ValueAnimator.ofFloat(0, 1) : ValueAnimator.ofFloat(1, 0);
        temperatureFade .setInterpolator(new AccelerateInterpolator());
        temperatureFade .setDuration(100);
        temperatureFade .addUpdateListener(this::updateTemperatureAlpha);

        ObjectAnimator upAnimator = ObjectAnimator.ofFloat(upImageView,
                "translationY", show ? upTranslation : 0);
        upAnimator.setDuration(300);

        ObjectAnimator downAnimator = ObjectAnimator.ofFloat(downImageView, "translationY", show ? downTranslation : 0);
        // When showing, the 300 ms delay makes the down arrow start as the frame slide ends, even
        // though it is grouped with that slide.
        downAnimator.setStartDelay(show ? 300 : 0);
        downAnimator.setDuration(300);

        AnimatorSet set = new AnimatorSet();
        if (show)
        {
            // Show order: the frame slide and the delayed down arrow run together, then the fade
            // and the up arrow start after the slide.
            set.play(thermoScroll).before(temperatureFade).before(upAnimator).with(downAnimator);
        }
        else
        {
            // Hide order reverses this: both arrows return to 0 together, then the fade and the
            // frame slide run after them.
            set.play(downAnimator).with(upAnimator).before(temperatureFade).before(thermoScroll);
        }
        set.start();
    }


    private void updateTemperatureAlpha(ValueAnimator animation)
    {
        temperatureFrameLayout.setAlpha((float) animation.getAnimatedValue());
    }


    private void openProduct(View view)
    {
        AnalyticsLogger.logProductOpened(device.getConnection());
        NavigationController.getInstance().showFragmentOverlap(FragmentProduct.createDeviceFragment(device));
    }


    private void setThumbnailBlurred(Bitmap smallBitmap)
    {
        Bitmap blurredBitmap = BitmapBlur.blur(smallBitmap, 30);
        this.thumbnailImageView.setImageBitmap(blurredBitmap);
    }


    private void collapse()
    {
        // Always collapses, whatever the current state; this is what the timer runs.
        adjusting = false;
        animateThermostat(adjusting);
    }


    private void onThermostatClicked(View view)
    {
        if (!device.getConnection().isReachable())
        {
            // You don't do anything if the product isn't reachable
            return;
        }
        // A missing controller does not block the toggle; only a controller in Off mode does.
        if (thermostat != null)
        {
            ThermostatController.ThermostatMode thermoState = thermostat.getState();
            thermostat.getState();
            if (thermoState == ThermostatController.ThermostatMode.Off)
            {
                // You don't do anything if the thermostat is off
                return;
            }
        }
        // Each tap flips the state and posts collapse again with a delay of 5000, replacing any
        // earlier one. A tap that collapses still posts the timer, which then just re-applies the
        // collapsed positions.
        adjusting = !adjusting;
        TaskManager.getScheduler().remove(resetRunnable);
        resetRunnable = this::collapse;
        animateThermostat(adjusting);

        TaskManager.getScheduler().postDelayed(resetRunnable, 5000);
    }


    private void onReachabilityClicked(View view)
    {
        // Marks a state callback as pending and delays reachability by 1000; discovery restarts
        // only when transports remain to try, and connect runs either way.
        device.getConnection().setPendingStateCallback(true);
        device.getConnection().delayReachability(1000);
        if (device.getConnection().getTransportsToTry().size() > 0)
        {
            DeviceManager.getInstance().restartDiscovery();
        }

        device.getConnection().connect();
    }


    private void bindName()
    {
        TextView nameTextView = findViewById(R.id.nameTextView);
        // Registers the name observer once per device, so refreshes do not stack observers on the
        // same LiveData.
        if (nameObservedDevice != device)
        {
            nameObservedDevice = device;
            device.getCustomNameLiveData().observe(lifecycleOwner, customName -> {
                nameTextView.setText(customName);
            });
        }
        nameTextView.setOnClickListener(this::openProduct);
    }


    private void updateProgress()
    {
        IDevProgressBar progressBar = findViewById(R.id.progressBar);
        // Visible while connecting or during a firmware install.
        progressBar.setVisibility(
                device.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Connecting ||
                        device.getConnection().getFirmwareStatus() == FirmwareUpdateState.Installing ?
                        VISIBLE : GONE);
    }


    private void bindReachability()
    {
        ImageView reachabilityImageView = findViewById(R.id.reachabilityImageView);

        iotImageView.setVisibility(GONE);

        // Shown only when the device is unreachable and not installing firmware, so it never
        // appears together with the progress bar.
        reachabilityImageView.setVisibility(device.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Unreachable
                && device.getConnection().getFirmwareStatus() != FirmwareUpdateState.Installing
                ? VISIBLE : GONE);
        reachabilityImageView.setOnClickListener(this::onReachabilityClicked);
    }


    private void updateThermostatUi()
    {
        // Offline means unreachable beyond the grace, or no controller. Offline hides the text and
        // the icon, dims the thumbnail to 0.25 and tints the ring gray instead of purple.
        boolean isOnline = device.getConnection().isReachableWithGrace() && thermostat != null;
        temperatureTextView.setVisibility(isOnline ? VISIBLE : GONE);
        statusIconView.setVisibility(isOnline ? VISIBLE : GONE);
        thumbnailImageView.setAlpha(isOnline ? 1.0f : 0.25f);
        // SRC_IN replaces the ring image's colours with the tint while keeping its shape.
        ringImageView.setColorFilter(new PorterDuffColorFilter(
                ContextCompat.getColor(getContext(), isOnline ?
                        R.color.purple : R.color.medium_dark_gray),
                PorterDuff.Mode.SRC_IN));

        if (thermostat != null)
        {
            ThermostatController.ThermostatMode state = thermostat.getState();
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();
            float targetTemp = thermostat.getTargetTemp();

            // When online, Off mode swaps the temperature for the status icon; when offline, both
            // stay hidden from the step above.
            if (isOnline)
            {
                statusIconView.setVisibility(state == ThermostatController.ThermostatMode.Off ?
                        VISIBLE : GONE);
                temperatureTextView.setVisibility(state == ThermostatController.ThermostatMode.Off ?
                        GONE : VISIBLE);
            }

            // Set whether or not the text is visible; the colour comes from the current mode.
            temperatureTextView.setText(thermostat.getTargetTempText());
            temperatureTextView.setTextColor(state.getTextColor());

            // Dim the arrow that can't go any further
            boolean atMinTemp = targetTemp == tempUnit.getMinTemp();
            // Uses exact float equality: a target of 5.0 against a minimum of 5.0 tints the down
            // arrow with primary_background_with_transparency, while any other value clears it
            // with a transparent tint.
            downImageView.setColorFilter(AppUtils.getAppColor(atMinTemp ?
                    R.color.primary_background_with_transparency : R.color.transparent));

            boolean atMaxTemp = targetTemp == tempUnit.getMaxTemp();
            upImageView.setColorFilter(AppUtils.getAppColor(atMaxTemp ?
                    R.color.primary_background_with_transparency : R.color.transparent));
        }
    }


    /**
     * Built at construction, before bind sets thermostat, so clicks before bind return early. Only
     * when the target is above the minimum does it lower the target by the unit's decrement for
     * the current value (21.0 with a step of 0.5 gives 20.5), then turn on the device display.
     */
    private final AutoRepeatTouchListener decreaseListener = new AutoRepeatTouchListener(new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (thermostat == null) return;
            ThermostatDisplay display = device.getDisplay();
            float targetTemp = thermostat.getTargetTemp();
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();

            if (targetTemp > thermostat.getTempUnits().getMinTemp())
            {
                thermostat.setTargetTemperature(targetTemp -
                                                tempUnit.getDecrement(targetTemp));
                // The display is turned on only when the target was changed.
                display.turnOn();
            }

            // Redraws even when no step was taken, so the arrow dimming stays in step with the
            // limit.
            updateThermostatUi();
        }
    });

    /**
     * Mirror of the decrease listener: while below the maximum it raises the target by the unit's
     * increment (20.5 with a step of 0.5 gives 21.0) and turns on the display; it always redraws.
     */
    private final AutoRepeatTouchListener increaseListener = new AutoRepeatTouchListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (thermostat == null) return;
            ThermostatDisplay display = device.getDisplay();
            float targetTemp = thermostat.getTargetTemp();
            TemperatureUnit tempUnit = device.getThermostatController().getTempUnits();

            if (targetTemp < thermostat.getTempUnits().getMaxTemp())
            {
                thermostat.setTargetTemperature(targetTemp +
                                                tempUnit.getIncrement(targetTemp));
                display.turnOn();
            }

            updateThermostatUi();
        }
    });


}
