/*
 * Toggles a thermostat's display lock with a switch. The switch is synced to the device when the
 * view is created and on every lock-state event for the same device. A user toggle writes the new
 * state to the device and turns the display on. If the device flag turns false, the app returns
 * home, and a back press pops this overlay.
 */
package com.miraro.connected.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;

public class FragmentDisplayLock extends BaseLifecycleFragment {

    private AbstractDevice device;

    /**
     * Runs only for changes made while the listener is attached, which means user toggles, because
     * bindLockSwitch detaches the listener before it syncs the switch.
     */
    private void onLockChanged(CompoundButton buttonView, boolean isChecked) {
        device.getLock().setLocked(isChecked);
        device.getDisplay().turnOn();
    }

    private void bindLockSwitch() {
        SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.displayLockSwitch);
        // The listener is removed before setChecked. Otherwise syncing the switch to the device
        // would call onLockChanged and write the same state back to the device.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(device.getLock().isLocked());
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> onLockChanged(buttonView, isChecked));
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
        FragmentDisplayLock fragment = new FragmentDisplayLock();
        fragment.device = device;
        return fragment;
    }

    @Override
    public boolean accept(Event2 event) {
        if (isInactive()) return false;
        Enum e = event.getEnumOfType(ProductEvent.class);
        if (e != null) {
            AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
            // Devices are compared by reference, so lock events for other devices do not resync
            // the switch.
            if (this.device == eventDevice) {
                ProductEvent productEvent = (ProductEvent)e;
                switch (productEvent) {
                    case THERMO_LOCK_STATE_CHANGED:
                        bindLockSwitch();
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
        rootView = inflater.inflate(R.layout.fragment_display_lock, null);
        observeDevice();
        bindLockSwitch();
        return rootView;
    }

}
