/*
 * Result screen for a linking run in which no product ended up linked. Retry asks the linking
 * screen to reload and returns to it; cancel unwinds to settings; back is swallowed.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.colors.EnableState;
import app.events.AppEvent;
import app.eventbus.EventBus;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.NavigationController;

class FragmentNoProductsLinked extends BaseLifecycleFragment
{

	public static BaseScreen newInstance(EnableState flow)
	{
		return new FragmentNoProductsLinked();
	}

	/**
	 * Consumes the back key without navigating, leaving retry and cancel as the only exits.
	 */
	@Override
	public boolean onBackPressed()
	{
		return true;
	}

	private void bindRetryLinking()
	{
		TextView retry = rootView.findViewById(R.id.retryLinkingTextView);
		// The retry event is posted before popping back; the linking screen answers
		// VOICE_RETRY_LINKING in accept by loading products again, which restarts its linking
		// steps.
		retry.setOnClickListener((View v) ->
		{
			EventBus.getInstance().postKey(AppEvent.VOICE_RETRY_LINKING);
			NavigationController.getInstance().popOverlapToTag(FragmentLinkingProducts.class.getName());
		});
	}

	private void bindCancelSetup()
	{
		TextView cancel = rootView.findViewById(R.id.cancelSetupTextView);
		cancel.setOnClickListener(view -> NavigationController.getInstance().popOverlapToTag(FragmentSettings.class.getName()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_no_products_linked, null);

		bindRetryLinking();
		bindCancelSetup();

		return rootView;
	}
}
