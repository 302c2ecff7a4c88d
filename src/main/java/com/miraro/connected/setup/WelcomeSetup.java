/*
 * Shows the welcome screen that starts setup. Each entry unlinks and signs out of the cloud
 * account, logs out of sync and photo sync, and resets the flow's context, so setup starts from a
 * blank state. Get started moves forward.
 */
package com.miraro.connected.setup;

import app.auth.CloudAuthManager;

import com.miraro.connected.R;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;

public class WelcomeSetup extends SetupFlow.SetupState<WelcomeSetup.WelcomeAction> {

    public WelcomeSetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    @Override
    protected void handleState(WelcomeAction state, Object value1, Object value2) {
        switch (state) {
            case GetStarted: {
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
        }
    }

    @Override
    void onStart() {
        // Only one action, GetStarted, is wired up; no Back value is passed.
        screen = new FragmentSetupGeneric<>(this, R.layout.fragment_welcome_home, null, null, R.id.getStartedTextView, WelcomeAction.GetStarted);
    }

    @Override
    boolean handleEnterState() {
        CloudAuthManager.getInstance().unlinkAccount(null);
        CloudAuthManager.getInstance().signOut();
        SyncManager.getInstance().setLoggedIn(false);
        PhotoSyncManager.getInstance().logout(false);
        // The context is reset after the account logouts, so nothing from an earlier setup remains
        // when the next step reads it.
        owner.resetContext();
        return true;
    }

    enum WelcomeAction {
        GetStarted,
    }
}
