/*
 * Edits which actions one schedule entry performs: power on or off, brightness and night light.
 * The state lives in three nullable fields, where null means "not set". loadCurrentState fills
 * these fields from the schedule, and the update*Row methods draw them. Tapping On or Off toggles
 * that choice, and a second tap clears it. Brightness and night light are picked in slide-up
 * screens that report back through accept as ProductEvents, and each change enables the toolbar's
 * save option. Saving builds a copy of the schedule from the fields, replaces or removes the entry
 * in the schedule manager, and writes through a dialog. On success the copy goes to the
 * ScheduleCallback, and the overlay is popped either way.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.colors.GroupState;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleWriteDialog;
import app.eventbus.Event2;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;

public class FragmentScheduleEditWhat extends BaseLifecycleFragment {

    /**
     * Names the button that was tapped. The stored choice is onState, which has a third, null
     * state.
     */
    private enum PowerState {
        On, Off
    }

    private AbstractDevice device;
    private ScheduleManager.Schedule schedule;
    /**
     * Built in onRightOptionClicked and handed to the listener in onSaveResult; null until the
     * first save.
     */
    private ScheduleManager.Schedule pendingSchedule;
    private Boolean onState = null;
    private Boolean nightLightState = null;
    private Integer brightnessValue = null;
    /**
     * May be null. It is called only after a successful write.
     */
    private ScheduleCallback listener = null;

    public interface ScheduleCallback {
        void onScheduleChanged(ScheduleManager.Schedule schedule);
    }

    /**
     * User taps pass true, so a brightness is dropped whenever power ends up not On.
     */
    private void selectPower(PowerState state) {
        applyPowerState(state, true);
    }

    /**
     * Works as a three-state toggle. Example: with onState true, tapping On clears it to null.
     * With onState false, tapping On sets it to true and turns the Off row back to gray. A
     * selected Off row shows its product in the MIXED state.
     */
    private void applyPowerState(PowerState state, boolean updateDefaultBrightness) {
        LinearLayout onLayout = rootView.findViewById(R.id.onLinearLayout);
        LinearLayout offLayout = rootView.findViewById(R.id.offLinearLayout);
        ViewProductType onProduct = rootView.findViewById(R.id.onViewProductType);
        ViewProductType offProduct = rootView.findViewById(R.id.offViewProductType);

        if (state == PowerState.On) {
            if (onState != null && onState) {
                onLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                resetOnProduct();
                onState = null;
            } else {
                onLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
                onProduct.setOnAnimated(true, false);
                offLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                offProduct.setOnAnimated(false, false);
                onState = true;
            }
        } else {
            if (onState != null && !onState) {
                offLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                offProduct.setOnAnimated(false, false);
                onState = null;
            } else {
                offLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
                offProduct.setProductState(GroupState.MIXED);
                onLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                resetOnProduct();
                onState = false;
            }
        }

        // Brightness only goes with power On, so it is cleared whenever power is not on.
        // setBrightness passes false, so a brightness pick never clears the value it has just
        // set.
        if (updateDefaultBrightness) {
            if (onState == null || !onState) {
                brightnessValue = null;
                updateBrightnessRow();
            }         
        }

        updateDescriptions();
    }

    private void saveSchedule() {
        // The write result goes to onSaveResult.
        ScheduleWriteDialog dlg = new ScheduleWriteDialog(getContext(), device, (bResult, errorCode) -> onSaveResult(bResult, errorCode));
    }

    /**
     * Nothing in this class turns the option off again once it is on.
     */
    private void enableSaveButton() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        toolbar.setRightToolbarOptionTextEnabled(true);
    }

    private void openBrightnessEditor(View v) {
        // The current value, which may be null, seeds the picker. Its choice returns as a
        // BRIGHTNESS_SCHEDULE_SELECTED event in accept.
        NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleDetailsBrightness.newInstance(device, brightnessValue));
    }

    private void openNightLightEditor(View v) {
        // The picker's choice returns as a NIGHTLIGHT_SCHEDULE_SELECTED event in accept.
        NavigationController.getInstance().showFragmentSlideUp(FragmentScheduleDetailsNightLight.newInstance(device, nightLightState));
    }

    private void turnOff(View v) {
        selectPower(PowerState.Off);
        enableSaveButton();
    }
    
    private void turnOn(View v) {
        selectPower(PowerState.On);
        enableSaveButton();
    }

    private void loadCurrentState() {
        // Each field becomes null when the schedule lacks that attribute.
        onState = schedule.getBoolean(device.getModeType());
        nightLightState = schedule.getBoolean(ScheduleManager.ScheduleAttribute.Nightlight);
        brightnessValue = schedule.getInteger(ScheduleManager.ScheduleAttribute.Brightness);
    }

    /**
     * Restores full brightness and off, so a cleared On preview does not keep a dimmed level.
     */
    private void resetOnProduct() {
        ViewProductType onProduct = rootView.findViewById(R.id.onViewProductType);
        onProduct.setBrightness(100);
        onProduct.setOnAnimated(false, false);
    }

    private void updateBrightnessRow() {
        RelativeLayout brightnessLayout = rootView.findViewById(R.id.brightnessRelativeLayout);
        // The row is hidden when the manager does not support brightness, but it is still drawn
        // below.
        brightnessLayout.setVisibility(device.getScheduleManager().supportsBrightness() ? View.VISIBLE : View.GONE);

        brightnessLayout.setOnClickListener(this::openBrightnessEditor);

        ViewProductType product = rootView.findViewById(R.id.brightnessViewProductType);
        TextView textView = rootView.findViewById(R.id.brightnessTextView);
        ImageView imageView = rootView.findViewById(R.id.brightnessImageView);
        RelativeLayout circleLayout = rootView.findViewById(R.id.brightnessCircleRelativeLayout);
        TextView actionTextView = rootView.findViewById(R.id.brightnessActionTextView);

        if (brightnessValue != null) {
            product.setProductState(GroupState.ALL_ON);
            textView.setTextColor(AppUtils.getAppColor(R.color.white));
            imageView.setVisibility(View.GONE);
            circleLayout.setVisibility(View.VISIBLE);
            // Example: 40 shows "40%". In the null branch the old action text is left as it was,
            // but its circle is hidden.
            actionTextView.setText(brightnessValue + "%");
        } else {
            product.setProductState(GroupState.ALL_OFF);
            textView.setTextColor(AppUtils.getAppColor(R.color.dark_gray));
            imageView.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null pick forces power On. It passes false so that applyPowerState does not clear the
     * value just set. Example: with onState null, picking 60 makes onState true and dims the On
     * preview to 60. A null pick only redraws the row and leaves power unchanged.
     */
    private void setBrightness(Integer brightness) {
        brightnessValue = brightness;

        updateBrightnessRow();

        if (brightnessValue != null) {
            if (onState == null || !onState) {
                applyPowerState(PowerState.On, false);
            }

            ViewProductType product = rootView.findViewById(R.id.onViewProductType);
            product.setBrightness(brightnessValue);
        }
    }

    private void updateNightLightRow() {
        RelativeLayout nightLightLayout = rootView.findViewById(R.id.nightLightRelativeLayout);
        // The row is shown only when the device has a light color feature.
        nightLightLayout.setVisibility(device.getLightColorFeature() != null ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams layoutParams = nightLightLayout.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            // The top margin is 0 when the brightness row is present and 30 when it is hidden;
            // setMargins takes pixels.
            int top = device.getScheduleManager().supportsBrightness() ? 0 : 30;
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, top, 0, 30);
            nightLightLayout.requestLayout();
        }

        nightLightLayout.setOnClickListener(this::openNightLightEditor);

        ViewProductType product = rootView.findViewById(R.id.nightLightViewProductType);
        TextView textView = rootView.findViewById(R.id.nightLightTextView);
        ImageView imageView = rootView.findViewById(R.id.nightLightImageView);
        RelativeLayout circleLayout = rootView.findViewById(R.id.nightLightCircleRelativeLayout);

        if (nightLightState != null) {
            // On shows ALL_ON with the on icon, off shows MIXED with the off icon, and null shows
            // ALL_OFF in gray with no circle.
            product.setProductState(nightLightState ? GroupState.ALL_ON : GroupState.MIXED);
            textView.setTextColor(AppUtils.getAppColor(R.color.white));
            imageView.setVisibility(View.GONE);
            circleLayout.setVisibility(View.VISIBLE);

            ImageView imageViewOn = rootView.findViewById(R.id.nightlightImageOn);
            ImageView imageViewOff = rootView.findViewById(R.id.nightlightImageOff);

            if (nightLightState) {
                imageViewOn.setVisibility(View.VISIBLE);
                imageViewOff.setVisibility(View.GONE);
            } else {
                imageViewOn.setVisibility(View.GONE);
                imageViewOff.setVisibility(View.VISIBLE);
            }
        } else {
            product.setProductState(GroupState.ALL_OFF);
            textView.setTextColor(AppUtils.getAppColor(R.color.dark_gray));
            imageView.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Draws only the selected look. The unselected look is the one the layout has when inflated.
     */
    private void updateOffRow() {
        ViewProductType product = rootView.findViewById(R.id.offViewProductType);
        boolean useAltImage = device.getOutletFeature() != null;
        product.setUseAlternateImage(useAltImage);
        product.setProductCategory(device.getProductType());

        LinearLayout offLayout = rootView.findViewById(R.id.offLinearLayout);
        offLayout.setOnClickListener(this::turnOff);

        if (onState != null && !onState) {
            offLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
            product.setProductState(GroupState.MIXED);
        }
    }

    private void updateOnRow() {
        ViewProductType product = rootView.findViewById(R.id.onViewProductType);
        boolean useAltImage = device.getOutletFeature() != null;
        product.setUseAlternateImage(useAltImage);
        product.setProductCategory(device.getProductType());

        // Switch-style products fade their outline instead of showing a brightness level.
        if (product.isSwitchStyle()) {
            product.animateOutlineAlpha(0f, true);
        } else {
            if (brightnessValue != null) {
                product.setBrightness(brightnessValue);
            }
        }

        LinearLayout onLayout = rootView.findViewById(R.id.onLinearLayout);
        onLayout.setOnClickListener(this::turnOn);

        if (onState != null && onState) {
            onLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
            product.setOnAnimated(true, false);
        }
    }

    public static BaseScreen newInstance(AbstractDevice device, ScheduleManager.Schedule schedule, ScheduleCallback listener) {

        FragmentScheduleEditWhat fragment = new FragmentScheduleEditWhat();
        fragment.device = device;
        fragment.schedule = schedule;
        fragment.listener = listener;

        return fragment;
    }

    /**
     * Sets accessibility descriptions such as the "on" string, ": ", then selected or unselected,
     * for both rows. A null onState marks both rows unselected.
     */
    private void updateDescriptions() {
        LinearLayout onLayout = rootView.findViewById(R.id.onLinearLayout);
        LinearLayout offLayout = rootView.findViewById(R.id.offLinearLayout);

        String contentDesc = getString(R.string.on) + ": ";
        contentDesc += (onState != null && onState) ? getString(R.string.selected) : getString(R.string.unselected);
        onLayout.setContentDescription(contentDesc);

        contentDesc = getString(R.string.off) + ": ";
        contentDesc += (onState != null && !onState) ? getString(R.string.selected) : getString(R.string.unselected);
        offLayout.setContentDescription(contentDesc);
    }

    /**
     * The listener gets pendingSchedule only when the write succeeded. After a failure the caller
     * keeps its own unchanged schedule.
     */
    private void onSaveResult(boolean bResult, ErrorCode err) {
        if (!bResult) {
            String msg = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, err.getDisplayCode());
            AnalyticsLogger.logDeviceTypeFailure(err, device.getConnection());
            OneButtonDialog failedDialog = new OneButtonDialog(this.getContext(), R.string.schedule_write_failed_dialog_title, msg, (View view) -> {});
        } else {
            if (listener != null) {
                listener.onScheduleChanged(pendingSchedule);
            }
        }

        NavigationController.getInstance().popOverlapFragment();
    }

    /**
     * Always returns false. Events are ignored when the fragment is detached or when they carry a
     * different device object, compared by identity.
     */
    @Override
    public boolean accept(Event2 event) {
        if (this.isDetached()) {
            return false;
        }

        ProductEvent prodEvent = event.getEnumOfType(ProductEvent.class);
        if (prodEvent != null) {
            AbstractDevice deviceFromEvent = event.getParamOfType(AbstractDevice.class);
            if (deviceFromEvent == device) {
                // Captured before setBrightness overwrites the field, so the change check can
                // compare old and new values.
                Integer prevBrightness = brightnessValue;

                switch (prodEvent) {
                case BRIGHTNESS_SCHEDULE_SELECTED:
                    try {
                        setBrightness(event.getParamOfType(Integer.class));
                        if (!prevBrightness.equals(brightnessValue)) {
                            enableSaveButton();
                        }
                    } catch (Exception ex) {
                        // A null previous brightness ends up here; compare the references instead.
                        if (prevBrightness != brightnessValue) {
                            enableSaveButton();
                        }
                    }
                    break;

                case NIGHTLIGHT_SCHEDULE_SELECTED:
                    Boolean prevNightLightState = nightLightState;
                    nightLightState = event.getParamOfType(Boolean.class);
                    if (prevNightLightState != nightLightState) {
                        enableSaveButton();
                    }

                    // The row is redrawn even when the value did not change.
                    updateNightLightRow();
                    break;
                }
            }
        }

        return false;
    }

    @Override
    public void onRightOptionClicked() {
        ScheduleManager scheduleManager = device.getScheduleManager();

        // The edits go to a copy, so the caller's schedule stays as it was when the write fails.
        // The copy keeps its time and days, so below it also stands for the entry it replaces.
        pendingSchedule = new ScheduleManager.Schedule(schedule);

        // A null field removes the attribute, so a cleared choice does not survive in the copy.
        if (onState != null) {
            pendingSchedule.setAttribute(device.getModeType(), onState);
        } else {
            pendingSchedule.removeAttribute(device.getModeType());
        }

        if (nightLightState != null) {
            pendingSchedule.setAttribute(ScheduleManager.ScheduleAttribute.Nightlight, nightLightState);
        } else {
            pendingSchedule.removeAttribute(ScheduleManager.ScheduleAttribute.Nightlight);
        }

        if (brightnessValue != null) {
            pendingSchedule.setAttribute(ScheduleManager.ScheduleAttribute.Brightness, brightnessValue);
        } else {
            pendingSchedule.removeAttribute(ScheduleManager.ScheduleAttribute.Brightness);
        }

        // When the copy has no attribute left, the entry is removed entirely. Example: power,
        // night light and brightness all null, with no other attributes, gives a count of 0 and
        // removal.
        if (pendingSchedule.attributeCount() < 1) {
            scheduleManager.removeEntry(pendingSchedule, device.getSupportedModes());
        } else {
            scheduleManager.replaceFiltered(pendingSchedule, pendingSchedule, device.getSupportedModes());
        }

        saveSchedule();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadCurrentState must run before the row methods, because they all draw from the fields
        // it sets.
        rootView = inflater.inflate(R.layout.fragment_schedule_edit_what, container, false);

        loadCurrentState();
        updateOnRow();
        updateOffRow();
        updateDescriptions();
        updateNightLightRow();
        updateBrightnessRow();

        // The device name is read once for the title.
        String title = AppUtils.getFormattedString(R.string.what_do_you_want_to_happen_with_name, device.getCustomNameLiveData().getValue());
        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(title);

        return rootView;
    }
}
