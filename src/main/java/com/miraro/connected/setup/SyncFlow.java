/*
 * Runs the cloud sync step of setup. Entering the state marks the sync manager logged in and
 * starts a sync whose callbacks end in finishSync, some after a dialog. finishSync turns the
 * result into a SyncOutcome and sends it to the loading screen as StateChanged. Four seconds later
 * it hands the outcome to handleSyncOutcome through owner.execIfCurrent, which sets the setup
 * phase and moves forward, or signs out and moves backward. Corrupt sync data offers one retry
 * that resets the manager and syncs again; other errors show a non-cancelable abort dialog.
 */
package com.miraro.connected.setup;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.auth.CloudAuthManager;
import app.colors.ErrorCode;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.setup.SetupFlow.Direction;
import com.miraro.connected.setup.SetupFlow.SetupMode;
import com.miraro.connected.setup.SetupFlow.SetupPhase;
import com.miraro.connected.setup.SetupFlow.SetupState;
import com.miraro.connected.setup.SetupFlow.StageEvent;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.sync.SyncManager.SyncCallback;
import com.miraro.connected.sync.SyncManager.SyncError;
import com.miraro.connected.utilities.AppUtils;

public class SyncFlow extends SetupState<SyncFlow.SyncAction> {
	/**
	 * finishSync produces only ACCOUNT_SETUP, HOME_DATA_LOADED and LOGIN_FAILED.
	 */
	public enum SyncOutcome {
		ACCOUNT_SETUP,
		HOME_DATA_LOADED,
		HOME_DATA_FAILED,
		LOGIN_FAILED,
		SYNC_DATA_CORRUPT,;

	}

	public enum SyncStateEvent {
		StateChanged
	}

	public enum SyncAction {
		Back
	}

	public SyncFlow(final SetupFlow owner) {
		super(owner, StateFlags.Loading);
	}

	/**
	 * retried is true only for the sync started after the corrupt-data retry, so a second corrupt
	 * result ends as a failure instead of another dialog.
	 */
	private void startSync(final boolean retried) {
		final SyncManager syncManager = SyncManager.getInstance();
		final Context context = ActivityMain.getCurrentContext();

		syncManager.setLoggedIn(true);

		syncManager.sync(new SyncCallback() {
			@Override
			public void onSuccess() {
				final String message = context.getString(R.string.sync_successful);
				finishSync(message, true);
			}

			private void onCancelClicked(View view) {
				finishSync(null, false);
			}

			private void onRetryClicked(View view) {
				// The manager is reset before the second sync. Any reset result other than success
				// ends the flow as a failed login.
				SyncManager.getInstance().reset(new SyncCallback() {
					@Override
					public void onSuccess() {
						startSync(true);
					}

					@Override
					public void onFailure() {
						finishSync(null, false);
					}

					@Override
					public void onSkipped() {
						finishSync(null, false);
					}

					@Override
					public void onError(final SyncError errorCode) {
						finishSync(null, false);
					}
				});
			}

			@Override
			public void onFailure() {

				final String message = AppUtils.getFormattedString(R.string.EC__Sync__Failed, ErrorCode.Sync_Unknown);
				finishSync(message, false);
			}

			@Override
			public void onSkipped() {
				final String message = AppUtils.getFormattedString(R.string.EC__Sync__Cancelled, ErrorCode.Sync_Unknown);
				finishSync(message, false);
			}

			private void handleAbortAction(final SyncError errorCode, final SyncManager syncManager, View view) {
				// Only the two id-mismatch errors have an action: the pending sync is applied and
				// the result is then handled as a success.
				switch (errorCode) {
				case CognitoIdMismatch:
				case PairingIdMismatch:
					syncManager.applyPendingSync();
					onSuccess();
					break;
				}
			}

			// Clears the pending data, signs out and marks the manager logged out before moving
			// the owner backward.
			private void leaveSync(final SyncManager syncManager) {
				syncManager.clearPendingSyncData();
				CloudAuthManager.getInstance().signOut();
				SyncManager.getInstance().setLoggedIn(false);

				owner.requestMove(Direction.Backward);
			}

			private void scheduleExit(final SyncManager syncManager, View view) {
				owner.execIfCurrent(SyncFlow.this, () -> leaveSync(syncManager));
			}

			@Override
			public void onError(final SyncError errorCode) {
				if (errorCode == SyncError.SyncDataCorrupt) {
					if (retried) {
						onFailure();
						return;
					}

					// The dialog text depends on whether the sync was started from settings or
					// during setup.
					final boolean isSettingsSync = owner.getSetupMode() == SetupMode.SyncFromSettings;

					final int title = R.string.sync_data_corrupt_dialog_title;
					final int message;
					if (isSettingsSync) {
						message = R.string.sync_data_corrupt_dialog_message_app;
					}
					else {
						message = R.string.sync_data_corrupt_dialog_message_setup;
					}
					new TwoButtonDialog(context, title, message, (v) -> {
						onRetryClicked(v);
					}, (v) -> {
						onCancelClicked(v);
					});
					return;
				}

				final TwoButtonDialog dialog = new TwoButtonDialog(context, R.string.sync_abort_dialog_title, R.string.sync_abort_dialog_message, (v) -> {
					handleAbortAction(errorCode, syncManager, v);
				}, (v) -> {
					scheduleExit(syncManager, v);
				});

				// Don't dismiss this dialog; the user has to pick one of the options.
				dialog.setCancelable(false);
			}
		}, true);
	}

