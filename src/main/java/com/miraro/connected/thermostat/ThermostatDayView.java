/*
 * Draws one day of a thermostat schedule: a column of ViewThermostatBar children, one per schedule
 * entry, plus a now line showing the day label, the current-time marker and the override state.
 * bind stores the day data, rebuilds the bars and refreshes the now line. It must run before any
 * event arrives, because refreshNowLine dereferences the device. While attached to a window the
 * view listens on the shared EventBus and refreshes the now line on update events and on changes
 * to its own device.
 */
package com.miraro.connected.thermostat;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.LinearLayout;

import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.device.ThermostatOverride;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ThermostatDayView extends LinearLayout implements Filter {

    /**
     * 0 means today, 1 tomorrow and so on, matching getTabTitles; only 0 gets a now-line position.
     */
    private int dayIndex;
    private AbstractDevice device;
    /**
     * Starts empty so rebuildBars never sees null; bind replaces it with the caller's list.
     */
    private List<ScheduleManager.WindowedEntry> schedulePoints = new ArrayList<>();
    private float minTemp;
    private float maxTemp;
    private float tempStep;
    private int barHeight;

    /**
     * Day-name resources starting with today. DAY_OF_WEEK is 1 for Sunday, so slot i is
     * weekDays[(i + startDay - 1) % 7]. On a Wednesday (4), slot 1 is thursday and slot 4 wraps to
     * (4+3)%7 = 0, sunday.
     */
    private static int[] getTabTitles()
    {
        int startDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // sunday is 1
        int[] weekDays = new int[] {
                R.string.sunday,
                R.string.monday,
                R.string.tuesday,
                R.string.wednesday,
                R.string.thursday,
                R.string.friday,
                R.string.saturday,
        };

        int[] dayOrder = new int[weekDays.length];
        for (int i = 1; i < dayOrder.length; i++) {
            dayOrder[i] = weekDays[(i +startDay-1) % 7]; // 0-index start 1 instead of sunday
        }
        // Slot 0 gets the generic today label, which is why the loop starts at 1.
        dayOrder[0] = R.string.today;
        return dayOrder;
    }

    public ThermostatDayView(final Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.view_thermostat_day, this);
    }

    /**
     * Scales milliseconds since midnight linearly onto a 1224 dp column, so noon lands at 612 dp.
     * The product is taken in long before dividing, so it does not overflow int.
     */
    private int timeToPixels(long mSecondsOfDay) {
        long maxTimeMillis = DateUtils.DAY_IN_MILLIS;
        long maxPixelHeight = AppUtils.dpToPixels(getContext(), 1224);

        int scaledHeight = (int)((mSecondsOfDay - 0) * (maxPixelHeight - 0) / (maxTimeMillis - 0) + 0);
        return scaledHeight;
    }

    private void refreshNowLine() {
        ViewGridNowLine viewNowLine = findViewById(R.id.viewGridNowLine);

        int[] tabTitles = getTabTitles();
        viewNowLine.setDayOfWeek(AppUtils.getContextString(getContext(), tabTitles[dayIndex]));
        if (dayIndex == 0) {
            Calendar c = Calendar.getInstance();
            long mSecondsNow = c.getTimeInMillis();
            // Zeroing the time fields after reading now gives local midnight, so the difference is
            // the milliseconds elapsed today.
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            long mSecondsOfDay = mSecondsNow - c.getTimeInMillis();
            viewNowLine.setNowLinePosition(timeToPixels(mSecondsOfDay));
        } else {
            viewNowLine.setNowLinePosition(-1);
        }
        final ThermostatOverride.ThermostatOverrideMode mode = device.getThermostatOverride().getOverrideMode();
        String overrideLabel = device.getThermostatOverride().getOverrideLabel();
        // Active only when the connection supports override and the mode is Override or Hold; the
        // label is passed either way.
        boolean overrideActive = device.getConnection().supportsOverride()
                && (mode == ThermostatOverride.ThermostatOverrideMode.Override ||
                    mode == ThermostatOverride.ThermostatOverrideMode.Hold);
        viewNowLine.setOverride(overrideActive, overrideLabel);
    }

    /**
     * Clearing first keeps repeated binds from stacking bars.
     */
    private void rebuildBars() {
        LinearLayout linearLayout = findViewById(R.id.thermostatBarLinearLayout);
        linearLayout.removeAllViews();

        for (int i = 0; i < schedulePoints.size(); i++) {
            final ViewThermostatBar viewThermostatBar = new ViewThermostatBar(getContext());
            linearLayout.addView(viewThermostatBar);
            viewThermostatBar.bind(device, schedulePoints.get(i), minTemp, maxTemp, tempStep, barHeight);
        }
    }

    public void bind(int dayIndex, AbstractDevice device, List<ScheduleManager.WindowedEntry> schedulePoints, float minTemp, float maxTemp, float tempStep, int barHeight) {
        this.dayIndex = dayIndex;
        this.device = device;
        this.schedulePoints = schedulePoints;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.tempStep = tempStep;
        this.barHeight = barHeight;
        rebuildBars();
        refreshNowLine();
    }

    /**
     * Update events refresh the now line for any day. Product events refresh it only when their
     * device parameter is this same instance, compared by reference. Returns false in every case.
     */
    @Override
    public boolean accept(Event2 event) {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (null != appEvent) {
            switch (appEvent) {
                case ON_UPDATE_EVENT:
                    refreshNowLine();
                    break;
            }
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (null != productEvent) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            if (this.device == eventDevice) {
                switch (productEvent) {
                    case THERMO_TARGET_TEMP_CHANGED:
                    case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                    case THERMO_OVERRIDE_CHANGED:
                        refreshNowLine();
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Passes this view's left position to every bar as its scroll offset.
     */
    public void alignBars() {
        LinearLayout linearLayout = findViewById(R.id.thermostatBarLinearLayout);
        int scrollOffset = getLeft();
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // The cast relies on rebuildBars having filled the layout with bars.
            ViewThermostatBar viewThermostatBar = (ViewThermostatBar) linearLayout.getChildAt(i);
            viewThermostatBar.setScrollOffset(scrollOffset);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister on detach, so events reach this view only while it is
        // attached.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }

}
