package com.miraro.connected.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * One named SharedPreferences file. Between beginTransaction and endTransaction the writes are
 * collected in one editor and committed together; abortTransaction drops them. Writes made
 * outside a transaction are committed at once.
 */
public class ConnectedPrefs {

	private final SharedPreferences prefs;
	private SharedPreferences.Editor transaction;

	public ConnectedPrefs(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void clearPrefs(Context context, String name) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public synchronized void beginTransaction() {
		transaction = prefs.edit();
	}

	public synchronized void endTransaction() {
		if (transaction != null) {
			transaction.commit();
			transaction = null;
		}
	}

	public synchronized void abortTransaction() {
		transaction = null;
	}

	public synchronized void clearAll() {
		commitIfOutside(editor().clear());
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public Set<String> getStringSet(String key, Set<String> defValue) {
		Set<String> result = prefs.getStringSet(key, defValue);
		// The set SharedPreferences returns must not be changed, so callers get a copy.
		return result == null ? null : new HashSet<>(result);
	}

	public synchronized void putBoolean(String key, boolean value) {
		commitIfOutside(editor().putBoolean(key, value));
	}

	public synchronized void putInt(String key, int value) {
		commitIfOutside(editor().putInt(key, value));
	}

	public synchronized void putLong(String key, long value) {
		commitIfOutside(editor().putLong(key, value));
	}

	public synchronized void putString(String key, String value) {
		commitIfOutside(editor().putString(key, value));
	}

	public synchronized void putStringSet(String key, Set<String> value) {
		commitIfOutside(editor().putStringSet(key, value == null ? null : new HashSet<>(value)));
	}

	private SharedPreferences.Editor editor() {
		return transaction != null ? transaction : prefs.edit();
	}

	private void commitIfOutside(SharedPreferences.Editor editor) {
		if (editor != transaction) {
			editor.commit();
		}
	}
}
