/*
 * Shows the signed-in account's email and lets the user unlink it. A tap on log out first runs a
 * connectivity check: with no connection a toast appears, otherwise a two-button confirmation
 * whose confirm action starts the unlink behind a progress dialog. On success the overlap stack
 * unwinds to the settings screen, and on failure the error message is toasted. A separate link
 * opens the screen about switching accounts.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsLogger;
import app.auth.AmazonAuthManager;
import app.auth.CloudAuthManager;
import app.dialog.ProgressDialog2;
import app.dialog.TwoButtonDialog;
import app.screen.BaseScreen;

import com.amazon.identity.auth.device.AuthError;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.utilities.ToastUtils;

public class FragmentAccount extends BaseLifecycleFragment
{
	/**
	 * Consumes the back press after removing only this overlap screen, so the screen beneath it
	 * shows again.
	 */
	@Override
	public boolean onBackPressed()
	{
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	private void bindLogOut()
	{
		TextView view = rootView.findViewById(R.id.logOutTextView);
		// The click does not log out directly; it starts the connectivity check, and that result
		// decides between a toast and the confirmation dialog.
		view.setOnClickListener(this::checkInternet);
	}

	private void bindLogoutWarning()
	{
		TextView warning = rootView.findViewById(R.id.logoutWarningTextView);
		warning.setText(getString(R.string.home_assist_logout_warning));
	}

	private void bindUserName()
	{
		TextView userName = rootView.findViewById(R.id.userNameTextView);
		AnalyticsLogger.trackViewShown(userName);
		userName.setText(AmazonAuthManager.getInstance().getEmail());
	}

	private void checkInternet(View view)
	{
		// The result arrives asynchronously in onInternetChecked; the clicked view is not used.
		NetworkMonitor.getInstance(getContext()).checkConnectivity(this::onInternetChecked);
	}

	private void onInternetChecked(boolean connected)
	{
		// The confirmation is shown only when connected; its confirm button runs logOut and its
		// second action is null.
		if (!connected)
		{
			ToastUtils.showToast(getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
		}
		else
			new TwoButtonDialog(getContext(), R.string.log_out_of_home_assist_title, R.string.log_out_of_home_assist_message, this::logOut, null);
	}

	private void logOut(View v)
	{
		// The progress dialog stays up until the unlink callback fires; onSuccess and onError both
		// dismiss it before navigating or toasting, so neither outcome leaves it showing.
		final ProgressDialog2 dialog = new ProgressDialog2(getContext(), null, getString(R.string.logging_out), null);
		CloudAuthManager.getInstance().unlinkAccount(new CloudAuthManager.LoginCallback()
		{
			@Override
			public void onSuccess()
			{
				dialog.dismiss();
				// Returns to the screen tagged with FragmentSettings' class name instead of
				// popping only this screen.
				NavigationController.getInstance().popOverlapToTag(FragmentSettings.class.getName());
			}

			@Override
			public void onError(AuthError authError)
			{
				dialog.dismiss();
				ToastUtils.showToast(authError.getMessage(), Toast.LENGTH_LONG);
			}
		});
	}

	private void bindToolbar()
	{
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		toolbar.setTitleTextView(getString(R.string.back));
	}

	private void bindLearnAboutSwitching()
	{
		TextView learnAbout = rootView.findViewById(R.id.learnAboutSwitchingAccountTextView);
		learnAbout.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentSwitchingYourAccount.newInstance()));
	}

	public static BaseScreen newInstance()
	{
		return new FragmentAccount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent; every bind method below reads views from rootView, so it must
		// be assigned before they run.
		rootView = inflater.inflate(R.layout.fragment_account, null);

		bindToolbar();
		bindUserName();
		bindLogoutWarning();
		bindLogOut();
		bindLearnAboutSwitching();

		return rootView;
	}
}
