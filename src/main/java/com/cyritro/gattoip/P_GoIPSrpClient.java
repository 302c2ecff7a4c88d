/*
 * Wraps one native client handle from EncryptUtil and forwards each call along with it. setParams
 * must come before genPub, respond and computeKey, since it sets the modulus length they pass,
 * which stays 0 until then. reset swaps in a fresh handle and clears that length.
 */
package com.cyritro.gattoip;

import com.cyritro.enc.EncryptUtil;

final class P_GoIPSrpClient {

    private int m_modulusLen = 0;

    /**
     * The handle is created during construction, before the empty constructor body runs.
     */
    private long m_client_native = newClient();

    private static long newClient() {
        return EncryptUtil.newClient();
    }

    public P_GoIPSrpClient() {

    }

    public final byte[] computeKey(final byte[] salt) {
        return EncryptUtil.computeKey(m_client_native, salt, m_modulusLen);
    }

    public final byte[] genPub() {
        return EncryptUtil.genPub(m_client_native, m_modulusLen);
    }

    public final void reset() {
        m_modulusLen = 0;
        m_client_native = newClient();
    }

    public final byte[] respond() {
        return EncryptUtil.respond(m_client_native, m_modulusLen);
    }

    public final void setAuthPassword(final String authPassword) {
        EncryptUtil.setAuthPassword(m_client_native, authPassword);
    }

    public final void setParams(final int bits, final byte[] g) {
        m_modulusLen = EncryptUtil.setParams(m_client_native, bits, g);
    }

    /**
     * The accessory's public value B, from the pair-setup start response; computeKey needs it.
     */
    public final void setServerPublicKey(final byte[] serverPublicKey) {
        EncryptUtil.setServerPublicKey(m_client_native, serverPublicKey);
    }

    public final void setUsername(final String username) {
        EncryptUtil.setUsername(m_client_native, username);
    }

    public final boolean verify(final byte[] sAuth) {
        return EncryptUtil.verify(m_client_native, sAuth);
    }
}
