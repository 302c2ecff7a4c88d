/*
 * Adds a peer type byte and an optional MAC address to a pairing. HAP status here comes from the
 * peer type, not from the permission bits.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;

public class GoIPPairing extends GoIPPair
{
    private final byte mPeerType;

    private final String mMacAddress;

    public GoIPPairing(String pairingId, String publicKey, int permissions, byte peerType, String macAddress)
    {
        super(pairingId, publicKey, permissions);

        mPeerType = peerType;

        mMacAddress = macAddress;
    }

    public String getMacAddress()
    {
        return mMacAddress;
    }

    public byte getPeerType()                    {  return mPeerType;  }

    /**
     * The constructor stores whatever MAC address it is given, so null stands for no address.
     */
    public boolean hasMacAddress()            {  return mMacAddress != null;  }
    /**
     * Permission bits are ignored here; only the peer type decides.
     */
    @Override
    public boolean isHap()                      {  return mPeerType == GoIPPacket.PEER_TYPE_HAP;  }
}
