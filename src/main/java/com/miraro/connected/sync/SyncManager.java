/*
 * Keeps the user's home and device-pairing data in step with a cloud service. sync() builds a JSON
 * payload from DeviceRegistry and GoIPManager and posts it through SecureTokenManager; the async
 * result is moved to the main thread, and applySyncResponse merges the returned userData and
 * homeData back into those managers. reset() posts a new pairing id/key pair and wipes local state
 * when the server answers. A shared lock guards syncInProgress and syncRequested, so one request
 * runs at a time, and sync() only proceeds after requestSync() or when forced. A response that
 * demands a resync is stashed in pendingSyncData and blocks further syncs until applyPendingSync()
 * or clearPendingSyncData() runs.
 */
package com.miraro.connected.sync;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.colors.ErrorCode;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;
import app.auth.CloudAuthManager;
import app.auth.SecureTokenManager;
import app.http2.HttpMethod;
import c.i.a.async.Strings;

import com.cyritro.gattoip.GoIPManager;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.push.PushNotificationManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConnectedPrefs;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.PreferenceStore;
import com.miraro.connected.utilities.PreferenceEdit;
import com.miraro.connected.utilities.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registered with the EventBus as a Filter in the constructor, so it sees posted events, but
 * accept() always returns false.
 */
public class SyncManager implements Filter {

    /**
     * Created on the first getInstance() call; constructing it loads the persisted state.
     */
    private static SyncManager instance = null;

    /**
     * Each sync or reset attempt ends in one of these. onSkipped covers not logged in, no identity
     * id, nothing requested or busy; onError is used only for a stashed resync (PairingIdMismatch)
     * or a response that threw while being applied (SyncDataCorrupt).
     */
    public interface SyncCallback {
        void onSuccess();
        void onFailure();
        void onSkipped();
        void onError(SyncError error);
    }

    /**
     * Built lazily by getDefaultCallback() and used whenever a caller passes a null callback.
     */
    private SyncCallback defaultCallback;

    /**
     * Milliseconds from System.currentTimeMillis() when a response was last applied; 0 means never
     * synced or cleared.
     */
    private long    lastSyncTimestamp   = 0;
    /**
     * Null after a response applies cleanly; otherwise holds the server's error code or a local
     * one (Sync_LoginError, Sync_Unknown, Sync_ConnectionError).
     */
    private ErrorCode lastError = null;
    /**
     * Limits the server error dialog to one showing until clearErrorDialogShown() is called.
     */
    private boolean errorDialogShown    = false;
    /**
     * Raw response text kept when the server asked for a resync; while it is non-null, sync()
     * skips.
     */
    private String  pendingSyncData     = null;
    /**
     * Set under the lock before a request is sent and cleared when the response or a send failure
     * is handled; sync() and reset() share it, so neither can overlap the other.
     */
    private boolean syncInProgress      = false;
    private final Object lock = new Object();
    /**
     * Set by requestSync(); sync() without force only proceeds when it is true, and clears it once
     * the request is built.
     */
    private boolean syncRequested       = false;

    /**
     * Last accepted server state; persisted, and sent back as the lastSyncData snapshot on the
     * next sync.
     */
    private JSONObject userData         = null;
    /**
     * What the last buildSyncData() call sent, adopted as current state when the response leaves
     * that section out.
     */
    private JSONObject lastSentUserData = null;
    private JSONObject homeData         = null;
    private JSONObject lastSentHomeData = null;
    /**
     * Identity captured when the current sync started; applySyncResponse copies it into cognitoId,
     * the identity whose data is stored locally.
     */
    private String     identityId       = null;
    private String     cognitoId        = null;
    private boolean    loggedIn         = false;

    /**
     * Loads persisted state before registering, so events never see empty fields that persisted
     * data should have filled.
     */
    private SyncManager() {
        registerStateStorage();
        EventBus.getInstance().register(this);
    }

