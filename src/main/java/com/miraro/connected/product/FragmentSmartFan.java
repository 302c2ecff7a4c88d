/*
 * Drives the control screen for a fan device that also has a dimmable light and a night light.
 * onCreateView looks up the views, binds each one from the device's fan controller, brightness
 * feature and night light feature, then attaches the tap zone and seek bar handlers. User input
 * flows from a click or seek bar handler into the device feature and the matching view at once.
 * accept rebinds the whole screen when the device reports SWITCH_SERVICE_CHANGED. The fields on
 * and speed hold the fan state that setPower, the speed seek bar handler and the tap zone colors
 * share.
 */
package com.miraro.connected.product;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.eventbus.Event2;
import app.colors.DeviceCategory;
import app.colors.FanSpeed;
import app.events.ProductEvent;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.BrightnessFeature;
import com.miraro.connected.device.FanController;
import com.miraro.connected.device.LightColorFeature;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.main.NavigationController;

/**
 * Instances must come from newInstance, because nightLight is assigned only there and every night
 * light binding and handler dereferences it.
 */
public class FragmentSmartFan extends FragmentProduct {
    private AppCompatImageView speedRing, lightRing;

    private ViewProductType speedProductType;
    private ViewProductType lightProductType;

    private ValueSeekBar speedSeekBar;
    private ValueSeekBar brightnessSeekBar;

    private FrameLayout tapZoneLow;
    private FrameLayout tapZoneMid;
    private FrameLayout tapZoneHigh;
    private View tapZoneLowLine;
    private View tapZoneMidLine;
    private View tapZoneHighLine;

    private LightColorFeature nightLight;

    /**
     * Last known fan power, written by setPower and bindFanSwitch and read by updateTapZoneColors
     * to pick the line color.
     */
    private boolean on = false;
    /**
     * Level shown by the speed seek bar; it starts at High and changes only in the speed handler
     * or when bindFanSwitch reads a running fan.
     */
    private FanSpeed speed = FanSpeed.High;

