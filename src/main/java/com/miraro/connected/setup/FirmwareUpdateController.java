/*
 * Setup step that runs a firmware update on the device and publishes the update's stage and
 * progress through LiveData for its screen. Entry is accepted only when the primary device exists
 * and is ready, and it resets the stage to None and progress to zero. A StartUpdate action while
 * the stage is None moves to Downloading and starts the transfer. After that, device events from
 * this step's device drive the stage to Installing, Done or Error, and progress events reset the
 * timeout. Done moves the flow forward after a delay; Error shows a dialog whose button also moves
 * forward.
 */
package com.miraro.connected.setup;

import android.content.res.AssetManager;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.eventbus.Event2;
import app.dialog.OneButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

public class FirmwareUpdateController extends SetupFlow.SetupState<FirmwareUpdateController.FirmwareAction> {

	/**
	 * Stage of the update. It is set at once on entry, but applyState posts it, so the new stage
	 * is applied later on the main thread.
	 */
	private final MutableLiveData<FirmwareState> updateState = new MutableLiveData<>();
	private final MutableLiveData<Double> updateProgress = new MutableLiveData<>();
	
	public FirmwareUpdateController(SetupFlow owner) {
		super(owner, new StateFlags(false, true, true, true));
	}

	@Override
	protected void handleState(FirmwareAction state, Object param1, Object param2) {
		switch (state) {
			// SkipUpdate is accepted but changes nothing here.
			case SkipUpdate:
				break;
			case StartUpdate:
				// Only a StartUpdate that arrives while the stage is None starts a transfer. Later
				// taps, once the posted Downloading has been applied, are ignored.
				if (updateState.getValue() == FirmwareState.None) {
					applyState(FirmwareState.Downloading, true);
				}
				break;
		}
	}
	
	private void forwardFromDone() {
		owner.requestMove(SetupFlow.Direction.Forward);
	}
	
	private void forwardAfterDelay() {
		owner.execIfCurrent(this, this::forwardFromDone);
	}

	private void forwardFromError() {
		owner.requestMove(SetupFlow.Direction.Forward);
	}
	
	private void onErrorActionClicked(View v) {
		owner.execIfCurrent(this, this::forwardFromError);
	}
	
	private void transitionTo(FirmwareState state) {
		applyState(state, true);
	}

	/**
	 * Posts the stage first, then runs its side effect. Passing startTransfer as false lets a
	 * reconnect return to Downloading without starting a second OTA transfer.
	 */
	private void applyState(FirmwareState state, boolean startTransfer) {
		updateState.postValue(state);
		
		switch (state) {
			case Downloading:
				if (startTransfer) {
					AssetManager assetMan = ActivityMain.getCurrentActivity().getResources().getAssets();
					getProduct().getConnection().startOtaUpdate(assetMan);
				}
				break;
			case Done:
				// The no-argument Handler uses the calling thread's Looper. The forward move runs
				// 3000 ms, or 3 s, after Done.
				Handler handler = new Handler();
				handler.postDelayed(this::forwardAfterDelay, 3000L);
				break;
			case Error:
				// The dialog's only button leads to onErrorActionClicked. After an error the flow
				// still moves forward, just as it does after success.
				new OneButtonDialog(ActivityMain.getCurrentContext(), R.string.firmware_update_error_title, R.string.firmware_update_error_message, this::onErrorActionClicked);
				break;
		}
	}
	
	public LiveData<Double> getProgress() { return updateProgress; }

	public LiveData<FirmwareState> getState() { return updateState; }

	@Override
	void onStart() {
		screen = new FragmentFirmwareUpdate(this);
	}

	@Override
	boolean handleEnterState() {
		ProductDevice device = getSetupData().getPrimaryDevice();
		
		if (device == null || !AppUtils.isDeviceReady(device)) {
			return false;
		}

		// setValue, unlike postValue, makes None visible at once to the StartUpdate check.
		updateState.setValue(FirmwareState.None);
		updateProgress.setValue(0.0);
		
		return true;
	}

	@Override
	public void onTimedOut() {
		FirmwareState state = updateState.getValue();
		// A timeout turns only an unfinished update into Error. Done and Error are never
		// overwritten here, so a late timer cannot undo a finished update.
		if (state != FirmwareState.Done && state != FirmwareState.Error) {
			transitionTo(FirmwareState.Error);
		}
	}

	@Override
	public boolean consumesEvent(Event2 event) {
		DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
		ProductDevice sender = (ProductDevice) event.getParamOfType(ProductDevice.class);

		// Events that carry no DeviceEvent, or that come from a device other than getDevice(), are
		// passed over.
		if (deviceEvent == null || sender != getDevice()) return false;

		switch (deviceEvent) {
			case OTA_DISCONNECTED:
				// A disconnect during OTA is taken to mean the device is installing. A 30000 ms
				// (30 s) timeout is armed, and onTimedOut turns it into Error if nothing else
				// arrives.
				transitionTo(FirmwareState.Installing);
				setTimeoutFor(30000L);
				Logger.log("++OTA - Setting to DISCONNECTED");
				break;
			case OTA_FAILED:
				transitionTo(FirmwareState.Error);
				break;
			case OTA_FINISHED:
				transitionTo(FirmwareState.Done);
				break;
			case OTA_RECONNECTED:
				// A reconnect returns to Downloading without a new transfer and restarts the
				// timeout.
				applyState(FirmwareState.Downloading, false);
				resetTimeout();
				break;
			case OTA_PROGRESS_CHANGED:
				double progress = (Double) event.getParamOfType(Double.class);
				updateProgress.postValue(progress);
				resetTimeout();
				break;
		}
		
		// Returns false for every event, including those it acted on.
		return false;
	}

	public enum FirmwareState {
		None,
		Downloading,
		Installing,
		Done,
		Error
	}
	
	public enum FirmwareAction {
		StartUpdate,
		SkipUpdate
	}
}
