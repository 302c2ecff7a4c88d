/*
 * Runs network-diagnostic analyses and sends user data to a backend. A caller's runAnalysis or
 * runQuickAnalysis passes local gates and an asynchronous connectivity check, then startAnalysis
 * fetches a scan config, runScan starts the wake lock and timers, requestAnalysisId obtains a
 * server ID, and startTasks builds a tree of parallel and serial task groups and starts it. Most
 * of the run's state is kept in instance fields guarded by this object's monitor: the running and
 * starting flags, the terminated flag, the current handler, the pending task set and the analysis
 * ID. stopAnalysis is the single exit point that unregisters receivers, notifies the handler and
 * releases the wake lock at once or after pending uploads drain through dataPersistedCallback.
 */
package com.garnolix.androidsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.garnolix.androidsdk.config.ClientConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;
import com.garnolix.androidsdk.tasks.ParallelTaskGroup;
import com.garnolix.androidsdk.tasks.SerialTaskGroup;
import com.garnolix.androidsdk.tasks.TaskGroup;
import com.garnolix.androidsdk.tasks.checks.ArpTask;
import com.garnolix.androidsdk.tasks.checks.BandwidthTask;
import com.garnolix.androidsdk.tasks.checks.CarrierTask;
import com.garnolix.androidsdk.tasks.checks.DeviceFingerprintTask;
import com.garnolix.androidsdk.tasks.checks.DhcpTask;
import com.garnolix.androidsdk.tasks.checks.DirectPingTask;
import com.garnolix.androidsdk.tasks.checks.DnsLookupTask;
import com.garnolix.androidsdk.tasks.checks.DnsQuery;
import com.garnolix.androidsdk.tasks.checks.GatewayTask;
import com.garnolix.androidsdk.tasks.checks.HostDiscoveryTask;
import com.garnolix.androidsdk.tasks.checks.HttpProbeTask;
import com.garnolix.androidsdk.tasks.checks.InternetCheckTask;
import com.garnolix.androidsdk.tasks.checks.LocalDevicesTask;
import com.garnolix.androidsdk.tasks.checks.LocalServicesTask;
import com.garnolix.androidsdk.tasks.checks.NsdDiscoveryTask;
import com.garnolix.androidsdk.tasks.checks.NsdResolveTask;
import com.garnolix.androidsdk.tasks.checks.PortCheckTask;
import com.garnolix.androidsdk.tasks.checks.PortProbeTask;
import com.garnolix.androidsdk.tasks.checks.ResolvedServicesTask;
import com.garnolix.androidsdk.tasks.checks.ServiceDiscoveryTask;
import com.garnolix.androidsdk.tasks.checks.ServiceScanTask;
import com.garnolix.androidsdk.tasks.checks.SpeedTestTask;
import com.garnolix.androidsdk.tasks.checks.TracerouteTask;
import com.garnolix.androidsdk.tasks.checks.WifiScanTask;
import com.garnolix.androidsdk.tasks.checks.WifiSignalTask;
import com.garnolix.androidsdk.helpers.ConnectivityCheckTask;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.NetworkInfo2;
import com.garnolix.androidsdk.protocol.HttpApi;
import com.garnolix.androidsdk.protocol.ProxyClient;
import com.garnolix.androidsdk.protocol.RealtimeClient;
import com.garnolix.androidsdk.protocol.ScanConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The synchronized methods and the callbacks that lock on this instance share one monitor, which
 * guards the scan state fields below.
 */
class GarnoLixApiInternal {

    private final Context context;

    private final String apiKey;
    private final UUID userId;

    /**
     * Delayed retries, the timeout and progress ticks are all posted here, so stopAnalysis and
     * startTimers can cancel the timer runnables by reference.
     */
    final Handler mainHandler = new Handler();
    private Runnable progressTask;
    private Runnable timeoutTask;
    private long analysisStartTime;
    /**
     * Defaults to 4.5 minutes, i.e. 4.5 × 60 × 1000 = 270000 ms; runScan replaces it with the
     * value from the scan config before the timers are started.
     */
    private float analysisTimeoutMs = 4.5f * 60.0f * 1000.0f;

    private PowerManager.WakeLock wakeLock;

    GarnoLixAnalysisHandler analysisHandler;
    /**
     * True from the first runScan for a handler until stopAnalysis; blocks new runs and keeps
     * progress ticks going.
     */
    private boolean analysisRunning;
    /**
     * True while the connectivity check is in flight so a second run request in that window is
     * rejected; cleared by stopAnalysis or an unreachable result.
     */
    private boolean analysisStarting;

    /**
     * Tasks that terminateAnalysis and the wifi receiver cancel; each is removed again when
     * taskDoneCallback sees it finish.
     */
    private Set<AnalysisTask> pendingTasks = new HashSet<>();

    /**
     * Regenerated only by beginAnalysisSession, so retried scans within one run request reuse the
     * same session when asking for a new analysis ID.
     */
    private String sessionId = null;
    /**
     * Counts no-IP waits and missing-config retries; startAnalysis gives up at 3 unless a scan is
     * already running.
     */
    int retryCount = 0;
    private String analysisId = null;

    /**
     * SSID captured when the wifi receiver is registered; any later difference is treated as the
     * network being lost.
     */
    private String wifiSsid = null;
    boolean quickScan = false;

    private boolean batterySaverCheck = false;
    /**
     * Set by terminateAnalysis; checked by every asynchronous step so a late callback stops
     * instead of continuing, and reset after the outer group reports completion.
     */
    boolean terminated = false;

    /**
     * Handlers whose scan ended while the HTTP client was still busy; they get onDataPersisted
     * from dataPersistedCallback instead of from stopAnalysis.
     */
    Set<GarnoLixAnalysisHandler> finishedHandlers = new HashSet<>();

    private ClientConfig deviceStorage;

