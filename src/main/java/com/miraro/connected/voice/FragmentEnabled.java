/*
 * Hub shown once voice control is enabled. It displays the account email and offers three routes:
 * the email opens the account screen, the activate row opens the support page, and the link-status
 * row reruns product linking in the Enabled flow. Back unwinds the overlap stack to the settings
 * screen.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.auth.AmazonAuthManager;
import app.colors.EnableState;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;

public class FragmentEnabled extends BaseLifecycleFragment
{
	public static BaseScreen newInstance()
	{
		return new FragmentEnabled();
	}

	@Override
	public boolean onBackPressed()
	{
		// Pops to the settings tag, so back skips any linking or result screens stacked above this
		// one.
		NavigationController.getInstance().popOverlapToTag(FragmentSettings.class.getName());
		return true;
	}

	private void bindUserName()
	{
		TextView userNameTextView = rootView.findViewById(R.id.userNameTextView);
		AnalyticsLogger.trackViewShown(userNameTextView);
		userNameTextView.setText(AmazonAuthManager.getInstance().getEmail());
		userNameTextView.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentAccount.newInstance()));
	}

	private void bindActivateHomeAssist()
	{
		RelativeLayout activateHomeAssist = rootView.findViewById(R.id.activateHomeAssistRelativeLayout);
		activateHomeAssist.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentLearnMore.newInstance()));
	}

	private void bindCheckLinkStatus()
	{
		RelativeLayout checkLinkStatus = rootView.findViewById(R.id.checkLinkStatusRelativeLayout);
		// Passing EnableState.Enabled makes the linking screen choose its result through its
		// non-Enabling branch, where a run that had to link new products gets a screen of its own.
		checkLinkStatus.setOnClickListener((View v) -> NavigationController.getInstance().showFragmentOverlap(FragmentLinkingProducts.newInstance(EnableState.Enabled)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_products_enabled, null, false);

		bindUserName();
		bindActivateHomeAssist();
		bindCheckLinkStatus();


		return rootView;
	}
}
