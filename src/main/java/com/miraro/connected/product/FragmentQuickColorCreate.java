package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.device.NamedColor;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.main.NavigationController;

/**
 * This fragment extends from {@link FragmentColorPicker} for creating new quick colors.
 */
public class FragmentQuickColorCreate extends FragmentColorPicker {

    /**
     * Set only by newInstance. The name and HSV chosen on this screen are written into this object
     * on save.
     */
    private NamedColor quickColor;

    /**
     * Shows the name section row. For creating a new quick color, we give the user a chance to change their colors name.
     */
    private void showNameFields() {
        EditText editText = rootView.findViewById(R.id.colorNameEditText);
        editText.setText(quickColor.getName());
        // The hint keeps the starting name. If the user clears the field, saving falls back to
        // that name.
        editText.setHint(quickColor.getName());
    }

    /**
     * Hides the delete button, since there is nothing to delete when creating a new color.
     */
    private void hideDeleteButton() {
        TextView deleteButton = rootView.findViewById(R.id.deleteColorTextView);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Static constructor. Needs to be passed in a {@link NamedColor}.
     *
     * @param quickColor - The color object to create
     *
     * @return - The {@link FragmentQuickColorCreate} instance
     */
    public static FragmentQuickColorCreate newInstance(NamedColor quickColor) {
        FragmentQuickColorCreate fragment = new FragmentQuickColorCreate();
        fragment.quickColor = quickColor;
        return fragment;
    }

    @Override
    public void onRightOptionClicked() {
        EditText editText = rootView.findViewById(R.id.colorNameEditText);
        String updatedName = editText.getText().toString();
        // Only a fully empty field falls back to the hint. A whitespace-only name is kept as
        // typed.
        if (updatedName.equals("")) {
            updatedName = editText.getHint().toString();
        }
        // Set the values given
        quickColor.setName(updatedName);
        // The name and HSV are set before the object is added to the store, so the stored color
        // already carries the final values.
        quickColor.setHsv(getHsv());

        // Add the quick color to our list.
        QuickColorStore.getInstance().add(quickColor);
        // Tells listeners such as the quick color list to rebuild. The list rebuilds only on this
        // event.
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
        rootView = inflater.inflate(R.layout.fragment_quick_color_create, null);
        // Set the HSV given from the color passed in.
        setHsv(quickColor.getHsv());
        showNameFields();
        hideDeleteButton();
        return rootView;
    }
}
