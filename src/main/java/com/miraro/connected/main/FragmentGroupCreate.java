/*
 * Lets the user pick devices for a new custom group from a four-column grid of the current home's
 * non-thermostat devices. onCreateView loads that list, builds the grid adapter and then
 * subscribes to the home's change notifications; each notification reloads the list and leaves for
 * home when the list is empty. Tapping a cell toggles its device in a set that the adapter and the
 * right-option handler share. The right option passes that set on to FragmentGroupDetails, or
 * shows a warning when nothing is selected.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.utilities.ToastUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentGroupCreate extends BaseLifecycleFragment {

    /**
     * Devices the user has ticked. A HashSet, so tapping the same device twice removes it again;
     * the same set object is handed to the next screen.
     */
    private Set<AbstractDevice> selectedDevices;
    /**
     * Snapshot read by the adapter by position; refreshDevices replaces it with a new list instead
     * of changing it in place.
     */
    private List<AbstractDevice> devices;
    private DeviceAdapter adapter;

    public static BaseScreen newInstance() {
        return new FragmentGroupCreate();
    }

    private void observeDevices() {
        // The Boolean payload is not used: any emission leads to a full reload in refreshDevices.
        DeviceRegistry.getInstance().getCurrentHome().getChanged().observe(this, this::refreshDevices);
    }

    /**
     * Re-reads the device list and redraws the whole grid. With no non-thermostat devices left
     * there is nothing to choose, so navigation returns home; the adapter is still notified
     * afterwards.
     */
    private void refreshDevices(Boolean changed) {
        devices = DeviceRegistry.getInstance().getCurrentHome().nonThermostatDevices();
        if (devices.size() == 0)
            NavigationController.getInstance().returnToHome();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRightOptionClicked() {
        // Confirmation step: with 0 devices selected only a long toast appears, and with 1 or more
        // the selection moves on to the naming screen.
        if (selectedDevices.size() == 0)
            ToastUtils.showToastResource(R.string.please_select_one_device, Toast.LENGTH_LONG);
        else
            NavigationController.getInstance().showFragmentOverlap(FragmentGroupDetails.newInstance(selectedDevices));
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        // Returning true tells the caller the back press was handled by popping this overlap
        // screen.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_create, null);
        // create productList
        devices = DeviceRegistry.getInstance().getCurrentHome().nonThermostatDevices();
        // Selection starts empty each time the view is created.
        selectedDevices = new HashSet<>(0);

        // The adapter must exist before observing starts, because the change callback calls
        // adapter.notifyDataSetChanged().
        setupRecyclerView();
        observeDevices();

        return rootView;
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = rootView.findViewById(R.id.productListRecyclerView);
        // Four vertical columns, so for example 9 devices lay out as rows of 4, 4 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(ActivityMain.getCurrentActivity(), 4, RecyclerView.VERTICAL, false));
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceCellHolder> {
        @Override
        public void onBindViewHolder(@NonNull DeviceCellHolder holder, int position) {
            final AbstractDevice device = devices.get(position);
            // The cell's selected look comes from the shared set on every bind, so a recycled cell
            // shows the state of its new device.
            holder.cellView.bind(device, selectedDevices.contains(device));
            // The listener is set again on each bind so it captures the device now at this
            // position.
            holder.cellLayout.setOnClickListener((v) -> {
                toggleSelection(device, holder, v);
            });
        }

        @NonNull
        @Override
        public DeviceCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ProductCell cell = new ProductCell(getContext(), getSelf());
            return new DeviceCellHolder(cell);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Flips membership and updates only this cell's look via setSelected; the adapter is not
         * notified.
         */
        private void toggleSelection(AbstractDevice device, DeviceCellHolder holder, View v) {
            if (selectedDevices.contains(device))
                selectedDevices.remove(device);
            else
                selectedDevices.add(device);
            holder.cellView.setSelected(selectedDevices.contains(device));
        }
    }

    private class DeviceCellHolder extends RecyclerView.ViewHolder {

        private final ProductCell cellView;
        private final RelativeLayout cellLayout;

        DeviceCellHolder(View view) {
            super(view);
            // The item view is the ProductCell built in onCreateViewHolder; clicks are taken on
            // its inner layout.
            cellView = (ProductCell) view;
            cellLayout = view.findViewById(R.id.cellRelativeLayout);
        }
    }
}
