package com.miraro.connected.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.colors.CloudProvider;
import app.eventbus.EventBus;
import app.events.AppEvent;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Box;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;
import com.cloudrail.si.services.LocalFolderStorage;
import com.cloudrail.si.services.OneDrive;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.Home;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the custom home and product photos in the user's cloud storage. The chosen service is the
 * user setting PHOTO_SYNC_SERVICE_TYPE, so it travels with the home sync; the login session stays
 * on this phone. Uploads and remote deletes wait in queues until the service is logged in; photos
 * missing on this phone are downloaded on launch and after each home sync.
 */
public class PhotoSyncManager {

    private static final String PREFS = "PHOTO_SYNC";
    private static final String KEY_SESSION = "SESSION";
    private static final String KEY_LOGGED_IN = "LOGGED_IN";
    private static final String KEY_DONT_REMIND = "DONT_REMIND_ME";
    private static final String FOLDER = "/photos";

    private static PhotoSyncManager instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> uploadQueue = new LinkedHashSet<>();
    private final Set<String> deleteQueue = new LinkedHashSet<>();

    private CloudStorage service;
    private CloudProvider serviceType = CloudProvider.None;
    private boolean configured;
    private volatile boolean loggedIn;
    private String userLogin;

    private PhotoSyncManager() {
    }

    public static synchronized PhotoSyncManager getInstance() {
        if (instance == null) {
            instance = new PhotoSyncManager();
        }
        return instance;
    }

    /**
     * Restores the session of the selected service saved on this phone.
     */
    public void initServices() {
        configured = true;
        CloudProvider selected = getSelectedServiceType();
        if (selected == CloudProvider.None || !PreferenceStore.getBoolean(PREFS, KEY_LOGGED_IN, false)) {
            return;
        }
        worker.execute(() -> {
            try {
                CloudStorage restored = createService(selected);
                restored.loadAsString(PreferenceStore.getString(PREFS, KEY_SESSION, null));
                String login = restored.getUserLogin();
                synchronized (this) {
                    service = restored;
                    serviceType = selected;
                    userLogin = login;
                    loggedIn = true;
                }
                processQueues();
            } catch (Exception e) {
                Logger.logError("Photo sync session could not be restored", e);
                PreferenceStore.putBoolean(PREFS, KEY_LOGGED_IN, false);
            }
        });
    }

    /**
     * Logs in to the provider in the background. Success posts PHOTO_SYNC_LOGGED_IN_OR_OUT and
     * a failure PHOTO_SYNC_CANCELED_LOGIN.
     */
    public void startLogin(final CloudProvider provider) {
        if (provider == null || provider == CloudProvider.None) {
            EventBus.getInstance().postKey(AppEvent.PHOTO_SYNC_CANCELED_LOGIN);
            return;
        }
        worker.execute(() -> {
            try {
                CloudStorage storage = createService(provider);
                storage.login();
                String login = storage.getUserLogin();
                PreferenceStore.putString(PREFS, KEY_SESSION, storage.saveAsString());
                PreferenceStore.putBoolean(PREFS, KEY_LOGGED_IN, true);
                DeviceRegistry.getInstance().setSetting("PHOTO_SYNC_SERVICE_TYPE", provider.ordinal());
                synchronized (this) {
                    service = storage;
                    serviceType = provider;
                    userLogin = login;
                    loggedIn = true;
                }
                EventBus.getInstance().postKey(AppEvent.PHOTO_SYNC_LOGGED_IN_OR_OUT);
                processQueues();
                downloadMissingPhotos();
            } catch (Exception e) {
                Logger.logError("Photo sync login failed", e);
                EventBus.getInstance().postKey(AppEvent.PHOTO_SYNC_CANCELED_LOGIN);
            }
        });
    }

