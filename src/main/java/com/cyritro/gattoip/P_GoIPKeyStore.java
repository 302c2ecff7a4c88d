/*
 * Persists per-device pairing material in a SecurePreferences store: Curve25519 or Ed25519 key
 * pairs, passwords, remote pairing ids, and two locally generated pairing ids. Byte arrays go
 * through hex strings on the way in and out. Every per-device entry is found by a string key built
 * from the device UUID. Missing values read back as an empty string or NULL_KEY, so
 * getOrCreateThenSaveKeyPair can tell an unpaired device from a paired one and generate a pair
 * only when needed.
 */
package com.cyritro.gattoip;

import android.content.Context;

import com.cyritro.enc.SecurePreferences;

import java.security.SecureRandom;
import java.util.Map;

final class P_GoIPKeyStore {


    /**
     * Holds the two arrays exactly as given, without copying them; the fields are final but the
     * array contents are not.
     */
    public final static class KeyPair {

        /**
         * Shared sentinel whose halves are both NULL_KEY, so isNull() is true for it.
         */
        public final static KeyPair NULL = new KeyPair(NULL_KEY, NULL_KEY);

        public final byte[] privateKey;
        public final byte[] publicKey;

        /**
         * True when either half is null or empty, so a device with only one half on disk still
         * counts as having no pair.
         */
        public final boolean isNull() {
            return P_GoIPKeyStore.isNull(privateKey) || P_GoIPKeyStore.isNull(publicKey);
        }

