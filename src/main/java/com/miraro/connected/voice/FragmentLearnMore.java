/*
 * Reuses the website screen to load the home assistant support URL from app resources, and sets
 * the learn-more string as the toolbar title.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsite;
import com.miraro.connected.utilities.AppUtils;

public class FragmentLearnMore extends FragmentWebsite
{
	public static FragmentLearnMore newInstance()
	{
		return new FragmentLearnMore();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The website layout is inflated first, so showWebsite and the toolbar setter work on this
		// rootView.
		rootView = inflater.inflate(R.layout.fragment_website, null);

		showWebsite(AppUtils.getAppString(R.string.home_assistant_support_url), true);
		setToolbarTitleRes(R.string.learn_more_title);

		return rootView;
	}
}
