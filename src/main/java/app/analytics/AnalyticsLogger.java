/*
 * Static helpers that gather statistics about the app and the current home. The count helpers
 * write home-size counts into the SHARED_PREFS_ANALYTICS preference store, and readAhmCounts later
 * reads them back into one map. The log methods each build a small string-keyed map about
 * products, firmware, errors, reachability or the phone hardware. reportAhmCounts ties the count
 * helpers together: it saves four counts in one TaskManager task and passes readAhmCounts as the
 * chained step. The home-assistants flag kept by saveHomeAssistantsEnabled is read alongside the
 * counts. The class has no instance state; all shared data lives in the preference store.
 */
package app.analytics;

import android.os.Build;
import android.view.View;

import app.colors.ErrorCode;
import app.colors.ProductType;
import c.i.a.async.TaskManager;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.instant_switch.ProductContext;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.PreferenceEdit;
import com.miraro.connected.utilities.PreferenceStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class AnalyticsLogger {
    //prefs for logging home size.
    private static final String SHARED_PREFS_ANALYTICS = "SHARED_PREFS_ANALYTICS";

    /**
     * Each key names both a preference entry and the matching map key in readAhmCounts. The counts
     * themselves come from DeviceRegistry's current home only.
     */
    public static final String AHM_DEVICES_CNT_ALL_HMS = "AHM_DEVICES_CNT_ALL_HMS";
    public static final String AHM_ROOMS_CNT_ALL_HMS = "AHM_ROOMS_CNT_ALL_HMS";
    public static final String AHM_GROUPS_CNT_ALL_HMS = "AHM_GROUPS_CNT_ALL_HMS";
    public static final String AHM_SCHEDLS_CNT_ALL_HMS = "AHM_SCHEDLS_CNT_ALL_HMS";
    public static final String AHM_HOME_ASSISTANTS_ENABLED = "AHM_HOME_ASSISTANTS_ENABLED";

    public static void trackViewShown(View view) {
    }

    public static void trackScreenOpen() {
    }

    public static void trackAppStart() {
    }

    public static void trackAppStop() {
    }

    public static void trackClick() {
    }

    public static void trackPairingStart() {
    }

    public static void trackPairingEnd() {
    }

    public static void trackDeviceAdded() {
    }

    public static void trackDeviceRemoved() {
    }

    public static void trackRefresh() {
    }
    public static void trackSwipe() {
    }

    public static void trackLogin() {
    }
    public static void trackLogout() {
    }

    public static void trackBack() {
    }

    public static void trackSearchText(String query) {
    }

    public static void trackFilter() {
    }

    public static void trackError() {
    }
    public static void trackTimeout() {
    }
    public static void trackRetry() {
    }
    public static void trackUpdate() {
    }
    public static void trackDone() {
    }

    public static void trackSetupStep(ErrorCode ec, SetupFlow.SetupState step, ProductContext productContext) {
    }

    /**
     * Stored as a boolean here; readAhmCounts turns it into 1 or 0 and uses 0 when it was never
     * saved.
     */
    public static void saveHomeAssistantsEnabled(boolean enabled) {
        PreferenceStore.putBoolean(SHARED_PREFS_ANALYTICS, AHM_HOME_ASSISTANTS_ENABLED, enabled);
    }

    public static void reportAhmCounts() {
        // The first lambda writes four counts and readAhmCounts is passed as the chained second
        // step. The home-assistants flag is not refreshed here, so it reflects the last
        // saveHomeAssistantsEnabled call.
        TaskManager.getInstance().executeChained(() -> {
                    saveDevicesCountAll();
                    saveRoomsCountAll();
                    saveGroupsCountAll();
                    saveSchedulesCountAll();
                }, AnalyticsLogger::readAhmCounts
        );
    }

    public static void saveGroupsCountAll() {
        // Counts the groups returned for GroupType.CustomGroup; rooms are counted under their own
        // key by saveRoomsCountAll.
        PreferenceStore.putInt(SHARED_PREFS_ANALYTICS, AHM_GROUPS_CNT_ALL_HMS, DeviceRegistry.getInstance().getCurrentHome().groupsOfType(GroupType.CustomGroup).size());
    }

    public static void saveDevicesCountAll() {
        PreferenceStore.putInt(SHARED_PREFS_ANALYTICS, AHM_DEVICES_CNT_ALL_HMS, DeviceRegistry.getInstance().getCurrentHome().devicesList().size());
    }

    public static void saveRoomsCountAll() {
        PreferenceStore.putInt(SHARED_PREFS_ANALYTICS, AHM_ROOMS_CNT_ALL_HMS, DeviceRegistry.getInstance().getCurrentHome().groupsOfType(GroupType.Room).size());
    }

    private static void saveSchedulesCountAll() {
        // Schedules are counted as the size of the current home's allEntries list. The method is
        // private, so other callers go through scheduleSchedulesCountSave or reportAhmCounts.
        PreferenceStore.putInt(SHARED_PREFS_ANALYTICS, AHM_SCHEDLS_CNT_ALL_HMS, DeviceRegistry.getInstance().getCurrentHome().allEntries().size());
    }

    //saves the schedules count on a background task.
    public static void scheduleSchedulesCountSave() {
        TaskManager.getInstance().execute(AnalyticsLogger::saveSchedulesCountAll);
    }

    private static void readAhmCounts() {
        // Values are read inside an edit callback that returns EditResult.Abort. Missing keys fall
        // back to 0, so if no save has run yet every value in the map is 0.
        PreferenceStore.edit(SHARED_PREFS_ANALYTICS, prefs -> {
            int numAllDevices = prefs.getInt(AHM_DEVICES_CNT_ALL_HMS, 0);
            int numAllRooms = prefs.getInt(AHM_ROOMS_CNT_ALL_HMS, 0);
            int numAllGroups = prefs.getInt(AHM_GROUPS_CNT_ALL_HMS, 0);
            int numAllSchedules = prefs.getInt(AHM_SCHEDLS_CNT_ALL_HMS, 0);
            // The boolean is turned into 1 or 0 so that all five map values are integers.
            int numAllHas = prefs.getBoolean(AHM_HOME_ASSISTANTS_ENABLED, false) ? 1 : 0;

            Map<String, Object> homeInfoMap = new HashMap<>();
            homeInfoMap.put(AHM_DEVICES_CNT_ALL_HMS, numAllDevices);
            homeInfoMap.put(AHM_ROOMS_CNT_ALL_HMS, numAllRooms);
            homeInfoMap.put(AHM_GROUPS_CNT_ALL_HMS, numAllGroups);
            homeInfoMap.put(AHM_SCHEDLS_CNT_ALL_HMS, numAllSchedules);
            homeInfoMap.put(AHM_HOME_ASSISTANTS_ENABLED, numAllHas);
            return PreferenceEdit.EditResult.Abort;
        });
    }

    public static void logProductFirmware(ProductDevice device) {
        Map<String, Object> logInfo = new HashMap<>(2);
        // Records the product type name with the version from getFirmwareVersion();
        // logProductFirmwareBuild is the variant for a given build.
        logInfo.put("product", device.getProductType().name());
        logInfo.put("fwVersion", device.getFirmwareVersion());
    }

    public static void logDimmerStats() {
        float total = 0f;
        float secondary = 0f;
        // Only Dimmer and WallSwitch connections add to total. For each of them, every secondary
        // status whose switch type is not InstantSwitch adds 1 to secondary, so secondary counts
        // statuses rather than devices.
        for (AbstractDevice d : DeviceRegistry.getInstance().getCurrentHome().devicesList()) {
            if (d.getConnection().getProductType() == ProductType.Dimmer || d.getConnection().getProductType() == ProductType.WallSwitch) {
                total += 1f;
                if (d.getSecondaryPairing() != null) {
                    for (SecondaryStatusFeature.SecondaryStatus s : d.getSecondaryPairing().getSecondaryStatuses()) {
                        if (s.getSwitchType() != ProductType.InstantSwitch) {
                            secondary += 1f;
                        }
                    }
                }
            }
        }
        // Guards the division below: with no matching device, the float 0/0 would give NaN.
        if (total == 0f)
            return;
        Map<String, Object> logInfo = new HashMap<>();
        logInfo.put("total_dimmers_and_inwall", total);
        // Example: total 4 and secondary 3 gives 3*100/4 = 75.0. Total 2 with three qualifying
        // statuses gives 150.0.
        logInfo.put("percentage_secondary_service", secondary * 100f / total);
    }

    public static void logUnreachablePercent() {
        float total = DeviceRegistry.getInstance().getCurrentHome().devicesList().size();
        if (total == 0f)
            return;
        // The int size was widened to float above, so this is a float percentage. Example: 2
        // unreachable of 8 devices gives 2*100/8 = 25.0.
        float unreachable = DeviceRegistry.getInstance().getCurrentHome().countUnreachable() * 100f / total;
        Map<String, Object> logInfo = new HashMap<>();
        logInfo.put("total_products", total);
        logInfo.put("percent_unreachable", unreachable);
    }

    public static void logProductReachability(ProductDevice device) {
        // Recorded as 1 only when both isReachable and isEffectivelyReachable hold.
        int reachable = device.isReachable() && device.isReachableWithGrace() ? 1 : 0;
        Map<String, Object> logInfo = new HashMap<>();
        logInfo.put("product", device.getProductType().name());
        logInfo.put("transport", device.getTransportType().name());
        // Stored as the int 1 or 0, whereas logIsHome and logOnOff store their booleans as
        // strings.
        logInfo.put("reachable", reachable);
    }

    public static void logIpFirmware(String name, String version) {
        int count = 2;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("ip", name);
        logInfo.put("firmware", version);
    }

    public static void logDeviceInfo() {
        int count = 4;
        Map<String, Object> logInfo = new HashMap<>(count);
        // The Build fields describe the phone the app runs on, not a connected product.
        logInfo.put("manufacturer", Build.MANUFACTURER);
        logInfo.put("product", Build.PRODUCT);
        logInfo.put("device", Build.DEVICE);
        logInfo.put("model", Build.MODEL);
    }

    public static void logFilterBy(String filterBy) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("filterBy", filterBy);
    }

    public static void logDeviceTypeFailure(ErrorCode errorCode, ProductDevice device) {
        int count = 3;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("name", errorCode.name());
        // The display code is stored as a string. deviceType is added only when a device is
        // passed, so a null device yields two entries.
        logInfo.put("code", String.valueOf(errorCode.getDisplayCode()));
        if (null != device)
            logInfo.put("deviceType", device.getProductType().name());
    }

    public static void logProductTransport(ProductDevice device) {
        int count = 2;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getProductType().name());
        logInfo.put("transport", device.getTransportType().name());
    }

    public static void logDeviceOpened(AbstractDevice device) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        // An AbstractDevice is described by getModel(), whereas the ProductDevice helpers use
        // getProductType().
        logInfo.put("product", device.getModel().name());
    }

    public static void logIsHome(boolean isAtHome) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("isHome", String.valueOf(isAtHome));
    }

    public static void logConnectionFailure(ErrorCode errorCode, GoIPPacket.Error goipError) {
        // Pairing failures go entirely to logGoipError, so their map has no name or code entries.
        if (errorCode == ErrorCode.ConnectionFail_PAIRING_FAILED) {
            logGoipError(goipError);
        } else {
            int count = 5;
            Map<String, Object> logInfo = new HashMap<>(count);
            logInfo.put("name", errorCode.name());
            logInfo.put("code", String.valueOf(errorCode.getDisplayCode()));
            // A null goipError is written as "<null>" with code "-1", and the unknown code goes
            // under goipUnkownCode. logGoipError writes "null" and uses goipUnknownCode, so the
            // two paths use different placeholders and keys.
            logInfo.put("goipError", null == goipError ? "<null>" : goipError.name());
            logInfo.put("goipCode", String.valueOf(null == goipError ? -1 : goipError.getCode()));
            // The equality test is false for null, so getUnknownCode is reached only on a real
            // UNKNOWN_ERROR.
            if (goipError == GoIPPacket.Error.UNKNOWN_ERROR) {
                logInfo.put("goipUnkownCode", String.valueOf(goipError.getUnknownCode()));
            }
        }
    }

    public static void logProductType(ProductDevice device) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getProductType().name());
    }

    public static void logSwitchProduct(AbstractDevice device) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getModel().name());
    }

    public static void logOnOff(boolean on) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("on", String.valueOf(on));
    }

    public static void logProductFirmwareBuild(ProductDevice device, ProductDevice.FirmwareBuild firmwareBuild) {
        int count = 2;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getProductType().name());
        // The version is looked up for the given build, and isExternal records which build it was.
        logInfo.put("fwVersion", device.getFirmwareVersionFor(firmwareBuild));
        logInfo.put("isExternal", String.valueOf(firmwareBuild.isExternal()));
    }

    public static void logProductOpened(ProductDevice device) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getProductType().name());
    }

    public static void logProductClosed(ProductDevice device) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getProductType().name());
    }

    public static void logProductChanged(ProductDevice device) {
        int count = 1;
        Map<String, Object> logInfo = new HashMap<>(count);
        logInfo.put("product", device.getProductType().name());
    }

    public static void logGoipError(GoIPPacket.Error goipError) {
        int count = 3;
        Map<String, Object> logInfo = new HashMap<>(count);
        // A null error is written as "null" with code "-1"; the UNKNOWN_ERROR check below then
        // fails, so getUnknownCode is not called on null.
        logInfo.put("goipError", null == goipError ? "null" : goipError.name());
        logInfo.put("goipCode", String.valueOf(null == goipError ? -1 : goipError.getCode()));
        if (goipError == GoIPPacket.Error.UNKNOWN_ERROR) {
            logInfo.put("goipUnknownCode", String.valueOf(goipError.getUnknownCode()));
        }
    }

    public static void logExceptionDetails(Class exceptionClass, String message, int lineNumber) {
        int count = 3;
        Map<String, Object> logInfo = new HashMap<>(count);
        // Only the simple class name is kept, e.g. IOException rather than java.io.IOException.
        // The line number comes from the caller, not from a stack trace.
        logInfo.put("Exception Class", exceptionClass.getSimpleName());
        logInfo.put("Exception msg", message);
        logInfo.put("Line Number", String.valueOf(lineNumber));
    }

    public static void logStackTrace(Exception e) {
        int count = 5;
        Map<String, Object> logInfo = new HashMap<>(count);
        // Arrays.toString joins every stack frame into one bracketed, comma-separated string. The
        // Build fields that follow match those of logDeviceInfo.
        logInfo.put("trace", Arrays.toString(e.getStackTrace()));
        logInfo.put("manufacturer", Build.MANUFACTURER);
        logInfo.put("product", Build.PRODUCT);
        logInfo.put("device", Build.DEVICE);
        logInfo.put("model", Build.MODEL);
    }

}
