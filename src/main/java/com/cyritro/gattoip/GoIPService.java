package com.cyritro.gattoip;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a GoIP service.
 */
public final class GoIPService
{
    /**
     * NULL object for {@link GoIPService}.
     */
    public static final GoIPService NULL = new GoIPService(-1, GoIPUuids.INVALID, new HashSet<GoIPCharacteristic>(0));

    private final long m_iid;
    private final UUID m_objectType;
    private final Set<GoIPCharacteristic> m_characteristics;

    /**
     * The set is kept by reference, not copied. Later changes to it by the caller are seen by
     * every lookup, and getCharacteristics hands out the same set.
     */
    public GoIPService(long iid, UUID objectType, Set<GoIPCharacteristic> characteristics)
    {
        m_iid = iid;
        m_objectType = objectType;
        m_characteristics = characteristics;
    }

    /**
     * Returns IID for the given char objectType, -1 if not found.
     */
    public final long getCharIid(UUID objectType)
    {
        // Linear scan. If several characteristics share an object type, the first one the set's
        // iteration reaches wins, and that order is not defined by this class.
        for (GoIPCharacteristic characteristic : m_characteristics)
        {
            if (characteristic.getObjectType().equals(objectType))
            {
                return characteristic.getIid();
            }
        }
        return -1;
    }

    /**
     * Returns {@link GoIPCharacteristic} for the given char objectType, null if not found.
     */
    public final GoIPCharacteristic getCharacteristic(UUID objectType)
    {
        // Same first-match rule as getCharIid. A miss gives null here, not a NULL object.
        for (GoIPCharacteristic characteristic : m_characteristics)
        {
            if (characteristic.getObjectType().equals(objectType))
            {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Returns all {@link GoIPCharacteristic}s for this service.
     */
    public final Set<GoIPCharacteristic> getCharacteristics()
    {
        return m_characteristics;
    }

    /**
     * Returns the instance ID of this service.
     */
    public final long getIid()
    {
        return m_iid;
    }

    /**
     * Returns the object type of this service.
     */
    public final UUID getObjectType()
    {
        return m_objectType;
    }

    /**
     * Returns {@link GoIPCharacteristic} for the given char instance ID, null if not found.
     */
    public final GoIPCharacteristic getCharacteristic(long chariid)
    {
        // Matches on instance ID, not type. A miss returns null.
        for (GoIPCharacteristic characteristic : m_characteristics)
        {
            if (characteristic.getIid() == chariid)
            {
                return characteristic;
            }
        }
        return null;
    }
}
