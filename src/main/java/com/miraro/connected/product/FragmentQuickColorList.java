/*
 * Shows every quick color from the shared QuickColorStore as a tappable row that opens the edit
 * screen for that color. createView builds the list once, and accept rebuilds it whenever a
 * QUICK_COLOR_LIST_CHANGED event arrives. The create and edit screens post that event after
 * adding, saving or deleting a color.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.eventbus.Event2;

import com.miraro.connected.R;
import com.miraro.connected.device.NamedColor;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

/**
 * This screen displays a list of all available quick colors for a user.
 */
public class FragmentQuickColorList extends BaseLifecycleFragment {

    /**
     * Populates the colors list layout and binds the onclick actions.
     */
    private void refreshColorList() {
        LinearLayout colorListLinearLayout = rootView.findViewById(R.id.quickColorListLinearLayout);
        // Clears the old rows first, so a rebuild after a change event does not stack duplicate
        // rows under the existing ones.
        colorListLinearLayout.removeAllViews();
        for (NamedColor color : QuickColorStore.getInstance().getColors()) {
            LinearLayout row = (LinearLayout) LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_quick_color_list_row, null);
            TextView colorNameTextView = row.findViewById(R.id.colorNameTextView);
            colorNameTextView.setText(color.getName());
            ImageView circleImageView = row.findViewById(R.id.circleImageView);
            circleImageView.setColorFilter(color.toColor());
            // The lambda captures this iteration's color, so each row opens the editor on its own
            // NamedColor object rather than the last one in the loop.
            row.setOnClickListener((v) -> {
                NavigationController.getInstance().showFragmentOverlap(FragmentQuickColorEdit.newInstance(color));
            });
            colorListLinearLayout.addView(row);
        }
    }

    /**
     * Static constructor.
     *
     * @return - The {@link FragmentQuickColorList} instance
     */
    public static FragmentQuickColorList newInstance() {
        return new FragmentQuickColorList();
    }

    @Override
    public boolean accept(Event2 e) {
        // Ignores events once the screen is detached, so the list is not rebuilt for a view that
        // is no longer shown.
        if (isScreenDetached()) {
            return false;
        }
        AppEvent eventType = e.getEnumOfType(AppEvent.class);
        if (eventType != null) {
            switch (eventType) {
                case QUICK_COLOR_LIST_CHANGED:
                    refreshColorList();
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back pops this overlay, and returning true marks the press as handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick_color_list, null);
        refreshColorList();
        return rootView;
    }
}
