/*
 * Gives static access to named ConnectedPrefs stores, keeping one instance per name in a
 * ConcurrentHashMap. getStore creates a store on first use with ActivityMain's current context and
 * caches it, and every getter and putter goes through it. edit wraps a PreferenceEdit in a
 * transaction on the store.
 */
package com.miraro.connected.utilities;

import com.miraro.connected.main.ActivityMain;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PreferenceStore {

	private static final Map<String, ConnectedPrefs> cache = new ConcurrentHashMap<>();

	/**
	 * Empties only the cache; stored data stays, and stores are re-created on the next access.
	 */
	public static void clearAll() {
		cache.clear();
	}

	/**
	 * May create a store just to clear it, then drops it from the cache so the next access builds
	 * a new one.
	 */
	public static void clearPrefs(final String prefsName) {
		getStore(prefsName).clearAll();
		cache.remove(prefsName);
	}

	public static void edit(final String prefsName, PreferenceEdit edit) {
		ConnectedPrefs prefs = getStore(prefsName);
		prefs.beginTransaction();
		// Commit ends the transaction, while Abort or a null result aborts it.
		PreferenceEdit.EditResult result = edit.applyEdit(prefs);
		if (result == PreferenceEdit.EditResult.Commit) {
			prefs.endTransaction();
		} else {
			prefs.abortTransaction();
		}
	}

	public static void deletePrefs(String prefsName) {
		// Removed from the cache first, then cleared through the static ConnectedPrefs.clearPrefs,
		// so no cached instance of the deleted prefs remains.
		cache.remove(prefsName);
		ConnectedPrefs.clearPrefs(ActivityMain.getCurrentContext(), prefsName);
	}

	public static boolean getBoolean(final String prefsName, final String key, boolean defValue) {
		ConnectedPrefs prefs = getStore(prefsName);
		return prefs.getBoolean(key, defValue);
	}

	public static long getLong(final String prefsName, final String key, long defValue) {
		ConnectedPrefs prefs = getStore(prefsName);
		return prefs.getLong(key, defValue);
	}

	private static ConnectedPrefs getStore(final String prefsName) {
		ConnectedPrefs result = cache.get(prefsName);
		// A missing name is created and cached, and later calls return that same instance.
		if (result == null) {
			result = new ConnectedPrefs(ActivityMain.getCurrentContext(), prefsName);
			cache.put(prefsName, result);
		}
		return result;
	}

	public static String getString(final String prefsName, final String key, String defValue) {
		ConnectedPrefs prefs = getStore(prefsName);
		return prefs.getString(key, defValue);
	}

	public static Set<String> getStringSet(final String prefsName, final String key) {
		// Passes null as the default to getStringSetOrDefault.
		return getStringSetOrDefault(prefsName, key, null);
	}

	public static Set<String> getStringSetOrDefault(final String prefsName, final String key, final Set<String> defaultValue) {
		ConnectedPrefs prefs = getStore(prefsName);
		return prefs.getStringSet(key, defaultValue);
	}

	public static void putBoolean(final String prefsName, final String key, boolean value) {
		ConnectedPrefs prefs = getStore(prefsName);
		prefs.putBoolean(key, value);
	}

	public static void putInt(final String prefsName, final String key, int value) {
		ConnectedPrefs prefs = getStore(prefsName);
		prefs.putInt(key, value);
	}

	public static void putLong(final String prefsName, final String key, long value) {
		ConnectedPrefs prefs = getStore(prefsName);
		prefs.putLong(key, value);
	}

	public static void putString(final String prefsName, final String key, String value) {
		ConnectedPrefs prefs = getStore(prefsName);
		prefs.putString(key, value);
	}

	public static void putStringSet(final String prefsName, final String key, Set<String> value) {
		ConnectedPrefs prefs = getStore(prefsName);
		prefs.putStringSet(key, value);
	}

}
