/*
 * Displays a URL and toolbar title chosen by the caller, inflating fragment_website and calling
 * showWebsite with refresh enabled.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraro.connected.R;

@SuppressWarnings("unused")
public class FragmentWebsiteGeneric extends FragmentWebsite
{
	private String url = null;
	private String title = null;

	public FragmentWebsiteGeneric(String url, String title)
	{
		this(url, title, false);
	}

	private FragmentWebsiteGeneric(String url, String title, boolean canRefresh)
	{
		this.url = url;
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView must be assigned before showWebsite and the toolbar helpers run, because each
		// of them looks up its views inside it.
		rootView = inflater.inflate(R.layout.fragment_website, null);
		showWebsite(url, true);
		setToolbarTitleText(title);
		setToolbarBackgroundColor(R.color.primary_background);
		return rootView;
	}
}
