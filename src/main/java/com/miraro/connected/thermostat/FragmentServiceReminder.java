/*
 * Shows one of two alert panels, depending on whether the device's diagnostics are flagged. The
 * panels refresh when a diagnostics-changed product event arrives for this device. newInstance
 * stores the device and its diagnostics object, and both update methods read that stored object's
 * current state on each call. The screen returns home when the device's flag live data reports
 * false.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.eventbus.Event2;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ThermoDiagnosticsFeature;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.BaseLifecycleFragment;

public class FragmentServiceReminder extends BaseLifecycleFragment {

    private AbstractDevice device;
    /**
     * Diagnostics object taken once from the device in newInstance. Each update method asks it for
     * its flagged state again.
     */
    private ThermoDiagnosticsFeature serviceState;

    /**
     * Together with updateNoHeatPumpAlert, this keeps exactly one of the two panels visible.
     */
    private void updateHeatPumpAlert()
    {
        LinearLayout heatPumpLinearLayout = (LinearLayout) rootView.findViewById(R.id.heatPumpAlertLinearLayout);
        heatPumpLinearLayout.setVisibility(serviceState.isFlagged() ? View.VISIBLE : View.GONE);
    }

    private void updateNoHeatPumpAlert()
    {
        LinearLayout noHeatPumpLayout = (LinearLayout) rootView.findViewById(R.id.noHeatPumpAlertLinearLayout);
        noHeatPumpLayout.setVisibility(serviceState.isFlagged() ? View.GONE : View.VISIBLE);
    }

    private void observeDeviceState() {

        // Lifecycle-bound observer. A null value is ignored, and only false sends the user home.
        device.getFlagLiveData().observe(this, present -> {
            if(present != null && !present)
            {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentServiceReminder fragmentServiceReminder = new FragmentServiceReminder();
        fragmentServiceReminder.device = device;
        fragmentServiceReminder.serviceState = device.getDiagnostics();
        return fragmentServiceReminder;
    }

    /**
     * Ignores events while detached, events without a ProductEvent and events for other devices.
     * The device is compared by reference. Returns false in every case.
     */
    @Override
    public boolean accept(Event2 event)
    {
        if(isDetached()) {
            return false;
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if(productEvent != null)
        {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            if(this.device == eventDevice) {
                switch(productEvent)
                {
                    case THERMO_DIAGNOSTIC_INFO_CHANGED:
                    {
                        // Both panels are refreshed together so that they never show at the same
                        // time.
                        updateHeatPumpAlert();
                        updateNoHeatPumpAlert();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true once the overlapping screen is popped, marking back as handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_service_reminder, null);

        observeDeviceState();

        // First draw, from the diagnostics state at the moment the view is created.
        updateHeatPumpAlert();
        updateNoHeatPumpAlert();
        return rootView;
    }
}
