/*
 * Progress dialog that switches Bluetooth on. Each constructor posts BleManager.turnOn to run 1 s
 * later, and the dialog closes when Bluetooth is seen on: either an update tick finds the manager
 * in the ON state, or a state event reports entering ON. On closing it calls the optional callback
 * with true; no path reports false.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;

import app.eventbus.Event2;
import app.events.AppEvent;
import app.events.EventKind;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.ManagerStateListener;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class TurnOnBluetoothDialog extends ProgressDialog2 {

    private final BooleanCallback callback;

    @Override
    public boolean accept(Event2 event) {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case ON_UPDATE_EVENT: {
                    // Checks the manager state on each update tick, apart from the state events
                    // handled below.
                    if (BleManager.get(getContext()).is(BleManagerState.ON)) {
                        dismiss();
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                    break;
                }
            }
        }

        EventKind eventKind = event.getEnumOfType(EventKind.class);
        if (eventKind != null) {
            switch (eventKind) {
                case STATE_EVENT: {
                    ManagerStateListener.StateEvent stateEvent = (ManagerStateListener.StateEvent) event.getParamOfType(ManagerStateListener.StateEvent.class);
                    // Reads the StateEvent parameter carried by a STATE_EVENT and closes only when
                    // that transition entered ON.
                    if (stateEvent.didEnter(BleManagerState.ON)) {
                        dismiss();
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }

    public TurnOnBluetoothDialog(Context context) {
        super(context, null, AppUtils.getAppString(R.string.turning_on_bluetooth), null);
        // Without a callback, success is not reported to anyone.
        callback = null;
        // The method reference fetches the BleManager now, and turnOn runs 1000 ms later on the
        // Handler bound to the constructing thread's Looper.
        new Handler().postDelayed(BleManager.get(getContext())::turnOn, 1000);
    }

    public TurnOnBluetoothDialog(Context context, BooleanCallback callback) {
        super(context, null, AppUtils.getAppString(R.string.turning_on_bluetooth), null);
        this.callback = callback;
        new Handler().postDelayed(BleManager.get(getContext())::turnOn, 1000);
    }
}
