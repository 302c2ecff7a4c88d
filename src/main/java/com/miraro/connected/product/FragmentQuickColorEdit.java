package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.device.NamedColor;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.main.NavigationController;

/**
 * This fragment extends from {@link FragmentColorPicker} for editing existing quick colors when clicking on one of
 * the already existing quick colors row.
 */
public class FragmentQuickColorEdit extends FragmentColorPicker {

    /**
     * Set only by newInstance. The store does not hold a copy: edits and deletes act on this same
     * object.
     */
    private NamedColor quickColor;

    /**
     * Deletes a color for when the delete text view is pressed.
     *
     * @param v - The {@link View} pressed
     */
    private void deleteColor(View v) {
        // Remove it from the list
        QuickColorStore.getInstance().remove(quickColor);
        // Send the event to reload our colors
        EventBus.getInstance().postKey(AppEvent.QUICK_COLOR_LIST_CHANGED);
        // Check if our list still has colors or not
        if (QuickColorStore.getInstance().size() > 0) {
            // Still have colors. Return to the previous screen
            NavigationController.getInstance().popOverlapFragment();
        } else {
            // No more colors, go back two screens
            NavigationController.getInstance().popOverlapCount(2);
        }
    }

    /**
     * Shows a confirmation dialog box when the user presses the "delete". If they hit yes here, then it deletes this
     * color. If they hit no here, the dialog dismisses and nothing happens.
     *
     * @param v - The View received
     */
    private void confirmDelete(View v) {
        // A null second listener means "no" only dismisses the dialog. On "yes" the color is
        // removed. If the store is then empty, two overlays are popped instead of one.
        new TwoButtonDialog(getHostContext(), R.string.delete_color_title, R.string.delete_color_message, (view) -> {
            deleteColor(view);
        }, null);
    }

    /**
     * Shows the name section row. This is static, except for loading the old color name into the edit text view.
     */
    private void showNameFields() {
        EditText editText = rootView.findViewById(R.id.colorNameEditText);
        editText.setText(quickColor.getName());
        // The hint keeps the old name. Clearing the field and saving therefore keeps that name.
        editText.setHint(quickColor.getName());
    }

    /**
     * Binds the {@link #confirmDelete(View)} to the delete text view click.
     */
    private void bindDeleteClick() {
        TextView deleteText = rootView.findViewById(R.id.deleteColorTextView);
        deleteText.setOnClickListener((v) -> {
            confirmDelete(v);
        });
    }

    /**
     * Static constructor. Needs to be passed in a {@link NamedColor}.
     *
     * @param quickColor - The color object to use
     *
     * @return - The {@link FragmentQuickColorEdit} instance
     */
    public static FragmentQuickColorEdit newInstance(NamedColor quickColor) {
        FragmentQuickColorEdit fragment = new FragmentQuickColorEdit();
        fragment.quickColor = quickColor;
        return fragment;
    }

    @Override
    public void onRightOptionClicked() {
        EditText editText = rootView.findViewById(R.id.colorNameEditText);
        String updatedName = editText.getText().toString();
        // Only a fully empty field falls back to the hint. Whitespace is kept as typed.
        if (updatedName.equals("")) {
            updatedName = editText.getHint().toString();
        }
        // Set the values given
        quickColor.setName(updatedName);
        quickColor.setHsv(getHsv());
        // The color is not added again, unlike on the create screen. It is changed in place and
        // the store is saved.
        QuickColorStore.getInstance().save();
        // Send out event to trigger a list refresh
        EventBus.getInstance().postKey(AppEvent.QUICK_COLOR_LIST_CHANGED);
        NavigationController.getInstance().popOverlapFragment();
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick_color_edit, null);
        setHsv(quickColor.getHsv());
        showNameFields();
        // The delete action has a confirmation step. A tap only opens the dialog.
        bindDeleteClick();
        return rootView;
    }
}
