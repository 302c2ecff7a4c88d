/*
 * Edits which devices of the current home belong to a DeviceGroup. A working set of selected
 * devices is seeded from the group and changed by taps on grid cells. It is written back to the
 * group only when the right option is pressed, after which GROUPS_CHANGED is posted and the screen
 * closes. The device list is re-read whenever the home reports a change.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.BaseScreen;
import app.events.ProductEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.utilities.ToastUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentManageGroup extends BaseLifecycleFragment
{
    /**
     * Set through newInstance, and must be non-null before onCreateView, which reads its devices.
     */
    private DeviceGroup selectedGroup;
    private List<AbstractDevice> devices;
    /**
     * Local selection, kept apart from the group until onRightOptionClicked applies it.
     */
    private Set<AbstractDevice> selectedDevices;
    private DeviceAdapter adapter;

    private class DeviceViewHolder extends RecyclerView.ViewHolder
    {
        private final ProductCell cell;
        private final RelativeLayout cellLayout;

        DeviceViewHolder(View itemView)
        {
            super(itemView);
            this.cell = (ProductCell) itemView;
            this.cellLayout = itemView.findViewById(R.id.cellRelativeLayout);
        }
    }

    private void onDevicesChanged(Boolean changed)
    {
        // Replaces the list the adapter reads. If the list is empty the user is sent home, and the
        // adapter is still notified afterwards.
        devices = DeviceRegistry.getInstance().getCurrentHome().devicesList();

        if (devices.size() == 0)
        {
            NavigationController.getInstance().returnToHome();
        }

        adapter.notifyDataSetChanged();
    }

    private void observeDevices()
    {
        // onDevicesChanged uses adapter, so onCreateView runs setupRecyclerView before this.
        DeviceRegistry.getInstance().getCurrentHome().getChanged().observe(this, this::onDevicesChanged);
    }

    private void setupRecyclerView()
    {
        RecyclerView recycler = rootView.findViewById(R.id.productListRecyclerView);
        recycler.setLayoutManager(new GridLayoutManager(ActivityMain.getCurrentActivity(), 4, GridLayoutManager.VERTICAL, false));
        adapter = new DeviceAdapter();
        recycler.setAdapter(adapter);
    }

    public static BaseScreen newInstance(DeviceGroup group)
    {
        FragmentManageGroup fragment = new FragmentManageGroup();
        fragment.selectedGroup = group;
        return fragment;
    }

    @Override
    public void onRightOptionClicked()
    {
        // An empty selection only shows a toast and leaves both the group and the screen
        // unchanged.
        if (selectedDevices.size() == 0)
        {
            ToastUtils.showToastResource(R.string.please_select_one_device, Toast.LENGTH_LONG);
        }
        else
        {
            // Only devices in the current home list are touched: selected ones are added and the
            // rest removed. With devices A, B, C and selection {A, C}, A and C are added and B is
            // removed, while a selected device missing from the list is neither added nor removed.
            for (AbstractDevice current : devices)
            {
                if (selectedDevices.contains(current))
                {
                    selectedGroup.addDevice(current);
                }
                else
                {
                    selectedGroup.removeDevice(current);
                }
            }

            EventBus.getInstance().postKey(ProductEvent.GROUPS_CHANGED);
            // Closes through onBackPressed, which pops the overlap.
            onBackPressed();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_manage_group, null);

        devices = DeviceRegistry.getInstance().getCurrentHome().devicesList();
        // A new set filled with the group's devices, so toggles do not change the group until they
        // are applied.
        selectedDevices = new HashSet<>(0);
        selectedDevices.addAll(selectedGroup.getDevices());

        setupRecyclerView();

        observeDevices();
        return rootView;
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder>
    {
        private void toggleSelection(AbstractDevice product, DeviceViewHolder holder, View clicked)
        {
            // Flips membership, then sets the cell from the set so the cell matches the stored
            // state.
            if (selectedDevices.contains(product))
            {
                selectedDevices.remove(product);
            }
            else
            {
                selectedDevices.add(product);
            }

            holder.cell.setSelected(selectedDevices.contains(product));
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ProductCell cell = new ProductCell(getContext(), getSelf());
            return new DeviceViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position)
        {
            AbstractDevice currentProduct = devices.get(position);
            holder.cell.bind(currentProduct, selectedDevices.contains(currentProduct));
            holder.cellLayout.setOnClickListener((view) -> toggleSelection(currentProduct, holder, view));
        }

        @Override
        public int getItemCount()
        {
            return devices.size();
        }
    }
}
