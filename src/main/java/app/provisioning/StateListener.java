/*
 * Finishes a device connection observable once the device is INITIALIZED, whether an event reports
 * entering that state or the device is already in it. It shares completionFlags with a connection
 * failure callback; whichever acts first adds an entry and the other then does nothing. On success
 * it pops the device's state and connection-fail listeners, then emits the event and completes.
 */
package app.provisioning;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPDeviceState;
import com.miraro.connected.utilities.Logger;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;

public final class StateListener implements DeviceStateListener {
    public final ObservableEmitter emitter;
    public final ArrayList completionFlags;
    public final GoIPDevice device;

    public StateListener(final ObservableEmitter emitter, final ArrayList completionFlags, final GoIPDevice device) {
        this.emitter = emitter;
        this.completionFlags = completionFlags;
        this.device = device;
    }

    @Override
    public final void onEvent(StateEvent event) {
        Logger.log("++-- CP5.00 " + event);

        // Later events are ignored once the emitter is disposed or the outcome is decided.
        if (emitter.isDisposed()) {
            return;
        }

        if (completionFlags.size() > 0) {
            return;
        }

        Logger.log("++-- CP5.1");

        if (event.didEnter(GoIPDeviceState.INITIALIZED) || device.is(GoIPDeviceState.INITIALIZED)) {
            completionFlags.add(new Object());
            Logger.log("++-- We're done, moving on.");
            device.popStateListener();
            device.popConnectionFailListener();
            emitter.onNext(event);
            emitter.onComplete();
        }
    }
}