        private KeyPair(final byte[] privateKey, final byte[] publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    public enum E_Algorithm {
        ED25519,
        CURVE25519_DONNA,
    }

    private static final String SHARED_PREFS_NAMESPACE = "iot_keystore_nf71h93";

    private static final int ACCESS_MODE = Context.MODE_PRIVATE;

    private static final String PAIRING_ID_LOCAL = "pairing_id_local";

    private static final String IOT_PAIRING_ID_LOCAL = "iot_pairing_id_local";

    private static final String PASSWORD_DEVICE = "password";
    private static final String PAIRING_ID_DEVICE = "pairing_id_device";

    public static final String UNIQUE_GOIP_PREFIX = "414E4420";

    /**
     * Empty array standing for a missing key; getBytesFromDisk returns this one shared instance
     * for every absent or empty entry.
     */
    static public final byte[] NULL_KEY = new byte[] {};

    static public boolean isNull(final byte[] key) {
        return key == null || key.length == 0;
    }

    private final SecurePreferences mPrefs;

    P_GoIPKeyStore(Context context) {
        mPrefs = new SecurePreferences(context, SHARED_PREFS_NAMESPACE);
    }

    private void clearValueFromDisk(final String key) {
        mPrefs.remove(key);
    }

    /**
     * A missing entry comes back from getStringFromDisk as an empty string and yields NULL_KEY
     * instead of being hex-decoded.
     */
    private byte[] getBytesFromDisk(final String key) {
        final String data = getStringFromDisk(key);

        if (data != null && !data.isEmpty()) {
            return P_GoIPUtils.fromHexString(data);
        }

        return NULL_KEY;
    }

    private String getStringFromDisk(final String key) {
        return mPrefs.getString(key, "");
    }

    /**
     * Remote pairing ids are stored under pairing_id_device_ followed by the UUID, and passwords
     * under password_ followed by the UUID.
     */
    private String newDevicePairingIdKey(final String deviceUuid) {
        return PAIRING_ID_DEVICE + "_" + deviceUuid;
    }

    private String newPasswordKey(final String deviceUuid) {
        return PASSWORD_DEVICE + "_" + deviceUuid;
    }

    /**
     * Example: UUID abc gives abc_public and abc_private; clearAllPairings and P_GoIPScanManager
     * rely on these two suffixes.
     */
    private String newPublicOrPrivateKeyKey(final String deviceUuid, final boolean isPublicKey) {
        if (isPublicKey) {
            return deviceUuid + "_public";
        }
        return deviceUuid + "_private";
    }

    /**
     * Hex-encodes the bytes because the preferences hold only strings; getBytesFromDisk reverses
     * this.
     */
    private void putBytesToDisk(final String key, final byte[] keyBytes) {
        final String value = P_GoIPUtils.toHexString(keyBytes);

        putStringToDisk(key, value);
    }

    /**
     * Writes the private half, then the public half, as two separate entries, and returns the same
     * pair so the caller can keep using it.
     */
    private KeyPair putKeyPairToDisk(final String deviceUuid, final KeyPair keyPair) {
        putPrivateKey(deviceUuid, keyPair.privateKey);
        putPublicKey(deviceUuid, keyPair.publicKey);

        return keyPair;
    }

    private void putStringToDisk(final String key, final String value) {
        mPrefs.putString2(key, value);
    }

    /**
     * Removes the key pairs of all devices by matching the two key-name suffixes; passwords,
     * device pairing ids and both local pairing ids stay.
     */
    final void clearAllPairings() {
        for (String key : mPrefs.keys()) {
            if (key.endsWith("_public") || key.endsWith("_private")) {
                clearValueFromDisk(key);
            }
        }
    }

    public final void clearPublicKey(final String deviceUuid) {
        clearValueFromDisk(newPublicOrPrivateKeyKey(deviceUuid, true));
    }

    /**
     * Builds a fresh pair from 32 bytes of SecureRandom output and stores nothing;
     * getOrCreateThenSaveKeyPair saves it afterwards.
     */
    public final KeyPair createKeyPair(final E_Algorithm algorithm) {
        final SecureRandom random = new SecureRandom();

        switch (algorithm) {
            case CURVE25519_DONNA: {
                final byte[] curve25519Donna_privateKey = new byte[32];

                random.nextBytes(curve25519Donna_privateKey);

                // Curve25519 scalar clamping: clears the low three bits of the first byte, clears
                // the top bit of the last byte and sets its second-highest bit, before the public
                // key is derived.
                curve25519Donna_privateKey[0] &= 248;
                curve25519Donna_privateKey[31] &= 127;
                curve25519Donna_privateKey[31] |= 64;

                // Passes null as the base point to derive the public key from the clamped scalar.
                final byte[] curve25519Donna_publicKey = P_GoIPPairUtils.curveDonna(curve25519Donna_privateKey, null);

                return new KeyPair(curve25519Donna_privateKey, curve25519Donna_publicKey);
            }
            case ED25519: {
                final byte[] ed25519_privateKey = new byte[32];

                random.nextBytes(ed25519_privateKey);

                // The 32 random bytes serve as the Ed25519 private seed, and the public key is
                // derived from them.
                final byte[] ed25519_publicKey = P_GoIPPairUtils.ed25519PublicKey(ed25519_privateKey);

                return new KeyPair(ed25519_privateKey, ed25519_publicKey);
            }
        }

        // Reached only by an enum constant with no case above; a null algorithm fails earlier at
        // the switch with NullPointerException.
        throw new RuntimeException("No algorithm for " + algorithm);
    }

    /**
     * Returns every stored entry; scanIotDevices in P_GoIPScanManager reads these keys, and
     * putNewData accepts a map back.
     */
    final Map<String,String> getAll()
    {
        return mPrefs.getAll();
    }

    /**
     * Always returns a new KeyPair, even when nothing is stored; check isNull() to learn whether
     * both halves were found.
     */
    public final KeyPair getKeyPair(final String deviceUuid) {
        final byte[] privateKeyBytes = getPrivateKey(deviceUuid);
        final byte[] publicKeyBytes = getPublicKey(deviceUuid);

        return new KeyPair(privateKeyBytes, publicKeyBytes);
    }

    /**
     * Creates the IoT local id once and returns the stored value on every later call. The id is
     * the eight-character prefix followed by a random UUID string minus its first eight
     * characters, so a 36-character UUID string gives a 36-character id.
     */
    public final String getOrCreateThenSaveIoTPairingId_local() {

        String pairingId = mPrefs.getString(IOT_PAIRING_ID_LOCAL, "");

        if (pairingId.isEmpty()) {
            final String uuid = GoIPUuids.random().toString();
            pairingId = UNIQUE_GOIP_PREFIX + uuid.substring(8, uuid.length());
            mPrefs.putString2(IOT_PAIRING_ID_LOCAL, pairingId);
        }
        return pairingId;
    }

    /**
     * If either half is missing, generates a new pair with the given algorithm and overwrites both
     * entries. The algorithm is not stored, so an existing pair is returned whatever algorithm is
     * passed.
     */
    public final KeyPair getOrCreateThenSaveKeyPair(final E_Algorithm algorithm, final String deviceUuid) {
        KeyPair keyPair = getKeyPair(deviceUuid);

        if (keyPair.isNull()) {
            keyPair = createKeyPair(algorithm);
            putKeyPairToDisk(deviceUuid, keyPair);
        }

        return keyPair;
    }

    /**
     * Same scheme as the IoT id but under its own entry, so the two local ids are generated
     * independently of each other.
     */
    public final String getOrCreateThenSavePairingId_local() {
        String pairingId = mPrefs.getString(PAIRING_ID_LOCAL, "");

        if (pairingId.isEmpty()) {
            final String uuid = GoIPUuids.random().toString();
            pairingId = UNIQUE_GOIP_PREFIX + uuid.substring(8, uuid.length());
            mPrefs.putString2(PAIRING_ID_LOCAL, pairingId);
        }
        return pairingId;
    }

    /**
     * Returns an empty string when no pairing id is stored for the device; getPassword behaves the
     * same way.
     */
    public final String getPairingId(final String deviceUuid) {
        final String pairId = getStringFromDisk(newDevicePairingIdKey(deviceUuid));
        return pairId;
    }

    public final String getPassword(final String deviceUuid) {
        return getStringFromDisk(newPasswordKey(deviceUuid));
    }

    public final byte[] getPrivateKey(final String deviceUuid) {
        return getBytesFromDisk(newPublicOrPrivateKeyKey(deviceUuid, false));
    }

    public final byte[] getPublicKey(final String deviceUuid) {
        return getBytesFromDisk(newPublicOrPrivateKeyKey(deviceUuid, true));
    }

    /**
     * Passes the whole map to SecurePreferences.replaceAll; this is the counterpart of getAll.
     */
    final void putNewData(Map<String,String> prefs)
    {
        mPrefs.replaceAll(prefs);
    }

    public final void putPairingId(final String deviceUuid, final String pairingId) {
        putStringToDisk(newDevicePairingIdKey(deviceUuid), pairingId);
    }

    public final void putPassword(final String deviceUuid, final String password) {
        putStringToDisk(newPasswordKey(deviceUuid), password);
    }

    public final void putPrivateKey(final String deviceUuid, final byte[] privateKey) {
        putBytesToDisk(newPublicOrPrivateKeyKey(deviceUuid, false), privateKey);
    }

    public final void putPublicKey(final String deviceUuid, final byte[] publicKey) {
        putBytesToDisk(newPublicOrPrivateKeyKey(deviceUuid, true), publicKey);
    }

    /**
     * Deletes only this device's two key entries; its password and pairing id are kept.
     */
    final void removePairingKeys(final String deviceUuid)
    {
        clearValueFromDisk(newPublicOrPrivateKeyKey(deviceUuid, true));
        clearValueFromDisk(newPublicOrPrivateKeyKey(deviceUuid, false));
    }
}
