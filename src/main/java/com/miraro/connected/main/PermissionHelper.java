/*
 * Checks, requests and tracks runtime permissions for location, storage, camera and Bluetooth
 * against the activity that ActivityMain reports as current, and launches settings, camera and
 * gallery screens. A request method either asks the system through requestPermissions or, when
 * that permission's never-ask flag is set, opens the app details settings page with the same
 * request code. onRequestPermissionsResult sets a flag when a denial comes back without a
 * rationale, then posts an EventBus event. onActivityResult handles the return from settings: it
 * clears the flags of anything now granted, shows toasts and posts events. The flags live in the
 * one shared instance, are loaded from preferences when it is built, and are written back by each
 * setter, so both result callbacks must receive the activity's results for the flags and events to
 * stay current.
 */
package com.miraro.connected.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsLogger;
import app.dialog.TwoButtonDialog;
import app.colors.ErrorCode;
import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConnectedPrefs;
import com.miraro.connected.utilities.PreferenceEdit;
import com.miraro.connected.utilities.PreferenceStore;
import com.miraro.connected.utilities.ToastUtils;

import java.io.File;
import java.io.IOException;

/**
 * Singleton holding a "never ask again" flag per permission, persisted under "SETTINGS". Request
 * codes: 1 location, 2 storage, 3 camera, 4 camera and storage, 10 Bluetooth. Code 7 is used for
 * photo capture, and code 6 for picking a photo.
 */
public class PermissionHelper {

    private static PermissionHelper instance;
    private boolean neverAskLocation;
    private boolean neverAskStorage;
    private boolean neverAskCamera;
    private boolean neverAskBluetooth;

    private PermissionHelper() {
        // Loading is requested first, then any permission that is already granted clears its flag.
        // Each clear also schedules a save.
        loadSettingsListener();
        clearGrantedNeverAskFlags();
    }

    /**
     * Starts the settings page with the request code so onActivityResult can pick the matching
     * branch, then shows a dialog carrying the given message string resource.
     */
    private void openAppSettingsForResult(int requestCode, int message) {
        Activity activity = ActivityMain.getCurrentActivity();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
        // The forward transition here is paired with the reverse transition played in
        // onActivityResult.
        activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
        showPermissionDialog(activity.getString(R.string.grant_permission), activity.getString(message));
    }

    private void loadSettingsListener() {
        PreferenceStore.edit("SETTINGS", this::loadNeverAskFlags);
    }

    private PreferenceEdit.EditResult loadNeverAskFlags(final ConnectedPrefs settings) {
        neverAskLocation = settings.getBoolean("NEVER_ASK_AGAIN_LOCATION_PERMISSION", false);
        neverAskStorage = settings.getBoolean("NEVER_ASK_AGAIN_STORAGE_PERMISSION", false);
        neverAskCamera = settings.getBoolean("NEVER_ASK_AGAIN_CAMERA_PERMISSION", false);
        neverAskBluetooth = settings.getBoolean("NEVER_ASK_AGAIN_BLUETOOTH_PERMISSION", false);
        // Returns Abort rather than Commit because this pass only reads values.
        return PreferenceEdit.EditResult.Abort;
    }

