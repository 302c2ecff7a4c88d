/*
 * Asks the user to confirm that the product is in pairing mode. It shows a message with the switch
 * type name and the pairing device name, plus one link that sends ItsInPairingMode to
 * PairingModeStep. Back sends PairingModeEvent.Back and is reported as handled.
 */
package com.miraro.connected.instant_switch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.PairingModeStep;
import com.miraro.connected.utilities.AppUtils;

public class FragmentISMakeSurePairingMode extends FragmentSetup<PairingModeStep> {

    public FragmentISMakeSurePairingMode(PairingModeStep viewModel) {
        this.viewModel = viewModel;
    }

    private void onPairingModeClick(View view) {
        viewModel.enter(PairingModeStep.PairingModeEvent.ItsInPairingMode);
    }

    private void bindPairingMode() {
        TextView tv = rootView.findViewById(R.id.itsInPairingModeTextView);
        tv.setOnClickListener(this::onPairingModeClick);
    }

    private void bindMessage() {
        final ProductContext route = viewModel.getInstantSwitchRoute();
        // The message takes two format arguments: the product's switch type name and the pairing
        // device's current name. The name is read once when the view is created, so a later rename
        // is not shown.
        String message = AppUtils.getFormattedString(R.string.instant_switch_change_product_failed_no_reconnect_blurb, route.product.getSwitchType().getName(), route.pairingDevice.getCustomNameLiveData().getValue());
        TextView tv = rootView.findViewById(R.id.messageTextView);
        tv.setText(message);
    }

    @Override
    public boolean onBackPressed() {
        return handleBack();
    }

    @Override
    public boolean handleBack() {
        viewModel.enter(PairingModeStep.PairingModeEvent.Back);
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_is_make_sure_pairing_mode, null);

        bindMessage();
        bindPairingMode();

        return rootView;
    }

}
