/*
 * Builds a vertical menu from a string array resource, with one inflated cell per string. Each
 * cell's text view gets a fresh view id and a click listener that reports the item's index to an
 * optional listener and then closes the overlay. The text views are chained with linkFocus, so up
 * and down focus moves through them in array order and stops at the first and last rows.
 */
package com.miraro.connected.overflow_menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;

/**
 * This defines an overflow menu view built from a string array resource.
 */
public class OverflowMenuGeneric extends OverflowMenu
{
    // ______________________________________________________________________________
    //  Variables
    // ______________________________________________________________________________

    private int itemsResId;
    /**
     * May be null; a click still closes the overlay.
     */
    private OnItemSelectedListener listener;

    // ______________________________________________________________________________
    //  Other Method
    // ______________________________________________________________________________

    private void onItemClicked(int index, View v)
    {
        if (listener != null)
        {
            // The listener runs before the overlay is hidden.
            listener.onItemSelected(index);
        }
        NavigationController.getInstance().hideOverlay();
    }

    public static OverflowMenuGeneric newInstance(int itemsResId, OnItemSelectedListener listener)
    {
        OverflowMenuGeneric menu = new OverflowMenuGeneric();
        menu.itemsResId = itemsResId;
        menu.listener = listener;
        return menu;
    }

    // ______________________________________________________________________________
    //  Overridden Methods
    // ______________________________________________________________________________

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.overflow_menu_generic, null);
        final LinearLayout contentLayout = rootView.findViewById(R.id.contentLinearLayout);
        // An empty array adds no rows, and linkFocus then returns without linking anything.
        final String[] items = AppUtils.getStringArray(itemsResId);
        final ArrayList<View> btnViews = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
        {
            String item = items[i];
            View itemView = inflater.inflate(R.layout.overflow_menu_generic_cell, null);
            TextView textView = itemView.findViewById(R.id.titleTextView);
            final int index = i;
            // Every cell comes from the same layout with the same titleTextView id. Without a
            // fresh id, linkFocus would point every row's focus links at that one shared id.
            textView.setId(TextView.generateViewId());
            textView.setText(item);
            textView.setOnClickListener(v ->
            {
                onItemClicked(index, v);
            });
            contentLayout.addView(itemView);
            // The text view is collected, rather than the cell, because it carries both the click
            // listener and the unique id that linkFocus uses.
            btnViews.add(textView);
        }
        linkFocus(btnViews);
        return rootView;
    }

    /**
     * The index passed is the item's position in the string array, starting at 0.
     */
    public interface OnItemSelectedListener
    {
        void onItemSelected(int index);
    }
}
