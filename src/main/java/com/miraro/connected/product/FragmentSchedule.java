package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DeviceEntry;
import app.dashboard.ScheduleDayOfWeekView;
import app.dashboard.ScheduleEmptyView;
import app.dashboard.ScheduleNoScheduleView;
import app.dashboard.ScheduleRestrictedView;
import app.dashboard.ScheduleTimeEntriesView;
import app.dashboard.ScheduleTodayView;
import app.dashboard.ScheduleVerticalLineView;
import app.events.ProductEvent;
import app.screen.BaseScreen;
import app.eventbus.Event2;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.ui.view.IDevRecyclerView;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.ScheduleManager.Day;
import com.miraro.connected.main.BaseLifecycleFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This screen shows the schedule of a specific device for a specific day.
 */
public class FragmentSchedule extends BaseLifecycleFragment {

    // The selected device
    private AbstractDevice device;
    // Flag for if the schedule (WiFi) is enabled or not.
    private boolean scheduleEnabled;
    // The selected day of the week
    private Day selectedDay;
    // Array to hold entries, including days of week and toggle for enabling device schedule.
    private ArrayList<Object> items;

    /**
     * Adapter for showing schedule items.
     */
    private final RecyclerView.Adapter<ScheduleViewHolder> adapter = new RecyclerView.Adapter<ScheduleViewHolder>() {
        @Override
        public void onBindViewHolder(@NonNull ScheduleViewHolder holder, int position) {
            // The view type decides which cast is safe here. The toggle, all-days, empty and
            // divider rows need no per-position data, so they are not bound.
            switch (holder.getItemViewType()) {
                case DEVICE_ENTRY:
                    ((ScheduleTimeEntriesView) holder.getContent()).populateEntries((DeviceEntry) items.get(position), true);
                break;
                case ALL_DAYS:
                break;
                case SCHEDULE_TOGGLE:
                break;
                case DAY_OF_WEEK:
                    ((ScheduleDayOfWeekView) holder.getContent()).setDayOfWeek((Day) items.get(position));
                break;
            }
        }

        @NonNull
        @Override
        public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Must stay in step with getItemViewType. Any type not listed, DIVIDER_ENTRY included,
            // gets a vertical line view.
            switch (viewType) {
                case 0:
                    return new ScheduleViewHolder(new ScheduleEmptyView(getHostContext()));
                case SCHEDULE_TOGGLE:
                    return new ScheduleViewHolder(new ScheduleRestrictedView(getHostContext()));
                case ALL_DAYS:
                    return new ScheduleViewHolder(new ScheduleTodayView(getHostContext()));
                case DAY_OF_WEEK:
                    return new ScheduleViewHolder(new ScheduleDayOfWeekView(getHostContext()));
                case DEVICE_ENTRY:
                    return new ScheduleViewHolder(new ScheduleTimeEntriesView(getHostContext()));
                case EMPTY_ENTRY:
                    return new ScheduleViewHolder(new ScheduleNoScheduleView(getHostContext()));
                case DIVIDER_ENTRY:
                default:
                    return new ScheduleViewHolder(new ScheduleVerticalLineView(getHostContext()));
            }
        }

