/*
 * Lists schedule entries for the current home, day by day, in a RecyclerView. buildItems turns the
 * chosen filter into a start day and a day count, then fills a flat list of headers, entries,
 * placeholders and spacers. The adapter maps each list element's class to a view type and view. A
 * resume, a filter change and several app, home, device and product events all rebuild the list.
 * The filter travels to the overflow menu, and comes back from its event, as an enum ordinal.
 */
package com.miraro.connected.main;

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
import app.events.AppEvent;
import app.events.HomeEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.ui.view.IDevRecyclerView;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.ScheduleManager;
import com.miraro.connected.overflow_menu.OverflowMenuSchedules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentSchedules extends BaseLifecycleFragment
{
    public enum ScheduleFilter
    {
        EntireWeek,
        Today,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday
    }

    private ArrayList<Object> items;
    /**
     * Sunday comes first, so Calendar.DAY_OF_WEEK minus one indexes this array directly.
     */
    private final ScheduleManager.Day[] DAYS_OF_WEEK = new ScheduleManager.Day[]{
            ScheduleManager.Day.Sunday,
            ScheduleManager.Day.Monday,
            ScheduleManager.Day.Tuesday,
            ScheduleManager.Day.Wednesday,
            ScheduleManager.Day.Thursday,
            ScheduleManager.Day.Friday,
            ScheduleManager.Day.Saturday};
    /**
     * Recomputed on every build from whether the home has an active device.
     */
    private boolean showRestrictedItem;
    /**
     * Its ordinal goes to the overflow menu and comes back in SCHEDULE_FILTER_SET events, so the
     * order of the constants is part of that exchange.
     */
    private ScheduleFilter filter = ScheduleFilter.EntireWeek;


    private void refreshSchedules()
    {
        // The adapter reads items directly, so the list must be rebuilt before
        // notifyDataSetChanged.
        buildItems();
        adapter.notifyDataSetChanged();
    }


    private void buildItems()
    {
        items = new ArrayList<>();

        Calendar    calendar = Calendar.getInstance();

        int             firstDay = 0;
        int             numDays = 1;

        switch (filter)
        {
            case EntireWeek:
            {
                // The week starts today and wraps: on a Thursday firstDay is 4, and the loop below
                // visits indices 4, 5, 6, 0, 1, 2 and 3.
                firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 1; // sunday = 1 but want enum ordinal to start at 0, so -1
                numDays = DAYS_OF_WEEK.length;
                break;
            }

            case Today:
            {
                firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 1; // sunday = 1 but want enum ordinal to start at 0, so -1
                numDays = 1;
                break;
            }

            case Monday:
            {
                // The single-day filters leave numDays at 1 and map to the fixed Sunday-first
                // indices.
                firstDay = 1;
                break;
            }
            case Tuesday:
            {
                firstDay = 2;
                break;
            }
            case Wednesday:
            {
                firstDay = 3;
                break;
            }
            case Thursday:
            {
                firstDay = 4;
                break;
            }
            case Friday:
            {
                firstDay = 5;
                break;
            }
            case Saturday:
            {
                firstDay = 6;
                break;
            }
            case Sunday:
            {
                firstDay = 0;
                break;
            }
        }

        Home        home = DeviceRegistry.getInstance().getCurrentHome();
        showRestrictedItem = home.hasActiveDevice();

        if(!home.hasEnergyDevices())
        {
            // Without energy devices the list holds only this item; the restricted banner and days
            // are skipped.
            items.add(new DisabledItem());
        }
        else
        {
            if(showRestrictedItem)
            {
                items.add(new RestrictedItem());
            }

            int             currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            for(int i = 0; i < numDays; ++i)
            {
                int         dayIndex = firstDay + i;
                // Wraps past Saturday back to Sunday; one subtraction is enough because firstDay
                // is at most 6 and i at most 6.
                if(dayIndex >= DAYS_OF_WEEK.length)
                {
                    dayIndex -= DAYS_OF_WEEK.length;
                }
                ScheduleManager.Day day = DAYS_OF_WEEK[dayIndex];
                // The today header replaces the day header only for EntireWeek and Today, whose
                // ordinals are below Monday; choosing the current weekday by name shows its normal
                // day header.
                if (dayIndex == currentDay && filter.ordinal() < ScheduleFilter.Monday.ordinal()) {
                    items.add(new TodayItem());
                }
                else {
                    items.add(day);
                }

                List<DeviceEntry> entries = home.sortedEntries(day);

                // Each day gets either a "no schedules" placeholder or its entries, and a spacer
                // follows each one.
                if (entries.size() == 0) {
                    items.add(new NoSchedulesItem());
                    items.add(new SpacerItem());
                }
                else {
                    for (DeviceEntry entry : entries) {
                        items.add(entry);
                        items.add(new SpacerItem());
                    }
                }
            }

            // Drops the trailing spacer; at least one day header was added in this branch, so the
            // list is not empty.
            if(items.get(items.size() - 1) instanceof SpacerItem)
            {
                items.remove(items.size() - 1);
            }
        }
    }


    /**
     * This and the following marker classes hold no data; only their type picks the view.
     */
    private static class DisabledItem
    {
        DisabledItem()
        {
        }
    }


    private static class RestrictedItem
    {
        RestrictedItem()
        {
        }
    }


    private static class TodayItem
    {
        TodayItem()
        {
        }
    }


    private static class NoSchedulesItem
    {
        NoSchedulesItem()
        {
        }
    }


    private static class SpacerItem
    {
        SpacerItem()
        {
        }
    }

    private class ScheduleViewHolder extends RecyclerView.ViewHolder
    {
        private final View wrappedView;

        View getWrappedView()
        {
            return wrappedView;
        }

        private ScheduleViewHolder(View view)
        {
            super(view);
            wrappedView = view;
        }
    }

    /**
     * The view-type numbers from getItemViewType must match the cases in onCreateViewHolder.
     */
    private final RecyclerView.Adapter<ScheduleViewHolder> adapter = new RecyclerView.Adapter<ScheduleViewHolder>() {
        @NonNull
        @Override
        public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View    view;
            // view types as returned by getItemViewType
            switch(viewType)
            {
                case 0:     // DisabledItem
                {
                    view = new ScheduleEmptyView(getContext());
                    break;
                }

                case 1:     // RestrictedItem
                {
                    view = new ScheduleRestrictedView(getContext());
                    break;
                }

                case 2:     // TodayItem
                {
                    view = new ScheduleTodayView(getContext());
                    break;
                }

                // 3 is a day-of-week header and 4 is a device's time entries.
                case 3:
                {
                    view = new ScheduleDayOfWeekView(getContext());
                    break;
                }

                case 4:
                {
                    view = new ScheduleTimeEntriesView(getContext());
                    break;
                }

                case 5:     // NoSchedulesItem
                {
                    view = new ScheduleNoScheduleView(getContext());
                    break;
                }

                default:
                {
                    // View type 6, used for spacers, becomes a vertical line.
                    view = new ScheduleVerticalLineView(getContext());
                    break;
                }
            }

            return new ScheduleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ScheduleViewHolder holder, int position)
        {
            // Only day headers and device entries are bound to data; the other views are static.
            switch(holder.getItemViewType())
            {
                case 3:     // day of week
                {
                    ScheduleManager.Day day = (ScheduleManager.Day)items.get(position);
                    ((ScheduleDayOfWeekView)holder.getWrappedView()).setDayOfWeek(day);
                    break;
                }

                case 4:
                {
                    DeviceEntry entry = (DeviceEntry)items.get(position);
                    ((ScheduleTimeEntriesView)holder.getWrappedView()).populateEntries(entry, true);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            Object item = items.get(position);

            if(item instanceof DisabledItem)
            {
                return 0;
            }
            else if(item instanceof RestrictedItem)
            {
                return 1;
            }
            else if(item instanceof TodayItem)
            {
                return 2;
            }
            else if(item instanceof ScheduleManager.Day)
            {
                return 3;
            }
            else if(item instanceof DeviceEntry)
            {
                return 4;
            }
            else if(item instanceof NoSchedulesItem)
            {
                return 5;
            }

            // Only SpacerItem, among the items buildItems adds, reaches this.
            return 6;
        }
    };


    private void setupRecyclerView()
    {
        IDevRecyclerView lvSchedules = rootView.findViewById(R.id.schedulesRecyclerView);
        lvSchedules.setAdapter(adapter);
    }


    public static BaseScreen newInstance()
    {
        return new FragmentSchedules();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds on every resume, so changes made on other screens show when returning.
        refreshSchedules();
    }


    @Override
    public BaseScreen getOverflowMenu()
    {
        return OverflowMenuSchedules.newInstance(filter.ordinal());
    }


    @Override
    public boolean accept(Event2 event)
    {
        // Every path of this method returns false, even after it has acted on the event.
        if(isScreenDetached())
        {
            return false;
        }

        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent != null) {
            switch (appEvent) {
                case SYNC_DATA_CHANGED: {
                    refreshSchedules();
                    break;
                }

                case SCHEDULE_FILTER_SET: {
                    // The event's first parameter is the filter ordinal chosen in the overflow
                    // menu.
                    filter = ScheduleFilter.values()[(int) event.getParam(0)];
                    refreshSchedules();
                    break;
                }

                case FORCE_UI_REFRESH: {
                    refreshSchedules();
                    break;
                }
            }
        }

        HomeEvent   homeEvent = event.getEnumOfType(HomeEvent.class);
        if(homeEvent != null)
        {
            switch(homeEvent)
            {
                case SELECTED_HOME_CHANGED:
                {
                    refreshSchedules();
                    break;
                }
            }
        }

        DeviceEvent    deviceEvent = event.getEnumOfType(DeviceEvent.class);
        if(deviceEvent != null)
        {
            switch(deviceEvent)
            {
                case SCHEDULE_UPDATED: {
                    refreshSchedules();
                    break;
                }

                case SCHEDULE_ALL_CLEARED: {
                    refreshSchedules();
                    break;
                }

                case FOUND_SCHEDULING_RESTRICTED_PAIRING: {
                    refreshSchedules();
                    break;
                }

                case STATE_EVENT: {
                    DeviceStateListener.StateEvent stateEvent = event.getParamOfType(DeviceStateListener.StateEvent.class);
                    // Refreshes only when the device has just entered the INITIALIZED state; other
                    // state changes are ignored.
                    if(stateEvent.didEnter(GoIPDeviceState.INITIALIZED))
                    {
                        refreshSchedules();
                    }

                    break;
                }
            }
        }

        ProductEvent    productEvent = event.getEnumOfType(ProductEvent.class);
        if(productEvent != null)
        {
            switch(productEvent)
            {
                case THERMO_TEMP_DISPLAY_UNITS_CHANGED:
                {
                    refreshSchedules();
                    break;
                }
            }
        }


        return false;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_schedules, null);
        // Builds the list before the adapter is attached, because getItemCount reads items, which
        // is null until the first build.
        buildItems();
        setupRecyclerView();
        return rootView;
    }
}
