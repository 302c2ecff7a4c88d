/*
 * Runs Instant Switch pairing as a small phase machine driven by product events from the event
 * bus. onEnter picks the first phase and starts a device operation. consumesEvent then sends each
 * event to the handler for the current phase, which updates the status text, may start the next
 * operation and change phase, or schedules a final result. Results are delayed two seconds,
 * deduplicated by delayPending and passed through owner.execIfCurrent. After that, onPairingResult
 * moves to completion or to an InstantSwitchFailureStep. The phase field and delayPending are the
 * state these calls share.
 */
package com.miraro.connected.setup;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import app.eventbus.Event2;
import app.colors.ErrorCode;
import app.dialog.OneButtonDialog;
import app.events.ProductEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.instant_switch.FragmentISPairing;
import com.miraro.connected.instant_switch.ProductContext;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;

public class InstantSwitchPairingStep extends SetupFlow.SetupState<InstantSwitchPairingStep.PairingEvent>
{
	private enum PairingPhase {
		Pairing,
		UnpairingOldMaster,
		PairingNewMaster,
		RepairingOldMaster,
		WritingIncomingControlCharacteristic,
		Complete
	}

	/**
	 * Null until onEnter runs. It must be set before consumesEvent, because switching on a null
	 * enum throws a NullPointerException.
	 */
	private PairingPhase phase;
	/**
	 * Status message for the pairing screen. It is written only with postValue, so updates from
	 * any thread reach observers on the main thread.
	 */
	private final MutableLiveData<String> statusText = new MutableLiveData<>();

	public InstantSwitchPairingStep(SetupFlow flow) {
		super(flow, new StateFlags(true, false, false, true));
	}


	/**
	 * Uses the route's pairing device when a route exists and otherwise the selected product, so
	 * callers get the device being paired in either mode.
	 */
	public AbstractDevice getCurrentDevice() {
		ProductContext route = getSetupData().getInstantSwitchRoute();
		if (route != null) {
			return route.pairingDevice;
		}
		return getSetupData().getSelectedProduct();
	}

	/**
	 * Set by the first scheduled result and cleared in handleEnterState. While it is set, later
	 * results are dropped, so one pass yields at most one outcome.
	 */
	private boolean delayPending = false;

	/**
	 * Maps the final code to the next screen. Null means success: the InstantSwitchSetupComplete
	 * stage is queued before the forward move. MaxPeers shows an error dialog whose dismissal
	 * cancels setup. An unpair failure goes to the ChangeProductFailed screen and a re-pair
	 * failure to ChangeProductFailedNoReconnect, both without a product id. Any other code goes to
	 * the SetupFailed screen with the product id.
	 */
	private void onPairingResult(ErrorCode code, Long productId) {

		if (code == ErrorCode.InstantSwitch_MaxPeers) {
			showErrorDialog(R.string.EC__InstantSwitch_MaxPeers, code);
		} else if (code == ErrorCode.InstantSwitch_ChangePrimary_UnpairFailed) {
			owner.requestMoveTo(new InstantSwitchFailureStep(owner, InstantSwitchFailureStep.FailureKind.ChangeProductFailed, code), SetupFlow.Direction.Forward);
		} else if (code == ErrorCode.InstantSwitch_ChangePrimary_RepairFailed) {
			owner.requestMoveTo(new InstantSwitchFailureStep(owner, InstantSwitchFailureStep.FailureKind.ChangeProductFailedNoReconnect, code), SetupFlow.Direction.Forward);
		} else if (code != null) {
			owner.requestMoveTo(new InstantSwitchFailureStep(owner, InstantSwitchFailureStep.FailureKind.SetupFailed, code, productId), SetupFlow.Direction.Forward);
		} else {
			owner.queueStage(SetupFlow.StageEvent.InstantSwitchSetupComplete);
			owner.requestMove(SetupFlow.Direction.Forward);
		}
	}