        @Override
        public int getItemCount() {
            // items must be loaded before the adapter is attached, otherwise this dereferences
            // null.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Marker and data classes map one-to-one to view types. Anything unmatched, meaning
            // DividerItem, is drawn as a divider.
            Object item = items.get(position);
            if (item instanceof ScheduleToggleItem) {
                return SCHEDULE_TOGGLE;
            } else if (item instanceof AllDaysItem) {
                return ALL_DAYS;
            } else if (item instanceof Day) {
                return DAY_OF_WEEK;
            } else if (item instanceof DeviceEntry) {
                return DEVICE_ENTRY;
            } else if (item instanceof EmptyItem) {
                return EMPTY_ENTRY;
            }
            return DIVIDER_ENTRY;
        }
    };

    /**
     * The item view types.
     */
    private static final int SCHEDULE_TOGGLE = 1;
    /**
     * These ids must stay distinct, because both the type lookup and the view creation switch on
     * them.
     */
    private static final int DAY_OF_WEEK = 3;
    private static final int DEVICE_ENTRY = 4;
    private static final int EMPTY_ENTRY = 5;
    private static final int DIVIDER_ENTRY = 6;
    private static final int ALL_DAYS = 2;

    /**
     * {@link RecyclerView.ViewHolder} class. Also provides a method to grab the content so the adapter can bind data
     * to it.
     */
    private class ScheduleViewHolder extends RecyclerView.ViewHolder {

        // Content view to hold the schedule entry layout
        private final View content;

        /**
         * Returns the item view itself. The adapter casts it to the concrete schedule view chosen
         * for its view type.
         */
        View getContent() {
            return content;
        }

        private ScheduleViewHolder(@NonNull View view) {
            super(view);
            content = view;
        }
    }

    /**
     * The items below are just marker classes to control what is displayed in the UI. The items list is filled with
     * them, and the adapter then returns the right view for the data stored in this list.
     */
    private static class ScheduleToggleItem {}

    private static class AllDaysItem {}

    private static class EmptyItem {}

    private static class DividerItem {
    }

    /**
     * Refreshes the schedule adapter for when changes occur.
     */
    private void refreshSchedule() {
        // loadItems replaces the list before the notify call, so the adapter reads the rebuilt
        // rows.
        loadItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the schedule to display. This method will fill an array with the items to show and enables/disables the
     * schedule as well.
     */
    private void loadItems() {
        // Builds a new list on every load rather than clearing the old one.
        items = new ArrayList<>();
        Home currentHome = DeviceRegistry.getInstance().getCurrentHome();
        // Recomputed on every load, so the toggle row shows up or disappears as the Wi-Fi pairing
        // changes.
        scheduleEnabled = device.getConnection().hasWifiPairing();
        if (scheduleEnabled) {
            items.add(new ScheduleToggleItem());
        }
        // The header row is an AllDaysItem when the selected day is today, and the Day itself
        // otherwise.
        if (Day.today() == selectedDay) {
            items.add(new AllDaysItem());
        } else {
            items.add(selectedDay);
        }
        // Each entry is followed by a divider. With no entries, an EmptyItem and a divider are
        // added instead.
        List<DeviceEntry> todaysEntries = currentHome.sortedEntriesFor(device, selectedDay);
        if (todaysEntries.size() == 0) {
            items.add(new EmptyItem());
            items.add(new DividerItem());
        } else {
            for (DeviceEntry entry : todaysEntries) {
                items.add(entry);
                items.add(new DividerItem());
            }
        }
        // The list always holds at least the header here. A trailing divider is dropped so the
        // last row is never a line. Example: Wi-Fi paired, not today, two entries gives [toggle,
        // day, e1, divider, e2]. No pairing, today, no entries gives [all days, empty].
        if (items.get(items.size() -1) instanceof DividerItem) {
            items.remove(items.size()-1);
        }
    }

    /**
     * Binds and initializes the recycler view
     */
    private void bindRecycler() {
        IDevRecyclerView recyclerView = rootView.findViewById(R.id.scheduleRecyclerView);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Static constructor. Needs to be passed in a {@link AbstractDevice}, as well as a resource ID for a day of the
     * week.
     *
     * @param resourceId - Resource ID for the day of the week
     *
     * @return - The {@link FragmentSchedule} instance
     */
    public static BaseScreen newInstance(AbstractDevice device, int resourceId) {
        FragmentSchedule fragment = new FragmentSchedule();
        fragment.device = device;
        // The day is derived once from the resource id and stays fixed for this screen.
        fragment.selectedDay = Day.fromResource(resourceId);
        return fragment;
    }

    @Override
    public boolean accept(Event2 e) {
        // An event may carry both a DeviceEvent and a ProductEvent, so both checks run and may
        // each refresh.
        DeviceEvent eventType = e.getEnumOfType(DeviceEvent.class);
        ProductDevice connection = (ProductDevice) e.getParamOfType(ProductDevice.class);
        // This is a reference comparison. Only events for this device's own connection object
        // count.
        if (eventType != null && connection == device.getConnection()) {
            switch (eventType) {
                case FOUND_SCHEDULING_RESTRICTED_PAIRING:
                case SCHEDULE_UPDATED:
                case SCHEDULE_ALL_CLEARED:
                    refreshSchedule();
                    break;
                case STATE_EVENT:
                    // Goes into initialized, so refresh the UI
                    DeviceStateListener.StateEvent stateEvent = (DeviceStateListener.StateEvent) e.getParamOfType(DeviceStateListener.StateEvent.class);
                    if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED)) {
                        refreshSchedule();
                    }
                    break;
            }
        }
        ProductEvent productEvent = e.getEnumOfType(ProductEvent.class);
        AbstractDevice productDevice = (AbstractDevice) e.getParamOfType(AbstractDevice.class);
        // This is a reference comparison against the device object itself, not its connection.
        if (productEvent != null && productDevice == device) {
            switch (productEvent) {
                case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                    refreshSchedule();
                    break;
                default:
                    break;
            }
        }
        // Returns false even when it refreshed.
        return false;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule, null);
        // Must run before bindRecycler, because attaching the adapter reads items.
        loadItems();
        bindRecycler();
        return rootView;
    }
}
