/*
 * Shows a progress bar while home data loads. When the event bus reports a sync state change, the
 * bar is allowed to complete, then it is replaced by a check or exclamation icon with a title and
 * detail that match the SyncOutcome carried by the event. Back presses return true without
 * entering any action.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.EventBusConfig;

import com.cyritro.ui.view.IDevProgressBar;
import com.miraro.connected.R;

public class FragmentLoadingHomeData extends FragmentSetup<SyncFlow> {


    FragmentLoadingHomeData(SyncFlow viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    public boolean onBackPressed() {
        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loading_home_data, null);
        // Registered on the bus by weak reference; nothing on screen changes until a StateChanged
        // event arrives.
        EventBus.getInstance().registerWithDefaultPriority(this, EventBusConfig.ReferenceType.WEAK);
        return rootView;
    }


    private void showResult(SyncFlow.SyncOutcome outcome) {
        ImageView check = rootView.findViewById(R.id.checkImageView);
        ImageView exclamation = rootView.findViewById(R.id.exclamationimageView);
        TextView title = rootView.findViewById(R.id.titleTextView);
        TextView detail = rootView.findViewById(R.id.detailTextView);

        // Exactly one icon is made visible for each outcome: successful outcomes show the check
        // and failures show the exclamation. LOGIN_FAILED reuses the home-data failure detail text
        // under its own title.
        switch (outcome) {
            case HOME_DATA_LOADED:
                check.setVisibility(View.VISIBLE);
                title.setText(R.string.home_data_loaded);
                detail.setText(R.string.home_data_loaded_detail);
                break;
            case HOME_DATA_FAILED:
                exclamation.setVisibility(View.VISIBLE);
                title.setText(R.string.home_data_failed);
                detail.setText(R.string.home_data_failed_detail);
                break;
            case ACCOUNT_SETUP:
                check.setVisibility(View.VISIBLE);
                title.setText(R.string.account_setup);
                detail.setText(R.string.account_setup_detail);
                break;
            case LOGIN_FAILED:
                exclamation.setVisibility(View.VISIBLE);
                title.setText(R.string.login_failed);
                detail.setText(R.string.home_data_failed_detail);
        }

    }


    private void onProgressComplete(IDevProgressBar progressBar, SyncFlow.SyncOutcome outcome) {
        // Runs from the progress bar's completion callback, so the result replaces the bar only
        // after start reports completion.
        progressBar.setVisibility(View.GONE);
        showResult(outcome);
    }


    @Override
    public boolean onEvent(Event2 event) {
        SyncFlow.SyncStateEvent syncStateEvent = event.getEnumOfType(SyncFlow.SyncStateEvent.class);
        if (syncStateEvent != null) {
            switch (syncStateEvent) {
                case StateChanged:
                    // The outcome travels as the event's SyncOutcome parameter and is captured for
                    // the completion callback.
                    SyncFlow.SyncOutcome outcome = (SyncFlow.SyncOutcome) event.getParamOfType(SyncFlow.SyncOutcome.class);
                    IDevProgressBar progressBar = rootView.findViewById(R.id.customProgressBar);
                    // Each StateChanged event starts the bar again with that event's own outcome.
                    progressBar.start(() -> onProgressComplete(progressBar, outcome));
                    break;
            }
        }
        // Returns false whether or not the event was handled.
        return false;
    }
}
