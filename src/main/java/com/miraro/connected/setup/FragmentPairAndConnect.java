/*
 * Shows the pair-and-connect step for a device: a product image, a pairing title and message, a
 * connecting title and message, and a status line fed from the view model. createContentView fills
 * the fixed texts once, then observes the status text and the pair state. Each state change reruns
 * updateVisibility, which shows the pairing pair while the state is Pairing and the connecting
 * pair otherwise. Back and the left toolbar option both send Back to the view model.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.analytics.AnalyticsLogger;

import com.cyritro.ui.view.DotsTextView;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

class FragmentPairAndConnect extends FragmentSetup<PairAndConnectStep> {

    /**
     * The state value is ignored; updateVisibility reads the pair state from the view model
     * again.
     */
    private void onStateChanged(PairAndConnectStep.PairState state) {
        updateVisibility();
    }

    private void setMessages() {
        final TextView pairingMessageTextView = rootView.findViewById(R.id.pairingMessageTextView);
        final TextView connectingMessageTextView = rootView.findViewById(R.id.connectingMessageTextView);
        // Both messages are formatted with the device's product type name, while the connecting
        // title in setTitles uses the product model name.
        final String name = viewModel.getDevice().getProductType().getName();
        pairingMessageTextView.setText(AppUtils.getFormattedString(R.string.hold_device_close_message, name));
        connectingMessageTextView.setText(AppUtils.getFormattedString(R.string.connecting_to_product_message, name));
    }

    private void setProductImage() {
        final ImageView productImageView = rootView.findViewById(R.id.productImageView);

        // The analytics view tracking runs only for Apex products; the image comes from the
        // product model in every case.
        if (viewModel.getProduct().isApex()) AnalyticsLogger.trackViewShown(productImageView);
        productImageView.setImageResource(viewModel.getProduct().getModel().getSupportImageRes());
    }

    private void observeStatus() {
        final TextView statusMessageTextView = rootView.findViewById(R.id.statusMessageTextView);
        viewModel.getStatusLiveData().observe(this, statusMessageTextView::setText);
    }

    private void setTitles() {
        final DotsTextView pairingTitleTextView = rootView.findViewById(R.id.pairingTitleTextView);
        final DotsTextView connectingTitleTextView = rootView.findViewById(R.id.connectingTitleTextView);

        pairingTitleTextView.setText(getLocalizedString(R.string.hold_device_close_title));
        TextViewCompat.setAutoSizeTextTypeWithDefaults(pairingTitleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        // Only the connecting title is animated; the pairing title is set as plain text. Both then
        // get uniform auto-sizing so long names shrink to fit.
        connectingTitleTextView.animateText(AppUtils.getFormattedString(R.string.connecting_to_product_title, viewModel.getProduct().getModel().getName()), true);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(connectingTitleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    private void updateVisibility() {
        // Any state other than Pairing, including a null value before the first state is posted,
        // shows the connecting views.
        final boolean isPairing = viewModel.getStateLiveData().getValue() == PairAndConnectStep.PairState.Pairing;

        final DotsTextView pairingTitleTextView = rootView.findViewById(R.id.pairingTitleTextView);
        final DotsTextView connectingTitleTextView = rootView.findViewById(R.id.connectingTitleTextView);
        final TextView pairingMessageTextView = rootView.findViewById(R.id.pairingMessageTextView);
        final TextView connectingMessageTextView = rootView.findViewById(R.id.connectingMessageTextView);

        // INVISIBLE rather than GONE keeps both pairs laid out, so swapping them does not move the
        // rest of the screen.
        pairingTitleTextView.setVisibility(isPairing ? View.VISIBLE : View.INVISIBLE);
        connectingTitleTextView.setVisibility(isPairing ? View.INVISIBLE : View.VISIBLE);
        pairingMessageTextView.setVisibility(isPairing ? View.VISIBLE : View.INVISIBLE);
        connectingMessageTextView.setVisibility(isPairing ? View.INVISIBLE : View.VISIBLE);
    }

    public FragmentPairAndConnect(PairAndConnectStep viewModel) {
        super();
        // The view model is passed in the constructor and must be non-null before
        // createContentView runs.
        this.viewModel = viewModel;
    }

    @Override
    public void onLeftOptionClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(PairAndConnectStep.StepAction.Back);
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pair_and_connect, null);

        setProductImage();
        setTitles();
        setMessages();
        observeStatus();
        viewModel.getStateLiveData().observe(this, this::onStateChanged);
        // Called directly after registering the observer so the views match the current state from
        // the start.
        updateVisibility();

        return rootView;
    }
}
