/*
 * Fragment that inflates a single layout resource and shows it with no behavior bound to it.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.screen.BaseScreen;

// A general purpose fragment useful for displaying static inflated views
class LayoutFragment extends BaseScreen
{
	private int layoutId;

	/**
	 * Instances must be created here, because layoutId is set only in this method and is not
	 * stored in fragment arguments.
	 */
	public static BaseScreen newInstance(final int layoutId) {
		LayoutFragment fragment = new LayoutFragment();
		fragment.layoutId = layoutId;

		return fragment;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rootView = inflater.inflate(layoutId, null);
	}
}