	/**
	 * Does nothing for HOME_DATA_LOADED unless a current home exists. SYNC_DATA_CORRUPT has no case here.
	 */
	private void handleSyncOutcome(final SyncOutcome outcome) {
		final DeviceRegistry homeManager = DeviceRegistry.getInstance();

		if (outcome == SyncOutcome.HOME_DATA_LOADED && homeManager.getCurrentHome() == null) {
			return;
		}

		switch (outcome) {
		// Each success outcome sets the phase and queues the matching stage before the forward
		// move.
		case ACCOUNT_SETUP:
			getSetupData().setPhase(SetupPhase.Setup);
			owner.queueStage(StageEvent.AfterSyncAccountSetup);
			owner.requestMove(Direction.Forward);
			break;

		case HOME_DATA_FAILED:
		case LOGIN_FAILED:
			// Both failure outcomes sign out and mark the manager logged out before going back.
			CloudAuthManager.getInstance().signOut();
			SyncManager.getInstance().setLoggedIn(false);
			owner.requestMove(Direction.Backward);
			break;

		case HOME_DATA_LOADED:
			getSetupData().setPhase(SetupPhase.Loaded);
			owner.queueStage(StageEvent.AfterSyncDataLoaded);
			owner.requestMove(Direction.Forward);
			break;
		}
	}

	private void scheduleOutcome(final SyncOutcome outcome) {
		owner.execIfCurrent(this, () -> handleSyncOutcome(outcome));
	}

	private void finishSync(final String message, final boolean success) {
		final DeviceRegistry homeManager = DeviceRegistry.getInstance();

		// Success with valid home data gives HOME_DATA_LOADED, and success without it gives
		// ACCOUNT_SETUP. Every failure becomes LOGIN_FAILED.
		final boolean hasHome = homeManager.isDataValid();
		SyncOutcome outcome;
		if (success) {
			if (hasHome) {
				outcome = SyncOutcome.HOME_DATA_LOADED;
			}
			else {
				outcome = SyncOutcome.ACCOUNT_SETUP;
			}
		}
		else {
			outcome = SyncOutcome.LOGIN_FAILED;
		}

		if (screen != null) {
			screen.restoreFocus();
		}
		// The screen gets the outcome at once, while the move waits four seconds on a Handler
		// bound to the current thread's looper and then goes through owner.execIfCurrent.
		sendEventWith(SyncStateEvent.StateChanged, outcome);

		SyncOutcome delayOutcome = outcome;
		new Handler().postDelayed(() -> scheduleOutcome(delayOutcome), 4000);
	}

	@Override
	void onEnter() {
		startSync(false);
	}

	@Override
	protected void handleState(final SyncAction action, final Object param0, final Object param1) {
		switch (action) {
		case Back:
			owner.requestMove(Direction.Backward);
			break;
		}
	}

	@Override
	void onStart() {
		screen = new FragmentLoadingHomeData(this);
	}

	@Override
	boolean handleEnterState() {
		return true;
	}
}
