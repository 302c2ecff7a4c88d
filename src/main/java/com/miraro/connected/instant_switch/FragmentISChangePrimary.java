/*
 * Shows the Instant Switch screen for changing which product a secondary switch is paired to,
 * driven by the primary status that ChangePrimarySetup reports. createView inflates the layout and
 * runs four binders, which read the route's product and its owner device. Name and image LiveData
 * observers keep the title, icon and blurb current for the fragment's lifecycle. The status picks
 * the blurb string, which change-product button is live and whether the more-information link
 * shows. Clicks and back presses become ChangePrimaryAction values passed to viewModel.enter,
 * which decides the next step.
 */
package com.miraro.connected.instant_switch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.setup.ChangePrimarySetup;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.utilities.AppUtils;

public class FragmentISChangePrimary extends FragmentSetup<ChangePrimarySetup> {
	
	public FragmentISChangePrimary(ChangePrimarySetup viewModel) {
		this.viewModel = viewModel;
	}
	
	/**
	 * Chooses the blurb by status: DisabledIot and DisabledNoOtherProducts each get their own
	 * string, and every other status gets the general one. The owner's name is read from its
	 * LiveData at call time rather than from the name argument.
	 */
	private void bindBlurb(SecondaryStatusFeature.SecondaryStatus product, AbstractDevice owner, TextView blurb, String name) {
		int blurbId;
		switch (viewModel.getPrimaryStatus()) {
			case DisabledIot:
				blurbId = R.string.secondary_change_product_blurb_iot;
				break;
			case DisabledNoOtherProducts:
				blurbId = R.string.secondary_change_product_blurb_no_eligible;
				break;
			default:
				blurbId = R.string.secondary_change_product_blurb;
				break;
		}
		String text = AppUtils.getFormattedString(blurbId, product.getSwitchType().getName(), owner.getCustomNameLiveData().getValue());
		blurb.setText(text);
	}
	
	private void onChangePrimaryClick(View view) {
		viewModel.enter(ChangePrimarySetup.ChangePrimaryAction.ChangePrimary);
	}
	
	private void onMoreInfoClick(View view) {
		viewModel.enter(ChangePrimarySetup.ChangePrimaryAction.MoreInformation);
	}
	
	private void bindBlurbText() {
		final TextView blurb = rootView.findViewById(R.id.blurbTextView);
		final SecondaryStatusFeature.SecondaryStatus product = viewModel.getInstantSwitchRoute().product;
		AbstractDevice owner = product.findOwner();
		// Observing the owner's name re-runs bindBlurb on each change, so the formatted text
		// follows renames while the fragment is active.
		owner.getCustomNameLiveData().observe(this, (name) -> bindBlurb(product, owner, blurb, name));
	}
	
	private void bindChangeProductButtons() {
		TextView changeProduct = rootView.findViewById(R.id.changeProductTextView);
		TextView changeProductDisabled = rootView.findViewById(R.id.changeProductTextViewDisabled);
		// Normal wires the active button and hides the disabled copy. Both disabled statuses hide
		// the active button and show the disabled one, which gets no click listener. Any other
		// status leaves the layout as inflated.
		switch (viewModel.getPrimaryStatus()) {
			case Normal:
				changeProduct.setOnClickListener(this::onChangePrimaryClick);
				changeProductDisabled.setVisibility(View.GONE);
				break;
			case DisabledIot:
			case DisabledNoOtherProducts:
				changeProduct.setVisibility(View.GONE);
				changeProductDisabled.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	
	private void bindMoreInfo() {
		LinearLayout moreInfoLayout = (LinearLayout) rootView.findViewById(R.id.morePairingInformationLayout);
		// The help link is visible for every status except Normal, so it shows only when changing
		// is blocked; its click listener is attached either way.
		moreInfoLayout.setVisibility(viewModel.getPrimaryStatus() == ChangePrimarySetup.PrimaryStatus.Normal ? View.GONE : View.VISIBLE);
		TextView tv = (TextView) rootView.findViewById(R.id.morePairingInformationTextView);
		tv.setOnClickListener(this::onMoreInfoClick);
	}
	
	private void bindPrimaryName() {
		TextView title = rootView.findViewById(R.id.primaryNameTextView);
		ImageView icon = rootView.findViewById(R.id.iconImageView);
		AbstractDevice owner = viewModel.getInstantSwitchRoute().product.findOwner();
		owner.getCustomNameLiveData().observe(this, title::setText);
		owner.getRectangleImageLiveData().observe(this, icon::setImageBitmap);
	}
	
	@Override
	public boolean onBackPressed() {
		return handleBack();
	}
	
	@Override
	public boolean handleBack() {
		// After sending Back, returning true reports the press as handled, and where to go next is
		// left to the setup step.
		viewModel.enter(ChangePrimarySetup.ChangePrimaryAction.Back);
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindPrimaryName and bindBlurbText both call findOwner on the route's product, so the
		// route and its product must be set before the view is created.
		rootView = inflater.inflate(R.layout.fragment_secondary_change_product, null);
		
		bindPrimaryName();
		bindBlurbText();
		bindChangeProductButtons();
		bindMoreInfo();
		
		return rootView;
	}
	
}
