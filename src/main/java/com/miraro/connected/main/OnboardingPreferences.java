/*
 * Lazily created singleton that writes a fixed version code and version name into the onboarding
 * preference file.
 */
package com.miraro.connected.main;

import com.miraro.connected.utilities.PreferenceStore;

public class OnboardingPreferences {

    private static OnboardingPreferences instance;

    private OnboardingPreferences() {

    }

    public static OnboardingPreferences getInstance() {
        if (instance == null) {
            instance = new OnboardingPreferences();
        }

        return instance;
    }

    public void storeVersionInfo() {
        // Both values are literals, so they change only when this code changes.
        PreferenceStore.putLong("ONBOARDING_PREF_FILE", "VERSION_CODE", 1257L);
        PreferenceStore.putString("ONBOARDING_PREF_FILE", "VERSION_NAME", "1.9.57");
    }

}
