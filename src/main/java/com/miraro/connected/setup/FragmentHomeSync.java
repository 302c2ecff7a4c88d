/*
 * Offers the choice to sync home data now or skip it, sending each tap to the HomeSyncSetup
 * controller as an action. It also listens on the event bus for login state events, which show or
 * hide the navigation dim.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.colors.ErrorCode;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.EventBusConfig;

import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;

public class FragmentHomeSync extends FragmentSetup<HomeSyncSetup> {


    private TextView doNotSyncView;
    private TextView setupNowView;


    public FragmentHomeSync(HomeSyncSetup viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    public boolean onBackPressed() {
        // Back is handed to the controller as a Back action and then reported as handled.
        viewModel.enter(HomeSyncSetup.HomeSyncAction.Back);
        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_sync, null);
        setupSetupNowButton();
        setupDoNotSyncButton();
        // The event bus holds this fragment by weak reference.
        EventBus.getInstance().registerWithDefaultPriority(this, EventBusConfig.ReferenceType.WEAK);
        return rootView;
    }


    private void setupDoNotSyncButton() {
        doNotSyncView = rootView.findViewById(R.id.doNotSyncHomeDataTextView);
        // Skipping home data is offered only during initial setup. Otherwise the button is made
        // INVISIBLE, which keeps its layout space, and it gets no click listener.
        if (!viewModel.isInitialSetup()) {
            doNotSyncView.setVisibility(View.INVISIBLE);
        }
        else {
            doNotSyncView.setOnClickListener(this::onDoNotSyncClicked);
        }
    }


    private void onDoNotSyncClicked(View v) {
        viewModel.enter(HomeSyncSetup.HomeSyncAction.DoNotSyncHomeData);
    }


    private void setupSetupNowButton() {
        setupNowView = rootView.findViewById(R.id.setupNowTextView);
        // Setup now is always clickable, whether or not this is the initial setup.
        setupNowView.setOnClickListener(this::onSetupNowClicked);
    }


    private void onSetupNowClicked(View v) {
        viewModel.enter(HomeSyncSetup.HomeSyncAction.SetupNow);
    }


    @Override
    public boolean onEvent(Event2 event) {
        // Events without a LoginState are ignored. AttemptingLogin shows the dim.
        // LoginFailed shows a toast with the sync login error code, then hides the dim.
        HomeSyncSetup.LoginState loginState = event.getEnumOfType(HomeSyncSetup.LoginState.class);
        if (loginState != null) {
            switch (loginState) {
                case AttemptingLogin:
                    NavigationController.getInstance().showDim();
                    break;
                case LoginFailed:
                    ToastUtils.showToast(AppUtils.getFormattedString(R.string.login_failed, ErrorCode.Sync_LoginError), Toast.LENGTH_LONG);
                    NavigationController.getInstance().hideDim();
                    break;
            }
        }
        // Returns false for every event, including the ones handled above.
        return false;
    }
}
