/*
 * Shows a web page inside a layout that the subclass inflates into rootView, and picks which of
 * three views is visible: a loading layout, the swipe-refresh container holding the WebView, or a
 * no-network message. When a network is available, showWebsite posts a PageLoader on the
 * fragment's handler 500 ms later; the loader configures the WebView and installs a PageClient,
 * which reveals the page once it finishes. The webView field is shared with PageLoader,
 * onBackPressed and onRefresh, and it is cleared when the view is destroyed. Back first walks the
 * WebView history, then cancels pending posts and pops the overlap fragment.
 */
package com.miraro.connected.main;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.colors.ErrorCode;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted", "SameParameterValue"})
public class FragmentWebsite extends BaseLifecycleFragment implements SwipeRefreshLayout.OnRefreshListener
{
	// Set only by showWebsite and cleared in onDestroyView; PageLoader reads it through the
	// fragment, so it must be assigned before the posted loader runs.
	protected WebView webView;
	// Holds the delayed PageLoader; onBackPressed clears it so a load that has not started yet
	// does not run after the fragment is popped.
	protected final Handler handler = new Handler();

	/* BaseLifecycleFragment */

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Later back and refresh calls see null and skip WebView work instead of touching a view
		// from the destroyed hierarchy.
		webView = null;
	}

	// Each of these toolbar helpers looks up toolbarView in rootView on every call, so they only
	// work after the subclass has inflated rootView with a layout that contains it.
	protected void setToolbarBackgroundColor(int colorId) {
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		toolbar.setBackgroundColor(AppUtils.getAppColor(colorId));
	}

	protected void setToolbarTitleRes(int stringId) {
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		toolbar.setTitleTextView(stringId);
	}

	protected void setToolbarTitleText(String text) {
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		toolbar.setTitleTextView(text);
	}

	protected void showWebsite(String url, boolean canRefresh)
	{
		com.cyritro.ui.view.SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh stays off until PageClient.onPageFinished applies canRefresh, so a swipe
		// cannot fire before any page exists.
		swipeRefreshLayout.setRefreshEnabled(false);
		LinearLayout loadingLayout = rootView.findViewById(R.id.loadingLinearLayout);
		webView = rootView.findViewById(R.id.webView);
		// Uses a hardware layer on API 19 and later and falls back to a software layer below that.
		webView.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
		TextView networkMessageView = rootView.findViewById(R.id.networkNotAvailableTextView);
		// The message text is set in both branches, so it is ready if the network check fails now
		// or on a later call.
		networkMessageView.setText(AppUtils.getFormattedString(R.string.EC__Generic_NoInternet, ErrorCode.Generic_NoInternet));

		if (AppUtils.isNetworkAvailable())
		{
			loadingLayout.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.GONE);
			networkMessageView.setVisibility(View.GONE);
			// During the 500 ms delay only the loading layout is visible; the loader receives
			// these views directly so PageClient can switch them later.
			handler.postDelayed(new PageLoader(this, loadingLayout, swipeRefreshLayout, networkMessageView, canRefresh, url), 500);
		}
		else
		{
			loadingLayout.setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.GONE);
			networkMessageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			handler.removeCallbacksAndMessages(null);
			NavigationController.getInstance().popOverlapFragment();
		}
		// The press is always reported as handled, even when it pops the fragment.
		return true;
	}

	/* SwipeRefreshLayout.OnRefreshListener */

	@Override
	public void onRefresh()
	{
		if (webView != null)
		{
			webView.reload();
		}
	}
}
