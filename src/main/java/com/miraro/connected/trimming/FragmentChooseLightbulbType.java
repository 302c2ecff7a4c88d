/*
 * Lets the user pick a bulb type in the dim-level setup flow from four tiles, highlighting the
 * chosen tile and sending the choice to the flow. onCreateView inflates the layout, selects the
 * flow's current bulb type, wires the help and no-thanks links and then sets up the toolbar. Every
 * user action is forwarded to the flow as a DimLevelEvent.
 */
package com.miraro.connected.trimming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.colors.BulbType;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.setup.DimLevelSetupFlow;
import com.miraro.connected.setup.DimLevelSetupFlow.DimLevelEvent;
import com.miraro.connected.utilities.AppUtils;

public class FragmentChooseLightbulbType extends FragmentTrimming {

	public FragmentChooseLightbulbType(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	/**
	 * Maps the tile's loop index back to a BulbType through its ordinal.
	 */
	private void onBulbTypeClicked(int index, View view) {
		selectBulbType(BulbType.values()[index]);
	}

	private void onNoThanksClicked(View view) {
		viewModel.enter(DimLevelEvent.NoThanksUseDefaults);
	}

	private void onDimLevelsHelpClicked(View view) {
		viewModel.enter(DimLevelEvent.WhatAreDimLevels);
	}

	/**
	 * The three id arrays are parallel and ordered to match BulbType ordinals, since the tile
	 * whose index equals the ordinal is the one highlighted; a type with ordinal 4 or more
	 * highlights none.
	 */
	private void selectBulbType(BulbType bulbType) {
		int selectedIndex = bulbType.ordinal();

		final int[] layouts = new int[]
				{R.id.ledLinearLayout, R.id.cflLinearLayout, R.id.incandescentLinearLayout, R.id.iDontKnowLinearLayout};
		final int[] images = new int[]
				{R.id.ledImageView, R.id.cflImageView, R.id.incandescentImageView, R.id.iDontKnowImageView};
		final int[] text = new int[]
				{R.id.ledTextView, R.id.cflTextView, R.id.incandescentTextView, R.id.iDontKnowTextView};

		for (int i = 0; i < layouts.length; i++) {
			LinearLayout linearLayout = rootView.findViewById(layouts[i]);
			ImageView imageView = rootView.findViewById(images[i]);
			TextView textView = rootView.findViewById(text[i]);

			final int idx = i;
			// Listeners are rebound on every call, each capturing its own final copy of the index.
			linearLayout.setOnClickListener((view)-> onBulbTypeClicked(idx, view));
			if (i == selectedIndex) {
				linearLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
				imageView.setColorFilter(AppUtils.getAppColor(R.color.white));
				textView.setTextColor(AppUtils.getAppColor(R.color.white));
				// Runs on every selection, including the first call from onCreateView, so the flow
				// is told the current type as soon as the screen is built.
				viewModel.enterWith(DimLevelEvent.SetLightbulbType, BulbType.values()[selectedIndex]);
			} else {
				linearLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
				imageView.setColorFilter(AppUtils.getAppColor(R.color.gray));
				textView.setTextColor(AppUtils.getAppColor(R.color.gray));
			}
		}
	}

	private void bindNoThanksLink() {
		TextView textView = rootView.findViewById(R.id.noThanksUseDefaultsTextView);
		// The link is hidden but still wired, so its listener can fire only if something makes it
		// visible.
		textView.setVisibility(View.GONE);
		textView.setOnClickListener((view)-> onNoThanksClicked(view));
	}

	private void bindDimLevelsLink() {
		TextView textView = rootView.findViewById(R.id.whatAreDimLevelsTextView);
		textView.setOnClickListener((view)-> onDimLevelsHelpClicked(view));
	}

	@Override
	protected boolean setupToolbar() {
		boolean toolbarSetUp = super.setupToolbar();
		// Extra styling only when the base class set up the toolbar, which it skips in
		// trimming-only mode.
		if (toolbarSetUp) {
			Toolbar toolbarView = rootView.findViewById(R.id.toolbarView);
			toolbarView.setHasCloseButton(false);

			AppCompatTextView appCompatTextView = rootView.findViewById(R.id.textView);
			appCompatTextView.setTextAppearance(getContext(), R.style.TitleText);
		}
		return toolbarSetUp;
	}

	@Override
	public void onRightOptionClicked() {
		viewModel.enter(DimLevelEvent.Forward);
	}

	@Override
	public boolean onBackPressed() {
		viewModel.enter(DimLevelEvent.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_choose_lightbulb_type, null);
		selectBulbType(viewModel.getDimLevels().getBulbType());
		bindDimLevelsLink();
		bindNoThanksLink();
		setupToolbar();
		return rootView;
	}
}
