/*
 * Shows a static help page from its layout for one thermostat device, with a text link that opens
 * the thermostat customer-support screen as a further overlay. createView inflates the layout,
 * starts watching the device's presence flag so that an explicit false returns the app to home,
 * and then binds the link. The device is set only by newInstance and must be present before the
 * view is created. Back pops this overlay.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.colors.ProductType;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentCustomerSupport;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.LinkText;

class FragmentWhatsAnOverride extends BaseLifecycleFragment {
    private AbstractDevice device;

    private void observeConnection() {
        // Null (no value yet) and true are both ignored; only false leaves the page.
        this.device.getFlagLiveData().observe(this, present -> {
            if (present == null || present) {
                return;
            }

            NavigationController.getInstance().returnToHome();
        });
    }

    private void bindHelpLink() {
        @SuppressWarnings("ConstantConditions") TextView textView = rootView.findViewById(R.id.whatsAnOverrideTextView);
        // The support screen is shown as another overlay, so backing out of it returns here.
        LinkText.linkify(textView, v ->{
            NavigationController.getInstance().showFragmentOverlap(FragmentCustomerSupport.newInstance(ProductType.Thermostat));
        });
    }

    public static BaseScreen newInstance(AbstractDevice abstractDevice) {
        FragmentWhatsAnOverride fragment = new FragmentWhatsAnOverride();
        fragment.device = abstractDevice;
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true reports the back press as handled once the overlay is popped.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_whats_an_override, null);

        observeConnection();
        bindHelpLink();
        return rootView;
    }
}
