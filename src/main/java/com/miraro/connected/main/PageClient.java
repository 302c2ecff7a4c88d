/*
 * A WebViewClient that, when a page finishes, swaps the loading layout for its PageLoader's
 * swipe-refresh container and applies the requested refresh setting. It also routes
 * pull-to-refresh back to the fragment's onRefresh.
 */
package com.miraro.connected.main;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miraro.connected.R;

@SuppressWarnings("WeakerAccess")
class PageClient extends WebViewClient
{
	final PageLoader pageLoader;

	PageClient(PageLoader pageLoader)
	{
		super();
		this.pageLoader = pageLoader;
	}

	@Override
	public void onPageFinished(WebView webView, String url)
	{
		super.onPageFinished(webView, url);
		pageLoader.loadingLayout.setVisibility(View.GONE);
		pageLoader.swipeRefreshLayout.setVisibility(View.VISIBLE);
		pageLoader.networkMessageView.setVisibility(View.GONE);
		pageLoader.swipeRefreshLayout.setRefreshEnabled(pageLoader.refreshEnabled);
		pageLoader.swipeRefreshLayout.setColorSchemeResources(R.color.purple);
		pageLoader.swipeRefreshLayout.setOnRefreshListener(pageLoader.fragment);
		// Stops the spinner, which also ends the indicator after a reload started by onRefresh.
		pageLoader.swipeRefreshLayout.setRefreshing(false);
	}
}
