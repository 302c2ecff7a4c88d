/*
 * Shows a list of device notifications for the current home, built once when the view is created.
 * Firmware updates come first under one header, then thermostat heat pump alerts and filter
 * changes under a second header. All rows live in one list of header strings and NotificationItem
 * objects, and the adapter tells them apart by type. Later product and device events either redraw
 * the list or remove one resolved row. The overflow menu's first entry starts an update on every
 * firmware row.
 */
package com.miraro.connected.dashboard.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.colors.FirmwareUpdateState;
import app.colors.ProductType;
import app.eventbus.Event2;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.overflow_menu.OverflowMenuGeneric;

import java.util.ArrayList;
import java.util.List;

public class FragmentDashboardNotification extends BaseLifecycleFragment {

    private NotificationAdapter adapter;

    @Override
    public BaseScreen createOverflowMenu() {
        return OverflowMenuGeneric.newInstance(R.array.overflow_menu_notifications, this::onOverflowAction);
    }

    public static BaseScreen newInstance() {
        return new FragmentDashboardNotification();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard_notification, container, false);
        setupRecyclerView();
        return rootView;
    }

    /**
     * Only menu index 0 does anything. Header rows are skipped, and a firmware update starts for
     * every firmware row before the overlay is hidden.
     */
    private void onOverflowAction(int index) {
        if (index == 0) {
            // Download All Updates
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Header strings cannot be cast to NotificationItem, so they are skipped by view
                // type before the cast.
                if (adapter.getItemViewType(i) != NotificationAdapter.HEADER_VIEW_TYPE) {
                    NotificationItem ni = (NotificationItem) adapter.getItems().get(i);
                    if (ni.getType() == NotificationItem.NotificationType.FIRMWARE) {
                        AbstractDevice device = ni.getDevice();
                        device.getConnection().startOtaUpdate(getResources().getAssets());
                    }
                }
            }
            // Redraws every row so each firmware row shows its new state; the rows stay in the
            // list until OTA_FINISHED removes them.
            adapter.notifyDataSetChanged();
            NavigationController.getInstance().hideOverlay();
        }
    }

    @Override
    public boolean onEvent(Event2 event) {
        // The event is checked for both enum kinds independently, and the method returns false in
        // every case.
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {
                case THERMO_DIAGNOSTIC_INFO_CHANGED:
                case THERMO_FILTER_CHANGEFILTER_CHANGED:
                case THERMO_FILTER_LIFETIME_CHANGED:
                case THERMO_FILTER_LIFETIME_RESET:
                case THERMO_FILTER_RUNTIME_CHANGED:
                    // Each of these events removes at most the first row, of any type, whose
                    // condition has cleared.
                    adapter.removeCompletedItem();
                    break;
            }
        }

        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
        if (deviceEvent != null) {
            switch (deviceEvent) {
                case OTA_PROGRESS_CHANGED:
                case OTA_FAILED:
                case OTA_RECONNECTED:
                case OTA_DISCONNECTED:
                    // Progress and connection changes only redraw, so firmware rows show the
                    // latest status and percentage.
                    adapter.notifyDataSetChanged();
                    break;
                case OTA_FINISHED:
                    adapter.removeCompletedItem();
                    break;
            }
        }
        return false;
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = rootView.findViewById(R.id.notificationRecyclerView);
        // The list is a snapshot of the registry when the view is created; devices added later
        // appear only when the view is created again.
        adapter = new NotificationAdapter(buildItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * For example, a thermostat A with an update available and flagged diagnostics, plus a
     * thermostat B with a changed filter, gives [firmware header, A FIRMWARE, other header, A
     * HEAT_PUMP, B CHANGE_FILTER]; a section with no rows gets no header.
     */
    private List<Object> buildItems() {
        List<Object> firmwareSection = new ArrayList<>();
        List<AbstractDevice> temperatureItems = new ArrayList<>();
        for (AbstractDevice device : DeviceRegistry.getInstance().getCurrentHome().devicesList()) {
            if (device.getConnection().isFirmwareUpdateAvailable()) {
                if (firmwareSection.isEmpty()) {
                    firmwareSection.add(getString(R.string.firmware));
                }
                firmwareSection.add(new NotificationItem(device, NotificationItem.NotificationType.FIRMWARE));
            }
            // Any device can get a firmware row, but only thermostats are checked for heat pump
            // and filter alerts.
            if (device.getModel() == ProductType.Thermostat) {
                temperatureItems.add(device);
            }
        }
        List<Object> displayItems = new ArrayList<>(firmwareSection);
        if (!temperatureItems.isEmpty()) {
            boolean headerAdded = false;
            // One thermostat can add both a HEAT_PUMP and a CHANGE_FILTER row; headerAdded puts
            // the shared header in once, before the first of them.
            for (AbstractDevice device : temperatureItems) {
                if (device.getDiagnostics().isFlagged()) {
                    if (!headerAdded) {
                        displayItems.add(getString(R.string.other));
                        headerAdded = true;
                    }
                    displayItems.add(new NotificationItem(device, NotificationItem.NotificationType.HEAT_PUMP));
                }
                if (device.getFilterMonitor().isFilterChanged()) {
                    if (!headerAdded) {
                        displayItems.add(getString(R.string.other));
                        headerAdded = true;
                    }
                    displayItems.add(new NotificationItem(device, NotificationItem.NotificationType.CHANGE_FILTER));
                }
            }
        }
        return displayItems;
    }

    /**
     * Pairs a device with the reason it is listed; the row view reads both on every bind.
     */
    static class NotificationItem {
        private AbstractDevice device;
        private NotificationType type;

        NotificationItem(AbstractDevice device, NotificationType notificationType) {
            this.device = device;
            type = notificationType;
        }

        AbstractDevice getDevice() { return device; }

        NotificationType getType() { return type; }

        public enum NotificationType {
            FIRMWARE,
            HEAT_PUMP,
            CHANGE_FILTER;
        }
    }

    private static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        private static final int HEADER_VIEW_TYPE = 0;
        private static final int CONTENT_VIEW_TYPE = 1;

        /**
         * The same list the fragment reads through getItems; rows leave it only through
         * removeCompletedItem, which notifies the single removed position.
         */
        private List<Object> items;

        NotificationAdapter(List<Object> items) {
            this.items = items;
        }

        List<Object> getItems() { return items; }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            // Uses the holder's view type, so the item cast always matches the view class built
            // for it in onCreateViewHolder.
            if (holder.getItemViewType() == CONTENT_VIEW_TYPE) {
                NotificationRowView view = (NotificationRowView) holder.getItemView();
                NotificationItem item = (NotificationItem) items.get(position);
                view.setNotification(item);
            }else {
                HeaderView view = (HeaderView) holder.getItemView();
                String title = (String) items.get(position);
                view.setHeader(title);
            }
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == CONTENT_VIEW_TYPE) {
                return new NotificationViewHolder(new NotificationRowView(parent.getContext()));
            } else {
                return new NotificationViewHolder(new HeaderView(parent.getContext()));
            }
        }

        /**
         * Removes at most one row per call: the first non-header row whose condition has cleared,
         * meaning firmware up to date, diagnostics no longer flagged or filter no longer marked
         * changed. Header rows are never removed.
         */
        void removeCompletedItem() {
            if (items == null) return;

            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                Object row = items.get(i);
                if (row instanceof String) continue;
                NotificationItem item = (NotificationItem)row;
                AbstractDevice d = item.getDevice();
                if ((item.getType() == NotificationItem.NotificationType.FIRMWARE && d.getConnection().getFirmwareStatus() == FirmwareUpdateState.UpToDate) ||
                    (item.getType() == NotificationItem.NotificationType.HEAT_PUMP && !d.getDiagnostics().isFlagged()) ||
                    (item.getType() == NotificationItem.NotificationType.CHANGE_FILTER && !d.getFilterMonitor().isFilterChanged()) ) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // Remove this item at the index
                items.remove(index);
                // Notifying only the removed position lets the list animate that row out and shift
                // the rows below it up.
                notifyItemRemoved(index);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any String in the list is a header; everything else is bound as a NotificationItem.
            return items.get(position) instanceof String ? HEADER_VIEW_TYPE : CONTENT_VIEW_TYPE;
        }

        /**
         * Holds the row or header view created in onCreateViewHolder; onBindViewHolder casts it
         * back according to the view type.
         */
        static class NotificationViewHolder extends RecyclerView.ViewHolder {
            private final View itemView;
            View getItemView() { return itemView; }
            private NotificationViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

    }
}
