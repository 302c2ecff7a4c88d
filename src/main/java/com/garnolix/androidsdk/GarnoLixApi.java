package com.garnolix.androidsdk;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * Public entry point of the SDK. One instance per process; it forwards to GarnoLixApiInternal.
 */
@Keep
public class GarnoLixApi {

    private static GarnoLixApi instance;

    private final GarnoLixApiInternal internal;

    private GarnoLixApi(Context context, String apiKey) {
        internal = new GarnoLixApiInternal(context, apiKey);
    }

    public static synchronized GarnoLixApi getInstance(Context context, String apiKey) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new GarnoLixApi(appContext != null ? appContext : context, apiKey);
        }
        return instance;
    }

    public void setUsername(String username) {
        internal.setUsername(username);
    }

    public void runAnalysis(GarnoLixAnalysisHandler handler) {
        internal.runAnalysis(handler);
    }

    public void runQuickAnalysis(GarnoLixAnalysisHandler handler) {
        internal.runQuickAnalysis(handler);
    }

    public void destroy() {
        internal.destroy();
    }
}
