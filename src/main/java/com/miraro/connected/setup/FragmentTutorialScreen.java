/*
 * Setup tutorial screen built from the product type in the setup data. It shows the product's
 * support image and up to four HTML bullet steps. It also shows title, ready and help texts, using
 * the layout's own strings formatted with the product name. Ready and help send Ready and
 * INeedHelp to the TutorialSetup view model, and back sends Back.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.colors.ProductType;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.setup.TutorialSetup.TutorialAction;

import java.util.List;

class FragmentTutorialScreen extends FragmentSetup<TutorialSetup> {

	FragmentTutorialScreen(TutorialSetup viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onOptionClicked(TutorialAction action, View view) {
		viewModel.enter(action);
	}
	
	private void setBulletPoints(ProductType productType) {
		// Four fixed slots. With two tutorial steps, for example, slots one and two are filled and
		// three and four are set GONE. Steps beyond the fourth are never shown.
		int[] ids = new int[] { R.id.bulletPoint1TextView, R.id.bulletPoint2TextView, R.id.bulletPoint3TextView, R.id.bulletPoint4TextView };

		List<String> steps = productType.getTutorialSteps();
		for (int i = 0; i < ids.length; i++) {
			TextView textView = rootView.findViewById(ids[i]);
			if (i < steps.size()) {
				// The product name is put into the step text first, then Html.fromHtml turns the
				// result's markup into styled text.
				textView.setText(Html.fromHtml(String.format(steps.get(i), productType.getName())));
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}
	
	private void setDeviceImage(ProductType productType) {
		ImageView imageView = rootView.findViewById(R.id.deviceImageView);
		imageView.setImageResource(productType.getSupportImageRes());
	}
	
	private void setActionText(int resId, ProductType productType, TutorialAction action) {
		TextView tv = rootView.findViewById(resId);
		// The text already in the layout serves as the format pattern, with the product name as
		// its only argument.
		tv.setText(String.format(tv.getText().toString(), productType.getName()));
		
		// The title passes a null action, so it gets no click listener.
		if (action != null) {
			tv.setOnClickListener(v -> onOptionClicked(action, v));
		}
	}
	
	@Override
	public boolean onBackPressed() {
		viewModel.enter(TutorialAction.Back);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setup_tutorial, null);

		ProductType productType = viewModel.getSetupData().getProductType();

		setDeviceImage(productType);
		setBulletPoints(productType);
		setActionText(R.id.titleTextView, productType, null);
		setActionText(R.id.yesImReadyTextView, productType, TutorialAction.Ready);
		setActionText(R.id.halpMeTextView, productType, TutorialAction.INeedHelp);
		
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		// The toolbar inside the layout is given the primary_background colour whatever its own
		// default is.
		toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_background));
		
		return rootView;
	}
}