    private void openNightLight(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentNightLight.newInstance(device));
    }

    private void toggleNightLight(View v) {
        // Only the feature changes here; the night light view is redrawn when accept receives
        // SWITCH_SERVICE_CHANGED or NIGHTLIGHT_COLOR_CHANGED for this device.
        boolean on = !nightLight.isOn();
        nightLight.setOn(on);
    }

    private void setNightLightOn(CompoundButton v, boolean isChecked) {
        nightLight.setOn(isChecked);
    }

    private void togglePower(View v) {
        // The speed view's on state stands for the fan's current power, so a tap inverts whatever
        // is shown.
        setPower(!speedProductType.getOn());
    }

    private void fadeLightRing(View v) {
        BrightnessFeature light = device.getBrightnessFeature();
        light.setOn(!light.isOn());
        // Rebinding with animation fades the light ring in or out over 500 ms to match the new on
        // state.
        bindLight(true);
    }

    private void setSpeedLow(View v) {
        // The tap zones use 1, 3 and 5, each the first progress value the speed handler buckets
        // into Low, Medium and High.
        speedSeekBar.setValue(1);
    }

    private void setSpeedMid(View v) {
        speedSeekBar.setValue(3);
    }

    private void setSpeedHigh(View v) {
        speedSeekBar.setValue(5);
    }

    private void setupBrightnessSeekBar() {
        brightnessSeekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged2(int progress, boolean fromUser) {
                // Only user drags write to the device, so the programmatic setValue in bindLight
                // never sends a brightness back.
                if (fromUser) {
                    device.getBrightnessFeature().setBrightness(progress);
                    lightProductType.setBrightness(progress);
                    // Moving the slider shows the light as on immediately, without animation,
                    // whatever its earlier state.
                    lightProductType.setOnAnimated(true, false);
                }
            }

            @Override
            public void onStartTracking() {

            }
        });
    }

    private void setupSpeedSeekBar() {
        // Set before the listener is attached, so showing the current level does not run the
        // handler below.
        speedSeekBar.setValue(speed.getWeight());
        speedSeekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener() {
            @Override
            public void onProgressChanged2(int progress, boolean fromUser) {
                // Progress is bucketed in pairs: 1–2 Low, 3–4 Medium, 5–6 High; any other value
                // keeps the previous speed. A drag to 4, for example, selects Medium.
                switch (progress) {
                    case 1:
                    case 2:
                        speed = FanSpeed.Low;
                        break;
                    case 3:
                    case 4:
                        speed = FanSpeed.Medium;
                        break;
                    case 5:
                    case 6:
                        speed = FanSpeed.High;
                        break;
                }

                int percent = speed.getPercent();
                // The fan counts as on when the level's percent is nonzero, so a level whose
                // percent is 0 powers it off through setPower.
                on = percent != 0;
                // Snaps the bar to the chosen level's weight, so a drag to 4 settles at Medium's
                // position.
                speedSeekBar.setValue(speed.getWeight());
                speedProductType.startFanRotation(percent);
                // The speed goes to the device before setPower sends the on state and refreshes
                // the speed ring and tap zone lines.
                device.getFanController().setSpeed(percent);
                setPower(on);
            }

            @Override
            public void onStartTracking() {

            }
        });
    }

    private void bindNightLight(boolean animate) {
        // night light
        RelativeLayout relativeLayout = rootView.findViewById(R.id.nightLightRelativeLayout);
        relativeLayout.setOnClickListener(this::openNightLight);
        ViewProductType viewProductType = rootView.findViewById(R.id.nightLightViewProductType);
        // The icon is tinted with the night light's current color.
        viewProductType.setAllOnIconTint(nightLight.getColor(), true);
        viewProductType.setOnAnimated(nightLight.isOn(), animate);
        viewProductType.setOnClickListener(this::toggleNightLight);
    }

    private void bindNightLightSwitch() {
        SwitchCompat nightLightSwitch = rootView.findViewById(R.id.nightLightSwitch);
        boolean on = nightLight.isOn();
        nightLightSwitch.setChecked(on);
        nightLightSwitch.setOnCheckedChangeListener(this::setNightLightOn);
    }

    private void animateAlpha(boolean fadeIn, boolean animate, View view) {
        // Without animation the alpha jumps straight to fully visible or fully hidden.
        if (!animate) {
            view.setAlpha(fadeIn ? 1 : 0);
            return;

        }
        ValueAnimator alphaAnimation;
        if (fadeIn) {
            alphaAnimation = ValueAnimator.ofFloat(0f, 1f);
        } else {
            alphaAnimation = ValueAnimator.ofFloat(1f, 0f);
        }
        // A 500 ms fade on an accelerating curve; the update listener copies each animated value
        // into the view's alpha.
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.addUpdateListener(valueAnimator -> view.setAlpha((float) valueAnimator.getAnimatedValue()));
        AnimatorSet as = new AnimatorSet();
        as.playTogether(alphaAnimation);
        as.start();
    }

    private void bindFanSwitch(boolean animate) {
        FanController fan = device.getFanController();
        on = fan.isOn();
        // The controller reports its speed as its level's percent (0 while off), so an off fan
        // keeps the last speed shown.
        for (FanSpeed s : FanSpeed.values()) {
            // A level is chosen when the reported percent is less than 17 away from the level's
            // percent; if several qualify, the one latest in FanSpeed.values() order wins.
            if (on && Math.abs(fan.getSpeedPercent() - s.getPercent()) < 17) {
                speed = s;
            }
        }
        // setPower writes the state just read back to the fan controller and redraws the speed
        // ring and tap zone lines from it.
        setPower(on);
        speedProductType.setProductCategory(DeviceCategory.FanSwitch);
        speedProductType.setOnAnimated(on, animate);
        speedProductType.clearAnimation();
        speedProductType.setOnClickListener(this::togglePower);
    }

    /**
     * The light ring and the light view follow the brightness feature's on state and brightness.
     */
    private void bindLight(boolean animate) {
        BrightnessFeature light = device.getBrightnessFeature();
        animateAlpha(light.isOn(), animate, lightRing);
        // The light view's category follows the device's product type.
        lightProductType.setProductCategory(getDevice().getProductType());
        lightProductType.setBrightness((int) light.getBrightness());
        brightnessSeekBar.setValue(light.getBrightness());
        lightProductType.setOnAnimated(light.isOn(), animate);
        lightProductType.clearAnimation();
        lightProductType.setOnClickListener(this::fadeLightRing);
    }

    private void updateTapZoneColors() {
        // Needs an attached fragment, since both colors are resolved through getContext on each
        // call.
        int white = ContextCompat.getColor(getContext(), R.color.white);
        int gray = ContextCompat.getColor(getContext(), R.color.medium_dark_gray);
        // Reads the on field, so callers must set it first, as setPower does.
        if (on) {
            tapZoneLowLine.setBackgroundColor(white);
            tapZoneMidLine.setBackgroundColor(white);
            tapZoneHighLine.setBackgroundColor(white);
        } else {
            tapZoneLowLine.setBackgroundColor(gray);
            tapZoneMidLine.setBackgroundColor(gray);
            tapZoneHighLine.setBackgroundColor(gray);
        }
    }

    private void setupTapZones() {
        tapZoneLow.setOnClickListener(this::setSpeedLow);
        tapZoneMid.setOnClickListener(this::setSpeedMid);
        tapZoneHigh.setOnClickListener(this::setSpeedHigh);
    }

    private void setPower(boolean on) {
        this.on = on;
        device.getFanController().setOn(on);
        speedProductType.setOn(on);
        // With animate passed as !on, turning on shows the speed ring at once, while turning off
        // fades it out over 500 ms.
        animateAlpha(on, !on, speedRing);
        if (on) {
            int percent = speed.getPercent();
            // The view's fan rotation is restarted at the current level's percent only when
            // powering on.
            speedProductType.startFanRotation(percent);
        }
        updateTapZoneColors();
    }

    public static FragmentSmartFan newInstance(AbstractDevice device) {
        FragmentSmartFan fragmentSmartFan = new FragmentSmartFan();
        fragmentSmartFan.setDevice(device);
        // The night light feature is taken from the device once, at creation.
        fragmentSmartFan.nightLight = device.getLightColorFeature();
        return fragmentSmartFan;
    }

    @Override
    public boolean accept(Event2 event) {
        // Make sure fragment hasn't been detached before processing events
        if (isDetached()) {
            return false;
        }

        // While powerOn is false only the parent handles the event and nothing here is rebound.
        if (!powerOn) {
            return super.accept(event);
        }

        ProductEvent productEvent = event.getEnum(ProductEvent.class);
        if (productEvent != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            // Compared by identity: events carrying any other device object are skipped here but
            // still reach the parent.
            if (device == eventDevice) {
                switch (productEvent) {
                    case SWITCH_SERVICE_CHANGED:
                        // bindFanSwitch runs first so that speed holds the device's level before
                        // setupSpeedSeekBar shows it.
                        bindFanSwitch(true);
                        // Shows the device's speed without running the speed handler.
                        speedSeekBar.clearChangeListener();
                        setupSpeedSeekBar();
                        bindLight(true);
                        bindNightLight(true);
                        bindNightLightSwitch();
                        break;
                    case NIGHTLIGHT_COLOR_CHANGED:
                        bindNightLight(true);
                        break;
                    case POWER_INFO_CHANGED:
                        // Refreshes the energy figures whenever the device reports new power info.
                        updateEnergyStats();
                        break;
                }
            }
        }

        // Delegate to parent
        return super.accept(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fan_switch, container, false);

        lightProductType = rootView.findViewById(R.id.viewProductTypeLight);
        speedProductType = rootView.findViewById(R.id.segmentedSliderViewProductType);

        speedSeekBar = rootView.findViewById(R.id.segmentedSliderSeekBar);
        brightnessSeekBar = rootView.findViewById(R.id.brightnessSeekBar);

        lightRing = rootView.findViewById(R.id.purpleRingImageViewLight);
        speedRing = rootView.findViewById(R.id.segmentedSliderPurpleRingImageView);

        tapZoneLow = rootView.findViewById(R.id.tapZoneLow);
        tapZoneMid = rootView.findViewById(R.id.tapZoneMid);
        tapZoneHigh = rootView.findViewById(R.id.tapZoneHigh);

        tapZoneLowLine = rootView.findViewById(R.id.tapZoneLowLine);
        tapZoneMidLine = rootView.findViewById(R.id.tapZoneMidLine);
        tapZoneHighLine = rootView.findViewById(R.id.tapZoneHighLine);

        bindToolbarTitle();
        // Order matters: bindLight sets the brightness bar before its listener exists, and
        // bindFanSwitch sets speed before setupSpeedSeekBar shows it.
        bindLight(false);
        bindFanSwitch(false);
        setupTapZones();
        setupBrightnessSeekBar();
        setupSpeedSeekBar();
        bindNightLight(false);
        bindNightLightSwitch();

        // energy usage
        bindEnergyUsageClick();
        updateEnergyStats();

        // Refresh the energy stats once after the first layout pass
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (rootView != null) {
                            // The listener removes itself on the first layout so the stats refresh
                            // once; the null check skips the work if rootView has been cleared.
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            updateEnergyStats();
                        }
                    }
                });

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
