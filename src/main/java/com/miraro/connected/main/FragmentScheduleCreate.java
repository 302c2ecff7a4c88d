/*
 * Lists the current home's devices in a four-column grid so the user can pick one to schedule.
 * onCreateView loads the device list, builds the grid and its adapter, and then observes the
 * home's change signal. Each change reloads the list, returns to the home screen when no devices
 * remain, and refreshes the grid. Each cell follows its device's image and custom name through
 * observers held by its view holder. Tapping a cell opens thermostat schedule details or the first
 * generic details page as an overlay.
 */
package com.miraro.connected.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Thermostat;
import com.miraro.connected.thermostat.FragmentScheduleDetails;
import com.miraro.connected.utilities.AppUtils;

import java.util.List;

public class FragmentScheduleCreate extends BaseLifecycleFragment
{

    /**
     * The adapter reads this list by position; it is replaced wholesale on each change rather than
     * edited in place.
     */
    private List<AbstractDevice> products;
    private ProductAdapter adapter;

    // region Device Observing ----------------------------------------------------------------------

    private void onDevicesChanged(Boolean changed)
    {
        // The list is read again from the current home whatever the flag says.
        products = DeviceRegistry.getInstance().getCurrentHome().devicesList();
        if (products.size() == 0)
        {
            // With no devices left there is nothing to schedule; the grid is still notified
            // afterwards.
            NavigationController.getInstance().returnToHome();
        }
        adapter.notifyDataSetChanged();
    }

    private void observeDevices()
    {
        // Observed with this fragment as owner; adapter must already exist because the handler
        // calls notifyDataSetChanged.
        DeviceRegistry.getInstance().getCurrentHome().getChanged().observe(this, changed -> onDevicesChanged(changed));
    }

    // endregion

    // region List View -----------------------------------------------------------------------------

    private void setupProductList()
    {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.productListRecyclerView);
        // Four cells per row, laid out vertically.
        int cols = 4;
        GridLayoutManager glm = new GridLayoutManager(ActivityMain.getCurrentActivity(), cols, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(glm);
        adapter = new ProductAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The two observers are built once per holder, so the exact same instances can be removed from
     * the old device when the holder is recycled; boundProduct records which device they are
     * attached to.
     */
    private class CellViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView groupView;
        private final LinearLayout cellLayout;
        private final Observer<Bitmap> iconObserver;
        private final Observer<CharSequence> nameObserver;
        private AbstractDevice boundProduct;

        CellViewHolder(View itemView)
        {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iconImageView);
            nameView = (TextView) itemView.findViewById(R.id.nameTextView);
            groupView = (TextView) itemView.findViewById(R.id.groupTextView);
            cellLayout = (LinearLayout) itemView.findViewById(R.id.cellLinearLayout);
            // Method references that write updates straight into the cell's views.
            iconObserver = iconView::setImageBitmap;
            nameObserver = nameView::setText;
        }
    }

    private class ProductAdapter extends RecyclerView.Adapter<CellViewHolder>
    {

        @Override
        public void onBindViewHolder(CellViewHolder holder, int position)
        {
            AbstractDevice product = products.get(position);
            // Image and name follow the device's live data until the holder is bound to another device.
            if (holder.boundProduct != null)
            {
                holder.boundProduct.getRectangleImageLiveData().removeObserver(holder.iconObserver);
                holder.boundProduct.getCustomNameLiveData().removeObserver(holder.nameObserver);
            }
            // Recorded before observing so the next rebind knows which device to detach from.
            holder.boundProduct = product;
            // Observers use this fragment as owner, not the holder, so the holder must detach them
            // itself on rebind.
            product.getRectangleImageLiveData().observe(FragmentScheduleCreate.this.getSelf(), holder.iconObserver);
            product.getCustomNameLiveData().observe(FragmentScheduleCreate.this.getSelf(), holder.nameObserver);
            // Looked up on every bind, so a device's room label reflects the home's current
            // grouping.
            DeviceGroup room = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, product);
            // A device not in any room gets an empty group label.
            if (room != null)
            {
                holder.groupView.setText(room.getName());
            }
            else
            {
                holder.groupView.setText("");
            }
            // The tapped device is captured per bind; thermostats get their own details screen,
            // all other devices start at page 1, and both are opened with the flag set to true.
            holder.cellLayout.setOnClickListener(view -> {
                if (product instanceof Thermostat)
                {
                    BaseScreen fragment = FragmentScheduleDetails.newInstance(product, true);
                    NavigationController.getInstance().showFragmentOverlap(fragment);
                }
                else
                {
                    BaseScreen fragment = FragmentScheduleDetailsPage1.newInstance(product, true);
                    NavigationController.getInstance().showFragmentOverlap(fragment);
                }
            });
        }

        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_schedule_create_cell, parent, false);
            // Forces every cell to 140 dp tall regardless of the layout's own height.
            v.getLayoutParams().height = AppUtils.dpToPixelsForApp(140);
            return new CellViewHolder(v);
        }

        @Override
        public int getItemCount()
        {
            return products.size();
        }
    }

    public static BaseScreen newInstance()
    {
        return new FragmentScheduleCreate();
    }

    @Override
    public boolean onBackPressed()
    {
        // Back pops this overlay and is always consumed.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_schedule_create, null);
        // Must be loaded before setupProductList, since getItemCount reads this list as soon as
        // the adapter is attached.
        products = DeviceRegistry.getInstance().getCurrentHome().devicesList();

        setupProductList();
        observeDevices();

        return rootView;
    }

}
