/*
 * A Runnable that FragmentWebsite.showWebsite posts after a delay; it carries the fragment, the
 * three views, the refresh flag and the URL so PageClient can reach them later. When it runs, it
 * configures the fragment's WebView and starts the load.
 */
package com.miraro.connected.main;

import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.ui.view.SwipeRefreshLayout;

@SuppressWarnings("WeakerAccess")
class PageLoader implements Runnable
{
	final FragmentWebsite fragment;
	final LinearLayout loadingLayout;
	final SwipeRefreshLayout swipeRefreshLayout;
	final TextView networkMessageView;
	final boolean refreshEnabled;
	final String url;

	PageLoader(FragmentWebsite fragment, LinearLayout loadingLayout, SwipeRefreshLayout swipeRefreshLayout,
			   TextView networkMessageView, boolean refreshEnabled, String url)
	{
		this.fragment = fragment;
		this.loadingLayout = loadingLayout;
		this.swipeRefreshLayout = swipeRefreshLayout;
		this.networkMessageView = networkMessageView;
		this.refreshEnabled = refreshEnabled;
		this.url = url;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run()
	{
		// Reads webView from the fragment at run time, not at construction, so showWebsite must
		// have assigned it before this runs.
		WebSettings webSettings = fragment.webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE fetches from the network on every load, including reloads triggered by
		// onRefresh.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultTextEncodingName("utf-8");
		// The client gets this loader so onPageFinished can toggle the same views and read the
		// refresh flag and fragment.
		fragment.webView.setWebViewClient(new PageClient(this));
		fragment.webView.loadUrl(url);
	}
}
