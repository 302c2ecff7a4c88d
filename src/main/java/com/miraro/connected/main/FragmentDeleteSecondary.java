/*
 * Asks the user to confirm removing a secondary pairing, then waits for the result. The prompt
 * text depends on the pairing's switch type. Tapping delete asks the owning device to remove the
 * pairing and shows a progress dialog. onEvent then waits for a success or failure event about
 * that owner, dismisses the dialog, closes this overlay and shows a result dialog. On success it
 * then returns home; on failure it goes back to the edit-product screen.
 */
package com.miraro.connected.main;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.OneButtonDialog;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.product.FragmentEditProduct;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;

public class FragmentDeleteSecondary extends BaseLifecycleFragment {

	/**
	 * Set only in newInstance, and every later method dereferences it.
	 */
	private SecondaryStatusFeature.SecondaryStatus secondaryDevice;

	public static BaseScreen newInstance(SecondaryStatusFeature.SecondaryStatus secondaryDevice) {
		FragmentDeleteSecondary fragment = new FragmentDeleteSecondary();
		fragment.secondaryDevice = secondaryDevice;
		return fragment;
	}

	@Override
	public boolean onBackPressed() {
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_delete_secondary, null);
		setupViews();
		updatePrompt();
		setupListeners();
		return rootView;
	}

	private void setupViews() {

	}

	private void updatePrompt() {
		final TextView deletePromptTextView = rootView.findViewById(R.id.deletePromptTextView);

		// A switch type other than these three leaves the layout's default text in place.
		switch (secondaryDevice.getSwitchType()) {
			case InstantSwitch:
				deletePromptTextView.setText(R.string.instant_switch_delete_prompt);
				break;
			case Dimmer:
				// Dimmer and WallSwitch share one format string, filled with the device-type word.
				deletePromptTextView.setText(AppUtils.getFormattedString(R.string.generic_delete_prompt, AppUtils.getAppString(R.string.dimmer)));
				break;
			case WallSwitch:
				deletePromptTextView.setText(AppUtils.getFormattedString(R.string.generic_delete_prompt, AppUtils.getAppString(R.string.wall_switch)));
				break;
		}
	}

	private void setupListeners() {
		final TextView deleteTextView = rootView.findViewById(R.id.deleteTextView);
		deleteTextView.setOnClickListener(this::onConfirmRemove);
	}

	/**
	 * Assigned only when removal is confirmed. The two result handlers in onEvent dismiss it.
	 */
	private ProgressDialog progressDialog;

	private void onConfirmRemove(View view) {
		// The removal request is sent before the dialog appears. The outcome arrives later as a
		// ProductEvent.
		secondaryDevice.findOwner().removeSecondaryPairing(secondaryDevice);
		progressDialog = ProgressDialog.show(getContext(), getString(R.string.remove_secondary_progress_dialog_title), getString(R.string.remove_secondary_progress_dialog_message));
	}

	@Override
	public boolean onEvent(Event2 event) {
		// The owner is looked up again for each event so the event's parameter can be compared
		// with it by identity.
		AbstractDevice owner = secondaryDevice.findOwner();

		ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
		// Only events whose AbstractDevice parameter is this pairing's owner, by identity, are acted
		// on. Other product events are just logged.
		if (productEvent != null && event.getParamOfType(AbstractDevice.class) == owner) {
			switch (productEvent) {
				case REMOVE_SECONDARY_PAIR_SUCCESS:
					progressDialog.dismiss();
					// On success the order is: dismiss the dialog, close this overlay, show the
					// result dialog, then return home.
					NavigationController.getInstance().popOverlapFragment();
					new OneButtonDialog(getContext(), R.string.remove_secondary_result_success_dialog_title, R.string.remove_secondary_result_success_dialog_message, null);
					NavigationController.getInstance().returnToHome();
					break;

				case REMOVE_SECONDARY_PAIR_FAILED:
					progressDialog.dismiss();
					NavigationController.getInstance().popOverlapFragment();
					new OneButtonDialog(getContext(), R.string.remove_secondary_result_failure_dialog_title, R.string.remove_secondary_result_failure_dialog_message, null);
					// On failure, navigation goes back to the overlay tagged with
					// FragmentEditProduct's class name instead of returning home.
					NavigationController.getInstance().popOverlapToTag(FragmentEditProduct.class.getName());
					break;
			}
		} else if (productEvent != null) {
			Logger.log("Got mismatched remove secondary message");
		}

		// Returns false whether or not the event was handled.
		return false;
	}
}
