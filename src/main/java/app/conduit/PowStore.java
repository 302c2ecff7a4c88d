/*
 * Persists per-controller values and the cached proof-of-work set in two SecurePreferences stores,
 * mainPrefs and powPrefs. The format methods build mainPrefs keys from a controller ID and, for
 * most values, a short ID. Construction first tries to migrate a legacy SharedPreferences store,
 * and both store fields are set on either path.
 */
package app.conduit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyritro.enc.SecurePreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class PowStore {
	private SecurePreferences mainPrefs, powPrefs;

	public PowStore(Context ctx) {
		// Migrate functionality
		boolean success = migrateLegacyPrefs(ctx);

		// Assign the preference managers
		if (!success) {
			// Reached when there was nothing to migrate; when migration runs, migratePrefs creates
			// the same two stores instead.
			mainPrefs	= new SecurePreferences(ctx, "I0T_92ndA_Sk-eM3zU1");
			powPrefs	= new SecurePreferences(ctx, "cached_pows_4hkjsdf89");
		}
	}
	
	/**
	 * Migration runs only when the legacy main store has entries; a non-empty legacy pow store on
	 * its own is ignored. The legacy main store is cleared with a synchronous commit, so the next
	 * start takes the plain path.
	 */
	private boolean migrateLegacyPrefs(Context ctx) {
		SharedPreferences oldPrefs = ctx.getSharedPreferences("I0T_92ndASkeMzU", Context.MODE_PRIVATE);
		int count = oldPrefs.getAll().size();
		if (count > 0) {
			SharedPreferences powPrefs = ctx.getSharedPreferences("cached_pows", Context.MODE_PRIVATE);
			migratePrefs(ctx, oldPrefs, powPrefs);
			oldPrefs.edit().clear().commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Legacy values are turned into strings and copied into the new main store through replaceAll.
	 */
	private void migratePrefs(Context ctx, SharedPreferences standardPrefs, SharedPreferences powPrefs) {
		Map<String, String> oldPrefs = readLegacyPrefsAsMap(standardPrefs);
		mainPrefs = new SecurePreferences(ctx, "I0T_92ndA_Sk-eM3zU1");
		putAllEntries(oldPrefs);
		Map<String,String> powStringPrefs = readPrefsAsMap(powPrefs);
		this.powPrefs = new SecurePreferences(ctx, "cached_pows_4hkjsdf89");
		if (powStringPrefs.size() > 0) {
			// The legacy set arrives in its toString form, so stripping brackets and spaces and
			// splitting on commas rebuilds it: [a:1, b:2] becomes {a:1, b:2}. Spaces inside
			// entries are removed as well.
			String set = powStringPrefs.get("PowManager");
			set = set.replace("[", "");
			set = set.replace("]","");
			set = set.replace(" ","");
			Set<String> newSet = new HashSet<String>(Arrays.asList(set.split(",")));
			this.powPrefs.putStringSet("PowManager", newSet);
		}
	}

	public final void putProofOfWork(String controllerID, String shortID, byte[] data) {
		mainPrefs.putBytes(proofOfWorkKey(controllerID, shortID), data);
	}

	public final void setPowKeys(String key, Set<String> data) {
		powPrefs.putStringSet(key, data);
	}
	
	public final void putAlexaCcid(String controllerID, String shortID, byte[] data) {
		mainPrefs.putBytes(alexaCcidKey(controllerID, shortID), data);
	}
	
	public final void putAlexaProof(String controllerID, String shortID, byte[] data) {
		mainPrefs.putBytes(alexaProofKey(controllerID, shortID), data);
	}
	
	public final void putAllEntries(Map<String, String> entries) {
		mainPrefs.replaceAll(entries);
	}

	/**
	 * Key formats: controller c1 with short ID s1 gives c1_s1_alexa_ccid,
	 * c1_s1_alexa_proof_of_work and c1_s1_ccid.
	 */
	public final String alexaCcidKey(String controllerID, String shortID) {return String.format("%s_%s_alexa_ccid", controllerID, shortID);}
	public final String alexaProofKey(String controllerID, String shortID) {return String.format("%s_%s_alexa_proof_of_work", controllerID, shortID);}
	public final String ccidKey(String controllerID, String shortID) {return String.format("%s_%s_ccid", controllerID, shortID);}

	public final void removeCcid(String controllerID, String shortID) {
		mainPrefs.remove(ccidKey(controllerID, shortID));
	}

	public final void removeDeviceId(String controllerID) {
		mainPrefs.remove(deviceIdKey(controllerID));
	}

	public final void removeProofOfWork(String controllerID, String shortID) {
		mainPrefs.remove(proofOfWorkKey(controllerID, shortID));
	}
	
	public final void removeAlexaCcid(String controllerID, String shortID) {
		mainPrefs.remove(alexaCcidKey(controllerID, shortID));
	}
	
	public final void removeAlexaProof(String controllerID, String shortID) {
		mainPrefs.remove(alexaProofKey(controllerID, shortID));
	}
	
	public final String derivedCoinKey(String controllerID, String shortID) {return String.format("%s_%s_derived_coin", controllerID, shortID);}
	
	/**
	 * Values of any type become strings via String.valueOf; a stored string set becomes its
	 * bracketed toString form, which migratePrefs then parses.
	 */
	final Map<String, String> readPrefsAsMap(SharedPreferences pref) {
		Map<String, ?> all = pref.getAll();
		Map<String, String> ret = new HashMap<>();
		for (String key : all.keySet()) {
			ret.put(key, String.valueOf(all.get(key)));
		}
		return ret;
	}
	
	public final Map<String, String> getAllEntries() {
		return mainPrefs.getAll();
	}
	
	/**
	 * Same conversion as readPrefsAsMap, applied to the legacy main store.
	 */
	final Map<String, String> readLegacyPrefsAsMap(SharedPreferences prefs) {
		Map<String, ?> all = prefs.getAll();
		Map<String, String> ret = new HashMap<>();
		for (String key : all.keySet()) {
			ret.put(key, String.valueOf(all.get(key)));
		}
		return ret;
	}

	/**
	 * Passes null as the default, so a missing key yields null.
	 */
	public final byte[] getCcid(String controllerID, String shortID) {
		return mainPrefs.getBytes2(ccidKey(controllerID, shortID), null);
	}

	public final byte[] getDerivedCoin(String controllerID, String shortID) {
		return mainPrefs.getBytes2(derivedCoinKey(controllerID, shortID), null);
	}

	/**
	 * An absent or empty entry yields null; a malformed non-empty entry makes UUID.fromString
	 * throw IllegalArgumentException.
	 */
	public final UUID getDeviceId(String controllerID) {
		String id = mainPrefs.getString(deviceIdKey(controllerID), "");
		if (!TextUtils.isEmpty(id)) {
			return UUID.fromString(id);
		}
		else return null;
	}

	public final byte[] getProofOfWork(String controllerID, String shortID) {
		return mainPrefs.getBytes2(proofOfWorkKey(controllerID, shortID), null);
	}
	
	/**
	 * Returns defVal when nothing is stored under key; PowManager passes null and checks for it.
	 */
	public final Set<String> getPowKeys(String key, Set<String> defVal) {
		return powPrefs.getStringSet(key, defVal);
	}
	
	public final byte[] getAlexaCcid(String controllerID, String shortID) {
		return mainPrefs.getBytes2(alexaCcidKey(controllerID, shortID), null);
	}
	
	public final byte[] getAlexaProof(String controllerID, String shortID) {
		return mainPrefs.getBytes2(alexaProofKey(controllerID, shortID), null);
	}

	/**
	 * Controller c1 gives c1_iotDeviceId.
	 */
	public final String deviceIdKey(String controllerID) {
		return String.format("%s_iotDeviceId", controllerID);
	}

	public final String proofOfWorkKey(String controllerID, String shortID) {
		return String.format("%s_%s_proof_of_work", controllerID, shortID);
	}

	public final void putCcid(String controllerID, String shortID, byte[] data) {
		mainPrefs.putBytes(ccidKey(controllerID, shortID), data);
	}

	public final void putDerivedCoin(String controllerID, String shortID, byte[] data) {
		mainPrefs.putBytes(derivedCoinKey(controllerID, shortID), data);
	}

	public final void putDeviceId(String controllerID, UUID deviceID) {
		mainPrefs.putString2(deviceIdKey(controllerID), deviceID.toString());
	}
}