    /**
     * Combines the stored userData and homeData; with both null the result is "{}".
     */
    private String buildLocalSnapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            if (userData != null) {
                snapshot.put("userData", userData);
            }
            if (homeData != null) {
                snapshot.put("homeData", homeData);
            }
        } catch (JSONException ignored) {
        }
        return snapshot.toString();
    }

    /**
     * The map from getNewIdAndKeyPair() is serialised to a string, so reset() sends it as a nested
     * string, not an object.
     */
    private String buildResetData() {
        Map resetDataMap = DeviceManager.getInstance().getGoIpManager().getNewIdAndKeyPair();
        JSONObject resetData = new JSONObject(resetDataMap);
        return resetData.toString();
    }

    /**
     * Returns "{}" while the registry is missing or invalid, null if any step throws, and
     * otherwise pushToken, userData, homeData and email. Side effect: it records lastSentUserData
     * and lastSentHomeData for the response handler.
     */
    private String buildSyncData() {
        JSONObject postData;
        DeviceRegistry registry = DeviceRegistry.getInstance();
        if (registry == null || !registry.isDataValid()) {
            // No valid home data yet, so send an empty JSONObject
            postData = new JSONObject();
            return postData.toString();
        }
        try {
            postData = new JSONObject();

            // Add the push token to the postData
            String pushToken = PushNotificationManager.getInstance().getToken();
            if (Strings.isNotEmpty(pushToken)) {
                postData.put("pushToken", pushToken);
            }

            if (!DeviceRegistry.getInstance().isDataValid()) {
                // Home data isn't loaded yet, so only the pushToken is sent
                return postData.toString();
            }

            DeviceManager dm = DeviceManager.getInstance();

            // Put together the User info
            JSONObject userData = new JSONObject();
            userData.put("version", 2L);

            GoIPManager gim = dm.getGoIpManager();
            String pairingId = gim.getLocalPairingIdHex();
            userData.put("pairingId", pairingId);
            // Key hex strings are looked up by the pairing id; applySyncResponse restores them
            // under "<id>_public" and "<id>_private".
            userData.put("publicKey", gim.getPublicKeyHex(pairingId));
            userData.put("privateKey", gim.getPrivateKeyHex(pairingId));
            JSONObject allDevices = new JSONObject();
            List<AbstractDevice> deviceList = new ArrayList<>();
            // Every home uuid maps to the fixed string "Admin", and the devices of all homes are
            // gathered so that deviceKeys covers them all.
            for (Home home : DeviceRegistry.getInstance().getHomes()) {
                allDevices.put(home.getUuid(), "Admin");
                deviceList.addAll(home.devicesList());
            }
            userData.put("homes", allDevices);

            JSONObject deviceKeys = new JSONObject();
            // deviceKeys is keyed by device address with that address's public key hex; the
            // response handler turns each entry into "<address>_public".
            for (AbstractDevice device : deviceList) {
                String address = device.getAddress();
                deviceKeys.put(address, gim.getPublicKeyHex(address));
            }
            userData.put("deviceKeys", deviceKeys);

            Map<String, String> iotDevices = DeviceManager.getInstance().getGoIpManager().getIotManager().getIotInfo();
            JSONObject iotData = new JSONObject();
            for (String uuid : iotDevices.keySet()) {
                iotData.put(uuid, iotDevices.get(uuid));
            }
            userData.put("iotInfo", iotData);

            // Also send the current state of the home manager
            JSONObject managerData = DeviceRegistry.getInstance().getSettingsJson();
            userData.put("homeManagerData", managerData);

            postData.put("userData", userData);
            // Remembered so that a response without userData still leaves this payload as the
            // current state.
            lastSentUserData = userData;

            // Put together the Home info
            JSONObject homeData = DeviceRegistry.getInstance().getCurrentHome().toJson();
            homeData.put("version", 2L);
            postData.put("homeData", homeData);
            lastSentHomeData = homeData;

            // The email is optional: failing to read the user name does not drop the rest of the
            // payload.
            try {
                String userName = CloudAuthManager.getInstance().getUserName();
                postData.put("email", userName);
            } catch (Exception ignored) {
            }

            return postData.toString();
        } catch (Exception initException) {
            return null;
        }
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Wipes synced fields, disconnects all devices, drops cached GoIP devices and clears the
     * SYNC_MANAGER preferences. It leaves identityId, pendingSyncData, syncRequested and
     * errorDialogShown alone, and it sets loggedIn to false.
     */
    private void clearState() {
        homeData     = null;
        userData     = null;
        lastSentHomeData = null;
        lastSentUserData = null;
        cognitoId    = null;
        loggedIn     = false;
        lastSyncTimestamp = 0;
        lastError = null;
        DeviceManager.getInstance().disconnectAll();
        DeviceManager.getInstance().getGoIpManager().clearCachedDevices(true);
        PreferenceStore.clearPrefs("SYNC_MANAGER");
    }

    /**
     * Reads each persisted value; a JSON parse failure leaves that field as it was (null when
     * called from the constructor). Returning Abort means nothing is written back.
     */
    private PreferenceEdit.EditResult loadState(ConnectedPrefs prefs) {
        String data;

        data = prefs.getString("LAST_USER_DATA_KEY", null);
        try {
        	userData = data == null ? null : new JSONObject(data);
        } catch (Exception exJson) {
        }

        data = prefs.getString("LAST_HOME_DATA_KEY", null);
        try {
        	homeData = data == null ? null : new JSONObject(data);
        } catch (Exception exJson) {
        }

        cognitoId = prefs.getString("SYNC_COGNITO_ID", null);
        loggedIn = prefs.getBoolean("SYNC_LOGGED_IN", false);
        lastSyncTimestamp = prefs.getLong("SYNC_TIMESTAMP", 0);
        return PreferenceEdit.EditResult.Abort;
    }

    /**
     * Writes the current fields in one edit and commits; a null JSON field is stored as null and
     * reads back as null.
     */
    private void persistState() {
        PreferenceStore.edit("SYNC_MANAGER", (prefs) -> {
            JSONObject currentUserData = userData;
            prefs.putString("LAST_USER_DATA_KEY", currentUserData != null ? currentUserData.toString() : null);
            JSONObject currentHomeData = homeData;
            prefs.putString("LAST_HOME_DATA_KEY", currentHomeData != null ? currentHomeData.toString() : null);
            prefs.putString("SYNC_COGNITO_ID", cognitoId);
            prefs.putBoolean("SYNC_LOGGED_IN", loggedIn);
            prefs.putLong("SYNC_TIMESTAMP", lastSyncTimestamp);
            return PreferenceEdit.EditResult.Commit;
        });
    }

    private void registerStateStorage() {
        PreferenceStore.edit("SYNC_MANAGER", (prefs) -> loadState(prefs));
    }

    /**
     * Re-applies a stashed sync response, if present.
     */
    public void applyPendingSync() {
        // Applies the stash with setPendingIfNeeded false, so a resync clears local state and the
        // registry instead of stashing again.
        boolean isLoggedIn = loggedIn;
        String response = pendingSyncData;
        if (response == null) {
            return;
        }

        // Keep the logged-in state as it was before applying the stashed response
        try {
            synchronized (lock) {
                applySyncResponse(response, false);
            }
        } catch (JSONException ignored) {
        } finally {
            // clearState() on the resync path sets loggedIn to false; restoring and persisting the
            // earlier value keeps the user signed in. The stash is dropped even when parsing
            // fails, so sync() is not blocked forever.
            loggedIn = isLoggedIn;
            persistState();
            pendingSyncData = null;
        }
    }

    /**
     * Persists only on a real change; repeating the same value does nothing.
     */
    public void setLoggedIn(boolean inLoggedInStatus) {
        if (loggedIn == inLoggedInStatus) {
            return;
        }
        loggedIn = inLoggedInStatus;
        persistState();
    }

    public void clearPendingSyncData() {
        pendingSyncData = null;
    }

    public void clearErrorDialogShown() {
        errorDialogShown = false;
    }

    /**
     * Invoked from refreshAsync's callback; posting to the main looper makes onResetResponse and
     * the caller's callback run on the thread this class uses for dialogs and toasts.
     */
    private void notifyResetFinished(SyncCallback callback,
                                     SecureTokenManager.TokenCallback.Result result) {
        Logger.log("--====================--");
        Logger.log("--== RESET FINISHED ==--");
        Logger.log("--====================--");

        // We want this to happen in the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> onResetResponse(result, callback));
    }

    /**
     * Same thread hop as notifyResetFinished, leading into onSyncResponse.
     */
    private void notifySyncFinished(SyncCallback callback,
                                    SecureTokenManager.TokenCallback.Result result) {
        Logger.log("--===================--");
        Logger.log("--== SYNC FINISHED ==--");
        Logger.log("--===================--");

        // We want this to happen in the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> onSyncResponse(result, callback));
    }

    /**
     * Outcome order is corrupt, then stashed resync, then success, then failure. Success needs a
     * successful result, a non-null body and no server error code. Example: a transport failure
     * leaves success false and lastError null, so lastError becomes Sync_ConnectionError and
     * onFailure runs; a server errorCode leaves its own code and also ends in onFailure.
     */
    private void onSyncResponse(SecureTokenManager.TokenCallback.Result result, SyncCallback callback) {
        boolean success = false, pairingIdMismatch = false, dataCorrupt = false;
        lastError = null;
        if (result.isSuccess()) {
            String responseStr = result.getMessage();
            if (responseStr != null) {
                try {
                    synchronized (lock) {
                        pairingIdMismatch = applySyncResponse(responseStr, true);
                    }
                    // applySyncResponse sets lastError only for a non-zero server error code, so a
                    // null here means the data was applied.
                    success = lastError == null;
                } catch (Exception initException) {
                    // Covers JSONException and also a body that is not a JSON object, which fails
                    // the cast in applySyncResponse.
                    dataCorrupt = true;
                }
            }
        }
        synchronized (lock) {
            // Cleared before the callback runs, so a callback may start another sync right away.
            syncInProgress = false;
        }
        try {
            if (dataCorrupt) {
                callback.onError(SyncError.SyncDataCorrupt);
            }
            // If the pairingId is different...
            else if (pairingIdMismatch) {
                callback.onError(SyncError.PairingIdMismatch);
            } else if (success) {
                callback.onSuccess();
            } else {
            	if (lastError == null) {
            		lastError = ErrorCode.Sync_ConnectionError;
            	}
                callback.onFailure();
            }
        } catch (Exception initException) {
        }
    }

    /**
     * The reset response body is not parsed: any successful result with a non-null message counts
     * as success and wipes local state via clearState().
     */
    private void onResetResponse(SecureTokenManager.TokenCallback.Result result, SyncCallback callback) {
        boolean success = false;
        if (result.isSuccess()) {
            String responseStr = result.getMessage();
            if (responseStr != null) {
                try {
                    clearState();
                } catch (Exception initException) {
                	throw new RuntimeException("Failed to process JSON response from server.  JSON is: " + responseStr);
                }
                success = true;
            }
        }
        synchronized (lock) {
            syncInProgress = false;
        }
        try {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        } catch (Exception initException) {
        }
    }

    /**
     * Returns true only when the response was stashed for a later resync; every other path returns
     * false. Throws if the body is not a JSON object or has no syncData object.
     */
    private boolean applySyncResponse(String response, boolean setPendingIfNeeded) throws JSONException {
        JSONObject resultObject = (JSONObject) new JSONTokener(response).nextValue();

        // A missing errorCode counts as NoError, so a bare syncData response is accepted.
        int errorCode = resultObject.optInt("errorCode", ErrorCode.NoError.getDisplayCode());
        String message = resultObject.optString("errorMessage", null);
        String dialogTitle = resultObject.optString("errorTitle", null);
        boolean showAppStorePage = resultObject.optBoolean("showAppStorePage", false);
        if (errorCode != ErrorCode.NoError.getDisplayCode()) {
            // Codes that ErrorCode.fromCode does not know are reported as ErrorCode.Unknown.
            lastError = ErrorCode.fromCode(errorCode);
            if (lastError == null) {
            	lastError = ErrorCode.Unknown;
            }
            if (!errorDialogShown && message != null) {
                // The server message is a format string given the error code; "Error %d" with code
                // 42 becomes "Error 42".
                String msg = String.format(message, errorCode);
                String title;
                if (dialogTitle == null) {
                    title = AppUtils.getAppString(R.string.sync_error_dialog_title);
                } else {
                    title = dialogTitle;
                }
                // If the server set showAppStorePage, the click handler opens the app's Play Store
                // page.
                new TwoButtonDialog(ActivityMain.getCurrentContext(), title, msg, (v) -> {
                    if (showAppStorePage) {
                        AppUtils.openAppInPlayStore();
                    }
                }, null);
                errorDialogShown = true;
            }

            return false;
        }

        JSONObject syncData = resultObject.getJSONObject("syncData");
        boolean homeDataUpdated, userDataUpdated, resyncRequired;
        homeDataUpdated = userDataUpdated = resyncRequired =  false;
        boolean syncingWasRequested = syncRequested;
        GoIPManager gim = DeviceManager.getInstance().getGoIpManager();
        if (syncData != null) {
            resyncRequired = syncData.optBoolean("resyncRequired", false);

            // If the cognitoId does not match the last one, we need to clear our info
            if (cognitoId != null && !cognitoId.equals(identityId)) {
                if (setPendingIfNeeded) {
                    resyncRequired = true;
                }
            }

            // When stashing, nothing is applied and cognitoId and the timestamp stay unchanged, so
            // the identity check fires again on the next response. When applying a stash, local
            // state, GoIP data and the registry are wiped first.
            if (resyncRequired) {
                if (setPendingIfNeeded) {
                    // Stash the response so it can be applied later by applyPendingSync()
                    pendingSyncData = response;
                    return true;
                } else {
                    // clearState() also nulls lastSentUserData and lastSentHomeData, so the
                    // fallbacks below do nothing after a resync.
                    clearState();
                    gim.setNewData(new HashMap<>());
                    DeviceRegistry.getInstance().reset();
                }
            }

            JSONObject uData = syncData.has("userData") ? syncData.getJSONObject("userData") : null;
            // A missing key stops the remaining userData steps while userData keeps the new value
            // and userDataUpdated stays false.
            try {
            	if (uData != null) {
            		// Load up the userData from the server
                	userData = uData;
                    String pairingId = userData.getString("pairingId");
                    String publicKey = userData.getString("publicKey");
                    String privateKey = userData.getString("privateKey");
                    // Key layout for GoIPManager: "pairing_id_local" holds the pairing id and
                    // "<id>_public" and "<id>_private" hold the hex keys, the same names
                    // buildSyncData reads back through getPublicKeyHex and getPrivateKeyHex.
                    Map newData = new HashMap();
                    newData.put("pairing_id_local", pairingId);
                    newData.put(pairingId + "_public", publicKey);
                    newData.put(pairingId + "_private", privateKey);

                    JSONObject deviceKeys = userData.optJSONObject("deviceKeys");
                    if (deviceKeys != null) {
                        Iterator<String> keys = deviceKeys.keys();
                        while(keys.hasNext()) {
                            String uuid = keys.next();
                            String publicKeyHex = deviceKeys.getString(uuid);
                            newData.put(uuid + "_public", publicKeyHex);
                        }
                    }
                    gim.setNewData(newData);

                    // Add the IOT Devices
                    JSONObject iotDevices = userData.optJSONObject("iotInfo");
                    if (iotDevices != null) {
                        Map<String, String> iotData = new HashMap<>();
                        Iterator<String> it = iotDevices.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String address = iotDevices.getString(key);
                            iotData.put(key, address);
                        }
                        DeviceManager.getInstance().getGoIpManager().getIotManager().setIotInfo(iotData);
                    }

                    // Add the data about the Home Manager
                    JSONObject homeManagerData = (JSONObject) userData.get("homeManagerData");
                    DeviceRegistry.getInstance().loadSettings(homeManagerData);
                    userDataUpdated = true;
                }
            } catch (JSONException ignored) {
            }

            // Keeps the payload just sent as current state, and clears the field so it is used
            // only once.
            if (uData == null && lastSentUserData != null) {
            	// We didn't get userData in the response, so use what we sent last
                userData = lastSentUserData;
                lastSentUserData = null;
            }

            JSONObject hData = syncData.has("homeData") ? syncData.getJSONObject("homeData") : null;
            if (hData != null) {
            	// Load up the home data from the server
            	homeData = hData;
                DeviceRegistry.getInstance().updateFromJson(homeData);
                homeDataUpdated = true;
            } else if (lastSentHomeData != null) {
            	// We didn't get homeData in the response, so use what we sent last
                homeData = lastSentHomeData;
                lastSentHomeData = null;
            }
            // Handled separately from homeData: passed to updateHomeFromJson and never stored or
            // persisted here.
            JSONObject homeServerData = syncData.optJSONObject("homeServerData");
            if (homeServerData != null) {
                DeviceRegistry.getInstance().updateHomeFromJson(homeServerData);
                Logger.log("got back server home data: " + homeServerData);
            }
        }

        if (!PushNotificationManager.getInstance().isSubscribed()) {
            PushNotificationManager.getInstance().subscribeIfNeeded();
        }

        // Runs for every non-error response that was not stashed, marking this identity's data as
        // the stored state.
        cognitoId = identityId;
        lastSyncTimestamp = System.currentTimeMillis();
        persistState();

        syncRequested = syncingWasRequested;

        // A plain update posts SYNC_DATA_CHANGED and tells PhotoSyncManager; an update that
        // followed a resync wipe (reachable only when applying a stash) posts FORCE_UI_REFRESH
        // instead.
        if ((homeDataUpdated || userDataUpdated) && !resyncRequired) {
            // Send out an event letting everyone know the data has been updated
            EventBus.getInstance().postKey(AppEvent.SYNC_DATA_CHANGED);
            PhotoSyncManager.getInstance().onSyncDataChanged();
        } else if (homeDataUpdated || userDataUpdated) {
            // Send out an event making sure that the UI gets refreshed from the latest data
            EventBus.getInstance().postKey(AppEvent.FORCE_UI_REFRESH);
        }

        return false;
    }

    /**
     * A user who is not logged in has only local state, so it is cleared and success is reported
     * without a request. Otherwise an identity id is needed, and the shared syncInProgress flag
     * keeps a reset from overlapping a sync.
     */
    public void reset(final SyncCallback callback) {
        final SyncCallback nonNullCallback = callback != null ? callback : getDefaultCallback();

        if (!loggedIn) {
            // Uh, we have to be logged in to be able to reset!
            clearState();
            nonNullCallback.onSuccess();
            return;
        }

        String tempCognitoId = null;
        try {
            tempCognitoId = CloudAuthManager.getInstance().getGoogleCredentialsProvider().getIdentityId();
        } catch (Exception ignored) {
        }
        
        if (tempCognitoId == null) {
            // Error getting user id.  Try again later...
            nonNullCallback.onSkipped();
            return;
        }
        synchronized (lock) {
            if (syncInProgress) {
                // Sync is already running
            	nonNullCallback.onSkipped();
            	return;
            }
        	syncInProgress = true;
        }
        
        final String finalIdentityId = tempCognitoId;
        final String resetData = buildResetData();
      	Logger.log("--=====================--");
        Logger.log("--== EXECUTING RESET ==--");
        Logger.log("--=====================--");

        try {
            JSONObject postData = new JSONObject();
            postData.put("id", finalIdentityId);

            postData.put("doReset", true);
            postData.put("resetData", resetData);
            postData.put("appVersionCode", 1257);
            postData.put("appVersionName", "1.9.57");

            SecureTokenManager tman = new SecureTokenManager(ActivityMain.getCurrentContext(), HttpMethod.POST);
            tman.setUrl(System.getProperty("cloud.base.url", "https://sync-api.example") + "/prod/resetdata");
            tman.setTokenJson(postData);
            // Completion goes through notifyResetFinished, which clears syncInProgress on the main
            // thread.
            tman.refreshAsync((result) -> notifyResetFinished(nonNullCallback, result));
        } catch (Exception initException) {
            initException.printStackTrace();
            // Releasing syncInProgress here keeps a failed send from blocking later syncs and
            // resets.
            nonNullCallback.onFailure();
            synchronized (lock) {
                syncInProgress = false;
            }
        }
    }

    public void sync() {
        sync(null, false);
    }

    /**
     * Checks run in order: logged in, identity available, requested or forced, then not busy and
     * no stashed response. The payloads, the cleared request flag and identityId are all set under
     * the lock, so a concurrent requestSync() is either included or kept for the next sync.
     */
    public void sync(final SyncCallback callback, boolean force) {
        final SyncCallback nonNullCallback = callback != null ? callback : getDefaultCallback();
        
        if (!loggedIn) {
            nonNullCallback.onSkipped();
            return;
        }

        String tempCognitoId = null;
        try {
            tempCognitoId = CloudAuthManager.getInstance().getGoogleCredentialsProvider().getIdentityId();
        } catch (Exception ignored) {
        }
        
        if (tempCognitoId == null) {
            // Error getting user id.  Try again later...
            nonNullCallback.onSkipped();
            // lastError is set after onSkipped runs, so the callback still sees the previous
            // value.
            lastError = ErrorCode.Sync_LoginError;
            return;
        }

        final String localSnapshot;
        final String syncData;
        final boolean syncingWasRequested;
        synchronized (lock) {
        	if (syncRequested == false && !force) {
        		nonNullCallback.onSkipped();
        		return;
        	}
            if (syncInProgress || pendingSyncData != null) {
                // Sync is already running or a stashed response is waiting
            	nonNullCallback.onSkipped();
            	return;
            }
            syncInProgress = true;
            // The snapshot is taken before buildSyncData() overwrites lastSentUserData and
            // lastSentHomeData, and holds the last accepted state, not the new payload.
            localSnapshot = buildLocalSnapshot();
            syncData = buildSyncData();
            syncingWasRequested = syncRequested;
            syncRequested = false;
        	identityId = tempCognitoId;
        }
      	Logger.log("--====================--");
        Logger.log("--== EXECUTING SYNC ==--");
        Logger.log("--====================--");
        
        try {
            JSONObject postData = new JSONObject();
            postData.put("id", tempCognitoId);
            // syncData and lastSyncData go in as strings nested in the outer JSON; both are left
            // out when buildSyncData() returned null.
            if (syncData != null) {
                postData.put("syncData", syncData);
                if (localSnapshot != null) {
                    postData.put("lastSyncData", localSnapshot);
                }
            }
            postData.put("appVersionCode", 1257);
            postData.put("appVersionName", "1.9.57");

            SecureTokenManager tman = new SecureTokenManager(ActivityMain.getCurrentContext(), HttpMethod.POST);
            tman.setUrl(System.getProperty("cloud.base.url", "https://sync-api.example") + "/prod/syncdata");
            tman.setTokenJson(postData);
            tman.refreshAsync((result) -> notifySyncFinished(nonNullCallback, result));
        } catch (Exception initException) {
            initException.printStackTrace();
            nonNullCallback.onFailure();
            lastError = ErrorCode.Sync_Unknown;
            synchronized (lock) {
                syncInProgress = false;
                syncRequested = syncingWasRequested;
            }
        }
    }

    public void syncForced(boolean force) {
        sync(null, force);
    }

    /**
     * Only marks a sync as wanted; nothing is sent until sync() or syncForced() runs.
     */
    public void requestSync()
    {
        synchronized(lock) {
            syncRequested = true;
        }
    }

    // Events are inspected but never consumed
    @Override
    public boolean accept(Event2 event) {
        AppEvent appEvent = (AppEvent) event.getParamOfType(AppEvent.class);
        return false;
    }

    /**
     * Only onError acts: it shows a toast, drops any stashed response, signs out of
     * CloudAuthManager and persists loggedIn false, so later syncs skip until the user logs in
     * again.
     */
    public SyncCallback getDefaultCallback() {
        if (defaultCallback == null) {
            defaultCallback = new SyncCallback() {
                @Override public void onSuccess() { }
                @Override public void onFailure() { }
                @Override public void onSkipped() { }
                @Override public void onError(SyncError error) {
                    ToastUtils.showToast(AppUtils.getAppString(R.string.sync_error_toast), Toast.LENGTH_LONG);
                    clearPendingSyncData();
                    CloudAuthManager.getInstance().signOut();
                    setLoggedIn(false);
                }
            };
        }
        return defaultCallback;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public ErrorCode getLastError() {
    	return lastError;
    }

    /**
     * Zero until a response has been applied, and again after clearState().
     */
    public long getLastSyncTimestamp() { return lastSyncTimestamp; }

    /**
     * Passed to SyncCallback.onError; onSyncResponse reports PairingIdMismatch for a stashed
     * resync and SyncDataCorrupt when applying the response threw.
     */
    public enum SyncError {

    	CognitoIdMismatch,

    	/**
    	 * The server required a resync, so the response was stashed instead of applied
    	 */
    	PairingIdMismatch,

    	/**
    	 * We sent a sync request but the data that came back could not be applied
    	 */
    	SyncDataCorrupt,
    }
}
