/*
 * Confirms and deletes one home: tapping the delete text either refuses with a toast when only one
 * home exists, or opens a two-button dialog whose confirm action removes the home from
 * DeviceRegistry and closes this overlay.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.TwoButtonDialog;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;

class FragmentDeleteHome extends BaseLifecycleFragment {

	/**
	 * The home is set only here, so the fragment must be created through newInstance for the
	 * delete message and removal to have a home.
	 */
	public static BaseScreen newInstance(Home home) {
		FragmentDeleteHome fragment = new FragmentDeleteHome();
		fragment.home = home;
		return fragment;
	}

	private Home home;

	@Override
	public boolean onBackPressed() {
		// Back always closes this overlay and reports the press as handled.
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_delete_home, null);
		setupViews();
		return rootView;
	}

	private void setupViews() {
		final TextView deleteHomeTextView = rootView.findViewById(R.id.deleteHomeTextView);
		deleteHomeTextView.setOnClickListener(this::onDeleteClicked);
	}

	private void onDeleteClicked(View view) {
		// With exactly one home the delete is refused, so at least one home always remains. With
		// two or more, the confirmation dialog appears.
		if (DeviceRegistry.getInstance().getHomes().size() == 1) {
			ToastUtils.showToastResource(R.string.delete_home_error, Toast.LENGTH_SHORT);
		} else {
			String title = getString(R.string.delete_home_title);
			String message = AppUtils.getFormattedString(R.string.delete_home_message, home.getName());
			new TwoButtonDialog(getContext(), title, message, this::onConfirmDelete, null);
		}
	}

	private void onConfirmDelete(View view) {
		// The home is removed from the registry before the overlay is closed.
		DeviceRegistry.getInstance().removeHome(home);
		NavigationController.getInstance().popOverlapFragment();
	}
}
