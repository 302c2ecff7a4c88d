/*
 * Base for the dim-level setup screens. It holds the flow as viewModel and offers the shared
 * toolbar and bulb-image setup, both of which need rootView inflated first.
 */
package com.miraro.connected.trimming;

import android.widget.ImageView;

import app.colors.BulbType;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.setup.DimLevelSetupFlow;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.utilities.AppUtils;

public class FragmentTrimming extends FragmentSetup<DimLevelSetupFlow> {

	FragmentTrimming(DimLevelSetupFlow setupFlow) {
		viewModel = setupFlow;
	}

	/**
	 * Returns false and leaves the toolbar untouched in trimming-only mode; subclasses check the
	 * result before adding their own toolbar changes.
	 */
	boolean setupToolbar() {
		if (viewModel.isTrimmingOnly()) {
			return false;
		} else {
			Toolbar toolbarView = rootView.findViewById(R.id.toolbarView);
			toolbarView.setTitleTextView("");
			toolbarView.setBackgroundColor(AppUtils.getAppColor(R.color.transparent));
			return true;
		}
	}

	void setLightbulbTypeImage() {
		ImageView imageView = rootView.findViewById(R.id.lightbulbTypeImageView);
		BulbType bulbType = viewModel.getDimLevels().getBulbType();
		imageView.setImageResource(bulbType.getImageRes());
	}
}
