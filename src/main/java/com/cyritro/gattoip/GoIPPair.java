/*
 * Holds one pairing's identifier, public key and permission bit mask, with the identifier cut to
 * 36 characters. isHap treats a pairing as HAP only when none of the GOIP, GMS or IOT bits are set
 * in the mask.
 */
package com.cyritro.gattoip;

public class GoIPPair
{
    public static final byte PAIRING_PEER_PERMISSION_ADMIN            = 0x01;
    public static final byte PAIRING_PEER_PERMISSION_GOIP						= 0x40;
    public static final byte PAIRING_PEER_PERMISSION_GMS              = 0x20;
    public static final byte PAIRING_PEER_PERMISSION_IOT 							= (byte) 0x80;

    private final String pairingId;
    private final String publicKey;
    private final int    permissions;

    public GoIPPair(String pairingId, String publicKey, int permissions)
    {
        // pairingId must not be null, since length() is called on it; a 40-character id keeps only
        // its first 36 characters.
        if (pairingId.length() > 36)
            pairingId = pairingId.substring(0, 36);

        this.pairingId = pairingId;
        this.publicKey = publicKey;
        this.permissions = permissions;
    }

    public String getPairingId()
    {
        return pairingId;
    }

    public int getPermissions()
    {
        return permissions;
    }

    public String getPublicKey()
    {
        return publicKey;
    }

    public boolean isHap()
    {
        // The IOT constant is the byte -128, which widens to 0xFFFFFF80, so any permission bit
        // from 0x80 upward fails this test.
        return ( (permissions & PAIRING_PEER_PERMISSION_GOIP) == 0 ) && ( (permissions & PAIRING_PEER_PERMISSION_IOT) == 0 ) && ( (permissions & PAIRING_PEER_PERMISSION_GMS) == 0 );
    }
}
