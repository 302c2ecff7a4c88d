/*
 * Second step of the diagnostics flow: shows a screen where the user types what they did before
 * the problem. When the right-hand option is tapped, that text is passed on to a new gathering
 * screen. Back removes this overlap screen and reports the press as handled.
 */
package com.miraro.connected.iotdiagnostics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

public class FragmentIoTDiagDescribeActions extends BaseLifecycleFragment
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

	public static FragmentIoTDiagDescribeActions newInstance()
	{
		return new FragmentIoTDiagDescribeActions();
	}

	// =================================================================================================================
	// Private Static Methods
	// =================================================================================================================

	// =================================================================================================================
	// Public Instance Methods
	// =================================================================================================================

	@Override
	public void onRightOptionClicked()
	{
		// rootView is the view inflated in onCreateContentView, so this must run after it; the
		// text is read at tap time, and an empty field passes an empty string on.
		EditText editText = rootView.findViewById(R.id.actionsTakenEditText);
		NavigationController.getInstance().showFragmentOverlap(FragmentIoTDiagGatheringInfo.newInstance(editText.getText().toString()));
	}

	/**
	 * Pops this overlap screen and returns true, marking the back press as handled.
	 */
	@Override
	public boolean onBackPressed()
	{
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so the container's layout parameters are not applied to the
		// root view.
		rootView = inflater.inflate(R.layout.iot_diag_describe_actions, null);

		return rootView;
	}

	// =================================================================================================================
	// Private Instance Methods
	// =================================================================================================================

	@Override
	public boolean isRetained()
	{
		// Returns true for every instance of this screen.
		return true;
	}
}
