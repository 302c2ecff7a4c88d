/*
 * Confirms that the products which needed setup are now linked; Done and back both unwind the
 * overlap stack to the enabled-state screen. A tip linking to the support page appears only when
 * the screen was created with a flow other than Enabling.
 */
package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.colors.EnableState;
import app.screen.BaseScreen;

import com.cyritro.ui.view.Toolbar;
import com.cyritro.ui.view.UnderlinedTextView;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

class FragmentNewProductsLinked extends BaseLifecycleFragment
{
	/**
	 * Set only through newInstance; bindTip reads it to hide the tip during the Enabling flow.
	 */
	private EnableState flow;

	public static BaseScreen newInstance(EnableState flow)
	{
		FragmentNewProductsLinked fragment = new FragmentNewProductsLinked();
		fragment.flow = flow;
		return fragment;
	}

	@Override
	public boolean onBackPressed()
	{
		NavigationController.getInstance().popOverlapToTag(FragmentEnabled.class.getName());
		return true;
	}

	private void bindMessage()
	{
		TextView message = rootView.findViewById(R.id.messageTextView);
		message.setText(R.string.new_products_linked_message);
	}

	private void bindToolbar()
	{
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		toolbar.setTitleTextView(R.string.back);
	}

	private void bindDone()
	{
		TextView done = rootView.findViewById(R.id.doneTextView);
		done.setOnClickListener(this::onDoneClicked);
	}

	/**
	 * Delegates to onBackPressed, so Done and the back key share one exit path.
	 */
	private void onDoneClicked(View view)
	{
		onBackPressed();
	}

	private void bindTip()
	{
		LinearLayout layout = rootView.findViewById(R.id.tipLinearLayout);
		TextView text = rootView.findViewById(R.id.tipTextView);
		UnderlinedTextView link = rootView.findViewById(R.id.tipLinkTextView);

		// Example: created with EnableState.Enabling, the whole tip layout is GONE; with Enabled
		// it shows, and its link opens the learn-more page.
		layout.setVisibility(flow == EnableState.Enabling ? View.GONE : View.VISIBLE);

		text.setText(R.string.all_products_linked_home_assist_tip);
		link.setUnderlinedText(R.string.how_to_set_up_home_assist_app);
		link.setOnClickListener(v -> NavigationController.getInstance().showFragmentOverlap(FragmentLearnMore.newInstance()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_new_products_linked, null);

		bindToolbar();
		bindMessage();
		bindDone();
		bindTip();

		return rootView;
	}
}
