package com.miraro.connected.utilities;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the links in a TextView's text clickable and sends their clicks to a listener instead of
 * a browser. A text without links becomes one link as a whole.
 */
public final class LinkText {

	public interface OnLinkClicked {
		void onLinkClicked(String link);
	}

	private LinkText() {
	}

	public static void linkify(TextView textView, final OnLinkClicked listener) {
		SpannableString text = new SpannableString(textView.getText());
		URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);
		if (urls.length == 0) {
			text.setSpan(new LinkSpan(null, listener), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		for (URLSpan url : urls) {
			int start = text.getSpanStart(url);
			int end = text.getSpanEnd(url);
			text.removeSpan(url);
			text.setSpan(new LinkSpan(url.getURL(), listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static class LinkSpan extends ClickableSpan {

		private final String link;
		private final OnLinkClicked listener;

		LinkSpan(String link, OnLinkClicked listener) {
			this.link = link;
			this.listener = listener;
		}

		@Override
		public void onClick(View widget) {
			listener.onLinkClicked(link);
		}
	}
}
