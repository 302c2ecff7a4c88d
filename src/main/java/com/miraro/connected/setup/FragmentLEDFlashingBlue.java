/*
 * Asks the user whether the product's LED is flashing blue, and turns the answer, or a back press,
 * into a LedFlashingStep action. Thermostats get their own layout, and every product shows its
 * model's color-picker LED image.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.colors.ProductType;

import com.miraro.connected.R;
import com.miraro.connected.device.ProductDevice;

class FragmentLEDFlashingBlue extends FragmentSetup<LedFlashingStep> {


    public FragmentLEDFlashingBlue(LedFlashingStep viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    public void onNavigateBack() {
        // Navigating back reuses onBackPressed, so both routes send the same Back action.
        onBackPressed();
    }


    @Override
    public boolean onBackPressed() {
        viewModel.enter(LedFlashingStep.LedFlashingAction.Back);
        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProductDevice device = viewModel.getDevice();
        // A null device falls through to the generic layout, as does any product type other than
        // Thermostat.
        boolean thermostat = (device != null && device.getProductType() == ProductType.Thermostat);

        // Both layouts must provide the product image and the two answer text views, because the
        // same lookups run on either one.
        rootView = inflater.inflate(thermostat ? R.layout.fragment_led_flashing_blue_thermo : R.layout.fragment_led_flashing_blue, null);
        setProductImage();
        setYesStartPairingListener();
        setNotFlashingListener();

        return rootView;
    }


    private void onYesStartPairingClicked(View v) {
        viewModel.enter(LedFlashingStep.LedFlashingAction.YesStartPairing);
    }


    private void onNotFlashingClicked(View v) {
        viewModel.enter(LedFlashingStep.LedFlashingAction.ProductNotFlashingBlue);
    }


    private void setProductImage() {
        ImageView iv = rootView.findViewById(R.id.productImageView);
        // Analytics view tracking is limited to products that report isApex.
        if (viewModel.getProduct().isApex()) {
            AnalyticsLogger.trackViewShown(iv);
        }
        iv.setImageResource(viewModel.getProduct().getModel().getColorPickerLedImageRes());
    }


    private void setNotFlashingListener() {
        TextView tv = rootView.findViewById(R.id.productNotFlashingBlueTextView);
        tv.setOnClickListener(v -> onNotFlashingClicked(v));
    }


    private void setYesStartPairingListener() {
        TextView tv = rootView.findViewById(R.id.yesStartPairingTextView);
        tv.setOnClickListener(v -> onYesStartPairingClicked(v));
    }
}
