/*
 * Holds the app's homes, the current home and a map of user settings in a lazily created
 * singleton, and stores them in the HOME_MANAGER preferences. init registers loadFromStorage,
 * which rebuilds homes from HOME_SET and settings from USER_SETTINGS, and then makes sure at least
 * one home exists. Changes to settings, homes or devices go through scheduleSave, which writes
 * only when data is valid, no load or save is running and no home is batching; each save also
 * requests a sync. The WifiDiagCode setting is handled apart from the map: it is generated and
 * cached on demand.
 */
package com.miraro.connected.device;

import app.events.HomeEvent;
import app.eventbus.EventBus;

import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ConnectedPrefs;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.PreferenceEdit;
import com.miraro.connected.utilities.PreferenceStore;
import com.miraro.connected.utilities.RandomFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceRegistry {

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static DeviceRegistry instance;

    public enum SettingKey
    {
        Address("address"),
        EnergyInformation("energyInformation"),
        PhotoSyncServiceType("PHOTO_SYNC_SERVICE_TYPE"),
        AdvancedAnalyticsEnabled("ADVANCED_ANALYTICS_ENABLED"),
        /**
         * Has no explicit key, so getValue returns the constant name "WifiDiagCode".
         */
        WifiDiagCode;

        SettingKey() { }

        SettingKey(String value)
        {
            this.value = value;
        }

        private String value = null;

        // Falls back to the constant's name when no explicit key is given.
        String getValue()
        {
            // For example, Address maps to "address" and WifiDiagCode to "WifiDiagCode".
            return value == null ? name() : value;
        }
    }

    private final List<Home> homes = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();

    private Home currentHome;
    /**
     * Becomes true when a home is loaded from storage or applied from JSON; while it is false,
     * scheduleSave writes nothing.
     */
    private boolean dataValid = false;
    /**
     * True during loadFromStorage and saveToStorage, so any scheduleSave triggered from inside
     * them returns early.
     */
    private boolean updating = false;

    private boolean advancedAnalytics = false;

    private DeviceRegistry() {
    }

    private Home findHome(String uuid) {
        for (Home home : homes) {
            if (home.getUuid().equals(uuid)) {
                return home;
            }
        }
        return null;
    }

    public static DeviceRegistry getInstance() {
        if (instance == null)
            instance = new DeviceRegistry();
        return instance;
    }

    private PreferenceEdit.EditResult loadFromStorage(final ConnectedPrefs prefs) {
        updating = true;
        final Set<String> homeSet = prefs.getStringSet("HOME_SET", null);
        String userSettings;
        JSONObject jobj;
        JSONObject settings;
        Iterator<?> iter;
        String key;
        homes.clear();
        currentHome = null;
        userSettings = prefs.getString("USER_SETTINGS", null);
        // Stored settings replace the map only when a value exists. On malformed JSON the map
        // keeps whatever keys were copied before the exception.
        if (userSettings != null) {
            this.settings.clear();
            try {
                settings = new JSONObject(userSettings);
                iter = settings.keys();
                while (iter.hasNext()) {
                    key = (String) iter.next();
                    Object value = settings.get(key);
                    this.settings.put(key, value);
                }
            } catch (final JSONException e) {
                // Do nothing.
            }
        }
        if (homeSet != null && homeSet.size() > 0) {
            Iterator<String> posIter = homeSet.iterator();
            while (posIter.hasNext()) {
                try {
                    // Each set entry is one home's JSON. A bad entry is logged and skipped. Each
                    // good entry calls setDataValid(true), whose save is blocked here by updating.
                    jobj = (JSONObject) new JSONTokener(posIter.next()).nextValue();
                    Home home = new Home(jobj);
                    homes.add(home);
                    setDataValid(true);
                } catch (final Exception e) {
                    Logger.log("--== Failed to deserialize home data: " + e);
                }
            }
        }
        for (final Home homeItem : homes) homeItem.regroupDevices();
        updating = false;
        // Returns Abort rather than the Commit returned by the save callbacks, because this pass
        // only reads.
        return PreferenceEdit.EditResult.Abort;
    }

    private PreferenceEdit.EditResult saveToStorage(final ConnectedPrefs prefs) {
        updating = true;
        String userSettings;
        final Set<String> homeSet = new HashSet<String>();
        for (final Home home : this.homes) {
            home.regroupDevices();
            try {
                // A home whose JSON fails to build is left out of the stored set without a log
                // entry.
                homeSet.add(home.buildJson(true).toString());
            } catch (final Exception e) {
                // Do nothing.
            }
        }
        prefs.putStringSet("HOME_SET", homeSet);
        // An empty settings map is stored as null rather than "{}".
        userSettings = settings != null && settings.size() > 0 ? new JSONObject(this.settings).toString() : null;
        prefs.putString("USER_SETTINGS", userSettings);
        SyncManager.getInstance().requestSync();
        updating = false;
        return PreferenceEdit.EditResult.Commit;
    }

    private PreferenceEdit.EditResult saveAnalytics(final ConnectedPrefs prefs)
    {
        prefs.putBoolean("ADVANCED_ANALYTICS_ENABLED", advancedAnalytics);
        return PreferenceEdit.EditResult.Commit;
    }

    private void registerLoader() {
        PreferenceStore.edit("HOME_MANAGER", this::loadFromStorage);
    }

    private String ensureWifiDiagCode()
    {
        String code = null;
        String cachedCode = PreferenceStore.getString("HOME_MANAGER_CACHE", "WIFI_DIAG_CODE", null);
        // A value in the settings map takes precedence over the separately cached code.
        if (settings.containsKey(SettingKey.WifiDiagCode.getValue())) {
            code = (String)settings.get(SettingKey.WifiDiagCode.getValue());
        } else if (cachedCode != null) {
            code = cachedCode;
        }
        Logger.log("UC++ initial UCs are " + code + " | " + cachedCode);
        if (code == null) {
            // Generation is retried while it produces the fallback code, at most 50 times.
            int triesLeft = 50;
            try {
                // Regenerate while the result equals the fallback code, up to 50 tries.
                do {
                    code = RandomFormatter.generate("ABCDEFGHJKLMNPQRSTUVWXYZ0123456789", "XXX-XXX-XXX");
                    triesLeft--;
                } while (code.equals("ABC-123") && triesLeft > 0);
            } catch (RandomFormatter.FormatException e) {
                // The fallback code is never stored or cached, so the next call tries to generate
                // a code again.
                code = "ABC-123";
            }
        }
        // A code is written straight into the map and the cache; using settings.put rather than
        // setSetting means this alone never schedules a save.
        if (!code.equals("ABC-123")) {
            settings.put(SettingKey.WifiDiagCode.getValue(), code);
            PreferenceStore.putString("HOME_MANAGER_CACHE", "WIFI_DIAG_CODE", code);
        }
        Logger.log("UC++ user code is " + code);
        return code;
    }

    public void onDeviceChanged(ProductDevice device)
    {
        boolean deviceRegistered = false;
        for (Home home : homes) {
            // Matches by pairing id, while onHomeDeviceChanged matches by address.
            if (home.findDevice(device.getPairingId()) != null) {
                deviceRegistered = true;
                break;
            }
        }
        if (deviceRegistered) {
            scheduleSave();
        }
    }

    public void setAdvancedAnalyticsEnabled(boolean enabled)
    {
        advancedAnalytics = enabled;
        // The value goes into the settings map, which may schedule a save, and into the local
        // HOME_MANAGER preference through saveAnalytics, followed by a forced sync.
        setSetting("ADVANCED_ANALYTICS_ENABLED", enabled);
        PreferenceStore.edit("HOME_MANAGER", this::saveAnalytics);
        SyncManager.getInstance().syncForced(true);
    }

    public void setDataValid(boolean valid) {
        if (dataValid == valid) return;
        Logger.log("Set data valid to " + valid);
        dataValid = valid;
        // Only the change to true schedules a save; setting false leaves the stored data as it is.
        if (valid) scheduleSave();
    }

    public void setSetting(final String key, final Object value) {
        // A value equal to the current one, with null matching null, is ignored without a save.
        if (AppUtils.equalsNullSafe(settings.get(key), value)) return;
        settings.put(key, value);
        scheduleSave();
    }

    public JSONObject getSettingsJson() {
        return new JSONObject(settings);
    }

    public void removeHome(Home home) {
        homes.remove(home);
        if (currentHome == home) {
            // When the current home is removed, the first remaining home becomes current, so at
            // least one home must remain in the list.
            currentHome = homes.get(0);
            EventBus.getInstance().postWithArgs(HomeEvent.SELECTED_HOME_CHANGED, home);
        }
        scheduleSave();
        EventBus.getInstance().postWithArgs(HomeEvent.HOME_CREATED_OR_REMOVED, home);
    }

    public Home findHomeForDevice(final AbstractDevice device, final Home preferredHome) {
        if (device == null) return null;
        // The registry's own homes are searched first; preferredHome is consulted only when none
        // of them contains the device.
        for (final Home home : homes)
            if (home.devicesList().contains(device)) return home;
        if (preferredHome != null && preferredHome.devicesList().contains(device)) return preferredHome;
        return null;
    }

    public List<Home> getHomes() {
        // Returns a copy, so callers cannot add or remove homes through it.
        return new ArrayList<>(homes);
    }

    public boolean isDataValid() {
        return dataValid;
    }

    public Home getCurrentHome() {
        // Picks the first home lazily when none is current.
        if (currentHome == null && homes.size() > 0) currentHome = homes.get(0);
        return currentHome;
    }

    public Object getSetting(SettingKey setting) {
        if(setting == SettingKey.WifiDiagCode) {
            return ensureWifiDiagCode();
        }
        return settings.get(setting.getValue());
    }

    public Object getSettingOrDefault(SettingKey setting, Object defaultValue) {
        if(setting == SettingKey.WifiDiagCode) {
            return ensureWifiDiagCode();
        } else if (settings.containsKey(setting.getValue())) {
            return settings.get(setting.getValue());
        }
        return defaultValue;
    }

    public boolean hasSetting(SettingKey setting) {
        if(setting == SettingKey.WifiDiagCode) {
            // Always reported as present because ensureWifiDiagCode produces a code on demand.
            return true;
        } else {
            return settings.containsKey(setting.getValue());
        }
    }

    public void init() {
        registerLoader();

        // dataValid is read after registerLoader; if it is still false, an empty home is added so
        // that homes.get(0) has an element.
        if (!dataValid) {
            Home home = new Home();
            homes.add(home);
        }

        currentHome = homes.get(0);
    }

    public boolean isAdvancedAnalyticsEnabled()
    {
        // Remote is the settings value, treated as true when absent, and local defaults to true.
        // When they differ, remote wins and is written back. For example, settings false and local
        // true writes false, forces a sync and returns false.
        boolean remote = getSetting(SettingKey.AdvancedAnalyticsEnabled) == null || (Boolean)getSetting(SettingKey.AdvancedAnalyticsEnabled);
        boolean local = PreferenceStore.getBoolean("HOME_MANAGER", "ADVANCED_ANALYTICS_ENABLED", true);
        if (remote != local) {
            setAdvancedAnalyticsEnabled(remote);
            local = remote;
        }
        return local;
    }

    public void updateFromJson(JSONObject json) {
        String uuid;
        int index;
        Home oldHome = null;
        Home newHome = null;
        try {
            uuid = json.getString("uuid");
            // An existing home with the same uuid is updated in place so that references to it
            // stay valid.
            for (index = 0; index < homes.size(); index++) {
                Home home = homes.get(index);
                if (home.getUuid().equals(uuid)) {
                    oldHome = home;
                    break;
                }
            }
            if (oldHome == null) {
                Logger.log("Creating new home with uuid " + uuid);
                newHome = new Home(json);
            } else {
                Logger.log("Recycling existing home with uuid " + uuid);
                oldHome.syncFromJson(json);
                newHome = oldHome;
            }
            // Every other home is dropped; afterwards the registry holds exactly this one home,
            // which becomes current.
            homes.clear();
            homes.add(newHome);
            currentHome = newHome;
            // setDataValid saves only on its first change to true, so scheduleSave is also called
            // explicitly below.
            setDataValid(true);
            getCurrentHome().notifyChanged();
            scheduleSave();
        } catch (JSONException e) {
            Logger.log("Error decoding JSON " + e);
        }
    }

    public void updateHomeFromJson(JSONObject srvHome) {
        // A missing uuid, or a uuid matching no home, is ignored silently.
        final String uuid = srvHome.optString("uuid", null);
        if (uuid == null) return;
        final Home home = findHome(uuid);
        if (home == null) return;
        home.setServerData(srvHome);
    }

    public void loadSettings(JSONObject settings) throws JSONException {
        // Replaces the whole map without scheduling a save; a JSONException partway through leaves
        // the map partly filled.
        this.settings.clear();
        Iterator<?> iter = settings.keys();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            Object value = settings.get(key);
            this.settings.put(key, value);
        }
    }

    public void reset() {
        currentHome = null;
        homes.clear();
        Home home = new Home();
        homes.add(home);
        settings.clear();
        // The stored preferences are cleared and dataValid is left false, so nothing is saved
        // until valid data arrives again.
        PreferenceStore.clearPrefs("HOME_MANAGER");
        dataValid = false;
    }

    public void scheduleSave() {
        // The code is ensured on every call, even when the save below returns early.
        ensureWifiDiagCode();
        if (!dataValid) return;
        if (updating) return;
        for (final Home home : homes) {
            // If any home is batching, the whole save is skipped.
            if (home.isBatching()) return;
        }
        PreferenceStore.edit("HOME_MANAGER", this::saveToStorage);
    }

    public void onHomeDeviceChanged(AbstractDevice device) {
        boolean found = false;
        for (Home home : homes) {
            // Devices are matched by address in every home.
            if (home.findDevice(device.getAddress()) != null) {
                found = true;
            }
        }
        if (found)
            scheduleSave();
    }
}
