/*
 * A single device cell that sets a right margin of indentLevel × 15 dp on cellRelativeLayout and
 * uses the device name as its content description. The code constructor also shows an icon bitmap;
 * the XML constructor reads the indent from a styled attribute and uses an empty name with no
 * icon.
 */
package com.miraro.connected.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.attrs.StyleableIds;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class ViewAffectsProductsCell extends LinearLayout
{
	public ViewAffectsProductsCell(Context context, Bitmap icon, int indentLevel, String deviceName)
	{
		super(context);
		initView(indentLevel, deviceName);
		setIconImageView(icon);
	}

	public ViewAffectsProductsCell(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		TypedArray attrArray = getContext().obtainStyledAttributes(attributeSet, StyleableIds.affectsProductsCell);
		// Index 0 of the styleable array defaults to 0, which gives no margin.
		int indentLevel = attrArray.getInt(0, 0);
		// The TypedArray must be recycled once it has been read.
		attrArray.recycle();

		initView(indentLevel, "");
	}

	private void initView(int indentLevel, String deviceName)
	{
		// The inflated layout must contain cellRelativeLayout, and its parent must give it
		// RelativeLayout.LayoutParams, for the cast below to work.
		inflate(getContext(), R.layout.view_affects_products_cell, this);

		applyIndent(indentLevel, deviceName);
	}

	private void applyIndent(int indentLevel, String deviceName)
	{
		RelativeLayout relativeLayout = findViewById(R.id.cellRelativeLayout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
		// The existing params are changed in place: indentLevel 3 gives a right margin of 45 dp
		// converted to pixels.
		layoutParams.setMargins(0, 0,indentLevel * AppUtils.dpToPixels(getContext(), 15), 0);
		// The device name becomes the accessibility label of the cell.
		relativeLayout.setContentDescription(deviceName);
	}

	private void setIconImageView(Bitmap icon)
	{
		final ImageView iconImageView = findViewById(R.id.iconImageView);
		iconImageView.setImageBitmap(icon);
	}
}
