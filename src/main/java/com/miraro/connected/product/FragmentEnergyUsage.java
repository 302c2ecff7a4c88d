package com.miraro.connected.product;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.PowerInfoFeature;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.util.Calendar;

/**
 * This fragment shows when the energy usage of this product was last reset as well as a reset button to allow the user to reset the usage counter.
 */
class FragmentEnergyUsage extends BaseLifecycleFragment {

    /**
     * Assigned only through newInstance. Every method dereferences it.
     */
    private AbstractDevice product;

    /**
     * Resets the reported energy usage for this product.
     *
     * @param button The positive button that was tapped
     */
    private void onResetConfirmed(View button) {
        PowerInfoFeature powerInfoFeature = product.getPowerInfoFeature();

        // Without a power info feature, nothing is reset and the last reset time is unchanged, but
        // the screen still closes.
        if(powerInfoFeature != null) {
            powerInfoFeature.resetPowerInfo();
            // Stored as milliseconds since the epoch, which updateLastReset reads back.
            product.setLastEnergyUsageReset(Calendar.getInstance().getTimeInMillis());
        }

        NavigationController navigationController = NavigationController.getInstance();
        navigationController.popOverlapFragment();
    }

    /**
     * Displays an "Are you sure" modal when the user clicks the reset button.
     *
     * @param button The reset button that was clicked
     */
    private void showResetDialog(View button) {
        String title = getString(R.string.reset_energy_usage_title);
        String message = AppUtils.getFormattedString(R.string.resetting_energy_usage, product.getCustomNameLiveData().getValue());
        // The null negative action means cancelling only dismisses the dialog.
        new TwoButtonDialog(getContext(), title, message, this::onResetConfirmed, null);
    }

    /**
     * Updates the last reset date.
     */
    private void updateLastReset() {
        LinearLayout lastResetLinearLayout = rootView.findViewById(R.id.lastResetLinearLayout);
        // Zero means the usage was never reset, and then the row is hidden. The text below is
        // still formatted from zero.
        lastResetLinearLayout.setVisibility(product.getLastEnergyUsageReset() != 0L ? View.VISIBLE : View.GONE);
        TextView lastResetTextView = rootView.findViewById(R.id.lastResetTextView);
        Calendar lastReset = Calendar.getInstance();
        lastReset.setTimeInMillis(product.getLastEnergyUsageReset());
        // The month is unpadded, the day and year have two digits, and the hour is on a 12-hour
        // clock with an AM/PM marker.
        lastResetTextView.setText(DateFormat.format("M/dd/yy h:mm a", lastReset).toString());
    }

    /**
     * Configures the "Reset Usage" button
     */
    private void setupResetButton() {
        TextView resetEnergyUsageTextView = rootView.findViewById(R.id.resetEnergyUsageTextView);
        resetEnergyUsageTextView.setOnClickListener(this::showResetDialog);
    }

    /**
     * Returns to the product list when it detects a product went inactive.
     */
    private void observeDeviceState() {
        product.getFlagLiveData().observe(this, present -> {
            if (present != null) {
                if (!present) {
                    NavigationController.getInstance().returnToHome();
                }
            }
        });
    }

    /**
     * Creates a new instance of this fragment for the given product.
     *
     * @param product the product to show
     * @return the fragment
     */
    public static BaseScreen newInstance(AbstractDevice product) {
        FragmentEnergyUsage fragment = new FragmentEnergyUsage();
        fragment.product = product;

        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController navigationController = NavigationController.getInstance();
        navigationController.popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before updateLastReset and setupResetButton, which look up
        // views through it.
        rootView = inflater.inflate(R.layout.fragment_energy_usage, null);
        observeDeviceState();
        updateLastReset();
        setupResetButton();

        return rootView;
    }
}
