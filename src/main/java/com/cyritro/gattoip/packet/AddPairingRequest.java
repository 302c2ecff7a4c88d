/*
 * Packs an add-pairing request that carries a pairing id, a public key and a permission value.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

@SuppressWarnings("all")
public final class AddPairingRequest extends GoIPRequest
{

    private final String m_pairingId;
    private final byte[] m_pubKey;
    private final long m_permissions;

    public AddPairingRequest(String id, byte[] pubKey, long permissions)
    {
        super();
        m_pairingId = id;
        m_pubKey = pubKey;
        m_permissions = permissions;
    }

    @Override
    public byte[] buildPacket(GoIPDevice device)
    {
        // The field order is request type, sequence, multiPart flag, pairing subtype, id bytes,
        // key and permissions; changing this order changes the wire layout.
        P_RequestPacker packer = new P_RequestPacker();
        packer.write(TYPE_PAIRING_REQUEST);
        packer.write(getSequence());
        packer.write(multiPart);
        packer.write(PAIRING_TYPE_ADD_PAIRING_REQUEST);
        // getBytes() uses the platform default charset, and a null id throws before any packet is
        // returned.
        packer.write(m_pairingId.getBytes());
        packer.write(m_pubKey);
        packer.write(m_permissions);
        return packer.toByteArray();
    }

    @Override
    public RequestType getType()
    {
        return RequestType.ADD_PAIRING;
    }
}
