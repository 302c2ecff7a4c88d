/*
 * Offers a single delete action for one device: tapping it opens a two-button confirmation that
 * names the device, and confirming asks the current home to delete it. The device must be supplied
 * through newInstance before the view is created, because onCreateView reads it right away.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.TwoButtonDialog;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

class FragmentDeleteProduct extends BaseLifecycleFragment {

    /**
     * Stays null until newInstance sets it.
     */
    private AbstractDevice product;

    private void onDeleteConfirmed(View ignore) {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        home.deleteDeviceWithConfirm(product);
    }

    private void onDeleteClicked(View ignore) {
        String title = getString(R.string.delete_product_title);
        // The message embeds the device's custom name as its LiveData holds it at the moment of
        // the tap.
        String message = AppUtils.getFormattedString(R.string.delete_product_message, product.getCustomNameLiveData().getValue());

        // Confirming routes to onDeleteConfirmed; the other button's handler is passed as null.
        new TwoButtonDialog(
                getContext(),
                title,
                message,
                this::onDeleteConfirmed,
                null);
    }

    private void setupDeleteButton() {
        TextView deleteButton = rootView.findViewById(R.id.deleteProductTextView);
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * Observing with this fragment as the lifecycle owner stops updates once the fragment's
     * lifecycle ends.
     */
    private void observeDeleteState() {
        // The observed value is read but not acted on.
        product.getFlagLiveData().observe(this, present -> {
            if (present != null) {
                present.booleanValue();
            }
        });

    }


    public static BaseScreen newInstance(AbstractDevice product) {
        FragmentDeleteProduct fragment = new FragmentDeleteProduct();
        fragment.product = product;
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delete_product, null);

        observeDeleteState();
        setupDeleteButton();
        return rootView;
    }

}
