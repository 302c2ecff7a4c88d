/*
 * Lets the user step the bulb's low dim level up or down by one while a light preview shows it at
 * that brightness. The flow holds the level and its limits. Each step sends SetLowDimLevel with
 * the new value and then rereads the level to redraw the preview, the number and both arrows. The
 * toolbar's right option and the back button send Forward and Back.
 */
package com.miraro.connected.trimming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.colors.DeviceCategory;

import com.miraro.connected.R;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.setup.DimLevelSetupFlow;
import com.miraro.connected.setup.DimLevelSetupFlow.DimLevelEvent;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.AutoRepeatTouchListener;

public class FragmentSetLowDimLevel extends FragmentTrimming {

	public FragmentSetLowDimLevel(DimLevelSetupFlow setupFlow) {
		super(setupFlow);
	}

	private void onUpClicked(View view) {
		adjustDimLevel(1);
	}

	private void onDownClicked(View view) {
		adjustDimLevel(-1);
	}

	private void onDimLevelsHelpClicked(View view) {
		viewModel.enter(DimLevelEvent.WhatAreDimLevels);
	}

	private void updateDimLevelText() {
		int currentLowDimLevel = viewModel.getDimLevels().getDimLevel();
		TextView textView = rootView.findViewById(R.id.dimLevelTextView);
		textView.setText("" + currentLowDimLevel);
	}

	/**
	 * Kept as a field so each rebind reattaches the same listener instance for touch and key
	 * input.
	 */
	private final AutoRepeatTouchListener downListener = new AutoRepeatTouchListener((view) -> onDownClicked(view));

	private void bindDownArrow() {
		// Down is tinted with the translucent background color when the level is at or below
		// getDimMin and left untinted otherwise; the listeners remain attached either way.
		boolean canChange = viewModel.getDimLevels().getDimLevel() > viewModel.getDimLevels().getDimMin();
		ImageView imageView = rootView.findViewById(R.id.downImageView);
		imageView.setOnTouchListener(downListener);
		imageView.setOnKeyListener(downListener);
		imageView.setColorFilter(AppUtils.getAppColor(
				canChange ? R.color.transparent : R.color.primary_background_with_transparency));
	}

	private final AutoRepeatTouchListener upListener = new AutoRepeatTouchListener((view) -> onUpClicked(view));

	private void bindUpArrow() {
		// Up stays untinted while the level is below getDimMax.
		boolean canChange = viewModel.getDimLevels().getDimLevel() < viewModel.getDimLevels().getDimMax();
		ImageView imageView = rootView.findViewById(R.id.upImageView);
		imageView.setOnTouchListener(upListener);
		imageView.setOnKeyListener(upListener);
		imageView.setColorFilter(AppUtils.getAppColor(
				canChange ? R.color.transparent : R.color.primary_background_with_transparency));
	}

	private void updatePreview() {
		int brightness = viewModel.getDimLevels().getDimLevel();
		ViewProductType viewProductType = rootView.findViewById(R.id.viewProductType);
		viewProductType.setProductCategory(DeviceCategory.Light);
		viewProductType.setBrightness(brightness);
		viewProductType.setOnAnimated(true, false);
	}

	private void bindDimLevelsLink() {
		TextView textView = rootView.findViewById(R.id.whatAreDimLevelsTextView);
		textView.setOnClickListener((view)-> onDimLevelsHelpClicked(view));
	}

	/**
	 * The step is added to the current level, so 10 and -1 sends 9. Later redraws read the level
	 * back from the flow rather than using the sent value.
	 */
	private void adjustDimLevel(int adjustment) {
		int currentLowDimLevel = viewModel.getDimLevels().getDimLevel();
		viewModel.enterWith(DimLevelEvent.SetLowDimLevel, currentLowDimLevel + adjustment);
		updatePreview();
		updateDimLevelText();
		bindUpArrow();
		bindDownArrow();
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
		// The initial draw follows the same order as adjustDimLevel, using the stored level.
		rootView = inflater.inflate(R.layout.fragment_set_low_dim_level, null);
		setupToolbar();
		updatePreview();
		updateDimLevelText();
		bindUpArrow();
		bindDownArrow();
		bindDimLevelsLink();
		return rootView;
	}
}
