/*
 * Shows a reset screen that asks SyncManager to reset, and on success wipes local device state and
 * shows a success message; otherwise it shows an error message. Each result message sets a
 * deadline three seconds away. App update events then call finishAfterResult. Once the screen has
 * been up for at least a second and that deadline has passed, it either starts initial setup or
 * pops this overlay.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.conduit.IotService;
import app.eventbus.Event2;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPManager;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.Logger;

import java.util.HashMap;

public class FragmentResettingData extends BaseLifecycleFragment
{
    /**
     * Set when the view is created; update events cannot finish the screen until 1000 ms after
     * this.
     */
    private long startTime;
    /**
     * Set together with resultDeadline by showError and showSuccess; finishAfterResult does
     * nothing while this is false.
     */
    private boolean resultShown = false;
    private long resultDeadline = 0;
    /**
     * Only showSuccess sets this, so after an error finishAfterResult pops the overlay instead of
     * starting setup.
     */
    private boolean resetSucceeded = false;

    /**
     * Called from the sync success callback before the success message is shown.
     */
    static void resetAll()
    {
        resetDevices();
    }

    /**
     * Runs on each qualifying update event and acts only after the message window ends. For
     * example, success shown at 10000 ms gives a deadline of 13000; an update at 12500 returns,
     * and one at 13000 goes on.
     */
    private void finishAfterResult()
    {
        if (!resultShown)
        {
            return;
        }
        if (System.currentTimeMillis() < resultDeadline)
        {
            return;
        }

        if (resetSucceeded)
        {
            SetupFlow.start(SetupFlow.SetupMode.InitialSetup);
        }
        else
        {
            NavigationController.getInstance().popOverlapFragment();
        }
    }

    /**
     * Clears the registry, stops scanning, disconnects and drops cached devices, empties the
     * discovered list, new-data map and stored settings, then logs completion to analytics.
     */
    private static void resetDevices()
    {
        DeviceRegistry homeManager = DeviceRegistry.getInstance();
        homeManager.reset();

        DeviceManager deviceManager = DeviceManager.getInstance();
        GoIPManager goIpManager = deviceManager.getGoIpManager();
        IotService iotManager = goIpManager.getIotManager();

        deviceManager.stopScan();
        deviceManager.clearDiscovered();
        // Devices are disconnected while the cache still lists them, since clearing the cache next
        // removes this way to reach them.
        for (GoIPDevice device : goIpManager.getCachedDevices())
        {
            device.disconnect();
        }
        goIpManager.clearCachedDevices(true);

        deviceManager.clearDiscovered();
        // Both maps are replaced with empty ones rather than null.
        deviceManager.getGoIpManager().setNewData(new HashMap<>());
        iotManager.storeSettings(new HashMap<>());

        AnalyticsLogger.trackDone();
    }

    /**
     * Consumes every back press, so the user cannot leave while the reset is running.
     */
    @Override
    public boolean onBackPressed()
    {
        return true;
    }

    private void showError()
    {
        TextView messageTextView = rootView.findViewById(R.id.messageTextView);
        messageTextView.setText(getString(R.string.reset_error));
        // The message stays up for 3000 ms before finishAfterResult may leave the screen.
        resultDeadline = System.currentTimeMillis() + 3000L;
        resultShown = true;
    }

    private void showSuccess()
    {
        TextView messageTextView = rootView.findViewById(R.id.messageTextView);
        messageTextView.setText(getString(R.string.reset_success));
        resultDeadline = System.currentTimeMillis() + 3000L;
        resultShown = true;
        resetSucceeded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_resetting_data, null);
        startTime = System.currentTimeMillis();
        Logger.log("--== Beginning reset screen code.  ");

        SyncManager syncManager = SyncManager.getInstance();
        // Only onFailure and onSkipped show the error; onSuccess resets local state first and then
        // shows success.
        syncManager.reset(new SyncManager.SyncCallback()
        {
            @Override
            public void onSuccess()
            {
                resetAll();
                showSuccess();
            }

            @Override
            public void onError(SyncManager.SyncError error)
            {
            }

            @Override
            public void onFailure()
            {
                showError();
            }

            @Override
            public void onSkipped()
            {
                showError();
            }
        });

        return rootView;
    }

    @Override
    public boolean accept(Event2 event)
    {
        // A detached fragment ignores all events.
        if (isDetached())
        {
            return false;
        }

        // Events without an AppEvent type skip the switch.
        AppEvent eventType = event.getEnumOfType(AppEvent.class);
        if (eventType != null)
        {
            switch (eventType)
            {
                case ON_UPDATE_EVENT:
                    long elapsedMs = System.currentTimeMillis() - startTime;
                    // Enforces at least one second on screen even if the result arrives sooner.
                    if (elapsedMs >= 1000L)
                    {
                        finishAfterResult();
                    }
                    break;
            }
        }
        return false;
    }

    public static BaseScreen newInstance()
    {
        return new FragmentResettingData();
    }
}