	private void postResult(ErrorCode code, Long productId) {
		// Wraps the result in owner.execIfCurrent for this step, the same call the other steps use
		// for event-driven moves.
		owner.execIfCurrent(this, () -> {
			onPairingResult(code, productId);
		});
	}

	/**
	 * Schedules a result with no product id. Passing null makes onPairingResult take the success
	 * path.
	 */
	private void scheduleFailure(ErrorCode code) {
		scheduleResult(code, null);
	}

	private void scheduleResult(ErrorCode code, Long productId) {
		if (delayPending) {
			return;
		}
		delayPending = true;
		// new Handler() binds to the calling thread's Looper, so postResult runs on that thread
		// 2000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(() -> {
			postResult(code, productId);
		}, 2000);
	}



	/**
	 * Handles plain pairing without a route, reacting only to events about the selected product.
	 * Success schedules a null result. Failure schedules the event's error code, or
	 * InstantSwitch_PairingFailed when the event has none, together with the event's Long product
	 * id if one can be read.
	 */
	private boolean handlePairingEvent(Event2 event) {
		AbstractDevice selected = getSetupData().getSelectedProduct();
		ProductEvent eventKind;
		if ((eventKind = event.getEnumOfType(ProductEvent.class)) != null) {
			Object device = event.getParamOfType(AbstractDevice.class);
			// Identity comparison: only events whose AbstractDevice parameter is this exact object
			// are handled.
			if (device == selected) {
				switch (eventKind) {
					case SECONDARY_PAIR_STARTED: {
						showStepText(R.string.instant_switch_pair_step_pairing);
						break;
					}
					case SECONDARY_PAIR_SUCCESS: {
						scheduleFailure((ErrorCode) null);
						showStepText(R.string.instant_switch_pair_step_pairing_success);
						break;
					}
					case SECONDARY_PAIR_FAILED: {
						ErrorCode errorCode = (ErrorCode) event.getParamOfType(ErrorCode.class);
						Long productId = null;
						// A missing or unreadable product id leaves productId null, because any
						// exception here is ignored.
						try {
							productId = (Long)event.getParamOfType(Long.class);
						} catch (Exception ex) {}
						showStepText(R.string.instant_switch_pair_step_pairing_failed);
						scheduleResult(errorCode != null ? errorCode : ErrorCode.InstantSwitch_PairingFailed, productId);
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Handles the phase after the old master was unpaired. Success ends with a null result.
	 * Failure does not end the step: it switches to RepairingOldMaster and pairs the selected
	 * device with the product again.
	 */
	private boolean handlePairingNewMasterEvent(Event2 event) {
		ProductContext route = getSetupData().getInstantSwitchRoute();
		AbstractDevice pairing = route.pairingDevice;
		ProductEvent eventKind;
		if ((eventKind = event.getEnumOfType(ProductEvent.class)) != null) {
			Object device = event.getParamOfType(AbstractDevice.class);
			if (device == pairing) {
				switch (eventKind) {
					case SECONDARY_PAIR_STARTED: {
						showStepText(R.string.instant_switch_pair_step_pairing);
						break;
					}
					case SECONDARY_PAIR_SUCCESS: {
						scheduleFailure((ErrorCode) null);
						showStepText(R.string.instant_switch_pair_step_pairing_success);
						break;
					}
					case SECONDARY_PAIR_FAILED: {
						showStepText(R.string.instant_switch_pair_step_pairing_failed);
						setPhase(PairingPhase.RepairingOldMaster);
						route.selectedDevice.startSecondaryPairing(route.product);
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Handles the re-pair after a failed new-master pairing. Even a successful re-pair ends in
	 * failure with InstantSwitch_PairingFailed, which leads to the SetupFailed screen. A failed
	 * re-pair gives InstantSwitch_ChangePrimary_RepairFailed and the no-reconnect screen.
	 */
	private boolean handleRepairingEvent(Event2 event) {
		AbstractDevice selected = getSetupData().getInstantSwitchRoute().selectedDevice;
		ProductEvent eventKind;
		if ((eventKind = event.getEnumOfType(ProductEvent.class)) != null) {
			Object device = event.getParamOfType(AbstractDevice.class);
			if (device == selected) {
				switch (eventKind) {
					case SECONDARY_PAIR_STARTED: {
						showStepText(R.string.instant_switch_pair_step_repairing);
						break;
					}
					case SECONDARY_PAIR_SUCCESS: {
						showStepText(R.string.instant_switch_pair_step_repairing_success);
						scheduleFailure(ErrorCode.InstantSwitch_PairingFailed);
						break;
					}
					case SECONDARY_PAIR_FAILED: {
						showStepText(R.string.instant_switch_pair_step_repairing_failed);
						scheduleFailure(ErrorCode.InstantSwitch_ChangePrimary_RepairFailed);
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Handles the first phase of a route change. On unpair success the phase is set to
	 * PairingNewMaster before pairing starts on the pairing device, so the events that pairing
	 * emits reach handlePairingNewMasterEvent. On unpair failure the step ends with
	 * InstantSwitch_ChangePrimary_UnpairFailed.
	 */
	private boolean handleUnpairingEvent(Event2 event) {
		ProductContext route = getSetupData().getInstantSwitchRoute();
		AbstractDevice selected = route.selectedDevice;
		ProductEvent eventKind;
		if ((eventKind = event.getEnumOfType(ProductEvent.class)) != null) {
			Object device = event.getParamOfType(AbstractDevice.class);
			if (device == selected) {
				switch (eventKind) {
					case REMOVE_SECONDARY_PAIR_STARTED: {
						showStepText(R.string.instant_switch_pair_step_unpairing);
						break;
					}
					case REMOVE_SECONDARY_PAIR_SUCCESS: {
						showStepText(R.string.instant_switch_pair_step_unpairing_success);
						setPhase(PairingPhase.PairingNewMaster);
						route.pairingDevice.startSecondaryPairing(route.product);
						break;
					}
					case REMOVE_SECONDARY_PAIR_FAILED: {
						showStepText(R.string.instant_switch_pair_step_unpairing_failed);
						scheduleFailure(ErrorCode.InstantSwitch_ChangePrimary_UnpairFailed);
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Handles the write result for the pairing device. Success ends with a null result. Failure
	 * ends with InstantSwitch_ChangePrimary_ReassignFailed, which onPairingResult sends to the
	 * SetupFailed screen.
	 */
	private boolean handleWriteControlEvent(Event2 event) {
		AbstractDevice pairing = getSetupData().getInstantSwitchRoute().pairingDevice;
		ProductEvent eventKind;
		if ((eventKind = event.getEnumOfType(ProductEvent.class)) != null) {
			Object device = event.getParamOfType(AbstractDevice.class);
			if (device == pairing) {
				switch (eventKind) {
					case INCOMING_CONTROL_CHAR_WRITE_SUCCESS: {
						AppUtils.emptyHandler(phase == PairingPhase.WritingIncomingControlCharacteristic);
						scheduleFailure((ErrorCode)null);
						break;
					}
					case INCOMING_CONTROL_CHAR_WRITE_FAIL: {
						AppUtils.emptyHandler(phase == PairingPhase.WritingIncomingControlCharacteristic);
						scheduleFailure(ErrorCode.InstantSwitch_ChangePrimary_ReassignFailed);
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Without an Instant Switch route, the selected product is paired with the primary product.
	 *
	 * With a route, the selected device either already lists the pairing device as related, in which case the
	 * pairing device is written to the product's incoming control characteristic, or the selected device is first
	 * unpaired, then the pairing device is paired; if that pairing fails, the selected device is paired again.
	 */
	@Override
	void onEnter() {
		SetupFlow.SetupContext setupData = getSetupData();

		ProductContext route;
		boolean hasRoute = (route = setupData.getInstantSwitchRoute()) != null ;
		// Refreshes the connection state of each device involved before any operation starts,
		// skipping null devices.
		if (route != null) {
			if (route.selectedDevice != null) {
				route.selectedDevice.getConnection().refreshState();
			}
			if (route.pairingDevice != null) {
				route.pairingDevice.getConnection().refreshState();
			}
		} else {
			if (setupData.getSelectedProduct() != null) {
				setupData.getSelectedProduct().getConnection().refreshState();
			}
		}


		if (!hasRoute) {
			// The phase is set before the operation starts, so that events the operation emits go
			// to the matching handler.
			setPhase(PairingPhase.Pairing);
			setStatus("Pairing to instant switch");
			// Initial default state - first pairing step
			setupData.getSelectedProduct().startSecondaryPairing(setupData.getPrimaryProduct());
		} else {
			// Route flow - determine start point
			if (route.selectedDevice.getRelatedDevices().contains(route.pairingDevice) == true) {
				setPhase(PairingPhase.WritingIncomingControlCharacteristic);
				route.product.applyWrite(route.pairingDevice);
			} else {
				setPhase(PairingPhase.UnpairingOldMaster);
				route.selectedDevice.removeSecondaryPairing(route.product);
			}
		}

	}

	@Override
	void onStart() {
		screen = new FragmentISPairing(this);
	}

	public enum PairingEvent {
		Back
	}

	@Override
	boolean handleEnterState() {
		// Clears delayPending whenever this runs, so a later pass can schedule a result again. It
		// always returns true.
		delayPending = false;
		return true;
	}


	@Override
	protected void handleState(PairingEvent event, Object parm1, Object parm2) {
		switch (event) {
			case Back: {
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			}
		}
	}

	private void setStatus(final String status) {
		statusText.postValue(status);
	}

	private void showStepText(final int resId) {
		Context context = ActivityMain.getCurrentContext();
		String message = context.getString(resId);
		setStatus(message);
	}

	private void setPhase(final PairingPhase phase) {
		this.phase = phase;
		long time = System.currentTimeMillis();
	}

	private void onDismissError(final View view) {
		owner.cancelSetup();
	}

	private void showErrorDialog(final int resId, final ErrorCode errorCode) {
		SetupFlow.SetupContext setupData = getSetupData();
		ProductContext route = setupData.getInstantSwitchRoute();
		Context context = ActivityMain.getCurrentContext();

		// Prefers the selected product for the name and falls back to the route's pairing device.
		// With neither, the name is empty.
		AbstractDevice targetDevice = setupData != null ? setupData.getSelectedProduct() : null;
		if (targetDevice == null && route != null) {
			targetDevice = route.pairingDevice;
		}

		String productName = targetDevice != null ? targetDevice.getCustomNameLiveData().getValue() : "";

		// Without an error code, the format receives null in place of the display code.
		String message = errorCode != null ? AppUtils.getFormattedString(resId, errorCode.getDisplayCode(), productName) :
			AppUtils.getFormattedString(resId, null, productName);

		new OneButtonDialog(
			context,
			context.getString(R.string.instant_switch_error_dialog_title),
			message,
			view -> {
				// Dismissing the dialog cancels the whole setup.
				onDismissError(view);
			}
		);
	}



	@Override
	public boolean consumesEvent(Event2 event) {
		// Every handler returns false, so this step never reports an event as consumed. Complete
		// has no case and also returns false.
		switch (phase) {
			case Pairing: {
				return handlePairingEvent(event);
			}
			case UnpairingOldMaster: {
				return handleUnpairingEvent(event);
			}
			case PairingNewMaster: {
				return handlePairingNewMasterEvent(event);
			}
			case RepairingOldMaster: {
				return handleRepairingEvent(event);
			}
			case WritingIncomingControlCharacteristic: {
				return handleWriteControlEvent(event);
			}
		}
		return false;
	}
}
