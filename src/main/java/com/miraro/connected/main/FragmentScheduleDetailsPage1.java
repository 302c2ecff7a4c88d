/*
 * Builds the first page of a two-step schedule editor for one device, where the user picks what
 * should happen: light on or off, brightness, night light, fan on or off, and fan speed. Each
 * choice is held in a nullable field, and null means no choice. The on/off buttons feed
 * applyLightButton and applyFanButton. The brightness, fan speed and night light rows open
 * slide-up pickers, and their selections come back through accept as product events for the same
 * device instance. Each change redraws its row and updates the toolbar's right option, which hands
 * every field to page two. onCreateView must run before any refresh, because each refresh reads
 * rootView and the has* flags that it fills.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.colors.DeviceCategory;
import app.colors.FanSpeed;
import app.colors.GroupState;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.OnOffView;

public class FragmentScheduleDetailsPage1 extends BaseLifecycleFragment {

    /**
     * Not read on this page; passed on to page two and from there to the confirmation screen.
     */
    private boolean isEdit;
    /**
     * Set only by newInstance and dereferenced throughout, so it must be non-null before
     * onCreateView runs.
     */
    private AbstractDevice device;

    /**
     * Tri-state: true, false, or null for no choice. Nulls travel unchanged to page two, which
     * leaves the matching schedule attribute out.
     */
    private Boolean brightnessOn = null;
    private Boolean nightLightOn = null;
    private Integer brightnessLevel = null;

    private Boolean fanOn = null;
    private FanSpeed fanSpeed = null;

    /**
     * Filled in onCreateView from the device's schedule manager. hasFan and hasFanSpeed both come
     * from supportsFanSpeed, so the fan button and the fan speed row are shown or hidden together.
     */
    private Boolean hasFan = false, hasFanSpeed = false, hasBrightness = false;


    /**
     * Listener for the fan OnOffView. It always asks for the speed to be cleared when the fan ends
     * up off or empty.
     */
    private void onFanButtonChanged(OnOffView.ButtonState buttonState) {
        applyFanButton(buttonState, true);
    }

    /**
     * Maps the button's three states onto fanOn as true, false or null. When resetFanSpeedIfOff is
     * set and the fan is not on, fanSpeed is dropped and its row redrawn. For example, Off gives
     * fanOn false, fanSpeed null, and the speed row shows its unselected icon. This way a schedule
     * never carries a speed for a fan that is off.
     */
    private void applyFanButton(OnOffView.ButtonState buttonState, Boolean resetFanSpeedIfOff) {
        switch (buttonState)  {
            case On:
                fanOn = true;
                break;
            case Off:
                fanOn = false;
                break;
            case Empty:
                fanOn = null;
                break;
        }
        if (resetFanSpeedIfOff && (fanOn == null || !fanOn)) {
            fanSpeed = null;
            refreshFanSpeed();
        }
        updateToolbar();
    }

    private void onLightButtonChanged(OnOffView.ButtonState buttonState) {
        applyLightButton(buttonState, true);
    }

    /**
     * Same pattern as applyFanButton, for the light. Off or Empty with the flag set clears
     * brightnessLevel and redraws the brightness row, so a level is never sent with the light off
     * or unchosen.
     */
    private void applyLightButton(OnOffView.ButtonState buttonState, Boolean resetBrightnessIfOff) {
        switch (buttonState){
            case On:
                brightnessOn = true;
                break;
            case Off:
                brightnessOn = false;
                break;
            case Empty:
                brightnessOn = null;
                break;
        }
        if (resetBrightnessIfOff && (brightnessOn == null || !brightnessOn)) {
            brightnessLevel = null;
            refreshBrightness();
        }
        updateToolbar();
    }

    /**
     * fanSpeed is not part of the check. setFanSpeed forces fanOn to true whenever a speed is
     * chosen, so a chosen speed still enables the option through fanOn.
     */
    private void updateToolbar() {
        Toolbar tb = rootView.findViewById(R.id.toolbarView);
        tb.setRightToolbarOptionTextEnabled(brightnessOn != null || fanOn != null || nightLightOn != null || brightnessLevel != null);
    }

    /**
     * Passes the current level, possibly null, to the picker. The picked value comes back as a
     * BRIGHTNESS_SCHEDULE_SELECTED event handled in accept.
     */
    private void openBrightness(View view) {
        NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleDetailsBrightness.newInstance(device, brightnessLevel));
    }

    private void openFanSpeed(View view) {
        NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleDetailsFanSpeed.newInstance(device, fanSpeed));
    }

    private void openNightLight(View view) {
        NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleDetailsNightLight.newInstance(device, nightLightOn));
    }

    /**
     * Redraws the brightness row from hasBrightness and brightnessLevel. The click listener and
     * tints are applied again on every call. A non-null level draws the ALL_ON state with a
     * circle, so 75 shows as "75%". A null level draws ALL_OFF with the plain icon and hides the
     * circle.
     */
    private void refreshBrightness()  {
        RelativeLayout layout = rootView.findViewById(R.id.brightnessRelativeLayout);
        layout.setVisibility(hasBrightness ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(this::openBrightness);

        ViewProductType productType = rootView.findViewById(R.id.brightnessViewProductType);
        TextView brightnessTextView = rootView.findViewById(R.id.brightnessTextView);
        ImageView brightnessImageView = rootView.findViewById(R.id.brightnessImageView);
        RelativeLayout brightnessCircleRelativeLayout = rootView.findViewById(R.id.brightnessCircleRelativeLayout);
        TextView brightnessActionTextView = rootView.findViewById(R.id.brightnessActionTextView);

        productType.setProductCategory(DeviceCategory.Brightness);

        productType.setAllOnIconTint(AppUtils.getColor(getContext(), R.color.purple), true);
        productType.setAllOnOutlineTint(AppUtils.getColor(getContext(), R.color.purple), true);
        productType.setAllOffIconTint(AppUtils.getColor(getContext(), R.color.medium_darker_gray), true);
        productType.setAllOffOutlineTint(AppUtils.getColor(getContext(), R.color.medium_darker_gray), true);

        if (brightnessLevel != null)  {
            productType.setProductState(GroupState.ALL_ON);
            brightnessTextView.setTextColor(AppUtils.getAppColor(R.color.white));
            brightnessImageView.setVisibility(View.GONE);
            brightnessCircleRelativeLayout.setVisibility(View.VISIBLE);
            brightnessActionTextView.setText(brightnessLevel + "%");


        } else {
            productType.setProductState(GroupState.ALL_OFF);
            brightnessTextView.setTextColor(AppUtils.getAppColor(R.color.dark_gray));
            brightnessImageView.setVisibility(View.VISIBLE);
            brightnessCircleRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the picked level and redraws the row. It does not touch the toolbar, so callers must
     * call updateToolbar themselves.
     */
    private void setBrightnessLevel(Integer brightnessLevel) {
        this.brightnessLevel = brightnessLevel;
        refreshBrightness();
        OnOffView view = rootView.findViewById(R.id.lightOnOffView);
        // Choosing a brightness implies the light is switched on
        if (this.brightnessLevel != null && (this.brightnessOn == null || !this.brightnessOn)) {
            view.setButtonState(OnOffView.ButtonState.On);
            this.brightnessOn = true;
        }
    }

    /**
     * Mirrors refreshBrightness for fan speed. Visibility follows hasFanSpeed, a chosen speed is
     * shown with its toString text inside the circle, and null falls back to the ALL_OFF icon. The
     * icon alpha is reset to 1 at the end of each call.
     */
    private void refreshFanSpeed()  {
        RelativeLayout layout = rootView.findViewById(R.id.fanSpeedRelativeLayout);
        layout.setVisibility(hasFanSpeed ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(this::openFanSpeed);

        ViewProductType productType = rootView.findViewById(R.id.fanSpeedViewProductType);
        TextView fanSpeedTextView = rootView.findViewById(R.id.fanSpeedTextView);
        ImageView fanSpeedImageView = rootView.findViewById(R.id.fanSpeedImageView);
        RelativeLayout fanSpeedCircleRelativeLayout = rootView.findViewById(R.id.fanSpeedCircleRelativeLayout);
        TextView fanSpeedActionTextView = rootView.findViewById(R.id.fanSpeedActionTextView);

        productType.setAllOnIconTint(AppUtils.getColor(getContext(), R.color.purple), true);
        productType.setAllOnOutlineTint(AppUtils.getColor(getContext(), R.color.purple), true);
        productType.setAllOffIconTint(AppUtils.getColor(getContext(), R.color.medium_darker_gray), true);
        productType.setAllOffOutlineTint(AppUtils.getColor(getContext(), R.color.medium_darker_gray), true);

        productType.setProductCategory(DeviceCategory.FanSwitch);

        if (fanSpeed != null)  {
            productType.setProductState(GroupState.ALL_ON);
            fanSpeedTextView.setTextColor(AppUtils.getAppColor(R.color.white));
            fanSpeedImageView.setVisibility(View.GONE);
            fanSpeedCircleRelativeLayout.setVisibility(View.VISIBLE);
            fanSpeedActionTextView.setText(fanSpeed.toString());
        } else {
            productType.setProductState(GroupState.ALL_OFF);
            fanSpeedTextView.setTextColor(AppUtils.getAppColor(R.color.dark_gray));
            fanSpeedImageView.setVisibility(View.VISIBLE);
            fanSpeedCircleRelativeLayout.setVisibility(View.GONE);
        }
        productType.setIconAlpha(1);
    }

    /**
     * Stores the picked speed and redraws the row. A non-null speed also switches the fan button
     * and fanOn to on; a null speed leaves fanOn as it was.
     */
    private void setFanSpeed(FanSpeed fanSpeed) {
        this.fanSpeed = fanSpeed;
        refreshFanSpeed();
        OnOffView view = rootView.findViewById(R.id.fanOnOffView);
        // Choosing a fan speed implies the fan is switched on
        if (this.fanSpeed != null && (this.fanOn == null || !this.fanOn)) {
            view.setButtonState(OnOffView.ButtonState.On);
            this.fanOn = true;
        }
    }

    /**
     * Picks the light button's icon from the device category. Fan and FanSwitch give Fan, and
     * NightLight gives Nightlight. Other gives Outlet when the device has an outlet feature and
     * Switch when it does not. Any other category keeps the Light default.
     */
    private void setLightImageType(OnOffView onOffView) {
        OnOffView.DeviceType type = OnOffView.DeviceType.Light;
        DeviceCategory category = device.getProductType();
        switch(category) {
            case Fan:
            case FanSwitch:
                type = OnOffView.DeviceType.Fan;
                break;
            case NightLight:
                type = OnOffView.DeviceType.Nightlight;
                break;
            case Other:
                if (device.getOutletFeature() != null) {
                    type = OnOffView.DeviceType.Outlet;
                } else {
                    type = OnOffView.DeviceType.Switch;
                }
                break;
        }
        onOffView.setButtonImageType(type);
    }

    /**
     * The row is shown only when the device has a light color feature. Its margins depend on the
     * neighbouring rows: 30 on top when there is no brightness row and 30 below when the fan row
     * is shown. For example, no brightness and a fan give setMargins(0, 30, 0, 30). Both true and
     * false count as a choice and draw ALL_ON, which then shows either the on image or the off
     * image. Null hides both images.
     */
    private void refreshNightLight()  {
        RelativeLayout layout = rootView.findViewById(R.id.nightLightRelativeLayout);
        layout.setVisibility(device.getLightColorFeature() != null ? View.VISIBLE : View.GONE);
        if (layout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            params.setMargins(0, hasBrightness ? 0 : 30, 0, hasFan ? 30 : 0);
            layout.requestLayout();
        }
        layout.setOnClickListener(this::openNightLight);

        ViewProductType productType = rootView.findViewById(R.id.nightLightViewProductType);
        TextView nightLightTextView = rootView.findViewById(R.id.nightLightTextView);
        ImageView nightLightImageView = rootView.findViewById(R.id.nightLightImageView);
        RelativeLayout nightLightCircleRelativeLayout = rootView.findViewById(R.id.nightLightCircleRelativeLayout);
        ImageView nightlightImageOn = rootView.findViewById(R.id.nightlightImageOn);
        ImageView nightlightImageOff = rootView.findViewById(R.id.nightlightImageOff);

        productType.setAllOnIconTint(AppUtils.getColor(getContext(), R.color.purple), true);
        productType.setAllOnOutlineTint(AppUtils.getColor(getContext(), R.color.purple), true);
        productType.setAllOffIconTint(AppUtils.getColor(getContext(), R.color.medium_darker_gray), true);
        productType.setAllOffOutlineTint(AppUtils.getColor(getContext(), R.color.medium_darker_gray), true);

        if (nightLightOn != null)  {
            productType.setProductState(GroupState.ALL_ON);
            nightLightTextView.setTextColor(AppUtils.getAppColor(R.color.white));
            nightLightImageView.setVisibility(View.GONE);

            if (nightLightOn) {
                nightlightImageOn.setVisibility(View.VISIBLE);
                nightlightImageOff.setVisibility(View.GONE);
            } else {
                nightlightImageOn.setVisibility(View.GONE);
                nightlightImageOff.setVisibility(View.VISIBLE);
            }
            nightLightCircleRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            productType.setProductState(GroupState.ALL_OFF);
            nightLightTextView.setTextColor(AppUtils.getAppColor(R.color.dark_gray));
            nightLightImageView.setVisibility(View.VISIBLE);
            nightlightImageOn.setVisibility(View.GONE);
            nightlightImageOff.setVisibility(View.GONE);
            nightLightCircleRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Observes with this fragment as lifecycle owner. It leaves to the home screen only when the
     * flag is explicitly false; a null flag is ignored.
     */
    private void observeDevice()  {
        device.getFlagLiveData().observe(this, deviceFlag -> {
            if (deviceFlag != null && deviceFlag == false) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    /**
     * The fan button's listener is attached only when the device supports fan speed; otherwise the
     * button is hidden.
     */
    private void setupFanButton() {
        OnOffView fanView = rootView.findViewById(R.id.fanOnOffView);
        if (!hasFan) {
            fanView.setVisibility(View.GONE);
        } else {
            fanView.setVisibility(View.VISIBLE);
            fanView.setListener(this::onFanButtonChanged);
            fanView.setButtonImageType(OnOffView.DeviceType.Fan);
        }
    }

    /**
     * The device and edit flag are stored in plain fields, not in a Bundle.
     */
    public static BaseScreen newInstance(AbstractDevice device, boolean edit) {
        FragmentScheduleDetailsPage1 frag = new FragmentScheduleDetailsPage1();
        frag.device = device;
        frag.isEdit = edit;
        return frag;
    }

    /**
     * The light button is always shown, whatever the schedule manager supports, and its icon
     * follows the device category.
     */
    private void setupLightButton() {
        OnOffView lightView = rootView.findViewById(R.id.lightOnOffView);

        lightView.setVisibility(View.VISIBLE);
        lightView.setListener(this::onLightButtonChanged);

        setLightImageType(lightView);
    }

    /**
     * Handles picker results. The event must carry a ProductEvent and an AbstractDevice that is
     * this exact instance, compared with ==. Events for other devices are ignored.
     */
    @Override
    public boolean accept(Event2 event) {
        if (isDetached()) {
            return false;
        }

        ProductEvent productEvent;
        if ((productEvent = event.getEnumOfType(ProductEvent.class)) != null) {
            AbstractDevice eventDevice = event.getParamOfType(AbstractDevice.class);
            if (eventDevice == device) {
                switch (productEvent) {
                    case BRIGHTNESS_SCHEDULE_SELECTED:
                        Integer brightness = event.getParamOfType(Integer.class);
                        setBrightnessLevel(brightness);
                        // setBrightnessLevel does not refresh the toolbar, so it is done here. The
                        // extra refreshBrightness redraws the row that setBrightnessLevel already
                        // drew.
                        updateToolbar();
                        refreshBrightness();
                        break;
                    case NIGHTLIGHT_SCHEDULE_SELECTED:
                        Boolean on = event.getParamOfType(Boolean.class);
                        // Night light has no paired on/off button, so it is stored directly with
                        // no coupling to other fields.
                        nightLightOn = on;
                        updateToolbar();
                        refreshNightLight();
                        break;
                    case FAN_SPEED_SCHEDULE_SELECTED:
                        setFanSpeed(event.getParamOfType(FanSpeed.class));
                        updateToolbar();
                        refreshFanSpeed();
                        break;
                }
            }
        }
        // Returns false on every path.
        return false;
    }

    @Override
    public void onRightOptionClicked() {
        // Hands over every choice, nulls included. Page two turns each non-null value into a
        // schedule attribute.
        NavigationController.getInstance().showFragmentOverlap(FragmentScheduleDetailsPage2.newInstance(device, isEdit, brightnessOn, nightLightOn, brightnessLevel, fanOn, fanSpeed));
    }

    @Override
    public void onLeftOptionClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // Removes this overlapping page and reports the back press as handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The heading uses the device's custom name as it is at this
        // moment; it is not observed afterwards.
        rootView = inflater.inflate(R.layout.fragment_schedule_details_page1, null);
        String formatted = AppUtils.getFormattedString(R.string.what_do_you_want_to_happen_with_name, device.getCustomNameLiveData().getValue());
        TextView productNameTextView = rootView.findViewById(R.id.productNameTextView);
        productNameTextView.setText(formatted);

        ScheduleManager schedule = device.getScheduleManager();
        hasFan = schedule.supportsFanSpeed();
        hasFanSpeed = schedule.supportsFanSpeed();
        hasBrightness = schedule.supportsBrightness();

        // Order matters: the has* flags above must be set first, because the setup and refresh
        // calls read them. refreshNightLight also reads hasBrightness and hasFan for its margins.
        setupLightButton();
        observeDevice();
        refreshNightLight();
        refreshBrightness();
        setupFanButton();
        refreshFanSpeed();
        return rootView;
    }
}
