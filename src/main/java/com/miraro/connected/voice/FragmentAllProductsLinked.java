/*
 * Result screen for a linking run in which every product ended up linked. Its only action, Done,
 * opens the enabled-state screen as a new overlap.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.colors.EnableState;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

class FragmentAllProductsLinked extends BaseLifecycleFragment
{
	public static BaseScreen newInstance(EnableState flow)
	{
		return new FragmentAllProductsLinked();
	}

	/**
	 * Returns true without navigating, so the back key is swallowed and Done is the only way
	 * forward.
	 */
	@Override
	public boolean onBackPressed()
	{
		return true;
	}

	private void bindDone()
	{
		TextView done = rootView.findViewById(R.id.doneTextView);
		// Opens the enabled-state screen on top of this one instead of popping back through the
		// linking screens.
		done.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentEnabled.newInstance()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_all_products_linked, null);

		bindDone();

		return rootView;
	}
}
