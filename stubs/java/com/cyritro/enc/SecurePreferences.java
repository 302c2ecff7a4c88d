/* Stand-in for the maker's crypto library (not to be had): SharedPreferences whose values are kept encrypted (ChaCha20-Poly1305 with a random per-namespace key and a random nonce per value). The key lives in a preferences file of its own, so this protects the stored values from a plain read of the namespace's file, not from someone who has the app's whole data folder. */
package com.cyritro.enc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SecurePreferences
{
	private static final String KEY_FILE_SUFFIX = "_key";
	private static final String KEY_ENTRY = "k";
	private static final String SET_SEPARATOR = "\u0000";
	private static final SecureRandom s_random = new SecureRandom();

	private final SharedPreferences m_prefs;
	private final byte[] m_key;

	public SecurePreferences(Context context, String namespace)
	{
		m_prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
		final SharedPreferences keyPrefs = context.getSharedPreferences(namespace + KEY_FILE_SUFFIX, Context.MODE_PRIVATE);
		final String stored = keyPrefs.getString(KEY_ENTRY, null);
		if (stored != null)
		{
			m_key = Base64.decode(stored, Base64.NO_WRAP);
		}
		else
		{
			m_key = new byte[32];
			s_random.nextBytes(m_key);
			keyPrefs.edit().putString(KEY_ENTRY, Base64.encodeToString(m_key, Base64.NO_WRAP)).commit();
		}
	}

	private String encrypt(byte[] value)
	{
		final byte[] nonce = new byte[8];
		s_random.nextBytes(nonce);
		final byte[] sealed = EncryptUtil.aeadEncrypt(m_key, value, nonce, null);
		final byte[] out = new byte[nonce.length + sealed.length];
		System.arraycopy(nonce, 0, out, 0, nonce.length);
		System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	private byte[] decrypt(String stored)
	{
		if (stored == null)
			return null;
		try
		{
			final byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
			if (raw.length < 8)
				return null;
			return EncryptUtil.aeadChacha20Poly1305Open(m_key, Arrays.copyOfRange(raw, 8, raw.length), raw.length - 8, Arrays.copyOf(raw, 8), null);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private void put(String key, byte[] value)
	{
		m_prefs.edit().putString(key, encrypt(value)).commit();
	}

	private byte[] get(String key)
	{
		final Object stored = m_prefs.getAll().get(key);
		return stored instanceof String ? decrypt((String) stored) : null;
	}

	public String getString(String key, String defValue)
	{
		final byte[] value = get(key);
		return value == null ? defValue : new String(value, StandardCharsets.UTF_8);
	}

	public void putString2(String key, String value)
	{
		if (value == null)
			remove(key);
		else
			put(key, value.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getBytes2(String key, byte[] defValue)
	{
		final byte[] value = get(key);
		return value == null ? defValue : value;
	}

	public void putBytes(String key, byte[] value)
	{
		if (value == null)
			remove(key);
		else
			put(key, value);
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		final String value = getString(key, null);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	public void putBoolean(String key, boolean value)
	{
		putString2(key, Boolean.toString(value));
	}

	public Set<String> getStringSet(String key, Set<String> defValue)
	{
		final String value = getString(key, null);
		if (value == null)
			return defValue;
		final Set<String> set = new HashSet<>();
		if (!value.isEmpty())
			set.addAll(Arrays.asList(value.split(SET_SEPARATOR, -1)));
		return set;
	}

	public void putStringSet(String key, Set<String> value)
	{
		if (value == null)
			remove(key);
		else
			putString2(key, String.join(SET_SEPARATOR, value));
	}

	public void remove(String key)
	{
		m_prefs.edit().remove(key).commit();
	}

	public Iterable<String> keys()
	{
		final List<String> keys = new ArrayList<>(m_prefs.getAll().keySet());
		return keys;
	}

	/**
	 * Every entry, decrypted; entries that do not open are left out.
	 */
	public Map<String, String> getAll()
	{
		final Map<String, String> all = new HashMap<>();
		for (String key : keys())
		{
			final String value = getString(key, null);
			if (value != null)
				all.put(key, value);
		}
		return all;
	}

	/**
	 * Makes the given entries the whole content.
	 */
	public void replaceAll(Map<String, String> entries)
	{
		final SharedPreferences.Editor editor = m_prefs.edit().clear();
		for (Map.Entry<String, String> e : entries.entrySet())
		{
			if (e.getValue() != null)
				editor.putString(e.getKey(), encrypt(e.getValue().getBytes(StandardCharsets.UTF_8)));
		}
		editor.commit();
	}
}
