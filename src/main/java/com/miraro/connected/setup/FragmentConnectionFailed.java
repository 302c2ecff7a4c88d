/*
 * Shows a connection failure screen with support links, the failure's display code and a retry
 * link. Retry sends RetryConnection, and back or the left option sends Back to ProductHelpStep.
 * Instances come from newInstance, which sets the step before the view is created.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.screen.BaseScreen;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.miraro.connected.R;
import com.miraro.connected.utilities.SupportLinks;

class FragmentConnectionFailed extends FragmentSetup<ProductHelpStep> {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connection_failed, null);

        SupportLinks.bindSupportLinks(this);

        setUpRetry();
        showErrorCode();

        return rootView;
    }


    @Override
    public void onLeftOptionClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(ProductHelpStep.ConnectionFailedAction.Back);
        return true;
    }

    private void setUpRetry() {
        TextView retryTextView = (TextView) rootView.findViewById(R.id.retryPairingTextView);
        retryTextView.setOnClickListener((view) -> onRetryClicked(view));
    }

    private void onRetryClicked(View view) {
        viewModel.enter(ProductHelpStep.ConnectionFailedAction.RetryConnection);
    }

    private void showErrorCode() {
        TextView errorCodeTextView = (TextView) rootView.findViewById(R.id.errorCodeTextView);
        // The failure state and the packet error are read once, when the view is built. The error
        // is only logged for analytics and is not displayed.
        ErrorCode errorCode = viewModel.getConnectionFailedState();
        GoIPPacket.Error error = viewModel.getError();
        // A null failure state falls back to ErrorCode.Unknown, so a code is always displayed.
        if(errorCode == null){
            errorCode = ErrorCode.Unknown;
        }
        // Concatenating with an empty string turns the display code into text before it reaches
        // setText.
        errorCodeTextView.setText("" + errorCode.getDisplayCode());

        AnalyticsLogger.logGoipError(error);
    }

    /**
     * The step is set on the new instance directly, so every screen made here has it before
     * createView reads it.
     */
    public static BaseScreen newInstance(ProductHelpStep viewModel) {
        FragmentConnectionFailed instance = new FragmentConnectionFailed();
        instance.viewModel = viewModel;
        return instance;
    }
}
