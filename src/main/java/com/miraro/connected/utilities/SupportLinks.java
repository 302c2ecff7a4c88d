package com.miraro.connected.utilities;

import android.view.View;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsiteGeneric;
import com.miraro.connected.main.NavigationController;

/**
 * Wires the shared "contact support" rows of a screen: one writes an email to support, the other
 * opens the support topics page. Screens whose layout lacks a row are left without it.
 */
public final class SupportLinks {

	private SupportLinks() {
	}

	public static void bindSupportLinks(final BaseScreen screen) {
		View root = screen.getView();
		if (root == null) {
			return;
		}
		View email = root.findViewById(R.id.supportEmailTextView);
		if (email != null) {
			email.setOnClickListener(v -> screen.startActivity(AppUtils.createSupportEmailIntent()));
		}
		View website = root.findViewById(R.id.supportWebsiteTextView);
		if (website != null) {
			website.setOnClickListener(v -> NavigationController.getInstance().showFragmentOverlap(
					new FragmentWebsiteGeneric(screen.getString(R.string.search_all_topics_support_url), screen.getString(R.string.search_all_topics))));
		}
	}
}
