/*
 * Shows a thermostat's diagnostic readings and links to the service reminder editor. The factory
 * saves the device's diagnostics object, and every row reads from that one object. Creating the
 * view watches the device flag and fills all six rows. A diagnostic-info event for the same device
 * refreshes the I/O status, the heating/cooling delay, the system type and the reminder row. If
 * the flag turns false, the app returns home.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermoDiagnosticsFeature;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

public class FragmentDiagnostics extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * This is taken once in the factory and read by every row update. Fresh values show here only
     * if the device changes this same object.
     */
    private ThermoDiagnosticsFeature diagnostics;


    private void onServiceReminderClick(View v) {
        NavigationController.getInstance().showFragmentOverlap(FragmentServiceReminder.newInstance(device));
    }

    private void updateHeatingCoolingDelay() {
        TextView textView = (TextView) rootView.findViewById(R.id.heatingCoolingDelayTextView);
        // The delay row shows "on" while diagnostics report active and "off" otherwise.
        textView.setText((diagnostics.isActive()) ? R.string.on : R.string.off);
    }

    private void updateIoStatus() {
        TextView textView = (TextView) rootView.findViewById(R.id.hvacIoStatusTextView);
        // The string concatenation makes the value a CharSequence. A bare int would instead choose
        // TextView's resource-id overload of setText.
        textView.setText("" + diagnostics.getSensorValue());
    }

    private void bindServiceReminder() {
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.serviceReminderRelativeLayout);
        layout.setOnClickListener(v -> onServiceReminderClick(v));
        TextView textView = (TextView) rootView.findViewById(R.id.serviceReminderTextView);
        // The reminder text and the alert icon never show together. A flagged state shows only the
        // icon, and an unflagged state shows only the text.
        textView.setVisibility((diagnostics.isFlagged() ? View.GONE : View.VISIBLE));
        ImageView imageView = (ImageView) rootView.findViewById(R.id.alertImageView);
        imageView.setVisibility((diagnostics.isFlagged() ? View.VISIBLE : View.GONE));
    }

    private void updateHgHeType() {
        TextView textView = (TextView) rootView.findViewById(R.id.systemHgHeTypeTextView);
        // Only mode Hg shows the Hg label. Any other mode, including null, shows He.
        textView.setText((diagnostics.getMode() == ThermoDiagnosticsFeature.DiagnosticsMode.Hg)
                ? R.string.hg : R.string.he);
    }

    private void updateObType() {
        TextView textView = (TextView) rootView.findViewById(R.id.systemObTypeTextView);
        // Only unit B shows the B label. Anything else shows O.
        textView.setText((diagnostics.getUnit() == ThermoDiagnosticsFeature.DiagnosticsUnit.B)
                ? R.string.b : R.string.o);
    }

    private void updateSystemType() {
        TextView textView = (TextView) rootView.findViewById(R.id.systemTypeTextView);
        // The system type supplies its own string resource id.
        textView.setText(diagnostics.getSystemType().getResId());
    }

    private void observeDevice() {
        device.getFlagLiveData().observe(this, present -> {
            if(present != null) {
                // A null value is ignored. Only an explicit false sends the app home.
                if(present.booleanValue() == false) {
                    NavigationController.getInstance().returnToHome();
                }
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentDiagnostics fragment = new FragmentDiagnostics();
        fragment.device = device;
        fragment.diagnostics = fragment.device.getDiagnostics();
        return fragment;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) return false;
        Enum e = event.getEnumOfType(ProductEvent.class);
        if (e != null) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Devices are compared by reference. Diagnostic events for another device are ignored.
            if (this.device == eventDevice) {
                ProductEvent productEvent = (ProductEvent)e;
                switch (productEvent) {
                    case THERMO_DIAGNOSTIC_INFO_CHANGED:
                        updateIoStatus();
                        updateHeatingCoolingDelay();
                        updateSystemType();
                        bindServiceReminder();
                        break;
                }
            }
        }
        // Every path returns false, including the handled event.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_diagnostics, null);
        observeDevice();
        updateIoStatus();
        updateHeatingCoolingDelay();
        updateSystemType();
        updateHgHeType();
        updateObType();
        bindServiceReminder();
        return rootView;
    }

}
