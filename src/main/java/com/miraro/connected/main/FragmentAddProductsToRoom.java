/*
 * Lets the user pick devices from the current home that are not yet in a given room, and adds them
 * to it. newInstance stores the room; onCreateView loads the devices outside that room, creates
 * the adapter and an empty selection set, then wires a four-column grid. Tapping a cell toggles
 * the device in the selection and updates the look of visible related cells. The right option adds
 * each selected device to the room, posts one event per device and closes the overlay.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eventbus.EventBus;
import app.events.HomeEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentAddProductsToRoom extends BaseLifecycleFragment 
{
    private ProductAdapter		adapter;
    private DeviceGroup			room;
    private Set<AbstractDevice> selectedProducts;
    private List<AbstractDevice>	products;

    /**
     * Holds the cell and its inner layout; the click listener goes on the inner layout, not on the
     * cell view itself.
     */
    private class ProductHolder extends RecyclerView.ViewHolder 
    {
        private final ProductCell cell;
        private final RelativeLayout cellLayout;
        
        ProductHolder(View view) 
            {
            super(view);
            cell = (ProductCell) view;
            cellLayout = (RelativeLayout) view.findViewById(R.id.cellRelativeLayout);
            }
    }
        
    
    private class ProductAdapter extends RecyclerView.Adapter<ProductHolder> 
    {
        @Override
        public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) 
            {
            ProductCell cell = new ProductCell(getContext(), getSelf());
            return new ProductHolder(cell);
            }

        /**
         * Flips the product in selectedProducts, sets the tapped cell's selected state from the
         * set, then copies that state onto related cells.
         */
        private void toggleProduct(AbstractDevice product, ProductHolder holder, View view)
            {
            // Toggle this product
            if (selectedProducts.contains(product))
                {
                selectedProducts.remove(product);
                }
            else
                {
                selectedProducts.add(product);
                }
            holder.cell.setSelected(selectedProducts.contains(product));
            updateItemSelection(product);
        }

        @Override
        public void onBindViewHolder(ProductHolder holder, int position) 
            {
            AbstractDevice product = products.get(position);
            // The listener is replaced on every bind and captures the product at this position, so
            // a recycled holder does not toggle the device it showed before.
            holder.cell.bind(product, selectedProducts.contains(product));
            holder.cellLayout.setOnClickListener(
                (View view) -> {
                    toggleProduct(product, holder, view);
                }
            );
            }

        @Override
        public int getItemCount() 
            {
            return products.size();
            }
    }

    /**
     * Walks the list and, for each other product that is among the toggled product's related
     * devices and has a laid-out holder, sets that cell to the toggled product's state. Only the
     * look changes: selectedProducts changes just for the tapped product. Off-screen cells have
     * null holders and are skipped; when bound again they show the set's state. Products are
     * compared by reference here.
     */
    private void updateItemSelection(AbstractDevice product)
        {
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.productListRecyclerView);
        for (int i=0; i < products.size(); i++) 
            {
            if (product != products.get(i)) 
                {
                ProductHolder related = (ProductHolder) rv.findViewHolderForAdapterPosition(i);
                if (related != null && product.getRelatedDevices().contains(products.get(i)))
                    {
                    related.cell.setSelected(selectedProducts.contains(product));
                    }
                }
            }
        }

    private void setupRecyclerView()
        {
        // Setup the recycler view
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.productListRecyclerView);
        // Four columns, vertical, not reversed; the adapter must already exist when this runs,
        // which onCreateView ensures.
        GridLayoutManager manager = new GridLayoutManager(ActivityMain.getCurrentActivity(), 4, GridLayoutManager.VERTICAL, false);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        }

    public static BaseScreen newInstance(DeviceGroup room)
        {
        FragmentAddProductsToRoom fragment = new FragmentAddProductsToRoom();
        fragment.room = room;
        return fragment;
        }

    @Override
    public void onRightOptionClicked()
        {
        // With an empty selection nothing is added and the overlay just closes; each product is
        // added to the room before its event is posted.
        for (AbstractDevice product : selectedProducts) 
            {
            room.addDevice(product);
            EventBus.getInstance().postWithArgs(HomeEvent.PRODUCT_ADDED_TO_ROOM, product, room);
            }
        this.onBackPressed();
        }

    @Override
    public boolean onBackPressed()
        {
        NavigationController navigation = NavigationController.getInstance();
        navigation.popOverlapFragment();
        return true;
        }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_add_products_to_room, null);
        // room must be set through newInstance before the view is created. The products, adapter
        // and selection set are all built before setupRecyclerView, because binding reads products
        // and selectedProducts.
        products = DeviceRegistry.getInstance().getCurrentHome().devicesOutsideGroup(room);
        adapter = new ProductAdapter();
        selectedProducts = new HashSet<AbstractDevice>(0);

        // Populate the recylcer view
        setupRecyclerView();
        return rootView;
    }    
}
