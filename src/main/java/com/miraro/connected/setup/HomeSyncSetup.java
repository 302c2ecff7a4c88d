/*
 * Runs the home-data sync step, which signs the user into the cloud account before moving on.
 * Entering the step logs out of the auth, sync and photo services. SetupNow registers this object
 * as the auth listener and starts sign-in after a 500 ms delay, reporting progress to the screen
 * as LoginState events. A successful identity callback queues AfterSyncAccepted and moves forward,
 * while a failure or sign-out reports LoginFailed. Declining cancels any pending sign-in, queues
 * AfterSyncDeclined and moves forward.
 */
package com.miraro.connected.setup;

import android.os.Handler;

import app.analytics.AnalyticsLogger;
import app.auth.CloudAuthManager;

import com.miraro.connected.main.PlacesManager;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;

public class HomeSyncSetup extends SetupFlow.SetupState<HomeSyncSetup.HomeSyncAction> implements CloudAuthManager.AuthListener {

    /**
     * Set when sign-in starts and cleared by each auth callback and by declining. While it is set,
     * Back is ignored.
     */
    private boolean syncInProgress = false;

    /**
     * Kept so that DoNotSyncHomeData can remove a sign-in that has not started yet.
     */
    private Handler signInHandler;
    private Runnable pendingSignIn;

    public HomeSyncSetup(SetupFlow owner) {
        super(owner, StateFlags.KEEP_HISTORY);
    }

    private void finishSync() {
        owner.queueStage(SetupFlow.StageEvent.AfterSyncAccepted);
        owner.requestMove(SetupFlow.Direction.Forward);
    }

    @Override
    protected void handleState(HomeSyncAction state, Object value1, Object value2) {
        switch (state) {
            case SetupNow: {
                AnalyticsLogger.trackDeviceAdded();
                syncInProgress = true;
                CloudAuthManager manager = CloudAuthManager.getInstance();
                // Sign-in always begins from a signed-out state.
                manager.signOut();
                manager.setListener(this);
                pendingSignIn = () -> manager.startSignInFlow(true);
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread.
                signInHandler = new Handler();
                // Declining within these 500 ms removes the callback before sign-in starts.
                signInHandler.postDelayed(pendingSignIn, 500);
                sendEvent(LoginState.AttemptingLogin);
                break;
            }
            case DoNotSyncHomeData: {
                AnalyticsLogger.trackTimeout();
                if (signInHandler != null) {
                    signInHandler.removeCallbacks(pendingSignIn);
                }
                // With the listener detached, later auth callbacks no longer reach this step.
                CloudAuthManager.getInstance().setListener(null);
                syncInProgress = false;
                getSetupData().setPhase(SetupFlow.SetupPhase.None);
                owner.queueStage(SetupFlow.StageEvent.AfterSyncDeclined);
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            case Back: {
                if (syncInProgress) {
                    // Don't go back while the login is in progress
                    break;
                }
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
            }
        }
    }

    public boolean isInitialSetup() {
        return owner.getSetupMode() == SetupFlow.SetupMode.InitialSetup;
    }

    @Override
    public void onIdentityId(String identityId) {
        CloudAuthManager.getInstance().setListener(null);
        syncInProgress = false;
        sendEvent(LoginState.LoginSucceeded);
        // finishSync holds both the stage and the move, so one execIfCurrent call hands over both
        // together.
        owner.execIfCurrent(this, this::finishSync);
    }

    @Override
    public void onSignInRequired() {
        CloudAuthManager.getInstance().setListener(null);
        // Both the cloud session and the sync login flag are reset after a failed attempt.
        CloudAuthManager.getInstance().signOut();
        SyncManager.getInstance().setLoggedIn(false);
        syncInProgress = false;
        sendEvent(LoginState.LoginFailed);
    }

    @Override
    public void onSignedOut() {
        // A sign-out is handled the same way as a failed sign-in: the listener is removed and
        // LoginFailed is sent.
        onSignInRequired();
    }

    @Override
    void onStart() {
        screen = new FragmentHomeSync(this);
    }

    @Override
    boolean handleEnterState() {
        PlacesManager.getInstance().ensureInitialized();
        SyncManager.getInstance().clearErrorDialogShown();
        // Each entry starts from a logged-out state across the auth, sync and photo services.
        CloudAuthManager.getInstance().signOut();
        SyncManager.getInstance().setLoggedIn(false);
        PhotoSyncManager.getInstance().logout(false);
        return true;
    }

    public enum HomeSyncAction {
        SetupNow,
        DoNotSyncHomeData,
        Back,
    }

    public enum LoginState {
        AttemptingLogin,
        LoginFailed,
        LoginSucceeded,
    }
}
