/*
 * Shows one schedule entry of a device for review: its time and days, one card for each action it
 * holds (power and night light), and a delete option. loadState reads which attributes the
 * schedule carries into fields and the activeProducts list. buildTimeEntries turns that list into
 * cards, and updateTimeText formats the hour, minute and day mask. The first card's header opens
 * the "what" editor, whose callback swaps in the updated schedule and rebuilds the cards. The time
 * header opens the "when" editor, which only refreshes the time text. Deleting removes the entry
 * from the device's schedule manager and then writes through a dialog whose result pops this
 * overlay.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.colors.DeviceCategory;
import app.colors.ErrorCode;
import app.dashboard.ScheduleVerticalLineView;
import app.dialog.OneButtonDialog;
import app.dialog.ScheduleRemovingDialog;
import app.dialog.TwoButtonDialog;
import app.screen.BaseScreen;

import com.cyritro.ui.focusable.FocusableLinearLayout;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.utilities.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * device and schedule must be set through newInstance before onCreateView, because every bind
 * method reads them.
 */
public class FragmentScheduleEdit extends BaseLifecycleFragment {

    private AbstractDevice device;
    private ScheduleManager.Schedule schedule;
    /**
     * Each of these is null when the schedule does not carry that attribute; loadState fills them.
     */
    private Boolean powerOn = null;
    private Boolean nightLightOn = null;
    private Integer brightness = null;
    /**
     * Holds the power attribute first, then Nightlight. This order sets the order of the cards and
     * decides which card gets the clickable header.
     */
    private List<ScheduleManager.ScheduleAttribute> activeProducts = null;

    /**
     * The dialog reports success or failure with an ErrorCode to onWriteResult, which pops this
     * overlay in both cases.
     */
    private void writeSchedule() {

        ScheduleRemovingDialog dlg = new ScheduleRemovingDialog(getContext(), device, (bResult, errorCode) -> onWriteResult(bResult, errorCode));
    }

    /**
     * Runs as the confirm action of the dialog from confirmDelete. The entry is removed from the
     * manager before the write starts.
     */
    private void deleteSchedule(View v) {
        device.getScheduleManager().removeEntry(schedule, device.getSupportedModes());
        writeSchedule();
    }

    private void confirmDelete(View v) {
        // The trailing null is passed for the dialog's second action.
        TwoButtonDialog dlg = new TwoButtonDialog(getContext(), R.string.delete_schedule_title, R.string.delete_schedule_message, this::deleteSchedule, null);
    }

