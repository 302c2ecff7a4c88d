/*
 * Restarts the Bluetooth adapter behind a progress dialog that shows only a message, with no title
 * and no cancel button. The constructor turns Bluetooth off one second later. accept then reacts
 * to manager state events: it turns Bluetooth back on when the state reaches OFF, and closes the
 * dialog when it reaches ON.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;

import app.events.EventKind;
import app.eventbus.Event2;

import com.cyritro.sweetblue.BleManager;
import com.cyritro.sweetblue.BleManagerState;
import com.cyritro.sweetblue.ManagerStateListener;
import com.cyritro.sweetblue.utils.State;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

public class BluetoothRestartDialog extends ProgressDialog2
{

    @Override
    public boolean accept(Event2 input)
    {
        EventKind kind = input.getEnumOfType(EventKind.class);
        if (kind != null)
        {
            switch (kind)
            {
                case STATE_EVENT:
                    State.ChangeEvent stateEvent = input.getParamOfType(ManagerStateListener.StateEvent.class);
                    // Both checks run on the same event, so one event that entered OFF and ON
                    // would do both.
                    if (stateEvent.didEnter(BleManagerState.OFF))
                    {
                        BleManager.get(getContext()).turnOn();
                    }
                    if (stateEvent.didEnter(BleManagerState.ON))
                    {
                        // Goes through ProgressDialog2.dismiss, so the dialog stays up at least
                        // 750 ms after it was built.
                        dismiss();
                    }
                    break;
            }
        }
        // Returns false for every event, including the state changes handled above.
        return false;
    }

    public BluetoothRestartDialog(Context context)
    {
        super(context, null, AppUtils.getAppString(R.string.restart_android_bluetooth_toast), null);
        new Handler().postDelayed(BleManager.get(getContext())::turnOff, 1000L);
    }
}
