/*
 * Holds app-wide settings in a lazily created singleton backed by the "SETTINGS" preferences, the
 * same store whose never-ask keys PermissionHelper uses. Values are loaded once when the instance
 * is built, and each setter updates its field and then rewrites all saved fields through
 * PreferenceStore.edit. A unique id is created on the first load and stored so that it stays the
 * same on later loads. Changing the time period also posts an EventBus event so listeners can
 * react.
 */
package com.miraro.connected.main;

import app.units.TemperatureUnit;
import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.utilities.ConnectedPrefs;
import com.miraro.connected.utilities.ConsumptionStats;
import com.miraro.connected.utilities.PreferenceEdit;
import com.miraro.connected.utilities.PreferenceStore;

import java.util.UUID;

public class SettingsStore {

    private static SettingsStore instance;

    private String uniqueId;
    private String gcmEndpoint;
    private TemperatureUnit temperatureUnits;
    private ConsumptionStats.TimePeriod timePeriod;
    private boolean bulbScreenShown = false;
    private int notificationRefreshIndex;
    private int homescreenRefreshIndex;

    private SettingsStore() {
        initSettingsLoader();
    }

    public static SettingsStore getInstance() {
        if (instance == null)
            instance = new SettingsStore();
        return instance;
    }

    private PreferenceEdit.EditResult loadSettings(ConnectedPrefs settings) {
        // The enum ordinal is what gets stored, so reordering TemperatureUnit changes what saved
        // values mean, and a stored index outside the enum's range would throw. The default 0 is
        // the first unit.
        temperatureUnits = TemperatureUnit.values()[settings.getInt("TEMPERATURE_UNITS", 0)];
        // The default 1 selects the second declared time period, not the first.
        timePeriod = ConsumptionStats.TimePeriod.values()[settings.getInt("TIME_PERIOD", 1)];
        notificationRefreshIndex = settings.getInt("NOTIFICATION_WIDGET_REFRESH_RATE_INDEX", 1);
        homescreenRefreshIndex = settings.getInt("HOMESCREEN_WIDGET_REFRESH_RATE_INDEX", 1);
        gcmEndpoint = settings.getString("GCM_ENDPOINT", "");
        // A fresh UUID is generated on every load but kept only when no id is stored yet. Writing
        // it back below and returning Commit is what makes the id stable from then on.
        uniqueId = settings.getString("UNIQUE_ID", UUID.randomUUID().toString());
        bulbScreenShown = settings.getBoolean("HAVE_SHOWN_OPTIMIZE_YOUR_BULB_SCREEN", false);
        settings.putString("UNIQUE_ID", uniqueId);
        return PreferenceEdit.EditResult.Commit;
    }

    /**
     * UNIQUE_ID is not written here, since loadSettings already stores it and nothing else changes
     * it.
     */
    private PreferenceEdit.EditResult saveSettings(ConnectedPrefs settings) {
        settings.putInt("TEMPERATURE_UNITS", temperatureUnits.ordinal());
        settings.putInt("TIME_PERIOD", timePeriod.ordinal());
        settings.putInt("NOTIFICATION_WIDGET_REFRESH_RATE_INDEX", notificationRefreshIndex);
        settings.putInt("HOMESCREEN_WIDGET_REFRESH_RATE_INDEX", homescreenRefreshIndex);
        settings.putString("GCM_ENDPOINT", gcmEndpoint);
        settings.putBoolean("HAVE_SHOWN_OPTIMIZE_YOUR_BULB_SCREEN", bulbScreenShown);
        return PreferenceEdit.EditResult.Commit;
    }

    private void initSettingsLoader() {
        PreferenceStore.edit("SETTINGS",  this::loadSettings);
    }

    private void saveSettingsAsync() {
        PreferenceStore.edit("SETTINGS", this::saveSettings);
    }

    public String getGcmEndpoint() {
        return gcmEndpoint;
    }

    public boolean isBulbScreenShown() {
        return bulbScreenShown;
    }

    public ConsumptionStats.TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public void setGcmEndpoint(String gcmEndpoint) {
        this.gcmEndpoint = gcmEndpoint;
        saveSettingsAsync();
    }

    public void setBulbScreenShown(boolean isShown) {
        bulbScreenShown = isShown;
        saveSettingsAsync();
    }

    public void setTimePeriod(ConsumptionStats.TimePeriod timePeriod) {
        this.timePeriod = timePeriod;
        // The event goes out before the save is scheduled, and listeners can already read the new
        // value through getTimePeriod.
        EventBus.getInstance().postWithArgs(AppEvent.TIME_PERIOD_CHANGED, timePeriod);
        saveSettingsAsync();
    }
}
