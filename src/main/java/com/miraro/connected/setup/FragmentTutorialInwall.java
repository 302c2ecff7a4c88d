/*
 * Setup tutorial screen for one TutorialStep of the pairing tutorial. It fills a fixed layout with
 * the step's image, a title, up to four instruction bullets, a continue button and a help link.
 * Each text is formatted with the product type's name and plural name. Continue and help send
 * Continue and Help to the PairingTutorialSetup view model, and the superclass is given
 * PairingTutorialAction.Back as its back action. A text whose string lookup yields nothing is
 * hidden, and for bullets so is its enclosing row.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.colors.ProductType;

import com.miraro.connected.R;
import com.miraro.connected.setup.PairingTutorialSetup.PairingTutorialAction;

public class FragmentTutorialInwall extends FragmentSetupGeneric<PairingTutorialSetup> {

	/**
	 * The TutorialStep whose resource ids supply every text and the image on this screen.
	 */
	private final TutorialStep step;

	/**
	 * The layout and the back action are the same for every step; only the TutorialStep varies.
	 */
	FragmentTutorialInwall(SetupFlow.SetupState controller, TutorialStep step) {
		super(controller, R.layout.fragment_setup_tutorial_inwall, null, PairingTutorialAction.Back);
		
		this.step = step;
	}
	
	private void onContinueClicked(View v) {
		viewModel.enter(PairingTutorialAction.Continue);
	}
	
	private void onHelpClicked(View v) {
		viewModel.enter(PairingTutorialAction.Help);
	}
	
	/**
	 * Titles, the button and the help link have no enclosing row, so no layout id is passed and
	 * only the text view itself can be hidden.
	 */
	private void setTitleText(int textViewId, int resId) {
		setInstructionText(textViewId, resId, null);
	}
	
	/**
	 * Text lookup is guarded three ways. A text view missing from the layout is skipped, a failed
	 * lookup hides the view, and a found string is used as a format pattern. In that pattern, %1$s
	 * receives the product name and %2$s the plural name. String.format ignores arguments a
	 * pattern does not use, so a string may use either, both or neither.
	 */
	private void setInstructionText(int textViewId, int resId, Integer layoutId) {
		String text = null;
		
		TextView textView = rootView.findViewById(textViewId);
		
		if (textView == null) return;
		
		// Any exception from the lookup is dropped and leaves text null, so the row is hidden
		// rather than crashing.
		try {
			text = getString(resId);
		}
		catch (Exception e) {}
		
		if (text == null) {
			textView.setVisibility(View.GONE);
			// For bullets, the whole row, including any bullet decoration, is hidden with the
			// text, so no empty bullet is left behind.
			if (layoutId != null) {
				View instruction = rootView.findViewById(layoutId);
				if (instruction != null) {
					instruction.setVisibility(View.GONE);
				}
			}
		}
		else {
			ProductType productType = viewModel.getSetupData().getProductType();
			textView.setText(String.format(text, productType.getName(), productType.getPluralName()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The helpers below read the rootView field, not this local variable.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		AppCompatImageView topImageView = rootView.findViewById(R.id.topImageView);
		// The icon is always set. Unlike the texts, it has no fallback for a missing resource.
		topImageView.setImageResource(step.getIconRes());

		// Every text is filled before any click listener is attached.
		setTitleText(R.id.titleTextView, step.getTitleRes());
		
		setInstructionText(R.id.instruction1TextView, step.getBulletPoint1Res(), R.id.instruction1LinearLayout);
		setInstructionText(R.id.instruction2TextView, step.getBulletPoint2Res(), R.id.instruction2LinearLayout);
		setInstructionText(R.id.instruction3TextView, step.getBulletPoint3Res(), R.id.instruction3LinearLayout);
		setInstructionText(R.id.instruction4TextView, step.getBulletPoint4Res(), R.id.instruction4LinearLayout);
		
		setTitleText(R.id.continueTextView, step.getButtonTextRes());
		// For PutSecondaryInPairingMode the help text is -1, so the help link can end up hidden.
		setTitleText(R.id.halpMeTextView, step.getHelpTextRes());
		
		// Listeners are attached even to a button or link that setTitleText has hidden.
		View btnView = rootView.findViewById(R.id.continueTextView);
		btnView.setOnClickListener(this::onContinueClicked);
		btnView = rootView.findViewById(R.id.halpMeTextView);
		btnView.setOnClickListener(this::onHelpClicked);
		
		return rootView;
	}
	
	
	/**
	 * Constructor slot order: icon, title, bullets 1 to 4, button text, help text. A -1 slot is
	 * passed to getString unchanged, and its row shows only if that lookup returns a string.
	 */
	enum TutorialStep {
		/**
		 * Has only two bullets; slots three and four are -1.
		 */
		PutPrimaryInPairingMode(R.drawable.vec_pair_primary, R.string.start_wireless_communication_on_primary_title, R.string.start_wireless_communication_on_primary_bp_1, R.string.start_wireless_communication_on_primary_bp_2, -1, -1, R.string.start_wireless_communication_on_primary_button_text, R.string.start_wireless_communication_on_primary_help_text),
		/**
		 * The only step with all four bullets, and the only one with -1 for help text.
		 */
		PutSecondaryInPairingMode(R.drawable.vec_pair_secondary, R.string.start_wireless_communication_on_secondary_title, R.string.start_wireless_communication_on_secondary_bp_1, R.string.start_wireless_communication_on_secondary_bp_2, R.string.start_wireless_communication_on_secondary_bp_3, R.string.start_wireless_communication_on_secondary_bp_4, R.string.start_wireless_communication_on_secondary_button_text, -1),
		/**
		 * AddPrimaryToNetwork and AddSoloToNetwork share the icon, bullets, button and help text;
		 * they differ only in the title.
		 */
		AddPrimaryToNetwork(R.drawable.vec_add_to_network, R.string.add_to_network_primary_title, R.string.add_to_network_bp_1, R.string.add_to_network_bp_2, R.string.add_to_network_bp_3, -1, R.string.add_to_network_button_text, R.string.add_to_network_help_text),
		AddSoloToNetwork(R.drawable.vec_add_to_network, R.string.add_to_network_title, R.string.add_to_network_bp_1, R.string.add_to_network_bp_2, R.string.add_to_network_bp_3, -1, R.string.add_to_network_button_text, R.string.add_to_network_help_text);

		/**
		 * Each field holds an Android resource id, or -1 for an unused slot.
		 */
		final int iconRes;
		final int titleRes;
		final int bulletPoint1Res;
		final int bulletPoint2Res;
		final int bulletPoint3Res;
		final int bulletPoint4Res;
		final int buttonTextRes;
		final int helpTextRes;

		TutorialStep(int iconRes, int titleRes, int bulletPoint1Res, int bulletPoint2Res, int bulletPoint3Res, int bulletPoint4Res, int buttonTextRes, int helpTextRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.bulletPoint1Res = bulletPoint1Res;
			this.bulletPoint2Res = bulletPoint2Res;
			this.bulletPoint3Res = bulletPoint3Res;
			this.bulletPoint4Res = bulletPoint4Res;
			this.buttonTextRes = buttonTextRes;
			this.helpTextRes = helpTextRes;
		}

		int getButtonTextRes() { return buttonTextRes; }

		int getHelpTextRes() { return helpTextRes; }

		int getBulletPoint1Res() { return bulletPoint1Res; }

		int getBulletPoint2Res() { return bulletPoint2Res; }

		int getBulletPoint3Res() { return bulletPoint3Res; }

		int getBulletPoint4Res() { return bulletPoint4Res; }

		int getTitleRes() { return titleRes; }

		int getIconRes() { return iconRes; }
	}
}
