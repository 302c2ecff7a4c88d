/*
 * LinearLayout for setup screens that inflates a fixed frame into itself and then sends its
 * children into the frame's content area. The frame holds a title, an optional right toolbar
 * option and the content area. Its settings come from styled attributes at construction: option
 * text, background and option colours, an enabled flag, a no-scroll flag that picks the frame
 * layout, and a title. Each setter stores its value and re-runs the matching update method. Clicks
 * on the right option go to a listener held through a WeakReference, which starts as a no-op
 * listener.
 */
package com.miraro.connected.setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.ViewUtils;
import app.ui.attrs.StyleableIds;
import app.analytics.AnalyticsLogger;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;

import java.lang.ref.WeakReference;

public class SetupLayout extends LinearLayout {
	/**
	 * The tag is copied from Toolbar and set on this view in the constructor.
	 */
	public static final String TAG = Toolbar.TAG;

	private WeakReference<Toolbar.ToolbarListener> toolbarListener;

	private String rightOptionText;
	private LinearLayout contentLayout;
	private String title;
	private boolean titleBold;
	private boolean noScroll;
	private int backgroundColor;
	private int rightOptionColor;
	private boolean rightOptionEnabled;
	
	public SetupLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SetupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		setTag(TAG);
		
		readAttributes(context, attrs);
	}
	
	private void updateTopbarVisibility() {
		// In no-scroll mode the topbar views are left as the layout defines them. Otherwise
		// exactly one of the two views shows. With option text set, the topbar is VISIBLE and the
		// spacer GONE; with none, the reverse.
		if (noScroll) return;
		View topbarView = findViewById(R.id.SLTopbarRelativeLayout);
		View topbarSpacerView = findViewById(R.id.SLTopbarSpaceholderRelativeLayout);
		int visibility = rightOptionText != null ? View.VISIBLE : View.GONE;
		topbarView.setVisibility(visibility);
		visibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
		topbarSpacerView.setVisibility(visibility);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		// Values are read by index from the attrIdsG array, one index per field below. Index 0 is
		// read last because the frame choice needs only its value.
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.attrIdsG);
		
		rightOptionText = ta.getString(2);
		backgroundColor = ta.getColor(1, ViewUtils.getColorCompat(context, R.color.primary_background));
		rightOptionColor = ta.getColor(3, ViewUtils.getColorCompat(context, R.color.purple));
		rightOptionEnabled = ta.getBoolean(4, true);
		noScroll = ta.getBoolean(0, false);
		title = ta.getString(5);

		toolbarListener = new WeakReference<>(new Toolbar.NoOpToolbarListener());
		
		// All values are copied out before the TypedArray is recycled.
		ta.recycle();
		
		// Inflating with this view as root attaches the frame. contentLayout is still null at that
		// moment, so addView places the frame's own views directly in this LinearLayout.
		inflate(getContext(), noScroll? R.layout.layout_setup_noscroll : R.layout.layout_setup, this);

		contentLayout = findViewById(R.id.SLMainContentLayout);
		
		updateTitle();

		applyBackground();

		updateRightOption();

		updateTopbarVisibility();
	}

	private void onRightOptionClicked(View view) {
		Toolbar.ToolbarListener listener = getToolbarListener();
		if (listener != null) {
			listener.onRightOptionClicked();
		}
	}

	private void applyBackground() {
		findViewById(R.id.SLOuterLayout).setBackgroundColor(backgroundColor);
	}

	private void updateRightOption() {
		TextView rightOption = findViewById(R.id.SLRightTopbarOptionTextView);
		rightOption.setText(rightOptionText);
		// A disabled option is drawn in medium_dark_gray in place of its configured colour, and
		// setEnabled stops it taking clicks.
		int disabledColor = ViewUtils.getColorCompat(getContext(), R.color.medium_dark_gray);
		rightOption.setTextColor(rightOptionEnabled ? rightOptionColor : disabledColor);
		rightOption.setVisibility(rightOptionText != null ? VISIBLE : GONE);
		rightOption.setOnClickListener(this::onRightOptionClicked);
		rightOption.setEnabled(rightOptionEnabled);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (contentLayout != null) {
			contentLayout.addView(child, index, params);
		}
		else {
			super.addView(child, index, params);
		}
	}

	public String getRightToolbarOptionText() {
		return rightOptionText;
	}
	
	public void setRightToolbarOptionText(String text) {
		this.rightOptionText = text;
		updateRightOption();
		updateTopbarVisibility();
	}

	public void setRightToolbarOptionText(int resId) {
		this.rightOptionText = getContext().getString(resId);
		updateRightOption();
		updateTopbarVisibility();
	}

	public void setRightToolbarOptionTextEnabled(boolean enabled) {
		this.rightOptionEnabled = enabled;
		updateRightOption();
	}
	
	public void setToolbarListener(Toolbar.ToolbarListener toolbarListener) {
		this.toolbarListener = new WeakReference<>(toolbarListener);
	}
	
	/**
	 * Returns null once the referenced listener has been collected; onRightOptionClicked checks
	 * for this.
	 */
	private Toolbar.ToolbarListener getToolbarListener() {
		return toolbarListener.get();
	}
	
	private void updateTitle() {
		TextView title = findViewById(R.id.SLTitleTextView);

		// The bold flag only decides whether the title view is reported to
		// AnalyticsLogger.trackViewShown.
		if (titleBold) {
			AnalyticsLogger.trackViewShown(title);
		}
		
		if (this.title != null) {
			title.setText(this.title);
			title.setVisibility(VISIBLE);
		}
		else {
			title.setVisibility(GONE);
		}

	}
	
	/**
	 * Both values are stored before updateTitle runs, so the text and the tracking decision are
	 * applied together.
	 */
	public void setTitle(String title, boolean bold) {
		this.title = title;
		this.titleBold = bold;

		updateTitle();
	}
}