    /**
     * Ends the session on this phone. notify posts PHOTO_SYNC_LOGGED_IN_OR_OUT.
     */
    public void logout(final boolean notify) {
        final CloudStorage storage;
        synchronized (this) {
            storage = service;
            service = null;
            loggedIn = false;
            userLogin = null;
            serviceType = CloudProvider.None;
            uploadQueue.clear();
            deleteQueue.clear();
        }
        PreferenceStore.putBoolean(PREFS, KEY_LOGGED_IN, false);
        PreferenceStore.putString(PREFS, KEY_SESSION, null);
        if (storage != null) {
            worker.execute(() -> {
                try {
                    storage.logout();
                } catch (Exception e) {
                    Logger.logError("Photo sync logout failed", e);
                }
            });
        }
        if (notify) {
            EventBus.getInstance().postKey(AppEvent.PHOTO_SYNC_LOGGED_IN_OR_OUT);
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * True when a service is chosen for the home, on this phone or on another one.
     */
    public boolean hasService() {
        return getSelectedServiceType() != CloudProvider.None;
    }

    public boolean shouldPromptLogin() {
        return !loggedIn && !isDontRemindMe();
    }

    public void dismissReminder() {
        PreferenceStore.putBoolean(PREFS, KEY_DONT_REMIND, true);
    }

    public boolean isDontRemindMe() {
        return PreferenceStore.getBoolean(PREFS, KEY_DONT_REMIND, false);
    }

    public void syncOnLaunch() {
        // Checked on the worker, after the session initServices restores there.
        worker.execute(() -> {
            if (!loggedIn) {
                return;
            }
            processQueues();
            downloadMissingPhotos();
        });
    }

    /**
     * The home data changed through a sync: photos set on another phone are fetched.
     */
    public void onSyncDataChanged() {
        syncOnLaunch();
    }

    public CloudProvider getSelectedServiceType() {
        Object value = DeviceRegistry.getInstance().getSetting(DeviceRegistry.SettingKey.PhotoSyncServiceType);
        if (value instanceof Number) {
            return CloudProvider.fromIndex(((Number) value).intValue());
        }
        if (value instanceof String) {
            try {
                return CloudProvider.fromIndex(Integer.parseInt((String) value));
            } catch (NumberFormatException e) {
                return CloudProvider.None;
            }
        }
        return CloudProvider.None;
    }

    public CloudProvider getCloudProvider() {
        return loggedIn ? serviceType : getSelectedServiceType();
    }

    public String getServiceName() {
        return getServiceNameFor(getCloudProvider());
    }

    public String getServiceNameFor(CloudProvider provider) {
        return provider.toString();
    }

    public int getLogoResource() {
        return getLogoResourceFor(getCloudProvider());
    }

    public int getLogoResourceFor(CloudProvider provider) {
        switch (provider) {
            case GoogleDrive:
                return R.drawable.photo_sync_google_drive;
            case Dropbox:
                return R.drawable.photo_sync_dropbox;
            case OneDrive:
                return R.drawable.photo_sync_one_drive;
            case Box:
                return R.drawable.photo_sync_box;
            default:
                return 0;
        }
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void queuePhotoUpload(AbstractDevice device) {
        queueUpload(device.getRectangleImageName());
    }

    public void queueHomePhotoUpload(Home home) {
        queueUpload(home.getPhotoKey());
    }

    public void queueRemoteDelete(String name) {
        synchronized (this) {
            uploadQueue.remove(name);
            deleteQueue.add(name);
        }
        worker.execute(this::processQueues);
    }

    private void queueUpload(String name) {
        synchronized (this) {
            deleteQueue.remove(name);
            uploadQueue.add(name);
        }
        worker.execute(this::processQueues);
    }

    private CloudStorage createService(CloudProvider provider) {
        Context context = ActivityMain.getCurrentContext();
        // The system property cloud.storage.local keeps each service's photos in a local folder instead.
        if (Boolean.getBoolean("cloud.storage.local")) {
            return new LocalFolderStorage(context, provider.name());
        }
        switch (provider) {
            case GoogleDrive:
                // Google returns to ActivityMain, which hands the response to CloudRail.
                GoogleDrive drive = new GoogleDrive(context, "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com", "",
                        "com.miraro.connected:/oauth2redirect", "state");
                drive.useAdvancedAuthentication();
                return drive;
            case Dropbox:
                return new Dropbox(context, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            case OneDrive:
                return new OneDrive(context, "YOUR_ONEDRIVE_CLIENT_ID", "YOUR_ONEDRIVE_CLIENT_SECRET");
            case Box:
                return new Box(context, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET");
            default:
                throw new IllegalArgumentException("No photo sync service: " + provider);
        }
    }

    /**
     * Runs on the worker. Entries that fail stay queued for the next run.
     */
    private void processQueues() {
        CloudStorage storage;
        String[] uploads;
        String[] deletes;
        synchronized (this) {
            if (!loggedIn || service == null) {
                return;
            }
            storage = service;
            uploads = uploadQueue.toArray(new String[0]);
            deletes = deleteQueue.toArray(new String[0]);
        }
        Context context = ActivityMain.getCurrentContext();
        for (String name : uploads) {
            File file = new File(context.getFilesDir(), name);
            try {
                if (file.exists()) {
                    if (!storage.exists(FOLDER)) {
                        storage.createFolder(FOLDER);
                    }
                    try (InputStream in = new FileInputStream(file)) {
                        storage.upload(FOLDER + "/" + name, in, file.length(), true);
                    }
                }
                synchronized (this) {
                    uploadQueue.remove(name);
                }
            } catch (Exception e) {
                Logger.logError("Photo upload failed: " + name, e);
            }
        }
        for (String name : deletes) {
            try {
                if (storage.exists(FOLDER + "/" + name)) {
                    storage.delete(FOLDER + "/" + name);
                }
                synchronized (this) {
                    deleteQueue.remove(name);
                }
            } catch (Exception e) {
                Logger.logError("Photo delete failed: " + name, e);
            }
        }
    }

    /**
     * Runs on the worker: each custom photo of the current home that this phone lacks is fetched
     * from the cloud, and the owner shows it.
     */
    private void downloadMissingPhotos() {
        CloudStorage storage = service;
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        if (!loggedIn || storage == null || home == null) {
            return;
        }
        if (download(storage, home.getPhotoKey())) {
            mainHandler.post(home::clearPhoto);
        }
        for (AbstractDevice device : home.devicesList()) {
            String id = device.getRectangleImageId();
            if ((id == null || id.isEmpty()) && download(storage, device.getRectangleImageName())) {
                mainHandler.post(() -> device.setRectangleImageId(id));
            }
        }
    }

    private boolean download(CloudStorage storage, String name) {
        if (AppUtils.internalFileExists(name)) {
            return false;
        }
        try {
            String path = FOLDER + "/" + name;
            if (!storage.exists(path)) {
                return false;
            }
            try (InputStream in = storage.download(path)) {
                return AppUtils.saveStreamAsImage(name, in);
            }
        } catch (Exception e) {
            Logger.logError("Photo download failed: " + name, e);
            return false;
        }
    }
}
