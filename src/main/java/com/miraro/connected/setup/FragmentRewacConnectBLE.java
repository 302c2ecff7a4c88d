/*
 * Shows a Wi-Fi connection step with a status message, a begin button, a disabled copy of it and a
 * spinner, all redrawn by updateViews from the view model's connecting flag and status text. Both
 * observers ignore their value and call updateViews, so every redraw reads the current values of
 * both.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraro.connected.R;

public class FragmentRewacConnectBLE extends FragmentSetup<WifiConnectFlow> {

    private void onMessageChanged(String message) {
        updateViews();
    }

    private void onSpinnerStateChanged(Boolean spinning) {
        updateViews();
    }

    private void onBeginClicked(View view) {
        viewModel.enter(WifiConnectFlow.WifiConnectAction.Begin);
    }

    void updateViews() {
        final boolean showRetry = viewModel.isAutoStart();

        // The connecting value is unboxed, so it must be set before the view is created and must
        // never become null.
        final boolean spinning = viewModel.getConnecting().getValue();
        final String text = viewModel.getStatusText().getValue();
        final TextView messageTextView = rootView.findViewById(R.id.messageTextView);
        messageTextView.setText(text);

        final TextView beginTextView = rootView.findViewById(R.id.beginTextView);
        if (showRetry) beginTextView.setText(getLocalizedString(R.string.retry_connection));
        beginTextView.setVisibility(spinning ? View.GONE : View.VISIBLE);

        final TextView beginTextViewDisabled = rootView.findViewById(R.id.beginTextViewDisabled);
        // With auto start the begin button is labelled as a retry and the disabled copy stays
        // hidden; otherwise the disabled copy replaces the begin button while connecting.
        if (showRetry) {
            beginTextViewDisabled.setText(getLocalizedString(R.string.retry_connection));
            beginTextViewDisabled.setVisibility(View.GONE);
        } else {
            beginTextViewDisabled.setVisibility(spinning ? View.VISIBLE : View.GONE);
        }

        rootView.findViewById(R.id.spinner).setVisibility(spinning ? View.VISIBLE : View.GONE);
    }

    public FragmentRewacConnectBLE(WifiConnectFlow viewModel) {
        super();
        this.viewModel = viewModel;
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(WifiConnectFlow.WifiConnectAction.Back);
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rewac_connect_ble, null);
        // The views are drawn once before the observers are added, and the observers then redraw
        // on every change.
        updateViews();

        viewModel.getStatusText().observe(this, this::onMessageChanged);
        viewModel.getConnecting().observe(this, this::onSpinnerStateChanged);
        final TextView beginTextView = rootView.findViewById(R.id.beginTextView);
        beginTextView.setOnClickListener(this::onBeginClicked);

        return rootView;
    }
}
