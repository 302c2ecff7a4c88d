/*
 * Shows one of four failure screens after an Instant Switch pairing attempt, chosen by the failure
 * kind given at construction. It routes the user's choice to one of three places: starting over
 * through pairing mode, retrying with a fresh pairing step, or switching to the
 * remove-and-get-closer screen. The error code and optional product id are kept so they carry into
 * that follow-up screen. Back runs an exit that depends on the failure kind.
 */
package com.miraro.connected.setup;

import app.colors.ErrorCode;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.instant_switch.FragmentISChangeProductFailed;
import com.miraro.connected.instant_switch.FragmentISChangeProductFailedNoReconnect;
import com.miraro.connected.instant_switch.FragmentISGetCloser;
import com.miraro.connected.instant_switch.FragmentISRemoveGetCloser;
import com.miraro.connected.instant_switch.ProductContext;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.product.FragmentEditProduct;

public class InstantSwitchFailureStep extends SetupFlow.SetupState<InstantSwitchFailureStep.InstantSwitchFailureEvent>
{
	private final FailureKind failureKind;
	/**
	 * Null when the three-argument constructor is used.
	 */
	private Long productId = null;
	private final ErrorCode errorCode;

	public enum InstantSwitchFailureEvent {
		OKGetStarted,
		TryAgain,
		AlreadyStuckToWall,
		HavingTrouble,
		Back
	}

	public enum FailureKind {
		SetupFailed,
		ChangeProductFailed,
		ChangeProductFailedNoReconnect,
		RemoveGetCloser
	}

	public InstantSwitchFailureStep(SetupFlow flow, FailureKind failureKind, ErrorCode errorCode) {
		this(flow, failureKind, errorCode, null);
	}
	public InstantSwitchFailureStep(final SetupFlow flow, final FailureKind failureKind, final ErrorCode errorCode, final Long productId) {
		super(flow, new StateFlags(true, false, true, true));
		this.failureKind = failureKind;
		this.errorCode = errorCode;
		this.productId = productId;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	public Long getProductId() {
		return productId;
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

	@Override
	protected void handleState(InstantSwitchFailureEvent event, Object parm1, Object parm2) {
		switch (event) {
			case OKGetStarted: {
				owner.requestMoveTo(new PairingModeStep(owner), SetupFlow.Direction.Forward);
				break;
			}
			case TryAgain: {
				owner.requestMoveTo(new InstantSwitchPairingStep(owner), SetupFlow.Direction.Forward);
				break;
			}
			case AlreadyStuckToWall: {
				// Keeps errorCode and productId so that the new screen reports the same failure.
				owner.requestMoveTo(new InstantSwitchFailureStep(owner, FailureKind.RemoveGetCloser, errorCode, productId), SetupFlow.Direction.Forward);
				break;
			}
			case Back: {
				performFailureAction();
				break;
			}
		}
	}

	private void performFailureAction() {
		// SetupFailed and RemoveGetCloser open the flow's cancel dialog. ChangeProductFailed
		// cancels setup directly. The no-reconnect case asks the user first.
		switch (failureKind) {
			case SetupFailed: {
				owner.showCancelDialog();
				break;
			}
			case ChangeProductFailed: {
				owner.cancelSetup();
				break;
			}
			case ChangeProductFailedNoReconnect: {
				new TwoButtonDialog(
					ActivityMain.getCurrentContext(),
					R.string.instant_switch_change_product_leave_dialog_title,
					R.string.instant_switch_change_product_leave_dialog_message,
					view -> {
					// The first button pops the overlapping screens back to the edit-product
					// screen's tag. The second button's handler is empty.
					NavigationController.getInstance().popOverlapToTag(FragmentEditProduct.class.getName());
					},
					view -> {

					}
				);
				break;
			}
			case RemoveGetCloser: {
				owner.showCancelDialog();
				break;
			}
		}
	}

	@Override
	void onStart() {
		// Each failure kind maps to exactly one screen. Because the kind is final, the screen
		// chosen here always matches the exit taken in performFailureAction.
		switch (failureKind) {
			case SetupFailed: {
				screen = new FragmentISGetCloser(this);
				break;
			}
			case ChangeProductFailed: {
				screen = new FragmentISChangeProductFailed(this);
				break;
			}
			case ChangeProductFailedNoReconnect: {
				screen = new FragmentISChangeProductFailedNoReconnect(this);
				break;
			}
			case RemoveGetCloser: {
				screen = new FragmentISRemoveGetCloser(this);
				break;
			}
		}
	}

	@Override
	public ProductContext getInstantSwitchRoute() {
		return super.getInstantSwitchRoute();
	}
}
