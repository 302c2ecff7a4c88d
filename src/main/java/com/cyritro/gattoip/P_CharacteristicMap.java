/*
 * Keeps the characteristics added for each service iid and answers lookups both ways: from a
 * characteristic UUID to its iid, optionally within one service, and from an iid back to its UUID
 * across all services.
 */
package com.cyritro.gattoip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Maps each service iid to an {@link ArrayList} holding the UUID <-> iid entries of its characteristics.
 */
public final class P_CharacteristicMap
{

    private Map<Long, ArrayList<UuidMapEntry>> m_map = new HashMap<>(0);


    private long getCharIid_private(ArrayList<UuidMapEntry> chars, UUID uuid)
    {
        for (UuidMapEntry entry : chars)
        {
            if (entry != null && entry.uuid != null && entry.uuid.equals(uuid))
                return entry.iid;
        }
        return -1;
    }

    public final void clear()
    {
        m_map.clear();
    }

    /**
     * A serviceIid of -1 searches every service in HashMap key order, which is unspecified, so
     * when two services hold the same UUID either iid may come back; -1 is returned when nothing
     * matches, including for an unknown serviceIid.
     */
    public final long getCharIid(long serviceIid, UUID name)
    {
        if (serviceIid == -1)
        {
            long temp = -1;
            for (Long key : m_map.keySet())
            {
                temp = getCharIid_private(m_map.get(key), name);
                if (temp != -1)
                    break;
            }
            return temp;
        }
        else
        {
            ArrayList<UuidMapEntry> temp = m_map.get(serviceIid);
            return temp == null ? -1 : getCharIid_private(temp, name);
        }
    }

    /**
     * Scans every service and returns the UUID of the first entry with a matching iid, or
     * GoIPUuids.INVALID when there is none.
     */
    public final UUID getCharUuid(long iid)
    {
        for (Long key : m_map.keySet())
        {
            ArrayList<UuidMapEntry> chars = m_map.get(key);
            for (UuidMapEntry entry : chars)
            {
                if (entry.iid == iid)
                    return entry.uuid;
            }
        }
        return GoIPUuids.INVALID;
    }

    public final Set<Long> keySet()
    {
        return m_map.keySet();
    }

    public final void put(long serviceIid, GoIPCharacteristic gChar)
    {
        ArrayList<UuidMapEntry> temp = m_map.get(serviceIid);
        if (temp == null)
            temp = new ArrayList<>(1);

        // Duplicates are not checked, so adding the same characteristic twice leaves two entries
        // and UUID lookups return the earlier one.
        temp.add(new UuidMapEntry(gChar));

        m_map.put(serviceIid, temp);
    }
}
