/*
 * Keys a service or characteristic by its object-type UUID and iid. A service entry also keeps the
 * value of its NAME characteristic as a label, while a characteristic entry keeps an empty name.
 */
package com.cyritro.gattoip;

import java.util.UUID;

@SuppressWarnings("all")
final class UuidMapEntry
{
    final UUID uuid;
    final long iid;
    final String name;

    public UuidMapEntry(GoIPCharacteristic characteristic)
    {
        uuid = characteristic.getObjectType();
        iid = characteristic.getIid();
        name = "";
    }

    public UuidMapEntry(GoIPService service)
    {
        uuid = service.getObjectType();
        iid = service.getIid();
        name = getName(service);
    }

    /**
     * Checks every characteristic, so when several have type NAME the last one wins; the result
     * stays empty when none match.
     */
    private String getName(GoIPService service)
    {
        String result = "";

        for (GoIPCharacteristic c : service.getCharacteristics())
        {
            if (c.getObjectType().equals(GoIPUuids.NAME))
            {
                result = c.getValue_String();
            }
        }
        return result;
    }

    @Override
    public final boolean equals(Object object)
    {
        boolean equal = false;
        if (object instanceof UuidMapEntry)
        {
            UuidMapEntry other = (UuidMapEntry)object;
            // The name is left out of equality, so a service entry and a characteristic entry with
            // the same UUID and iid compare equal.
            equal = (this.uuid.equals(other.uuid) && this.iid == other.iid);
        }
        return equal;
    }

    @Override
    public final int hashCode()
    {
        // The sum is computed as a long and then cut to an int; for example, iid 2 adds 142 to the
        // UUID hash.
        return (int)(uuid.hashCode() + iid * 71);
    }
}
