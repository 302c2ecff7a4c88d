package com.garnolix.androidsdk;

/**
 * Receives the state of an analysis run. The two boolean methods return true when the host app
 * handles the problem itself, which abandons the start.
 */
public interface GarnoLixAnalysisHandler {

    void onAnalysisStarted();

    void onAnalysisProgress(float progress, int secondsElapsed);

    void onAnalysisComplete();

    void onDataPersisted();

    void onErrorAnalysisAlreadyRunning();

    void onErrorInvalidApiKey();

    void onErrorNoInternetConnection();

    void onErrorNoWifi();

    boolean onLocationServicesDisabled();

    boolean onMissingLocationPermission();

    void onWarningBatterySaverOn();
}
