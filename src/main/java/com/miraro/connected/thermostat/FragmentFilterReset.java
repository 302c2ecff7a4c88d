/*
 * Shows the last filter reset time for one device and, after the user confirms in a two-button
 * dialog, resets the filter and closes itself. Tapping the reset text opens the dialog, whose
 * confirm handler calls resetFilter on the filter monitor and then pops this overlay. createView
 * binds the last-reset row and the reset button after registering the connectivity observer.
 */
package com.miraro.connected.thermostat;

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
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.util.Calendar;

class FragmentFilterReset extends BaseLifecycleFragment {

    private AbstractDevice device;

    private void confirmReset(View view) {
        // The reset is issued before the overlay is popped.
        device.getFilterMonitor().resetFilter();
        NavigationController.getInstance().popOverlapFragment();
    }

    private void showResetDialog(View view) {
        // The custom name is the LiveData's current value, which is null if none has been set yet,
        // formatted into the resetting_filter message.
        String message = AppUtils.getFormattedString(R.string.resetting_filter, device.getCustomNameLiveData().getValue());
        // Only the fourth argument carries a handler, which runs confirmReset; the last argument
        // is null.
        new TwoButtonDialog(getHostContext(), R.string.reset_filter_title, message, (v) -> confirmReset(v), null);
    }

    private void bindLastReset() {
        LinearLayout lastResetLinearLayout = (LinearLayout) rootView.findViewById(R.id.lastResetLinearLayout);
        // Zero hides the row; the text is still filled from that timestamp.
        lastResetLinearLayout.setVisibility(device.getLastFilterReset() == 0 ? View.GONE : View.VISIBLE);

        TextView lastResetTextView = (TextView) rootView.findViewById(R.id.lastResetTextView);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(device.getLastFilterReset());
        // Same pattern as the filter screen: unpadded month, two-digit day and year, 12-hour time
        // with AM/PM.
        String dateTime = DateFormat.format("M/dd/yy h:mm a", calendar).toString();
        lastResetTextView.setText(dateTime);
    }

    private void bindResetButton() {
        TextView resetFilterTextView = (TextView) rootView.findViewById(R.id.resetFilterTextView);
        // The click target is the text view itself.
        resetFilterTextView.setOnClickListener((view) -> showResetDialog(view));
    }

    private void observeConnectivity() {
        device.getFlagLiveData().observe(this, present -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentFilterReset frag = new FragmentFilterReset();
        frag.device = device;
        return frag;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter_reset, null);
        observeConnectivity();
        bindLastReset();
        bindResetButton();
        return rootView;
    }
}
