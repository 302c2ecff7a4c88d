/*
 * First step of the diagnostics flow: shows an introduction screen. Tapping its start text opens a
 * two-button confirmation dialog, and confirming opens the describe-actions screen as an overlap,
 * which in turn leads to the gathering screen. Back pops this overlap and reports the press as
 * handled.
 */
package com.miraro.connected.iotdiagnostics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

public class FragmentIoTDiagGetStarted extends BaseLifecycleFragment
{
	// =================================================================================================================
	// Public Static Constant Fields
	// =================================================================================================================

	// =================================================================================================================
	// Private Static Constant Fields
	// =================================================================================================================

	// =================================================================================================================
	// Public Instance Fields
	// =================================================================================================================

	// =================================================================================================================
	// Private Instance Fields
	// =================================================================================================================

	// =================================================================================================================
	// Public Static Methods
	// =================================================================================================================

	public static FragmentIoTDiagGetStarted newInstance()
	{
		return new FragmentIoTDiagGetStarted();
	}

	// =================================================================================================================
	// Private Static Methods
	// =================================================================================================================

	// =================================================================================================================
	// Public Instance Methods
	// =================================================================================================================

	@Override
	public boolean onBackPressed()
	{
		// Pops this overlap screen and returns true, so the back press counts as handled.
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.iot_diag_get_started, null);

		// Only getStartedTextView reacts to taps, and each tap builds a new confirmation dialog.
		rootView.findViewById(R.id.getStartedTextView).setOnClickListener(view -> showConfirmDialog(view));

		return rootView;
	}

	// =================================================================================================================
	// Private Instance Methods
	// =================================================================================================================

	private void showConfirmDialog(View base)
	{
		// The dialog takes its title and body from string resources. The listener passed opens the
		// describe-actions screen, the other listener is null, and setOkText sets the confirm
		// button's text from a resource string.
		new TwoButtonDialog(getHostActivity(), R.string.iot_diag_dialog_title, R.string.iot_diag_dialog_body, view -> NavigationController.getInstance().showFragmentOverlap(FragmentIoTDiagDescribeActions.newInstance()), null).setOkText(AppUtils.getAppString(R.string.iot_diag_confirm_button));
	}

	// =================================================================================================================
	// Static Initializers
	// =================================================================================================================

	// =================================================================================================================
	// Nested  Type Definitions
	// =================================================================================================================

}
