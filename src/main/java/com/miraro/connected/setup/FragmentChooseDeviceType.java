/*
 * Shows the list of product types the user can set up and turns each user action into a
 * DeviceTypeStep action. Tapping a cell sends SelectDeviceType with that cell's type, the footer
 * shop link sends OpenShop, and back or the left option sends Back. The step is passed in through
 * the constructor. It must be set before createView runs, because the adapter reads the step's
 * device-types live data on every bind and count.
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

import app.colors.ProductType;

import com.cyritro.ui.view.UnderlinedTextView;
import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;

import java.util.List;

public class FragmentChooseDeviceType extends FragmentSetup<DeviceTypeStep> {

    private DeviceTypeAdapter adapter;

    public FragmentChooseDeviceType(DeviceTypeStep viewModel){
        super();
        this.viewModel = viewModel;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout params are not resolved
        // against a container here.
        rootView = inflater.inflate(R.layout.fragment_choose_device_type, null);

        setUpProductList();

        ActivityMain.getCurrentActivity().getNavigation().onRemoving();

        UnderlinedTextView footerShopLinkTextView = (UnderlinedTextView) rootView.findViewById(R.id.footerShopLinkTextView);
        footerShopLinkTextView.setOnClickListener((View v) -> openShop(v));

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so where the user goes next is left to the
        // step's handling of Back.
        viewModel.enter(DeviceTypeStep.DeviceTypeAction.Back);
        return true;
    }
    private void openShop(View view) {
        viewModel.enter(DeviceTypeStep.DeviceTypeAction.OpenShop);
    }

    @Override
    public void onLeftOptionClicked() {
        onBackPressed();
    }

    private void setUpProductList() {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.productListRecyclerView);
        adapter = new DeviceTypeAdapter();
        recyclerView.setAdapter(adapter);
    }


    private class DeviceTypeAdapter extends RecyclerView.Adapter<DeviceTypeViewHolder> {

        @Override
        public DeviceTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_device_type_cell, parent, false);
            // Each cell's height is forced to 140 dp converted to pixels, which overrides the
            // height declared in the cell layout.
            v.getLayoutParams().height = AppUtils.dpToPixelsForApp(140);
            return new DeviceTypeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(DeviceTypeViewHolder holder, int position) {
            // The live value is read directly rather than observed, so it must be non-null and
            // hold ProductType items. The position indexes into the same list that getItemCount
            // measures.
            ProductType type = (ProductType) ((List) viewModel.getDeviceTypes().getValue()).get(position);
            holder.iconView.setImageResource(type.getSupportImageRes());
            holder.nameView.setText(type.getName());
            // The listener captures this bind's type, so a recycled holder sends the type of the
            // row it currently shows.
            holder.cellLayout.setOnClickListener(v -> onDeviceTypeClicked(type, v));
        }

        @Override
        public int getItemCount() {
            // The count is taken from the current live value whenever the RecyclerView asks for
            // it. Nothing in this class observes the live data or calls notify methods.
            return ((List) viewModel.getDeviceTypes().getValue()).size();
        }

        private void onDeviceTypeClicked(ProductType type, View v) {
            viewModel.enterWith(DeviceTypeStep.DeviceTypeAction.SelectDeviceType, type);
        }
    }


    private class DeviceTypeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView nameView;

        private final LinearLayout cellLayout;

        DeviceTypeViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.iconImageView);
            nameView = itemView.findViewById(R.id.nameTextView);
            cellLayout = itemView.findViewById(R.id.cellLinearLayout);
        }
    }

}