    private IntentFilter wifiFilter;
    private IntentFilter powerFilter;
    private Map<String, String> statusObjects;
    /**
     * Extra IPs handed to the next device-fingerprint task; startTasks swaps in a fresh list once
     * they are handed over.
     */
    private List<String> customIps;

    private HttpApi apiClient;
    RealtimeClient analysisApi;
    private ProxyClient proxyClient;

    private GarnoLixCallback<Pair<Double, Double>> locationCallback = null;

    GarnoLixApiInternal(Context context, String apiKey) {
        this(context, apiKey, null);
    }

    GarnoLixApiInternal(Context context, String apiKey, @Nullable UUID userId) {
        // The context is kept for system services, receivers and every task built in startTasks.
        this.context = context;
        this.apiKey = apiKey;

        deviceStorage = new ClientConfig(context);
        statusObjects = new HashMap<String, String>();
        customIps = new ArrayList<>();

        // A supplied user ID is stored for later instances; without one, the stored ID is loaded
        // instead.
        if (userId == null) {
            this.userId = deviceStorage.loadUserId();
        } else {
            this.userId = userId;
            deviceStorage.saveUserId(userId);
        }

        // Watches network state, wifi on/off and network ID changes so the receiver can detect the
        // device leaving the wifi it started on.
        wifiFilter = new IntentFilter();
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);

        powerFilter = new IntentFilter();
        powerFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        // The HTTP client is built first because both realtime and proxy clients take it; its
        // drain callback finishes handlers deferred by stopAnalysis.
        this.apiClient = new HttpApi(context, ClientConfig.getApiUrl(), apiKey);
        apiClient.setDrainCallback(dataPersistedCallback);
        this.analysisApi = new RealtimeClient(context, deviceStorage, apiClient, apiKey, this.userId);
        this.proxyClient = new ProxyClient(context, deviceStorage, apiClient, this.apiKey, this.userId);

