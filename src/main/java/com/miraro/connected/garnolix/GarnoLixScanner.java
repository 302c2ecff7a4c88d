/*
 * Keeps one lazily created SDK API object and turns its analysis callbacks into app bus events,
 * while recording a ScanState. startScan and stopScan both build the API on first use and give it
 * the device's WifiDiagCode setting as its username. The callbacks then post STARTED, PROGRESS,
 * FINISHED or DATA_PERSISTED events and update state. Of the seven error kinds, only three reach
 * subscribers as failures; the rest are logged and dropped.
 */
package com.miraro.connected.garnolix;

import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.Logger;
import com.garnolix.androidsdk.GarnoLixAnalysisHandler;
import com.garnolix.androidsdk.GarnoLixApi;

/**
 * Singleton wrapping the GarnoLix SDK. It turns the SDK's callbacks into app events and records
 * the scan state.
 */
public class GarnoLixScanner implements GarnoLixAnalysisHandler {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static GarnoLixScanner instance;
    public static GarnoLixScanner getInstance() {
        if (instance == null) {
            instance = new GarnoLixScanner();
        }
        return instance;
    }

    private GarnoLixApi api = null;

    /**
     * Starts Idle; callbacks move it to Scanning, Complete or Failed, and stopScan sets it back to
     * Idle.
     */
    private ScanState state;

    public enum ScanState {
        Idle,
        Scanning,
        Complete,
        Failed
    }

    public enum ScanType {
        Quick,
        Detailed
    }

    public enum ScanError {

        AnalysisAlreadyRunning,
        NoWifi(R.string.rt_error_no_wifi),
        NoInternetConnection(R.string.rt_error_no_internet),
        InvalidApiKey,
        MissingLocationPermission,
        LocationServicesDisabled,
        WarningBatterySaverOn;

        /**
         * Zero means the constant has no message of its own. getMessageRes then returns the
         * generic string; for example, InvalidApiKey uses the no-argument constructor and shows
         * the generic error.
         */
        private final int errorMessageRes;

        public int getMessageRes() {
            if (errorMessageRes != 0) {
                return errorMessageRes;
            }
            return R.string.rt_error_generic;
        }

        ScanError(int res) {
            this.errorMessageRes = res;
        }

        ScanError() {
            this.errorMessageRes = 0;
        }
    }

    private void handleError(ScanError err) {
        // Only NoWifi, NoInternetConnection and InvalidApiKey mark the scan Failed and post
        // GARNOLIX_SCAN_FAILED with the error as its argument; the other four errors change
        // nothing.
        switch (err) {
            case NoWifi:
            case NoInternetConnection:
            case InvalidApiKey:
                state = ScanState.Failed;
                EventBus.getInstance().postWithArgs(AppEvent.GARNOLIX_SCAN_FAILED, err);
                break;
            case MissingLocationPermission: break;
            case LocationServicesDisabled: break;
            case WarningBatterySaverOn: break;
            case AnalysisAlreadyRunning: break;
        }
    }

    private GarnoLixScanner() {
        state = ScanState.Idle;
    }

    private void initApi() {
        // The API is built only once; later calls reuse it.
        if (api != null) {
            return;
        }
        api = GarnoLixApi.getInstance(ActivityMain.getCurrentContext(), "YOUR_GARNOLIX_API_KEY");
        Logger.log("RT++" + "  Version is " + "5.0.2");
        // The setting is cast to String and becomes the SDK username, which ties the scan to the
        // code shown on the complete screen.
        String code = (String) DeviceRegistry.getInstance().getSetting(DeviceRegistry.SettingKey.WifiDiagCode);
        api.setUsername(code);
        Logger.log("RT++" + "  Starting API with code " + code);
    }

    public void startScan(ScanType type) {
        initApi();
        Logger.log("RT++" + "  Starting scan of type " + type);
        // Quick maps to the SDK quick analysis and Detailed to the full analysis; this object
        // receives the callbacks for both.
        switch (type) {
            case Quick:
                api.runQuickAnalysis(this);
                break;
            case Detailed:
                api.runAnalysis(this);
                break;
        }
    }

    public void stopScan() {
        // initApi runs first so destroy has an object to act on even if no scan was started.
        initApi();
        api.destroy();
        state = ScanState.Idle;
    }

    @Override
    public void onAnalysisComplete() {
        Logger.log("RT++" + "  onAnalysisComplete()");
        EventBus.getInstance().postKey(AppEvent.GARNOLIX_SCAN_FINISHED);
        state = ScanState.Complete;
    }

    @Override
    public void onAnalysisProgress(float progress, int timeRemainingInSeconds) {
        Logger.log("RT++" + "  onAnalysisProgress(" + progress + ", " +  timeRemainingInSeconds +  ")");
        // Progress is widened to double and scaled by 100 so subscribers get a percent; for
        // example 0.4 becomes 40.0, with the seconds remaining as the second argument.
        EventBus.getInstance().postWithArgs(AppEvent.GARNOLIX_SCAN_PROGRESS, (double) progress * 100, timeRemainingInSeconds);
    }

    @Override
    public void onAnalysisStarted() {
        Logger.log("RT++" + "  onAnalysisStarted()");
        EventBus.getInstance().postKey(AppEvent.GARNOLIX_SCAN_STARTED);
        state = ScanState.Scanning;
    }

    @Override
    public void onDataPersisted() {
        Logger.log("RT++" + "  onDataPersisted()");
        EventBus.getInstance().postKey(AppEvent.GARNOLIX_DATA_PERSISTED);
    }

    @Override
    public void onErrorAnalysisAlreadyRunning() {
        Logger.log("RT++" + "  onErrorAnalysisAlreadyRunning()");
        handleError(ScanError.AnalysisAlreadyRunning);
    }

    @Override
    public void onErrorInvalidApiKey() {
        Logger.log("RT++" + "  onErrorInvalidApiKey()");
        handleError(ScanError.InvalidApiKey);
    }

    @Override
    public void onErrorNoInternetConnection() {
        Logger.log("RT++" + "  onErrorNoInternetConnection()");
        handleError(ScanError.NoInternetConnection);
    }

    @Override
    public void onErrorNoWifi() {
        Logger.log("RT++" + "  onErrorNoWifi()");
        handleError(ScanError.NoWifi);
    }

    @Override
    public boolean onLocationServicesDisabled() {
        Logger.log("RT++" + "  onLocationServicesDisabled()");
        handleError(ScanError.LocationServicesDisabled);
        return false;
    }

    @Override
    public boolean onMissingLocationPermission() {
        Logger.log("RT++" + "  onMissingLocationPermission()");
        handleError(ScanError.MissingLocationPermission);
        return false;
    }

    @Override
    public void onWarningBatterySaverOn() {
        Logger.log("RT++" + " onWarningBatterySaverOn()");
        handleError(ScanError.WarningBatterySaverOn);
    }
}
