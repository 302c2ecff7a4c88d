package com.cyritro.gattoip;

import java.util.UUID;

/**
 * A characteristic hosted by GoIP, identified by its instance id (iid).
 */
public final class GoIPCharacteristic
{
	/**
	 * A characteristic instance identified by iid; only the current and pending values can change.
	 */
	private final long m_iid;
	private final long m_permissions;
	private final boolean m_event;
	private final UUID m_objectType;
	private final long m_value_type;
	private final GoIPMetaData m_metaData;
	private Object m_value;
	private Object m_pendingWriteValue;


	/**
	 * Sentinel instead of null: iid -1, value type -1, no UUID, value or metadata. isNull compares
	 * identity with it.
	 */
	public static final GoIPCharacteristic NULL = new GoIPCharacteristic(-1, 0, false, null, -1, null, null);
	
	/**
	 * Constructor
	 *
	 * @param iid
	 * @param permissions
	 * @param event
	 * @param objectType
	 * @param value_type
	 * @param value
	 * @param metaData
	 */
	public GoIPCharacteristic(long iid, long permissions, boolean event, UUID objectType, long value_type, Object value, GoIPMetaData metaData)
	{
		m_iid = iid;
		m_permissions = permissions;
		m_event = event;
		m_objectType = objectType;
		m_value_type = value_type;
		m_value = value;
		m_metaData = metaData;
	}
	
	/**
	 * Commits a staged write. With nothing staged, the current value stays as it is.
	 */
	final void completePendingWrite()
	{
		if (m_pendingWriteValue != null)
		{
			m_value = m_pendingWriteValue;
			m_pendingWriteValue = null;
		}
	}
	
	/**
	 * Instance ID of the characteristic.
	 */
	public final long getIid()
	{
		return m_iid;
	}

	/**
	 * Bitmask of the permissions associated with this characteristic
	 */
	public final long getPermissions()
	{
		return m_permissions;
	}

	/**
	 * Indicates whether this characteristic is event based
	 */
	public final boolean isEvent()
	{
		return m_event;
	}

	/**
	 * The type of the characteristic. This can map to a known object type specified by the spec or a custom type UUID
	 */
	public final UUID getObjectType()
	{
		return m_objectType;
	}

	/**
	 * The data type of the value.
	 *
	 * @return The value type
	 */
	public final long getValueType()
	{
		return m_value_type;
	}

	/**
	 * The value of the characteristic
	 *
	 * @return The value of the characteristic
	 */
	public final Object getValue()
	{
		return m_value;
	}
	
	public final GoIPMetaData getMetaData()
	{
		return m_metaData;
	}

	public final boolean isNull()
	{
		return this == NULL;
	}

	/**
	 * Null is ignored, so a stored value can be replaced but never cleared here.
	 */
	final void setValue(Object value)
	{
		if (value != null)
		{
			m_value = value;
		}
	}
	
	/**
	 * Stages a value without changing getValue() until completePendingWrite runs.
	 */
	final void setPendingWriteValue(Object value)
	{
		m_pendingWriteValue = value;
	}

	/**
	 * The typed getters return a default ("", 0, false, empty array) when the value is null or
	 * another type.
	 */
	public final String getValue_String()
	{
		if (m_value != null && m_value instanceof String)
		{
			return (String) m_value;
		}
		return "";
	}

	public final short getValue_short()
	{
		if (m_value != null && m_value instanceof Number)
		{
			// Narrows any Number. For example, 70000 becomes 4464, and 2.9 becomes 2.
			return ((Number) m_value).shortValue();
		}
		return 0;
	}

	public final int getValue_int()
	{
		if (m_value != null && m_value instanceof Number)
		{
			return ((Number) m_value).intValue();
		}
		return 0;
	}

	public final long getValue_long()
	{
		if (m_value != null && m_value instanceof Number)
		{
			return ((Number) m_value).longValue();
		}
		return 0;
	}

	public final float getValue_float()
	{
		if (m_value != null && m_value instanceof Number)
		{
			return ((Number) m_value).floatValue();
		}
		return 0f;
	}

	public final double getValue_double()
	{
		if (m_value != null && m_value instanceof Number)
		{
			return ((Number) m_value).doubleValue();
		}
		return 0;
	}

	public final boolean getValue_boolean()
	{
		if (m_value != null && m_value instanceof Boolean)
		{
			return (Boolean) m_value;
		}
		return false;
	}

	public final byte[] getValue_bytes()
	{
		if (m_value != null && m_value instanceof byte[])
		{
			// Returns the stored array itself, so changes to it alter the characteristic's value.
			return (byte[]) m_value;
		}
		// A new empty array is made on every call.
		return new byte[0];
	}
}