        // Runs last because it needs analysisApi from the line above.
        registerDevice();
    }

    /**
     * On any wifi change, compares the current SSID with the one stored at registration; if it
     * differs or connection info is null, the server is told the analysis ended with reason
     * wifi-lost, and every pending task is cancelled. Unlike terminateAnalysis it does not set
     * terminated or call stopAnalysis here.
     */
    BroadcastReceiver wifiStateReceiver = new SafeReceiver() {

        @SuppressLint("MissingPermission")
        @Override
        public void handleReceive(Context context, Intent intent) {

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr.getConnectionInfo() == null ||
                    !wifiSsid.equals(wifiMgr.getConnectionInfo().getSSID())) {

                if (analysisId != null) {
                    // We have a valid analysis ID and the wifi changed.
                    // Tell the API to terminate the new analysis

                    if (analysisHandler != null) {
                        analysisApi.reportAnalysisTerminated("wifi-lost");
                        analysisApi.completeAnalysis();
                    }
                }

                for (AnalysisTask task : pendingTasks) {
                    task.cancel();
                }
            }
       }

    };

    /**
     * Reports only when power-save mode turns on; turning it off sends nothing.
     */
    BroadcastReceiver powerSaveReceiver = new SafeReceiver() {

        @SuppressLint("MissingPermission")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleReceive(Context context, Intent intent) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerMgr.isPowerSaveMode()) {
                analysisApi.reportBatterySaverToggled();
            }
        }
    };

    /**
     * Set on every task through registerTask so finished tasks leave pendingTasks; it locks this
     * instance so removal does not interleave with the synchronized methods.
     */
    private GarnoLixCallback<Pair<AnalysisTask, Boolean>> taskDoneCallback = new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
        @Override
        public void onResponse(Pair<AnalysisTask, Boolean> taskInfo) {
            synchronized (GarnoLixApiInternal.this) {
                pendingTasks.remove(taskInfo.first);
            }
        }
    };

    /**
     * Entered from beginAnalysisSession, from its own retries and from the outer group's retry.
     * With no IP address it re-posts itself every 5000 ms, bumping retryCount, until the third
     * retry fails while no scan is running, e.g. counts 0, 1, 2 retry and count 3 reports
     * onErrorNoInternetConnection. With an IP it fetches the scan config and hands it to runScan.
     */
    final synchronized void startAnalysis(final GarnoLixAnalysisHandler analysisHandler) {

        if (terminated) {
            stopAnalysis();
            return;
        }

        final NetworkInfo2 networkInfo = NetworkInfo2.getInstance(context);

        // The limit only applies before a scan runs; a retry after a failed outer group has
        // analysisRunning true and passes through.
        if (retryCount >= 3 && !analysisRunning) {
            analysisHandler.onErrorNoInternetConnection();
            stopAnalysis();
            return;
        }

        if (networkInfo.ipAddress.equals("0.0.0.0")) {
            Logger.debug("GarnoLixApi", "startAnalysis, no internet. mTerminated? " + terminated);

            if (terminated) {
                stopAnalysis();
            } else {
                // Wait for the internet to come back, counting the retries

                SafeRunnable rerun = new SafeRunnable() {
                    @Override
                    public void execute() {
                        retryCount++;
                        startAnalysis(analysisHandler);
                    }
                };

                mainHandler.postDelayed(rerun, 5000);
            }
            return;
        }

        GarnoLixCallback<JSONObject> processScanConfig = new GarnoLixCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                // A null config is retried after 100 ms and counts toward the same limit of 3
                // retries.
                if (result == null) {
                    if (terminated && GarnoLixApiInternal.this.analysisHandler != null) {
                        // scan was terminated, so stop here
                        stopAnalysis();

                    } else {
                        // No config received. Retry shortly.
                        retryCount++;
                        SafeRunnable rerun = new SafeRunnable() {
                            @Override
                            public void execute() {
                                startAnalysis(analysisHandler);
                            }
                        };

                        mainHandler.postDelayed(rerun, 100);
                    }
                } else if (terminated) {
                    stopAnalysis();
                } else {
                    ScanConfig config = new ScanConfig();
                    config.parse(result);
                    // Quick scans flag the analysis on the server and trim the parsed config
                    // through applyQuickScan before any task is built from it.
                    if (quickScan) {
                        analysisApi.setFlag("isQuickScan", true);
                        config.applyQuickScan();
                    } else {
                        analysisApi.setFlag("isQuickScan", false);
                    }

                    runScan(analysisHandler, networkInfo, config);
                }

            }
        };

        analysisApi.fetchClientConfig(processScanConfig);
    }

    /**
     * The handler comparison separates a fresh run from a retry: only a new handler acquires the
     * wake lock, fires onAnalysisStarted and marks the scan running. Every call restarts the
     * timers with the config's timeout, so progress restarts from zero on each retry, and then
     * asks for a new analysis ID.
     */
    final synchronized void runScan(GarnoLixAnalysisHandler analysisHandler, NetworkInfo2 networkInfo, ScanConfig config) {

        if (this.analysisHandler != analysisHandler) {
            this.analysisHandler = analysisHandler;
            acquireWakeLock();
            analysisHandler.onAnalysisStarted();
            analysisRunning = true;
        }

        this.analysisTimeoutMs = config.getAnalysisTimeoutMs();

        startTimers();
        requestAnalysisId(networkInfo, config);
    }

    /**
     * Starts one user-visible run: a new session ID, retry count back to 0 and the terminated flag
     * cleared, so an earlier timeout or destroy does not block it.
     */
    private synchronized void beginAnalysisSession(GarnoLixAnalysisHandler analysisHandler) {
        this.sessionId = UUID.randomUUID().toString();
        this.retryCount = 0;
        this.terminated = false;

        startAnalysis(analysisHandler);
    }

    /**
     * Cancels the previous timeout and progress runnables first so a retried scan never leaves two
     * timers posted.
     */
    private void startTimers() {

        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(progressTask);

        // Releases the wake lock itself because terminateAnalysis ends in stopAnalysis, which
        // defers the release while uploads are still pending.
        timeoutTask = new SafeRunnable() {
            @Override
            public void execute() {
                Logger.warn("TIMER:", "mAnalysisTimer TIMEOUT KILL THINGS");
                terminateAnalysis("timeout");
                releaseWakeLock();
            }
        };

        progressTask = new SafeRunnable() {
            @Override
            public void execute() {

                // Progress is elapsed time over the timeout, e.g. 135000 ms elapsed of 270000
                // gives 0.5 and 135 seconds; ticks stop once analysisRunning is false.
                if (analysisRunning) {
                    long msElapsed = SystemClock.elapsedRealtime() - analysisStartTime;
                    analysisHandler.onAnalysisProgress(msElapsed / analysisTimeoutMs, (int)(msElapsed / 1000.0f));

                    // Add some variance so not perfectly consistent
                    mainHandler.postDelayed(progressTask, (int)(Math.random() * 400.0 + 100.0));
                }
            }
        };

        analysisStartTime = SystemClock.elapsedRealtime();
        // The first progress tick comes after 1000 ms, later ones every 100 to 500 ms.
        mainHandler.postDelayed(timeoutTask, (int)analysisTimeoutMs);
        mainHandler.postDelayed(progressTask, 1000);
    }

    @SuppressLint("InvalidWakeLockTag")
    private synchronized void acquireWakeLock() {
        // Repeated calls keep the one lock; a new lock is created only after releaseWakeLock
        // cleared the field.
        if (wakeLock != null) {
            return;
        }

        try {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with no timeout, so it is held until
            // releaseWakeLock; failures to get it are ignored and the scan runs without it.
            wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Support App Wake Lock");
            wakeLock.acquire();
        } catch (Exception e) {}
    }

    private synchronized void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }

        try {
            // The field is cleared only when release succeeds; if release throws, the field keeps
            // the lock.
            wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {}
    }

    @Keep
    public synchronized void destroy() {
        // Sets terminated, reports the reason if an analysis ID exists, cancels pending tasks and
        // stops the scan.
        terminateAnalysis("explicitly-terminated");
    }

    @SuppressLint("MissingPermission")
    private void registerWifiReceiver() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Stores the SSID the scan starts on as the baseline the receiver compares against.
        wifiSsid = wifiMgr.getConnectionInfo().getSSID();

        context.registerReceiver(wifiStateReceiver, wifiFilter);
    }

    private void unregisterWifiReceiver() {
        try {
            // An IllegalArgumentException for a receiver that is not registered is swallowed, so
            // stopAnalysis can call this after a run that never registered it.
            context.unregisterReceiver(wifiStateReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private void registerPowerReceiver() {
        context.registerReceiver(powerSaveReceiver, powerFilter);
    }

    private void unregisterPowerReceiver() {
        try {
            context.unregisterReceiver(powerSaveReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private void registerTask(AnalysisTask task) {
        // Tasks get the shared done callback and join the cancel set; the groups are registered
        // the same way so they can also be cancelled.
        task.setCallback(taskDoneCallback);
        pendingTasks.add(task);
    }

    /**
     * Marks the run terminated before cancelling so any asynchronous callback that fires meanwhile
     * stops instead of continuing or retrying.
     */
    private void terminateAnalysis(String reason) {

        Logger.debug("GarnoLixApi", "Analysis Terminated", reason);

        terminated = true;

        // The server is told only when an analysis ID was issued; before that there is no analysis
        // to end.
        if (analysisApi != null && analysisId != null) {
            analysisApi.reportAnalysisTerminated(reason);
        }

        Logger.warn("GarnoLixApi", "TERMINATE CALLED WITH " + pendingTasks.size() + " TASKS REMAININGs");
        for (AnalysisTask task : pendingTasks) {
            task.cancel();
        }

        stopAnalysis();
    }

    /***** BEGIN PUBLIC API SURFACE AREA *****/

    public void setLocationCallback(GarnoLixCallback<Pair<Double, Double>> callback) {
        // The callback gets the result of the DNS lookup task as a pair of doubles once that task
        // reports done.
        this.locationCallback = callback;
    }

    @Keep
    public String getUserId() {
        // The ID is fixed at construction, either supplied or loaded from storage.
        return userId.toString();
    }

    @Keep
    public void addStatusObject(String name, String value) {
        // Null or empty names and values are ignored; a repeated name replaces the earlier value.
        if (name != null && value != null && name.length() != 0 && value.length() != 0) {
            statusObjects.put(name, value);
        }
    }

    @Keep
    public void clearStatusObjects() {
        // The map is passed to ResolvedServicesTask in each startTasks call.
        statusObjects.clear();
    }

    /***** Begin User Endpoints *****/

    private void registerDevice() {
        // Runs only while storage has no registration for this API key; a failed createClient is
        // retried every 3000 ms until it succeeds and is stored.
        if (!deviceStorage.isRegistered(apiKey)) {
            analysisApi.createClient(new GarnoLixCallback<Boolean>() {
                @Override
                public void onResponse(Boolean success) {
                    if (success) {
                        deviceStorage.markRegistered(apiKey, true);
                    } else {
                        final Handler handler = new Handler();
                        Runnable r = new SafeRunnable() {
                            @Override
                            public void execute() {
                                registerDevice();
                            }
                        };
                        handler.postDelayed(r, 3000);
                    }
                }
            });
        }
    }

    @Keep
    public void setUsername(String username) {
        // Fire-and-forget: passes retry true and no callback, so failures are retried every 5 s.
        sendUsername(username, null);
    }

    private void sendUsername(String username, final GarnoLixCallback<Boolean> callback) {
        Map<String, String> data = new HashMap<>();
        data.put("username", username);
        postUserData(data, true, callback);
    }

    @Keep
    public void setName(String firstName, String lastName) {
        // Sent as one update with both name fields together.
        sendName(firstName, lastName, null);
    }

    @UiThread
    private void sendName(String firstName, String lastName, final GarnoLixCallback<Boolean> callback) {
        Map<String, String> data = new HashMap<>();
        data.put("firstName", firstName);
        data.put("lastName", lastName);
        postUserData(data, true, callback);
    }

    @Keep
    public void setEmail(String email) {
        sendEmail(email, null);
    }

    private void sendEmail(String email, final GarnoLixCallback<Boolean> callback) {
        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        postUserData(data, true, callback);
    }

    @Keep
    public void trackEvent(String event) {
        // Sent with retry true and no callback, so failures keep being retried every 5 s.
        trackEventInternal(event, null);
    }

    private void trackEventInternal(final String event, final GarnoLixCallback<Boolean> callback) {
        sendTrackEvent(event, true, callback);
    }

    @Keep
    public void trackPhoto(byte[] bytes, GarnoLixCallback<Boolean> callback) {
        // Upload goes straight through the HTTP client with no retry here.
        apiClient.uploadUserPhoto(userId, bytes, callback);
    }

    /**
     * Tracks the event through the realtime client; on failure with retry true it re-sends every
     * 5000 ms with no limit, so the callback sees only true. With retry false a failure reaches
     * the callback as false.
     */
    @UiThread
    final void sendTrackEvent(final String event, final boolean retry, final GarnoLixCallback<Boolean> callback) {
        final GarnoLixCallback<Boolean> trackEventCallback = new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean valid) {

                if (valid) {
                    if (callback != null) {
                        callback.onResponse(true);
                    }
                } else {
                    if (retry) {
                        Runnable runnable = new SafeRunnable() {
                            @Override
                            public void execute() {
                                sendTrackEvent(event, true, callback);
                            }
                        };
                        mainHandler.postDelayed(runnable, 5000);
                    } else {
                        if (callback != null) callback.onResponse(false);
                    }
                }
            }
        };
        analysisApi.trackEvent(event, trackEventCallback);
    }

    @Keep
    public void generateUsername(final GarnoLixCallback<String> callback) {
        // Delegates to the HTTP client for this user; the generated name is delivered to the
        // callback as is.
        apiClient.generateUsername(userId, callback);
    }

    /**
     * Same pattern as sendTrackEvent: success reports true, failure with retry set re-sends the
     * same map every 5000 ms, otherwise the callback gets false.
     */
    @UiThread
    final void postUserData(final Map<String, String> data, final boolean retry, final GarnoLixCallback<Boolean> callback) {
        final GarnoLixCallback<Boolean> updateUserPropertyCallback = new GarnoLixCallback<Boolean>() {
            @Override
            public void onResponse(Boolean valid) {

                if (valid) {
                    if (callback != null) callback.onResponse(true);
                } else {
                    if (retry) {

                        Runnable runnable = new SafeRunnable() {
                            @Override
                            public void execute() {
                                postUserData(data, true, callback);
                            }
                        };
                        mainHandler.postDelayed(runnable, 5000);
                    } else {
                        if (callback != null) callback.onResponse(false);
                    }
                }
            }
        };
        analysisApi.updateUserProperty(data, updateUserPropertyCallback);
    }

    /***** End User Endpoints *****/
    /***** Begin Server Config Management *****/

    @Keep
    public void setCheckForBatterySaver(boolean checkForBatterySaver) {
        // When true, checkAndStartAnalysis stops with onWarningBatterySaverOn while power-save
        // mode is on; when false the scan starts and the server is only told the mode.
        batterySaverCheck = checkForBatterySaver;
    }

    public void fetchServerConfig(final GarnoLixCallback<JSONObject> callback) {
        // Returns the raw config JSON to the caller without parsing it or changing scan state.
        apiClient.getClientConfig(callback);
    }

    @Keep
    public void checkWiFiPasswordForSpecialCharacters(String passwordString) {
        // Parse password
        Set<String> specialCharacters = new HashSet<>();
        // Each character outside 0-9, A-Z and a-z is collected once, e.g. "ab!c!d?" yields {"!",
        // "?"} with a length of 7.
        for (char c : passwordString.toCharArray()) {
            if (!(c >= '0' && c <= '9')
                    && !(c >= 'A' && c <= 'Z')
                    && !(c >= 'a' && c <= 'z')) {
                specialCharacters.add(String.valueOf(c));
            }
        }
        // Request password analysis
        analysisApi.requestWifiPasswordDetails(specialCharacters, passwordString.length());
    }

    @Keep
    public void addCustomIp(String ip) {
        // Duplicates are kept; the list is handed to the next fingerprint task and then replaced.
        customIps.add(ip);
    }

    /***** Run™ Analysis *****/

    @Keep
    public synchronized void runAnalysis(final GarnoLixAnalysisHandler analysisHandler) {
        // Full scan: quickScan false makes startAnalysis flag the analysis as not quick and use
        // the config unchanged.
        Log.d("XD", "API key set: " + (apiKey != null));
        checkAndStartAnalysis(analysisHandler, false);
    }

    @Keep
    public synchronized void runQuickAnalysis(final GarnoLixAnalysisHandler analysisHandler) {
        // Quick scan: the config is trimmed by applyQuickScan and internet check moves to the DNS
        // serial queue.
        checkAndStartAnalysis(analysisHandler, true);
    }

    @SuppressLint("MissingPermission")
    private synchronized void checkAndStartAnalysis(final GarnoLixAnalysisHandler analysisHandler, boolean quickScan) {

        // A run already in progress or still checking connectivity gets
        // onErrorAnalysisAlreadyRunning and is not queued.
        if (analysisRunning == true || analysisStarting) {
            analysisHandler.onErrorAnalysisAlreadyRunning();

        } else {
            // Set before the gates, so a request that is turned away still leaves this mode for
            // the next run.
            this.quickScan = quickScan;

            // If we don't have an IP address, then we aren't connected
            if (NetworkInfo2.getInstance(context).ipAddress.equals("0.0.0.0")) {
                analysisHandler.onErrorNoWifi();
                return;
            }

            // Check for location permission
            if (Build.VERSION.SDK_INT >= 23 &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Returning true from the handler ends this attempt; false continues the scan
                // without the permission, and requestAnalysisId then sends blockSensors as true.
                if (analysisHandler.onMissingLocationPermission()) {
                    // we might be handling it
                    return;
                }
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // Check the battery saver mode if we're on lollipop
                PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Power-save mode blocks the start only when the caller enabled the check through
                // setCheckForBatterySaver.
                if (powerMgr.isPowerSaveMode() && batterySaverCheck) {
                    analysisHandler.onWarningBatterySaverOn();
                    return;
                }
            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // A disabled network location provider stops the start only if the handler returns
                // true; exceptions from the location service are ignored and the scan goes on.
                if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        && analysisHandler.onLocationServicesDisabled()) {
                    return;
                }
            } catch (Exception ex) {

            }

            // Check for internet connection
            ConnectivityCheckTask task = new ConnectivityCheckTask() {
                @Override
                protected void onPostExecute(Boolean reachable) {
                    if (reachable) {
                        beginAnalysisSession(analysisHandler);
                    } else {
                        analysisStarting = false;
                        analysisHandler.onErrorNoInternetConnection();
                    }
                }
            };

            // Marked before execute so a second request arriving during the asynchronous check is
            // rejected by the first gate.
            analysisStarting = true;
            task.execute();
        }
    }

    /**
     * Sends the permission, location-provider and battery-saver state with the request. A null ID
     * is retried every 500 ms unless the scan was terminated.
     */
    final synchronized void requestAnalysisId(final NetworkInfo2 networkInfo, final ScanConfig config) {


        // Block sensors if not authorized.
        boolean blockSensors = false;
        // Below API 23 permissions are granted at install, so sensors are never blocked there.
        if (Build.VERSION.SDK_INT >= 23) {
            blockSensors = (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }

         boolean locationServicesDisabled = false;
         try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
             // Any failure reading the provider leaves the flag false.
             locationServicesDisabled = !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
         } catch (Exception e) {}

        boolean powerSaveMode = false;
        // Power-save mode is read only on API 21 and later; older devices report false.
        if (Build.VERSION.SDK_INT >= 21) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            powerSaveMode = powerMgr.isPowerSaveMode();
        }

        GarnoLixCallback<String> callback = new GarnoLixCallback<String>() {

            @Override
            public void onResponse(String id) {

                // A valid ID that arrives after termination is also dropped, so no tasks start for
                // a run already stopped.
                if (id == null || terminated) {

                    // No analysis id - stop if terminated in the meantime
                    if (terminated) {
                        stopAnalysis();

                    } else {

                        final SafeRunnable self = new SafeRunnable() {
                            @Override
                            public void execute() {
                                requestAnalysisId(networkInfo, config);
                            }
                        };

                        // Try again in a little bit if we could not start the analysis
                        mainHandler.postDelayed(self, 500);
                    }
                } else {
                    Logger.info("GarnoLixApi", "getAnalysisId response", id);
                    startTasks(networkInfo, config, id);
                }
            }
        };

        apiClient.getAnalysisId(userId, sessionId, quickScan, blockSensors, locationServicesDisabled, powerSaveMode, callback);
    }

    /**
     * Stores the analysis ID, registers the wifi and power receivers, then builds the task tree
     * and starts it. Groups nest like this: the outer parallel group holds the DNS group, the
     * speed queue, the IP-scan group and some single tasks; the DNS group holds the DNS serial
     * queue, the local serial queue and the port probe; the local queue holds the
     * service-discovery group before the resolved-services group; the direct-discovery queue runs
     * wifi scan before the parallel group needing ARP. Each enabled check from the config is
     * created, registered for cancellation and placed in one group.
     */
    final void startTasks(final NetworkInfo2 networkInfo, final ScanConfig scanConfig, String analysisId) {

        // Set the AnalysisId
        this.analysisId = analysisId;
        // The ID is stored before the receivers are registered so a wifi change that arrives at
        // once can report against it.
        this.analysisApi.setAnalysisId(analysisId);
        registerWifiReceiver();
        registerPowerReceiver();

        // Set the anonymize flag
        this.analysisApi.setAnonymize(scanConfig.isAnonymize());

        // Build Task Groups
        ParallelTaskGroup scanQueue = new ParallelTaskGroup(context, "OuterParallel");

                // Indentation mirrors nesting: each group sits under the group it is added to
                // below.
                TaskGroup dnsTaskQueue = new ParallelTaskGroup(context, "InnerParallel");

                        TaskGroup serialQueue = new SerialTaskGroup(context, "DNSSerial");

                        TaskGroup speedQueue = new SerialTaskGroup(context, "SpeedTestSerialTask");

                        // Discovery runs first in this queue; the resolved-services tasks built
                        // later take the discovery tasks as constructor arguments.
                        TaskGroup localQueue = new SerialTaskGroup(context, "LocalServicesSerial");

                                TaskGroup resolvedServicesQueue = new ParallelTaskGroup(context, "ResolvedServicesParallel");

                                TaskGroup serviceDiscoveryQueue = new ParallelTaskGroup(context, "LocalServiceDiscoveryParallel");

                                TaskGroup ipScanQueue = new ParallelTaskGroup(context, "PortCheckParallel");

                        TaskGroup directDiscoveryQueue = new SerialTaskGroup(context, "DirectDiscoverySerial");

                        TaskGroup arpRequiredDiscoveryQueue = new ParallelTaskGroup(context, "ARPRequredDiscoveryParallel");

        // Construct task hierarchy
        scanQueue.addTask(dnsTaskQueue);
        scanQueue.addTask(speedQueue);
        scanQueue.addTask(ipScanQueue);
                dnsTaskQueue.addTask(serialQueue);
                dnsTaskQueue.addTask(localQueue);
                serviceDiscoveryQueue.addTask(directDiscoveryQueue);
                localQueue.addTask(serviceDiscoveryQueue);
                localQueue.addTask(resolvedServicesQueue);

        // Register Tasks
        registerTask(scanQueue);
        registerTask(dnsTaskQueue);
        registerTask(serialQueue);
        registerTask(speedQueue);
        registerTask(localQueue);
        registerTask(resolvedServicesQueue);
        registerTask(serviceDiscoveryQueue);
        registerTask(ipScanQueue);
        registerTask(directDiscoveryQueue);
        registerTask(arpRequiredDiscoveryQueue);

        scanQueue.setCallback(new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
            @Override
            public void onResponse(Pair<AnalysisTask, Boolean> taskInfo) {


                // The second value of the pair is the success flag of the whole outer group.
                boolean success = taskInfo.second;

                // Captured now because stopAnalysis clears the field before the delayed retry
                // runs.
                final GarnoLixAnalysisHandler handler = analysisHandler;

                Logger.debug("GarnoLixApi", "outerParallel finished success? " + success + " mTerminated? " + terminated);

                // Only allow resuming if this scan was not canceled
                if (!success && !terminated) {

                    // See if we can start a new analysis right after this

                    SafeRunnable scanRetry = new SafeRunnable() {
                        @Override
                        public void execute() {
                            synchronized (GarnoLixApiInternal.this) {
                                // Only restart if not terminated and still running
                                if (!terminated && analysisRunning) {
                                    startAnalysis(handler);
                                }
                            }
                        }
                    };

                    mainHandler.postDelayed(scanRetry, 5000);

                } else {
                    stopAnalysis();
                }

                // Cleared so a retry started by this callback is not blocked by the flag from the
                // ended run.
                terminated = false;
            }
        });

        // Full scans run InternetCheck in the speed queue, quick scans in the DNS queue
        final InternetCheckTask internetCheckTask;
        // Anonymized scans skip internet check, just as they skip resolved services and local
        // services below.
        if (scanConfig.isInternetCheckEnabled() && !scanConfig.isAnonymize()) {
            internetCheckTask = new InternetCheckTask(context, analysisApi, scanConfig);
            registerTask(internetCheckTask);
            // Full scans put it first in the speed queue; quick scans add it to the DNS serial
            // queue further down.
            if (!quickScan)
                speedQueue.addTask(internetCheckTask);
        } else {
            internetCheckTask = null;
        }

        if (scanConfig.isDnsLookupEnabled()) {
            final DnsLookupTask task = new DnsLookupTask(context, analysisApi, scanConfig);
            // The lookup's result, a pair of doubles, is forwarded to the location callback only
            // when one was set.
            if (locationCallback != null) {
                task.setCallback(new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
                    @Override
                    public void onResponse(Pair<AnalysisTask, Boolean> result) {
                        locationCallback.onResponse(task.getResult());
                    }
                });
            }
            registerTask(task);
            speedQueue.addTask(task);
        }

        final SpeedTestTask speedTestTask;
        if (scanConfig.isSpeedTestEnabled()) {
            speedTestTask = new SpeedTestTask(context, analysisApi, scanConfig);
            registerTask(speedTestTask);
            speedQueue.addTask(speedTestTask);
        } else {
            speedTestTask = null;
        }

        if (scanConfig.isPortProbeEnabled()) {
            // Probes port 80 on the gateway address in parallel with the DNS and local queues.
            AnalysisTask task = new PortProbeTask(context, analysisApi, networkInfo.gateway, 80);
            registerTask(task);
            dnsTaskQueue.addTask(task);
        }

        if (scanConfig.isTracerouteEnabled()) {
            AnalysisTask task = new TracerouteTask(context, analysisApi, scanConfig);
            task.setCallback(taskDoneCallback);
            // This task is given the done callback but is not added to pendingTasks.
            serialQueue.addTask(task);
        }

        if (internetCheckTask != null && quickScan) {
            serialQueue.addTask(internetCheckTask);
        }

        if (scanConfig.isBandwidthEnabled()) {
            BandwidthTask task = new BandwidthTask(context, scanConfig, analysisApi);
            registerTask(task);
            scanQueue.addTask(task);
        }

        // Kept in a variable, possibly null, because the fingerprint, resolved-services and
        // local-devices tasks take it as an argument.
        final ServiceDiscoveryTask serviceDiscoveryTask;
        if (scanConfig.isServiceDiscoveryEnabled()) {
            serviceDiscoveryTask = new ServiceDiscoveryTask(context, analysisApi, scanConfig, networkInfo.gateway);
            registerTask(serviceDiscoveryTask);
            serviceDiscoveryQueue.addTask(serviceDiscoveryTask);
        } else {
            serviceDiscoveryTask = null;
        }

        final NsdResolveTask nsdResolveTask;
        if (scanConfig.isNsdEnabled()) {
            // Discovery and resolve run in one serial queue, and the resolve task is linked to the
            // discovery task it reads from.
            NsdDiscoveryTask nsdDiscoveryTask = new NsdDiscoveryTask(context, analysisApi, networkInfo.ipAddress, scanConfig);
            registerTask(nsdDiscoveryTask);
            nsdResolveTask = new NsdResolveTask(context, analysisApi, scanConfig);
            registerTask(nsdResolveTask);
            nsdResolveTask.setDiscoveryTask(nsdDiscoveryTask);
            SerialTaskGroup nsdTaskQueue = new SerialTaskGroup(context, "NsdSerial");
            registerTask(nsdTaskQueue);

            nsdTaskQueue.addTask(nsdDiscoveryTask);
            nsdTaskQueue.addTask(nsdResolveTask);

            serviceDiscoveryQueue.addTask(nsdTaskQueue);

        } else {
            nsdResolveTask = null;
        }

        final WifiScanTask wifiScanTask;
        if (scanConfig.isWifiScanEnabled()) {
            wifiScanTask = new WifiScanTask(context, analysisApi, scanConfig, networkInfo.gateway);
            registerTask(wifiScanTask);
            directDiscoveryQueue.addTask(wifiScanTask);
        } else {
            wifiScanTask = null;
        }

        // Added after the wifi scan so tasks in this group, which receive the wifi scan task, come
        // after it in the serial queue.
        directDiscoveryQueue.addTask(arpRequiredDiscoveryQueue);

        final ServiceScanTask serviceScanTask;
        if (scanConfig.isServiceScanEnabled()) {
            // Receives the wifi scan task, which is null when wifi scanning is disabled.
            serviceScanTask = new ServiceScanTask(context, analysisApi, scanConfig, networkInfo.gateway, wifiScanTask);
            registerTask(serviceScanTask);
            arpRequiredDiscoveryQueue.addTask(serviceScanTask);
        } else {
            serviceScanTask = null;
        }

        // Requires wifi scanning as well, since the signal task is given the wifi scan task.
        if (scanConfig.isWifiSignalEnabled() && scanConfig.isWifiScanEnabled()) {
            AnalysisTask wifiSignalTask = new WifiSignalTask(context, analysisApi, networkInfo.gateway, wifiScanTask);
            registerTask(wifiSignalTask);
            arpRequiredDiscoveryQueue.addTask(wifiSignalTask);
        }

        final CarrierTask carrierTask;
        if (scanConfig.isCarrierEnabled()) {
            carrierTask = new CarrierTask(context, analysisApi, scanConfig);
            registerTask(carrierTask);
            serviceDiscoveryQueue.addTask(carrierTask);
        } else {
            carrierTask = null;
        }

        if (scanConfig.isDnsQueryEnabled()) {
            DnsQuery dnsQueryTask = new DnsQuery(context, analysisApi, scanConfig);
            registerTask(dnsQueryTask);
            serialQueue.addTask(dnsQueryTask);
        }

        if (scanConfig.isDirectPingEnabled()) {
            DirectPingTask pingTask = new DirectPingTask(context, analysisApi, networkInfo.gateway);
            registerTask(pingTask);
            serialQueue.addTask(pingTask);
        }

        if (scanConfig.isDhcpEnabled()) {
            DhcpTask dhcpTask = new DhcpTask(context, analysisApi, scanConfig);
            registerTask(dhcpTask);
            serialQueue.addTask(dhcpTask);
        }

        if (scanConfig.isDeviceFingerprintEnabled()) {
            // Gets every discovery task built above, any of which may be null when disabled, plus
            // the custom IPs gathered since the last scan.
            DeviceFingerprintTask fingerprint = new DeviceFingerprintTask(context, analysisApi, scanConfig, serviceDiscoveryTask, nsdResolveTask, serviceScanTask,  wifiScanTask, carrierTask, networkInfo.gateway, customIps);
            // Replacing the list instead of clearing it leaves the list held by the fingerprint
            // task unchanged.
            customIps = new ArrayList<>(); // clear for next scan
            registerTask(fingerprint);
            resolvedServicesQueue.addTask(fingerprint);
        }

        // The status objects set through addStatusObject are passed along here.
        if (scanConfig.isResolvedServicesEnabled() && !scanConfig.isAnonymize()) {
            ResolvedServicesTask servicesTask = new ResolvedServicesTask(context, analysisApi, scanConfig, deviceStorage, serviceDiscoveryTask, nsdResolveTask, serviceScanTask, statusObjects);
            registerTask(servicesTask);
            resolvedServicesQueue.addTask(servicesTask);
        }

        if (scanConfig.isLocalDevicesEnabled()) {
            LocalDevicesTask devicesTask = new LocalDevicesTask(context, analysisApi, scanConfig, serviceDiscoveryTask, networkInfo.gateway);
            registerTask(devicesTask);
            resolvedServicesQueue.addTask(devicesTask);
        }

        if (scanConfig.isPortCheckEnabled()) {
            PortCheckTask portCheckTask = new PortCheckTask(context, analysisApi, scanConfig);
            registerTask(portCheckTask);
            // Port check, HTTP probe and ARP run in parallel with each other inside the IP-scan
            // group.
            ipScanQueue.addTask(portCheckTask);
        }

        if (scanConfig.isHttpProbeEnabled()) {
            HttpProbeTask httpProbeTask = new HttpProbeTask(context, analysisApi, scanConfig);
            registerTask(httpProbeTask);
            ipScanQueue.addTask(httpProbeTask);
        }

        if (scanConfig.isArpEnabled()) {
            ArpTask arpTask = new ArpTask(context, analysisApi, scanConfig);
            registerTask(arpTask);
            ipScanQueue.addTask(arpTask);
        }

        // Host discovery, local services and gateway are direct children of the outer group, so
        // they run in parallel with the nested queues.
        if (scanConfig.isHostDiscoveryEnabled()) {
            HostDiscoveryTask hostDiscoveryTask = new HostDiscoveryTask(context, analysisApi, scanConfig);
            registerTask(hostDiscoveryTask);
            scanQueue.addTask(hostDiscoveryTask);
        }

        if (scanConfig.isLocalServicesEnabled() && !scanConfig.isAnonymize()) {
            LocalServicesTask localServicesTask = new LocalServicesTask(context, analysisApi, scanConfig);
            registerTask(localServicesTask);
            scanQueue.addTask(localServicesTask);
        }

        if (scanConfig.isGatewayEnabled()) {
            GatewayTask gatewayTask = new GatewayTask(context, analysisApi, scanConfig, networkInfo.gateway);
            registerTask(gatewayTask);
            scanQueue.addTask(gatewayTask);
        }

        dnsTaskQueue.setCallback(new GarnoLixCallback<Pair<AnalysisTask, Boolean>>() {
            @Override
            public void onResponse(Pair<AnalysisTask, Boolean> taskInfo) {
                // Speed test cleanup waits 3000 ms after the DNS group reports, using a new
                // Handler rather than mainHandler.
                if (speedTestTask != null) {

                    final SafeRunnable speedRunnable = new SafeRunnable() {
                        @Override
                        public void execute() {
                            speedTestTask.cleanup();
                        }
                    };

                    // Clean up the speed test shortly after the inner group finishes
                    new Handler().postDelayed(speedRunnable, 3000);
                }
            }
        });

        // Kick off background tasks
        scanQueue.start();
    }

    /**
     * Beyond clearing a pending start, it does nothing unless a scan is running, so repeated
     * calls are harmless. If the HTTP client
     * still has uploads in flight, onDataPersisted and the wake-lock release are deferred to
     * dataPersistedCallback. Otherwise they happen here. Clearing the handler and the analysis ID
     * lets the next run be recognised as new by runScan.
     */
    @UiThread
    final synchronized void stopAnalysis() {

        // Cleared first so a failed or aborted start no longer blocks the next run request, even
        // when no scan was running.
        analysisStarting = false;

        if (!analysisRunning) {
            return;
        }

        // Stops the timeout and progress runnables so they cannot fire against a later run.
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(progressTask);

        analysisRunning = false;
        unregisterWifiReceiver();
        unregisterPowerReceiver();

        if (analysisHandler != null) {

            // The realtime client is finished and stopped before the handler is told, and the
            // analysis is completed only when an ID was issued.
            analysisApi.finishAnalysis();
            analysisApi.stopReporting();
            analysisHandler.onAnalysisComplete();

            if (analysisId != null) {
                analysisApi.completeAnalysis();
            }

            // With uploads pending, the handler waits in finishedHandlers and the wake lock stays
            // held until dataPersistedCallback runs.
            if (apiClient.isBusy()) {
                finishedHandlers.add(analysisHandler);
            } else {
                releaseWakeLock();
                analysisHandler.onDataPersisted();
            }

            analysisHandler = null;
        }

        // Cleared so receivers and terminateAnalysis find no analysis to report on after the run
        // ends.
        analysisId = null;
    }

    /**
     * Runs when the HTTP client reports its queue has drained: every deferred handler gets
     * onDataPersisted, errors thrown by handlers are swallowed so the rest are still called, then
     * the wake lock is released and the set emptied.
     */
    private GarnoLixCallback<Void> dataPersistedCallback = new GarnoLixCallback<Void>() {
        @Override
        public void onResponse(Void result) {
            synchronized (GarnoLixApiInternal.this) {
                for (GarnoLixAnalysisHandler handler : finishedHandlers) {
                    try {
                        handler.onDataPersisted();
                    } catch (Exception ex) {
                        // ignore errors
                    }
                }
                releaseWakeLock();
                finishedHandlers.clear();
            }
        }
    };

    @Keep
    public void connectProxyClient() {
        // Connects with no callback; connection state is reported through the proxy handler set
        // below.
        proxyClient.connect(null);
    }

    @Keep
    public void disconnectProxyClient() {
        proxyClient.disconnect();
    }

    @Keep
    public void setProxyClientHandler(GarnoLixProxyHandler handler) {
        // Passed straight to the proxy client; the scan state here is not touched.
        proxyClient.setProxyHandler(handler);
    }
}
