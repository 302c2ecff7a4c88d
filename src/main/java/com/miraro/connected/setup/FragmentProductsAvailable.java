/*
 * Lists the products found for setup, one tappable cell per ProductDevice, with a count title,
 * pull-to-refresh and a "don't see your product" link. The product list is read from the
 * ProductsStep view model into the products field, which both the adapter and the count title use.
 * A refresh gesture sends Refresh, and the view model then reports progress through refresh events
 * handled in accept. Those events empty the list while searching, reload it when done and stop the
 * refresh spinner. Tapping a cell sends SelectProduct with that device.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.cyritro.ui.view.SwipeRefreshLayout;
import com.miraro.connected.R;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.utilities.AppUtils;

import java.util.List;

public class FragmentProductsAvailable extends FragmentSetup<ProductsStep> {

    private class ProductViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView nameView;
        private final LinearLayout cellLayout;


        ProductViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.iconImageView);
            nameView = itemView.findViewById(R.id.nameTextView);
            cellLayout = itemView.findViewById(R.id.cellLinearLayout);
        }
    }

    private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

        private void onProductClicked(ProductDevice product, View view) {
            viewModel.enterWith(ProductsStep.ProductsAction.SelectProduct, product);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            // Reads the outer products field at each bind, so reassigning it in loadProducts is
            // picked up without replacing the adapter.
            final ProductDevice product = FragmentProductsAvailable.this.products.get(position);
            holder.iconView.setImageResource(product.getProductType().getIconResource());
            holder.nameView.setText(product.getProductType().getName());

            holder.cellLayout.setOnClickListener(view -> onProductClicked(product, view));
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(FragmentProductsAvailable.this.getHostContext())
                    .inflate(R.layout.fragment_products_available_cell, parent, false);
            // Every cell is forced to 140 dp, converted to pixels for the app's density,
            // overriding the inflated layout height.
            view.getLayoutParams().height = AppUtils.dpToPixelsForApp(140);
            return new ProductViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    /**
     * Set from the view model before any view is built and replaced on each finished refresh; the
     * adapter and the count title both read it.
     */
    private List<ProductDevice> products;
    private ProductAdapter productAdapter;


    private void onDontSeeProductClicked(View view) {
        viewModel.enter(ProductsStep.ProductsAction.DontSeeYourProduct);
    }

    private void onRefresh() {
        viewModel.enter(ProductsStep.ProductsAction.Refresh);
    }

    private void loadProducts() {
        products = viewModel.getProducts();
    }

    private void setupDontSeeProductButton() {
        final TextView dontSeeYourProductTextView = rootView.findViewById(R.id.dontSeeYourProductTextView);
        dontSeeYourProductTextView.setOnClickListener(this::onDontSeeProductClicked);
    }

    private void setupProductList() {
        final RecyclerView productListRecyclerView = rootView.findViewById(R.id.productListRecyclerView);
        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        productAdapter = new ProductAdapter();
        productListRecyclerView.setAdapter(productAdapter);
        productListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh only while the list is scrolled to the top
                if (!productListRecyclerView.canScrollVertically(-1)) swipeRefreshLayout.setRefreshEnabled(true);
                else swipeRefreshLayout.setRefreshEnabled(false);
            }
        });
    }

    private void updateProductCount() {
        final TextView productsAvailableTextView = rootView.findViewById(R.id.productsAvailableTextView);
        // The count fills the format string, e.g. three devices give the x_products_available text
        // with 3.
        productsAvailableTextView.setText(AppUtils.getFormattedString(R.string.x_products_available, products.size()));
    }

    private void showStatusTitle(int titleRes) {
        final TextView productsAvailableTextView = rootView.findViewById(R.id.productsAvailableTextView);
        productsAvailableTextView.setText(titleRes);
    }

    private void setupRefreshLayout() {
        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
    }

    public static BaseScreen newInstance(ProductsStep viewModel) {
        final FragmentProductsAvailable fragment = new FragmentProductsAvailable();
        fragment.viewModel = viewModel;
        return fragment;
    }


    @Override
    public boolean accept(Event2 event) {
        // Events that carry no ProductsRefreshEvent skip the switch entirely but are still
        // reported as handled.
        final ProductsStep.ProductsRefreshEvent refreshEvent = event.getEnumOfType(ProductsStep.ProductsRefreshEvent.class);
        if (refreshEvent != null) {
            switch (refreshEvent) {
                case RefreshingProducts: {
                    // The list is cleared in place, the adapter is told that everything changed,
                    // and the title switches to the searching text; the method returns here, so
                    // the refresh spinner keeps running.
                    products.clear();
                    productAdapter.notifyDataSetChanged();
                    showStatusTitle(R.string.looking_for_products_title);
                    return true;
                }

                case RefreshedProducts: {
                    // A finished refresh reloads the list from the view model, rewrites the count
                    // and then falls through to stop the spinner.
                    loadProducts();
                    updateProductCount();
                    // Redraws the existing adapter on the reloaded list.
                    productAdapter.notifyDataSetChanged();
                    break;
                }

                // A cancelled refresh changes no rows but still stops the spinner below.
                case RefreshCancelled:
                    break;

                default:
                    // Any other refresh event returns early and leaves the spinner as it is.
                    return true;
            }
            final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setRefreshing(false);
        }

        return true;
    }

    @Override
    public void onLeftOptionClicked() {
        // The left toolbar option behaves exactly like the back key.
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(ProductsStep.ProductsAction.Back);
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Products are loaded before inflation because updateProductCount, called next, reads
        // their size.
        products = viewModel.getProducts();
        rootView = inflater.inflate(R.layout.fragment_products_available, null);
        setupRefreshLayout();
        updateProductCount();
        setupProductList();
        setupDontSeeProductButton();
        return rootView;
    }
}