    /**
     * layout is the container of the cards. The callback needs it to clear the old cards before
     * rebuilding.
     */
    private void openWhatEditor(FocusableLinearLayout layout, View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentScheduleEditWhat.newInstance(device, schedule, new FragmentScheduleEditWhat.ScheduleCallback() {
            @Override
            public void onScheduleChanged(ScheduleManager.Schedule updated) {
                // buildTimeEntries only appends views, so without this the old cards would stay
                // next to the new ones.
                layout.removeAllViews();
                schedule = updated;
                // loadState must run before buildTimeEntries, because that method reads
                // activeProducts and brightness.
                loadState();
                buildTimeEntries();
            }
        }));
    }

    /**
     * This editor changes only the time and days, so the callback refreshes the time text and
     * leaves the cards alone.
     */
    private void openWhenEditor(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentScheduleEditWhen.newInstance(device, schedule, new FragmentScheduleEditWhen.ScheduleSaveCallback() {
            @Override
            public void onScheduleSaved(ScheduleManager.Schedule updated) {
                schedule = updated;
                updateTimeText();
            }
        }));
    }

    /**
     * getBoolean returns null for an attribute the schedule does not hold, and only non-null
     * attributes become cards. Example: with power on and no night light, activeProducts is [mode
     * type], powerOn is true and nightLightOn is null. Brightness is not a card of its own; it is
     * shown inside the power card.
     */
    private void loadState() {

        activeProducts = new ArrayList<>();
        ScheduleManager.ScheduleAttribute onAttribute = device.getModeType();
        ScheduleManager.ScheduleAttribute nightLightAttribute = ScheduleManager.ScheduleAttribute.Nightlight;

        powerOn = schedule.getBoolean(onAttribute);
        if (powerOn != null) {
            activeProducts.add(onAttribute);
        }

        nightLightOn = schedule.getBoolean(nightLightAttribute);
        if (nightLightOn != null) {
            activeProducts.add(nightLightAttribute);
        }

        brightness = schedule.getInteger(ScheduleManager.ScheduleAttribute.Brightness);
    }

    private void bindDeleteButton() {
        LinearLayout llLayout = rootView.findViewById(R.id.deleteScheduleLinearLayout);
        // An entry with no attributes hides the delete row.
        boolean showDelete = schedule.attributeCount() > 0;
        llLayout.setVisibility(showDelete ? View.VISIBLE : View.GONE);

        TextView deleteTextView = rootView.findViewById(R.id.deleteScheduleTextView);
        deleteTextView.setOnClickListener(this::confirmDelete);
    }

    private void bindNameView() {
        TextView deviceNameTextView = rootView.findViewById(R.id.nameTextView);
        // The observer is tied to this fragment's lifecycle, so the header name follows later
        // renames. The cards read the name only once.
        device.getCustomNameLiveData().observe(this, name -> {deviceNameTextView.setText(name);});
    }

    private void observeConnection() {
        device.getFlagLiveData().observe(this, isConnected -> {
            // A null value is ignored; only an explicit false leaves the screen.
            if (isConnected != null) {
                if (!isConnected) {
                    NavigationController.getInstance().returnToHome();
                }
            }
        });
    }

    /**
     * Appends one card for each entry of activeProducts. Only the first card keeps its header and
     * underline, and a separator goes between cards but not after the last. Example: two entries
     * give card, line, card.
     */
    private void buildTimeEntries() {

        FocusableLinearLayout llLayout = rootView.findViewById(R.id.timeEntriesLinearLayout);
        boolean isFirst = true;

        for (int i=0; i< activeProducts.size(); i++) {
            ScheduleManager.ScheduleAttribute attribute = activeProducts.get(i);

            View view = View.inflate(this.getContext(), R.layout.fragment_schedule_what, null);
            ViewProductType productType = view.findViewById(R.id.viewProductType);
            TextView clickableHeaderTextView = view.findViewById(R.id.clickableHeaderTextView);
            if (isFirst) {
                clickableHeaderTextView.setOnClickListener((v) -> this.openWhatEditor(llLayout, v));
                clickableHeaderTextView.setClickable(true);
                clickableHeaderTextView.setEnabled(true);
                isFirst = false;
            } else {
                clickableHeaderTextView.setVisibility(View.GONE);

                View underline = view.findViewById(R.id.headerUnderline);
                underline.setVisibility(View.GONE);
            }

            TextView productNameTextView = view.findViewById(R.id.productTextName);
            TextView productTypeAction = view.findViewById(R.id.productTypeAction);

            String productAction = null;

            // Enum constants are compared by identity; any attribute other than the mode type
            // falls to the night light branch below.
            if (attribute == device.getModeType()) {
                ScheduleManager.ScheduleAttribute onAttribute = device.getModeType();
                productType.setProductCategory(device.getProductType());

                // Text is the power string, " | ", then ON or OFF in upper case. A brightness of
                // 80 then adds " 80%".
                boolean bPowerOn = schedule.getBoolean(onAttribute);
                productType.setOn(bPowerOn);

                productAction = AppUtils.getAppString(R.string.power) + " | ";
                if (bPowerOn) {
                    productAction += AppUtils.getAppString(R.string.on).toUpperCase();
                } else {
                    productAction += AppUtils.getAppString(R.string.off).toUpperCase();
                }

                if (brightness != null) {
                    productAction += " ";
                    productAction += brightness.toString() + "%";
                    productType.setBrightness(brightness);
                }

            } else {

                ScheduleManager.ScheduleAttribute nightLightAttribute = ScheduleManager.ScheduleAttribute.Nightlight;
                if (attribute == nightLightAttribute) {
                    productType.setProductCategory(DeviceCategory.NightLight);

                    boolean bNightLightOn = schedule.getBoolean(nightLightAttribute);
                    productType.setOn(bNightLightOn);

                    // The night light label is joined to ON/OFF with a single space, not the " | "
                    // used by the power card.
                    productAction = AppUtils.getAppString(R.string.night_light) + " ";
                    if (bNightLightOn) {
                        productAction += AppUtils.getAppString(R.string.on).toUpperCase();
                    } else {
                        productAction += AppUtils.getAppString(R.string.off).toUpperCase();
                    }
                }
            }

            productTypeAction.setText(productAction);
            // getValue takes the name once, so these cards do not follow a rename until they are
            // rebuilt.
            productNameTextView.setText(device.getCustomNameLiveData().getValue());

            llLayout.addView(view);
            if (i < activeProducts.size() - 1) {
                ScheduleVerticalLineView lineView = new ScheduleVerticalLineView(getContext(), 15);
                llLayout.addView(lineView);
            }
        }
    }
    
    /**
     * The device and schedule are assigned straight to fields, not passed through an arguments
     * Bundle.
     */
    public static BaseScreen newInstance(AbstractDevice device, ScheduleManager.Schedule schedule) {

        FragmentScheduleEdit fragment = new FragmentScheduleEdit();
        fragment.device = device;
        fragment.schedule = schedule;
        
        boolean is24HourFormat = AppUtils.is24HourFormat();
        
        return fragment;
    }

    private void bindTimeViews() {
        updateTimeText();

        // Runs before buildTimeEntries in onCreateView, so this lookup finds the layout's own
        // header and not the header of an inflated card that uses the same id.
        TextView clickableHeaderTextView = rootView.findViewById(R.id.clickableHeaderTextView);
        clickableHeaderTextView.setOnClickListener((v) -> this.openWhenEditor(v));
        clickableHeaderTextView.setClickable(true);
        clickableHeaderTextView.setEnabled(true);
    }

    /**
     * In 12-hour mode, hours 12 to 23 lose 12 and get PM, and hour 0 becomes 12. Examples: 13:05
     * gives "01:05 PM", 0:30 gives "12:30 AM" and 12:00 gives "12:00 PM". DecimalFormat "00" pads
     * both fields to two digits.
     */
    private void updateTimeText() {
        final TextView timeTextView = rootView.findViewById(R.id.scheduleTimeTextView);

        boolean is24HourFormat = AppUtils.is24HourFormat();
        int hour = (int)schedule.getHour();
        int bPm = 0;
        if (!is24HourFormat && hour >= 12) {
            bPm=1;
            hour -= 12;
        }
        if (!is24HourFormat && hour == 0) {
            hour = 12;
        }
        int minute = (int)schedule.getMinute();
        DecimalFormat decimalFormat = new DecimalFormat("00");

        String timeText;

        if (is24HourFormat) {
            timeText = decimalFormat.format(hour) + ":" + decimalFormat.format(minute);
        }
        else {
            timeText = decimalFormat.format(hour) + ":" + decimalFormat.format(minute);
            timeText += " ";
            timeText += AppUtils.getAppString(bPm > 0 ? R.string.PM : R.string.AM);
        }

        timeTextView.setText(timeText);

        final TextView daysTextView = rootView.findViewById(R.id.scheduleDaysTextView);

        int dayMask = schedule.getDayMask();
        String dayText = "";

        // When every bit of allDaysMask is set, the text is the every-day string. Otherwise the
        // short names are listed from Monday to Sunday, separated by ", ". Example: Monday and
        // Friday bits give the Monday short name, ", ", then the Friday short name. An empty mask
        // leaves the text empty.
        if ((dayMask & ScheduleManager.Day.allDaysMask) == ScheduleManager.Day.allDaysMask) {
            dayText = AppUtils.getAppString(R.string.every_day);
        } else {
            if ((ScheduleManager.Day.Monday.getBit() & dayMask) == ScheduleManager.Day.Monday.getBit()) {
                dayText += ScheduleManager.Day.Monday.getShortName();
            }
            if ((ScheduleManager.Day.Tuesday.getBit() & dayMask) == ScheduleManager.Day.Tuesday.getBit()) {
                if (dayText.length() > 0) {
                    dayText += ", ";
                }
                dayText += ScheduleManager.Day.Tuesday.getShortName();
            }
            if ((ScheduleManager.Day.Wednesday.getBit() & dayMask) == ScheduleManager.Day.Wednesday.getBit()) {
                if (dayText.length() > 0) {
                    dayText += ", ";
                }
                dayText += ScheduleManager.Day.Wednesday.getShortName();
            }
            if ((ScheduleManager.Day.Thursday.getBit() & dayMask) == ScheduleManager.Day.Thursday.getBit()) {
                if (dayText.length() > 0) {
                    dayText += ", ";
                }
                dayText += ScheduleManager.Day.Thursday.getShortName();
            }
            if ((ScheduleManager.Day.Friday.getBit() & dayMask) == ScheduleManager.Day.Friday.getBit()) {
                if (dayText.length() > 0) {
                    dayText += ", ";
                }
                dayText += ScheduleManager.Day.Friday.getShortName();
            }
            if ((ScheduleManager.Day.Saturday.getBit() & dayMask) == ScheduleManager.Day.Saturday.getBit()) {
                if (dayText.length() > 0) {
                    dayText += ", ";
                }
                dayText += ScheduleManager.Day.Saturday.getShortName();
            }
            if ((ScheduleManager.Day.Sunday.getBit() & dayMask) == ScheduleManager.Day.Sunday.getBit()) {
                if (dayText.length() > 0) {
                    dayText += ", ";
                }
                dayText += ScheduleManager.Day.Sunday.getShortName();
            }
        }

        daysTextView.setText(dayText);
    }

    /**
     * On failure it logs the error and shows a dialog with the error's display code. In both cases
     * the overlay is popped.
     */
    private void onWriteResult(boolean bResult, ErrorCode err) {
        if (!bResult) {
            String msg = AppUtils.getFormattedString(R.string.EC__ScheduleWriteFail, err.getDisplayCode());
            AnalyticsLogger.logDeviceTypeFailure(err, device.getConnection());
            OneButtonDialog failedDialog = new OneButtonDialog(this.getContext(), R.string.schedule_write_failed_dialog_title, msg, (View view) -> {});
        }

        NavigationController.getInstance().popOverlapFragment();
    }

    /**
     * Returning true marks the back press as handled after the overlay is popped.
     */
    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent.
        rootView = inflater.inflate(R.layout.fragment_schedule_edit, null);

        observeConnection();

        // The fields must be loaded before the cards are built.
        loadState();
        bindNameView();

        bindTimeViews();
        buildTimeEntries();
        bindDeleteButton();

        return rootView;
    }
}
