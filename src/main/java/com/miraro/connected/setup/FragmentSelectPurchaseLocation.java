/*
 * Overlay screen for choosing where the product was bought, from retailer, pro-installer and
 * builder lists plus an "Other" entry with free text. The selection is held only in the views: a
 * cell counts as chosen when its cellImageView is VISIBLE, and each helper walks the child cells
 * of all four layouts to read or change that state. Cells are built from the lists on the shared
 * ProductRegistration, the stored location is then re-checked, and any tap or text change enables
 * the toolbar's right option. Confirming reads the first checked cell, writes it and the "Other"
 * text back to ProductRegistration, and pops the overlay.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.cyritro.ui.view.CallbackEditText;
import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.ProductRegistration;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.CustomEditText;

import java.util.List;

public class FragmentSelectPurchaseLocation extends BaseLifecycleFragment {

    /**
     * The order of these layouts sets the priority in getSelectedLocation: if cells in more than
     * one group are checked, the earliest layout in this array wins.
     */
    private final int[] layoutIds = new int[] {
            R.id.retailerLinearLayout,
            R.id.proInstallerLinearLayout,
            R.id.preInstalledLinearLayout,
            R.id.otherLinearLayout
    };
    /**
     * Shared registration singleton that holds the lists shown here and receives the chosen
     * values, so they remain after this overlay closes.
     */
    private final ProductRegistration purchaseLocations = ProductRegistration.getInstance();

    /**
     * Returns the text of the first checked cell found, scanning layouts in layoutIds order and
     * their children in order.
     */
    private String getSelectedLocation() {
        for (int i = 0; i < layoutIds.length; i++) {
            LinearLayout layout = rootView.findViewById(layoutIds[i]);
            for (int j = 0; j < layout.getChildCount(); j++) {
                View v = layout.getChildAt(j);
                ImageView selectionImageView = v.findViewById(R.id.cellImageView);
                TextView nameTextView = v.findViewById(R.id.cellTextView);
                if (selectionImageView.getVisibility() == View.VISIBLE) {
                    return nameTextView.getText().toString();
                }
            }
        }
        // An empty string means no cell is checked.
        return "";
    }

    /**
     * Checks the "Other" cell while the field holds text and unchecks every other cell; once the
     * text is cleared, every check is hidden.
     */
    private void onOtherTextChanged(String text, boolean finished) {
        // Any cell whose text equals "Other" is treated as the Other entry.
        updateCellSelection("Other", !text.equals(""));
        updateToolbar(true);
    }

    /**
     * The three selection handlers behave the same way and differ only in which list their cells
     * come from.
     */
    private void onPreInstalledSelected(String name, View target) {
        selectLocation(name);
        updateToolbar(true);
    }

    private void onProInstallerSelected(String name, View target) {
        selectLocation(name);
        updateToolbar(true);
    }

    private void onRetailerSelected(String name, View target) {
        selectLocation(name);
        updateToolbar(true);
    }

    /**
     * Unlike selectLocation this does not toggle: it sets the named cell to the given state and
     * hides the check on every other cell. For example, with visible true and a name that matches
     * no cell, every check ends up hidden.
     */
    private void updateCellSelection(String name, boolean visible) {
        for (int i = 0; i < layoutIds.length; i++) {
            LinearLayout layout = rootView.findViewById(layoutIds[i]);
            for (int j = 0; j < layout.getChildCount(); j++) {
                View v = layout.getChildAt(j);
                ImageView imageView = v.findViewById(R.id.cellImageView);
                TextView textView = v.findViewById(R.id.cellTextView);
                String current = textView.getText().toString();
                // Matching is by displayed text, so a name that appears in two lists sets both
                // cells.
                if (current.equals(name)) {
                    imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The field is filled with the stored Other text before the listener is attached, so filling
     * it does not run onOtherTextChanged.
     */
    private void setupOtherEditText() {
        CustomEditText otherEditText = rootView.findViewById(R.id.otherEditText);
        String text = purchaseLocations.getOtherPurchaseLocation();
        otherEditText.setText(text);
        otherEditText.setOnTextChangedListener(this::onOtherTextChanged);
        // Confirming from the keyboard commits only when the right option is already enabled,
        // which is the same path as a toolbar tap.
        otherEditText.setOnFinishedListener(new CallbackEditText.FinishListener() {
            @Override
            public void onConfirm(String value) {
                Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
                if (toolbar.isRightOptionEnabled()) {
                    onRightOptionClicked();
                }
            }

            @Override
            public void onCancel(String value) { }
        });
    }

    /**
     * Filled from the builders list.
     */
    private void populatePreInstalled() {
        LinearLayout layout = rootView.findViewById(R.id.preInstalledLinearLayout);
        // Clearing first stops cells from doubling up when createView runs again on a retained
        // fragment.
        layout.removeAllViews();
        List<String> list = purchaseLocations.getBuilders();
        for (int i = 0; i < list.size(); i++) {
            // Inflated without a parent and then added, so each cell ends up as a direct child of
            // the group layout, which is where the selection helpers look for it.
            View cell = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_select_purchase_location_cell, null, false);
            layout.addView(cell);
            TextView textView = cell.findViewById(R.id.cellTextView);
            ImageView checkBoxImageView = cell.findViewById(R.id.cellImageView);
            final String name = list.get(i);
            textView.setText(name);
            // Marks the first cell of each list as checked for now; createView's later call to
            // updateCellSelection leaves checked only the cell that matches the stored location.
            checkBoxImageView.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            RelativeLayout relativeLayout = cell.findViewById(R.id.cellRelativeLayout);
            // The captured name gives each cell's listener its own label, matching the
            // cellTextView text that the helpers compare against.
            relativeLayout.setOnClickListener((View target) -> onPreInstalledSelected(name, target));
        }
    }

    private void populateProInstaller() {
        LinearLayout layout = rootView.findViewById(R.id.proInstallerLinearLayout);
        layout.removeAllViews();
        List<String> list = purchaseLocations.getInstallers();
        for (int i = 0; i < list.size(); i++) {
            View cell = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_select_purchase_location_cell, null, false);
            layout.addView(cell);
            TextView textView = cell.findViewById(R.id.cellTextView);
            ImageView checkBoxImageView = cell.findViewById(R.id.cellImageView);
            final String name = list.get(i);
            textView.setText(name);
            checkBoxImageView.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            RelativeLayout relativeLayout = cell.findViewById(R.id.cellRelativeLayout);
            relativeLayout.setOnClickListener((View target) -> onProInstallerSelected(name, target));
        }
    }

    private void populateRetailer() {
        LinearLayout layout = rootView.findViewById(R.id.retailerLinearLayout);
        layout.removeAllViews();
        List<String> list = purchaseLocations.getRetailers();
        for (int i = 0; i < list.size(); i++) {
            View cell = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_select_purchase_location_cell, null, false);
            layout.addView(cell);
            TextView textView = cell.findViewById(R.id.cellTextView);
            ImageView checkBoxImageView = cell.findViewById(R.id.cellImageView);
            final String name = list.get(i);
            textView.setText(name);
            checkBoxImageView.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            RelativeLayout relativeLayout = cell.findViewById(R.id.cellRelativeLayout);
            relativeLayout.setOnClickListener((View target) -> onRetailerSelected(name, target));
        }
    }

    /**
     * The title view is shown only while hub setup is needed, which matches the empty toolbar
     * title chosen in updateToolbar.
     */
    private void updateTitleVisibility() {
        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setVisibility(SetupFlow.needsHubSetup() ? View.VISIBLE : View.GONE);
    }

    /**
     * While hub setup is needed the toolbar has an empty title on the primary background;
     * otherwise it shows the purchase-location title on black. Only the right option's enabled
     * state depends on the argument.
     */
    private void updateToolbar(boolean enabled) {
        boolean needsHub = SetupFlow.needsHubSetup();
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        toolbar.setTitleTextView(needsHub ? R.string.empty_string : R.string.select_purchase_location);
        toolbar.setBackgroundColor(AppUtils.getAppColor(needsHub ? R.color.primary_background : R.color.black));
        toolbar.setRightToolbarOptionTextEnabled(enabled);
    }

    /**
     * Toggles the named cell and hides every other check. Tapping a cell that is already checked
     * unchecks it, so nothing is selected and getSelectedLocation returns an empty string.
     */
    private void selectLocation(String locationName) {
        for (int i = 0; i < layoutIds.length; i++) {
            LinearLayout layout = rootView.findViewById(layoutIds[i]);
            for (int j = 0; j < layout.getChildCount(); j++) {
                View v = layout.getChildAt(j);
                ImageView imageView = v.findViewById(R.id.cellImageView);
                TextView textView = v.findViewById(R.id.cellTextView);
                String current = textView.getText().toString();
                if (current.equals(locationName)) {
                    // Flips the current state: VISIBLE becomes INVISIBLE and any other state
                    // becomes VISIBLE.
                    int visibility = imageView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
                    imageView.setVisibility(visibility);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public static FragmentSelectPurchaseLocation newInstance() {
        return new FragmentSelectPurchaseLocation();
    }

    @Override
    public boolean isRetained() {
        return true;
    }

    /**
     * Saves the selection, then closes the overlay through onBackPressed.
     */
    @Override
    public void onRightOptionClicked() {
        AppCompatEditText editText = rootView.findViewById(R.id.otherEditText);
        String name = getSelectedLocation();
        purchaseLocations.setPurchaseLocation(name);
        // The free text is stored only when the chosen cell reads exactly "Other"; any other
        // choice clears the stored Other text to an empty string.
        purchaseLocations.setOtherPurchaseLocation(name.equals("Other") ? editText.getText().toString() : "");
        onBackPressed();
    }

    /**
     * Closing pops this overlay from the navigation controller and saves nothing, so back discards
     * unconfirmed choices.
     */
    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    /**
     * The steps run in a fixed order: the toolbar starts disabled, cells are built and the Other
     * field is filled, and only then is the stored location checked, because it needs the cells to
     * exist.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_purchase_location, null);
        updateToolbar(false);
        updateTitleVisibility();
        populateRetailer();
        populateProInstaller();
        populatePreInstalled();
        setupOtherEditText();
        // For example, with retailers [A, B], installers [C] and builders [D], populating checks
        // A, C and D; a stored location of "C" then leaves only C checked.
        updateCellSelection(purchaseLocations.getPurchaseLocation(), true);
        return rootView;
    }
}
