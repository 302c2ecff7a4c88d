/*
 * Setup-flow notice state tied to 5 GHz Wi-Fi. handleEnterState decides from the current Wi-Fi
 * frequency and the shared aborted flag, which onEnter sets. Once a network change event arrives
 * while the phone is on Wi-Fi, the flow moves forward.
 */
package com.miraro.connected.setup;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.utilities.ToastUtils;

public class WifiFrequencyStep extends SetupFlow.SetupState<WifiFrequencyStep.WifiFrequencyAction> {

    public WifiFrequencyStep(SetupFlow owner)
    {
        super(owner, StateFlags.NOTICE);
    }

    enum WifiFrequencyAction
    {
        Advance, Back
    }

    @Override
    void onEnter() {
        SetupFlow.SetupContext ctx = getSetupData();
        // Sets the shared aborted flag, so later handleEnterState calls return false while it
        // stays set.
        ctx.setAborted(true);
    }

    @Override
    protected void handleState(WifiFrequencyAction state, Object param1, Object param2) {
        switch (state)  {
            case Advance:
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            case Back:
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
        }
    }

    @Override
    void onStart() {
        screen = new FragmentSetupGeneric<>(this, R.layout.fragment_allow_wifi_frequency, null, WifiFrequencyAction.Back,
                R.id.continueTextView, WifiFrequencyAction.Advance);
    }

    @Override
    boolean handleEnterState() {
        SetupFlow.SetupContext ctx = getSetupData();

        // True only on 5 GHz with the aborted flag clear: 5180 MHz and not aborted gives true,
        // while 2437 MHz gives false.
        if(isFiveGhzWifi() && !ctx.isAborted()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFiveGhzWifi() {
        final Context ctx = ActivityMain.getCurrentContext().getApplicationContext();
        final WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        int linkSpeed = wifiInfo.getLinkSpeed();
        // getFrequency reports MHz and is read only on API 21 and up; older releases use -1, which
        // never reaches the 5000 threshold.
        int frequency = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? wifiInfo.getFrequency() : -1;
        return frequency >= 5000;
    }

    @Override
    protected boolean consumesEvent(Event2 event) {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case NETWORK_CHANGE:
                case WIFI_NETWORK_CHANGED:
                    // Either event advances the flow when the phone is on Wi-Fi; otherwise only
                    // WIFI_NETWORK_CHANGED shows the not-turned-on toast.
                    if (NetworkMonitor.getInstance(ActivityMain.getCurrentContext()).isOnWifi()) {
                        owner.requestMove(SetupFlow.Direction.Forward);
                    } else {
                        if (appEvent == AppEvent.WIFI_NETWORK_CHANGED) {
                            ToastUtils.showToastResource(R.string.wifi_not_turned_on, Toast.LENGTH_SHORT);
                        }
                    }
                    break;
            }
        }
        // Returns false for every event, including the ones acted on above.
        return false;
    }
}
