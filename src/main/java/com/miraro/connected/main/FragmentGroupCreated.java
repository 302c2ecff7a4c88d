/*
 * Confirmation screen shown once a custom group exists: a headline with the group's name and one
 * row per device, separated by divider lines. newInstance stores the group and the device set on
 * the instance, and onCreateView builds the headline and rows from them. Both the right option and
 * back return to the home screen.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.GroupCreatedCell;

import java.util.Set;

class FragmentGroupCreated extends BaseLifecycleFragment {

    private DeviceGroup group;
    private Set<AbstractDevice> devices;

    /**
     * The group and device set are stored as given and read later by onCreateView.
     */
    public static BaseScreen newInstance(DeviceGroup group, Set<AbstractDevice> devices) {
        FragmentGroupCreated fragment = new FragmentGroupCreated();

        fragment.group = group;
        fragment.devices = devices;

        return fragment;
    }

    @Override
    public void onRightOptionClicked() {
        // The right option just delegates to back, so both leave for home.
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().returnToHome();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_created, null);
        setCreatedText();
        addDeviceViews();
        return rootView;
    }

    private void setCreatedText() {
        final TextView groupCreatedTextView = rootView.findViewById(R.id.groupCreatedTextView);
        // The group's name is inserted into the group_created format string.
        groupCreatedTextView.setText(AppUtils.getFormattedString(R.string.group_created, group.getName()));
    }

    private void addDeviceViews() {
        final LinearLayout groupLinearLayout = rootView.findViewById(R.id.groupLinearLayout);
        // Clears any earlier children so building the view again does not duplicate rows.
        groupLinearLayout.removeAllViews();

        // Each device adds a cell and then a divider, in the Set's iteration order; 3 devices give
        // 6 children.
        for (AbstractDevice device : devices) {
            GroupCreatedCell cell = new GroupCreatedCell(getContext(), device);
            groupLinearLayout.addView(cell);

            View dividerView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_group_created_vertical_line, null);
            groupLinearLayout.addView(dividerView);
        }

        // Drops the trailing divider: with 3 devices, child 5 is removed, leaving cell, line,
        // cell, line, cell.
        groupLinearLayout.removeViewAt(groupLinearLayout.getChildCount() - 1);
    }
}
