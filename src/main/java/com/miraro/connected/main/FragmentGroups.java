/*
 * Groups page of the home pager: lists the current home's custom groups, or one empty-state view
 * when there are none. loadItems builds a mixed list holding either DeviceGroup objects or the
 * Home, and the adapter picks a view type by the class of each item. accept rebuilds the list and
 * redraws on refresh, sync, group, home-change and groups-changed events.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.EmptyGroupView;
import app.dashboard.GroupView;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;

import java.util.ArrayList;
import java.util.List;

public class FragmentGroups extends BaseLifecycleFragment {

    /**
     * Holds either every custom group or exactly one Home entry, never both.
     */
    private ArrayList<Object> items;
    private final RecyclerView.Adapter<GroupCellHolder> adapter = new RecyclerView.Adapter<GroupCellHolder>() {
        @Override
        public void onBindViewHolder(GroupCellHolder holder, int position) {
            // Only group rows (type 1) receive data; the empty view for type 0 is not bound.
            if (holder.getItemViewType() == 1) {
                DeviceGroup group = (DeviceGroup) items.get(position);
                ((GroupView) holder.getView()).setGroup(group);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A Home entry maps to type 0 (empty view) and anything else to type 1 (group view).
            return items.get(position) instanceof Home ? 0 : 1;
        }

        @Override
        public GroupCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new GroupCellHolder(new EmptyGroupView(getContext()));
            else
                return new GroupCellHolder(new GroupView(getContext()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    public static BaseScreen newInstance() {
        return new FragmentGroups();
    }

    private void setupRecyclerView() {
        final RecyclerView groupsRecyclerView = rootView.findViewById(R.id.groupsRecyclerView);
        groupsRecyclerView.setAdapter(adapter);
    }

    private void loadItems() {
        // A fresh list each time; the adapter reads the field, so notifyDataSetChanged afterwards
        // shows the new contents.
        items = new ArrayList<>();
        final Home home = DeviceRegistry.getInstance().getCurrentHome();

        List<DeviceGroup> groups = home.groupsOfType(GroupType.CustomGroup);
        items.addAll(groups);

        // Without groups the home itself is listed, shown as the empty view
        if (items.size() == 0)
            items.add(DeviceRegistry.getInstance().getCurrentHome());
    }

    /**
     * AppEvent cases and GROUPS_CHANGED return true after reloading; SELECTED_HOME_CHANGED reloads
     * but goes on, so it returns false unless a GROUPS_CHANGED value is also found.
     */
    @Override
    public boolean accept(Event2 event) {
        // Detached: no work, event not taken.
        if (isDetached())
            return false;
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case FORCE_UI_REFRESH:
                case SYNC_DATA_CHANGED:
                case GROUP_CREATED_OR_REMOVED:
                    loadItems();
                    adapter.notifyDataSetChanged();
                    return true;
                default:
                    break;
            }
        }

        HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);
        if (homeEvent != null) {
            switch (homeEvent) {
                case SELECTED_HOME_CHANGED:
                    loadItems();
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }


        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {
                case GROUPS_CHANGED:
                    loadItems();
                    adapter.notifyDataSetChanged();
                    return true;
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Items are loaded before the adapter is attached so the list exists when the adapter is
        // first asked for its count.
        rootView = inflater.inflate(R.layout.fragment_groups, null);
        loadItems();
        setupRecyclerView();
        return rootView;
    }

    private class GroupCellHolder extends RecyclerView.ViewHolder {

        private final View view;


        /**
         * Gives onBindViewHolder the item view to cast to GroupView.
         */
        View getView()
            {
            return view;
            }

        private GroupCellHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

    }
}
