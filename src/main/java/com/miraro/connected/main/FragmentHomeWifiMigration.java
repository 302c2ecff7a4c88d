/*
 * Lists products from a WifiMigrationSetup model in a four-column grid and lets the user toggle
 * them. Selection state lives in the model, not in the fragment. Each tap sends ToggleProduct to
 * the model and then reads the result back for the tapped cell, and Next and Back are likewise
 * forwarded as model actions.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.WifiMigrationSetup;

import java.util.List;
import java.util.Set;

public class FragmentHomeWifiMigration extends FragmentSetup<WifiMigrationSetup>
{

    /**
     * The model is supplied at construction and must be present before onCreateView, since the
     * adapter reads its products and selection on every bind.
     */
    public FragmentHomeWifiMigration(WifiMigrationSetup model)
    {
        viewModel = model;
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder
    {
        private ProductCell cell;
        private RelativeLayout cellLayout;

        public ProductViewHolder(View cell)
        {
            super(cell);
            this.cell = (ProductCell) cell;
            this.cellLayout = cell.findViewById(R.id.cellRelativeLayout);
        }
    }

    private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder>
    {

        /**
         * Reads isProductSelected after the action instead of flipping the cell locally, so the
         * cell shows whatever the model decided.
         */
        private void toggleProduct(AbstractDevice device, ProductViewHolder holder, View clicked)
        {
            viewModel.enterWith(WifiMigrationSetup.WifiMigrationAction.ToggleProduct, device);
            holder.cell.setSelected(viewModel.isProductSelected(device));
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ProductCell cell = new ProductCell(getContext(), ProductCell.CellStyle.Rewac, getSelf());
            return new ProductViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position)
        {
            // Reads the current LiveData values directly instead of observing them. This row's
            // selected state comes from the model's selected set.
            List<AbstractDevice> products = viewModel.getProducts().getValue();
            Set<AbstractDevice> selectedProducts = viewModel.getSelectedProducts().getValue();
            AbstractDevice currentProduct = products.get(position);
            holder.cell.bind(currentProduct, selectedProducts.contains(currentProduct));
            // The listener captures this row's product and is replaced each time the holder is
            // rebound to another position.
            holder.cellLayout.setOnClickListener((view) -> toggleProduct(currentProduct, holder, view));
        }

        @Override
        public int getItemCount()
        {
            // The row count is the current size of the model's product list.
            return viewModel.getProducts().getValue().size();
        }
    }

    private void setupRecyclerView()
    {
        RecyclerView recycler = rootView.findViewById(R.id.productListRecyclerView);
        recycler.setLayoutManager(new GridLayoutManager(ActivityMain.getCurrentActivity(), 4, GridLayoutManager.VERTICAL, false));
        ProductAdapter adapter = new ProductAdapter();
        recycler.setAdapter(adapter);
    }

    @Override
    public void onRightOptionClicked()
    {
        viewModel.enter(WifiMigrationSetup.WifiMigrationAction.Next);
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true so the back press counts as handled, and the model's Back action decides
        // where navigation goes.
        viewModel.enter(WifiMigrationSetup.WifiMigrationAction.Back);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_rewac_home, null);

        setupRecyclerView();
        return rootView;
    }
}