    private PreferenceEdit.EditResult saveNeverAskFlags(final ConnectedPrefs settings) {
        // Every save writes all four flags, not only the one that changed.
        settings.putBoolean("NEVER_ASK_AGAIN_LOCATION_PERMISSION", neverAskLocation);
        settings.putBoolean("NEVER_ASK_AGAIN_STORAGE_PERMISSION", neverAskStorage);
        settings.putBoolean("NEVER_ASK_AGAIN_CAMERA_PERMISSION", neverAskCamera);
        settings.putBoolean("NEVER_ASK_AGAIN_BLUETOOTH_PERMISSION", neverAskBluetooth);
        return PreferenceEdit.EditResult.Commit;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLegacyLocationPermission() {
        Activity activity = ActivityMain.getCurrentActivity();
        // Used below S, where only fine location is requested. When it is already granted, nothing
        // happens.
        if (isNeverAskLocation()) {
            openAppSettingsForResult(1, R.string.grant_location_permission_toast);
        } else if (!isLocationGranted()) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }


    private void showPermissionDialog(String title, String message) {
        Context context = ActivityMain.getCurrentContext();
        new TwoButtonDialog(context, title, message, view -> {

        }, null);
    }

    private void saveSettingsAsync() {
        PreferenceStore.edit("SETTINGS", this::saveNeverAskFlags);
    }

    /**
     * Each setter persists right away through saveSettingsAsync, so the in-memory flag and the
     * stored value move together.
     */
    private void setNeverAskBluetooth(boolean neverAskBluetooth) {
        this.neverAskBluetooth = neverAskBluetooth;
        saveSettingsAsync();
    }

    private void setNeverAskCamera(boolean neverAskCamera) {
        this.neverAskCamera = neverAskCamera;
        saveSettingsAsync();
    }

    private void setNeverAskLocation(boolean neverAskLocation) {
        this.neverAskLocation = neverAskLocation;
        saveSettingsAsync();
    }

    private void setNeverAskStorage(boolean neverAskStorage) {
        this.neverAskStorage = neverAskStorage;
        saveSettingsAsync();
    }

    /**
     * Only clears flags and never sets them, so a flag stays true while its permission is still
     * denied. Up to four separate saves can be scheduled from one call.
     */
    private void clearGrantedNeverAskFlags() {
        if (isLocationGranted()) {
            setNeverAskLocation(false);
        }
        if (isStorageGranted()) {
            setNeverAskStorage(false);
        }
        if (isCameraGranted()) {
            setNeverAskCamera(false);
        }
        if (isBluetoothGranted()) {
            setNeverAskBluetooth(false);
        }
    }

    public static PermissionHelper getInstance() {
        // Created on the first call, and every later call returns that same object, which is why
        // code below can call getInstance() and this interchangeably.
        if (instance == null)
            instance = new PermissionHelper();
        return instance;
    }

    private boolean isNeverAskBluetooth() {
        return neverAskBluetooth;
    }

    private boolean isNeverAskCamera() {
        return neverAskCamera;
    }

    private boolean isNeverAskLocation() {
        return neverAskLocation;
    }

    private boolean isNeverAskStorage() {
        return neverAskStorage;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraAndStoragePermissions() {
        Activity activity = ActivityMain.getCurrentActivity();
        // Never-ask flags win over any system request. For example, with the camera flag set and
        // storage merely ungranted, only the camera settings page (code 3) opens and storage is
        // not requested this time.
        if (isNeverAskStorage() && isNeverAskCamera()) {
            openAppSettingsForResult(4, R.string.grant_camera_and_storage_permission_toast);
        } else if (isNeverAskCamera()) {
            openAppSettingsForResult(3, R.string.grant_camera_permission_toast);
        } else if (isNeverAskStorage()) {
            openAppSettingsForResult(2, R.string.grant_storage_permission_toast);
        } else if (!isStorageGranted() && !isCameraGranted()) {
            // Camera sits at index 0 and storage at index 1, which is the order the code 4 result
            // handling relies on.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        } else if (!isCameraGranted()) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        } else if (!isStorageGranted()) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        Activity activity = ActivityMain.getCurrentActivity();
        if (isNeverAskStorage()) {
            openAppSettingsForResult(2, R.string.grant_storage_permission_toast);
        } else if (!isStorageGranted()) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    private boolean hasCamera() {
        Context context = ActivityMain.getCurrentContext();
        // FEATURE_CAMERA_ANY is true for any front, back or external camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @TargetApi(Build.VERSION_CODES.S)
    public void requestLocationPermission() {
        Activity activity = ActivityMain.getCurrentActivity();
        if (isNeverAskLocation()) {
            openAppSettingsForResult(1, R.string.grant_location_permission_toast);
        } else if (!isLocationGranted()) {
            // Fine location comes first and coarse second, matching the indexes the result handler
            // reads on S and later.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs first, so a permission granted on the settings page clears its flag before the
        // checks below.
        clearGrantedNeverAskFlags();
        ActivityMain.getCurrentActivity().overridePendingTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
        // Code 1 is also the code used by openLocationSettings, so returning from the location
        // services screen takes this branch as well. Codes with no branch, such as 0, 4, 6 and 7,
        // only get the flag clearing and the animation.
        if (requestCode == 1) {
            if (isLocationGranted()) {
                ToastUtils.showToastResource(R.string.location_permission_granted, Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToastResource(R.string.location_permission_not_granted, Toast.LENGTH_SHORT);
            }
            EventBus.getInstance().postKey(AppEvent.LOCATION_PERMISSION_CHANGED);
        } else if (requestCode ==  2) {
            EventBus.getInstance().postKey(AppEvent.STORAGE_PERMISSION_CHANGED);
        } else if (requestCode == 3) {
            EventBus.getInstance().postKey(AppEvent.CAMERA_PERMISSION_CHANGED);
        } else if(requestCode == 9) {
            EventBus.getInstance().postKey(AppEvent.WIFI_NETWORK_CHANGED);
        } else if (requestCode == 10) {
            if (isBluetoothGranted()) {
                ToastUtils.showToastResource(R.string.bluetooth_permission_granted, Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToastResource(R.string.bluetooth_permission_not_granted, Toast.LENGTH_SHORT);
            }
            EventBus.getInstance().postKey(AppEvent.BLUETOOTH_PERMISSION_CHANGED);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = ActivityMain.getCurrentActivity();
        // An empty permissions array ends handling here with no flag change and no event.
        if (permissions.length == 0)
            return;
        if (requestCode == 1) {
            // On S and later this check passes with coarse location alone.
            if (isLocationGranted()) {
                ToastUtils.showToastResource(R.string.location_permission_granted, Toast.LENGTH_SHORT);
            } else {
                showPermissionDialog(activity.getString(R.string.permission_denied), activity.getString(R.string.location_permission_not_granted));
                boolean shouldShow;
                // On S and later two results arrive, fine at index 0 and coarse at index 1. Any
                // grant pattern other than the two listed reads the rationale answer for coarse.
                if (isSOrLater()) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        shouldShow = activity.shouldShowRequestPermissionRationale(permissions[1]);
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        shouldShow = activity.shouldShowRequestPermissionRationale(permissions[0]);
                    } else {
                        shouldShow = activity.shouldShowRequestPermissionRationale(permissions[1]);
                    }
                } else {
                    // Below S only fine location was requested, so it is the single entry at index
                    // 0.
                    shouldShow = activity.shouldShowRequestPermissionRationale(permissions[0]);
                }
                // A denial with no rationale to show means the system dialog will not appear
                // again, so the flag sends later requests to the settings page.
                if (!shouldShow)
                    setNeverAskLocation(true);
            }
            EventBus.getInstance().postKey(AppEvent.LOCATION_PERMISSION_CHANGED);
        } else if (requestCode == 2) {
            // On Q and later isStorageGranted is always true, so this branch sets no flag there.
            if (!isStorageGranted()) {
                if (!activity.shouldShowRequestPermissionRationale(permissions[0])) {
                    setNeverAskStorage(true);
                }
            }
            EventBus.getInstance().postKey(AppEvent.STORAGE_PERMISSION_CHANGED);
        } else if (requestCode == 3) {
            if (!isCameraGranted()) {
                if (!activity.shouldShowRequestPermissionRationale(permissions[0])) {
                    setNeverAskCamera(true);
                }
            }
            EventBus.getInstance().postKey(AppEvent.CAMERA_PERMISSION_CHANGED);
        } else if (requestCode == 4) {
            // Results are read by index in the order the request used: camera at 0, storage at 1.
            if (!isCameraGranted()) {
                if (!activity.shouldShowRequestPermissionRationale(permissions[0])) {
                    setNeverAskCamera(true);
                }
            }
            if (!isStorageGranted()) {
                if (!activity.shouldShowRequestPermissionRationale(permissions[1])) {
                    setNeverAskStorage(true);
                }
            }
            // Both granted posts the combined event and one granted posts that permission's event.
            // Both denied posts no event at all.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getInstance().postKey(AppEvent.CAMERA_AND_STORAGE_PERMISSION_CHANGED);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getInstance().postKey(AppEvent.CAMERA_PERMISSION_CHANGED);
            } else if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getInstance().postKey(AppEvent.STORAGE_PERMISSION_CHANGED);
            }
        } else if (requestCode == 10) {
            if (isBluetoothGranted()) {
                ToastUtils.showToastResource(R.string.bluetooth_permission_granted, Toast.LENGTH_SHORT);
            } else {
                showPermissionDialog(activity.getString(R.string.permission_denied), activity.getString(R.string.bluetooth_permission_not_granted));
                // Only the rationale for the first requested permission, BLUETOOTH_SCAN, decides
                // whether the flag is set.
                if (!activity.shouldShowRequestPermissionRationale(permissions[0]))
                    setNeverAskBluetooth(true);
            }
            EventBus.getInstance().postKey(AppEvent.BLUETOOTH_PERMISSION_CHANGED);
        }

    }

    /**
     * Request code 0 has no branch in onActivityResult, so the return only clears flags and plays
     * the back animation.
     */
    public void openAppSettings() {
        Activity activity = ActivityMain.getCurrentActivity();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
    }

    /**
     * Also uses code 0, with the same limited handling when the user returns.
     */
    public void openBluetoothSettings() {
        Activity activity = ActivityMain.getCurrentActivity();
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
    }


    /**
     * Returns where the photo will be written, or an empty string whenever no capture was started.
     * The capture itself finishes later under request code 7.
     */
    public String takePhoto() {
        Activity activity = ActivityMain.getCurrentActivity();

        // getInstance() returns this same object, so this is an ordinary hasCamera check.
        if (!getInstance().hasCamera()) {
            String msg = AppUtils.getFormattedString(R.string.EC__PhotoSync_NoCamera, ErrorCode.PhotoSync_NoCamera.getDisplayCode());
            AnalyticsLogger.logDeviceTypeFailure(ErrorCode.PhotoSync_NoCamera, null);
            ToastUtils.showToast(msg, Toast.LENGTH_SHORT);
            return "";
        }

        // Asks for whatever is missing and returns empty, so the caller has to call again once the
        // permission is granted. On Q and later only the camera permission can fail this check.
        if (!isStorageGranted() || !isCameraGranted()) {
            requestCameraAndStoragePermissions();
            return "";
        }

        if (getInstance().isMarshmallowOrLater()) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Creates the MediaStore entry first, so the camera app writes straight into it
            // through EXTRA_OUTPUT.
            Uri fileUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The URI grant flags let the camera app write to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            activity.startActivityForResult(intent, 7);
            activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
            if (isQOrLater()) {
                // On Q and later the caller gets the content URI string; earlier versions get the
                // file path resolved from it.
                return fileUri.toString();
            } else {
                return AppUtils.getRealPathFromUri(fileUri);
            }
        } else {
            try {
                File output = AppUtils.createImageFile();
                String path = output.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Below M a plain file URI is passed, and its absolute path is returned.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
                activity.startActivityForResult(intent, 7);
                activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                return path;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached only when creating the image file threw an IOException.
        return "";
    }

    public void pickPhoto() {
        if (!isStorageGranted()) {
            // With storage missing, the request is made and the picker does not open, so the
            // caller must call again after the grant.
            requestStoragePermission();
        } else {
            try {
                Activity activity = ActivityMain.getCurrentActivity();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                activity.startActivityForResult(intent, 6);
                activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showToast("No Photo Library was found, please try again.", Toast.LENGTH_SHORT);
            }
        }
    }

    public void openLocationSettings() {
        Activity activity = ActivityMain.getCurrentActivity();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Code 1 means the return runs the location branch of onActivityResult, which shows a
        // granted or not-granted toast and posts LOCATION_PERMISSION_CHANGED.
        activity.startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
        ToastUtils.showToastResource(R.string.turn_on_location_services_toast, Toast.LENGTH_LONG);
    }

    @TargetApi(Build.VERSION_CODES.S)
    public void requestBluetoothPermission() {
        Activity activity = ActivityMain.getCurrentActivity();
        if (isNeverAskBluetooth()) {
            openAppSettingsForResult(10, R.string.grant_bluetooth_permission_toast);
        } else if (!isBluetoothGranted()) {
            // SCAN and CONNECT are asked for together under code 10, and the result handler reads
            // index 0 for the rationale.
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 10);
        }
    }

    /**
     * Requests location permission. For S(12) and later: uses requestLocationPermission(), for less uses requestLegacyLocationPermission()
     */
    public void requestLocationPermissionForVersion() {
        if (isSOrLater()) {
            requestLocationPermission();
        } else {
            requestLegacyLocationPermission();
        }
    }

    public boolean isBluetoothGranted() {
        if (!isSOrLater()) return true;  //   isSOrLater() = Build.VERSION.SDK_INT >= 31

        boolean scan = ContextCompat.checkSelfPermission(ActivityMain.getCurrentContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean connect = ContextCompat.checkSelfPermission(ActivityMain.getCurrentContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        // Both permissions are required, so either one missing gives false.
        return scan && connect;
    }

    public boolean isCameraGranted() {
        // Below M permissions are granted at install time, so this is true without a check.
        return (!isMarshmallowOrLater())
                || (isMarshmallowOrLater() && ContextCompat.checkSelfPermission(
                ActivityMain.getCurrentContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isLocationEnabledAndGranted() {
        return isLocationGranted() && isLocationServiceEnabled();
    }

    public boolean isLocationGranted() {
        if (isSOrLater()) {
            boolean fine = ContextCompat.checkSelfPermission(ActivityMain.getCurrentContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(ActivityMain.getCurrentContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // The expression reduces to the coarse result alone. Fine granted with coarse denied
            // gives false, and coarse alone gives true.
            return (fine && coarse) || coarse;
        } else {
            return (!isMarshmallowOrLater())
                || (isMarshmallowOrLater() && ContextCompat.checkSelfPermission(
                ActivityMain.getCurrentContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean isLocationServiceEnabled() {
        // Below M this reports enabled without reading any setting.
        if (!isMarshmallowOrLater())
            return true;
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure.getInt(ActivityMain.getCurrentContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    // a missing setting counts as location off
                }
                // Any location mode other than off, including battery saving, counts as enabled.
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else
                return !TextUtils.isEmpty(Settings.Secure.getString(ActivityMain.getCurrentContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    public boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isStorageGranted() {
        // On Q and later storage counts as granted without checking WRITE_EXTERNAL_STORAGE, and
        // below M it is granted at install time.
        return isQOrLater()
                || (!isMarshmallowOrLater())
                || (isMarshmallowOrLater() && ContextCompat.checkSelfPermission(
                ActivityMain.getCurrentContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public boolean isSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
