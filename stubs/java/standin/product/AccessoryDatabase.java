/* Stand-in product (simulated device), start: a product's attribute database (accessory 1 with its services and characteristics), as discovery lists it, reads report it and writes change it. A change of a value is reported to every connection that enabled events on it. */
package standin.product;

import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccessoryDatabase
{
	public static final int AID = 1;

	public static final int PERM_READ = 0x01;
	public static final int PERM_WRITE = 0x02;
	public static final int PERM_EVENT = 0x04;

	/**
	 * Told about every value change, with the characteristic changed.
	 */
	public interface ChangeListener
	{
		void onChanged(Characteristic characteristic);
	}

	/**
	 * What a write from the app does: returns the value to store, and may set other
	 * characteristics through the database (those changes are reported as usual).
	 */
	public interface WriteRule
	{
		Object onWrite(AccessoryDatabase db, Characteristic characteristic, Object value);
	}

	public static final class Characteristic
	{
		public final int iid;
		public final int type;
		public final UUID uuid;
		public final int permissions;
		public final String name;
		private Object m_value;
		private long m_writeCount;

		Characteristic(int iid, UUID uuid, int permissions, String name, Object value)
		{
			this.iid = iid;
			this.type = shortType(uuid);
			this.uuid = uuid;
			this.permissions = permissions;
			this.name = name;
			m_value = value;
		}

		public synchronized Object value()
		{
			return m_value;
		}

		synchronized long writeCount()
		{
			return m_writeCount;
		}

		synchronized void set(Object value)
		{
			m_value = value;
			m_writeCount++;
		}
	}

	public static final class Service
	{
		public final int iid;
		public final UUID uuid;
		final List<Characteristic> characteristics = new ArrayList<>();

		Service(int iid, UUID uuid)
		{
			this.iid = iid;
			this.uuid = uuid;
		}

		/**
		 * The first characteristic of this type in the service, or null.
		 */
		public Characteristic find(UUID type)
		{
			for (Characteristic c : characteristics)
			{
				if (c.uuid.equals(type))
					return c;
			}
			return null;
		}
	}

	/**
	 * A HAP object type (0x25 = On) as its UUID, xxxxxxxx-0000-1000-8000-0026BB765291.
	 */
	public static UUID hapType(int type)
	{
		return new UUID(((long) type << 32) | 0x1000L, 0x80000026BB765291L);
	}

	/**
	 * The short HAP type of a UUID on the HAP base, or -1 for any other UUID.
	 */
	static int shortType(UUID uuid)
	{
		return (uuid.getLeastSignificantBits() == 0x80000026BB765291L && (uuid.getMostSignificantBits() & 0xFFFFFFFFL) == 0x1000L) ? (int) (uuid.getMostSignificantBits() >>> 32) : -1;
	}

	private final List<Service> m_services = new ArrayList<>();
	private final Map<Integer, Characteristic> m_byIid = new LinkedHashMap<>();
	private final List<ChangeListener> m_listeners = new ArrayList<>();
	private final Map<Integer, WriteRule> m_rules = new LinkedHashMap<>();
	private int m_nextIid = 1;

	public Service addService(int type)
	{
		return addService(hapType(type));
	}

	public synchronized Service addService(UUID type)
	{
		final Service service = new Service(m_nextIid++, type);
		m_services.add(service);
		return service;
	}

	public Characteristic addCharacteristic(Service service, int type, int permissions, String name, Object value)
	{
		return addCharacteristic(service, hapType(type), permissions, name, value);
	}

	public synchronized Characteristic addCharacteristic(Service service, UUID type, int permissions, String name, Object value)
	{
		final Characteristic c = new Characteristic(m_nextIid++, type, permissions, name, value);
		service.characteristics.add(c);
		m_byIid.put(c.iid, c);
		return c;
	}

	/**
	 * The services of this type, in database order.
	 */
	public synchronized List<Service> services(UUID type)
	{
		final List<Service> list = new ArrayList<>();
		for (Service s : m_services)
		{
			if (s.uuid.equals(type))
				list.add(s);
		}
		return list;
	}

	/**
	 * The first characteristic of this type in the first service of that type, or null.
	 */
	public synchronized Characteristic find(UUID serviceType, UUID type)
	{
		for (Service s : services(serviceType))
		{
			final Characteristic c = s.find(type);
			if (c != null)
				return c;
		}
		return null;
	}

	public synchronized Characteristic get(int iid)
	{
		return m_byIid.get(iid);
	}

	/**
	 * The first characteristic of this type, or null.
	 */
	public synchronized Characteristic find(int type)
	{
		for (Characteristic c : m_byIid.values())
		{
			if (c.type == type)
				return c;
		}
		return null;
	}

	public synchronized void setWriteRule(Characteristic c, WriteRule rule)
	{
		m_rules.put(c.iid, rule);
	}

	/**
	 * A write from the app: its rule (if any) runs, then the value is stored (not yet reported).
	 */
	void write(Characteristic c, Object value)
	{
		final WriteRule rule;
		synchronized (this)
		{
			rule = m_rules.get(c.iid);
		}
		c.set(rule != null ? rule.onWrite(this, c, value) : value);
	}

	public synchronized void addChangeListener(ChangeListener listener)
	{
		m_listeners.add(listener);
	}

	public synchronized void removeChangeListener(ChangeListener listener)
	{
		m_listeners.remove(listener);
	}

	/**
	 * Sets a value as the product itself would (a button, a schedule) and reports the change.
	 */
	public void set(Characteristic c, Object value)
	{
		c.set(value);
		fire(c);
	}

	/**
	 * Reports a change already made.
	 */
	void fire(Characteristic c)
	{
		final List<ChangeListener> listeners;
		synchronized (this)
		{
			listeners = new ArrayList<>(m_listeners);
		}
		for (ChangeListener listener : listeners)
			listener.onChanged(c);
	}

	/**
	 * The wire value type of a value, as the app numbers them.
	 */
	static int valueType(Object value)
	{
		if (value instanceof Boolean)	return 1;
		if (value instanceof Byte)		return 3;
		if (value instanceof Short)		return 4;
		if (value instanceof Integer)	return 5;
		if (value instanceof Long)		return 6;
		if (value instanceof Float)		return 13;
		if (value instanceof Double)	return 14;
		if (value instanceof byte[])	return 17;
		return 15;
	}

	static void packValue(MessagePacker p, Object value) throws IOException
	{
		if (value instanceof Boolean)
			p.packBoolean((Boolean) value);
		else if (value instanceof Float)
			p.packFloat((Float) value);
		else if (value instanceof Double)
			p.packDouble((Double) value);
		else if (value instanceof Number)
			p.packLong(((Number) value).longValue());
		else if (value instanceof byte[])
			GoipWire.packBinary(p, (byte[]) value);
		else if (value == null)
			p.packNil();
		else
			p.packString(value.toString());
	}

	/**
	 * Reads a written value and gives it the Java type of the characteristic's current value.
	 */
	static Object unpackValue(MessageUnpacker u, Object current) throws IOException
	{
		switch (u.getNextFormat().getValueType())
		{
			case BOOLEAN:
				return u.unpackBoolean();
			case FLOAT:
				final double d = u.unpackDouble();
				return current instanceof Float ? (Object) (float) d : (Object) d;
			case INTEGER:
				final long l = u.unpackLong();
				if (current instanceof Boolean)	return l != 0;
				if (current instanceof Integer)	return (int) l;
				if (current instanceof Short)	return (short) l;
				if (current instanceof Byte)	return (byte) l;
				if (current instanceof Double)	return (double) l;
				if (current instanceof Float)	return (float) l;
				return l;
			case BINARY:
				final byte[] b = new byte[u.unpackBinaryHeader()];
				u.readPayload(b);
				return b;
			case NIL:
				u.unpackNil();
				return null;
			default:
				return u.unpackString();
		}
	}

	/**
	 * The discovery body: {1: [{4: aid, 2: [services]}]}.
	 */
	synchronized void packDiscovery(MessagePacker p) throws IOException
	{
		p.packMapHeader(1);
		p.packInt(1);
		p.packArrayHeader(1);
		p.packMapHeader(2);
		p.packInt(4);
		p.packInt(AID);
		p.packInt(2);
		p.packArrayHeader(m_services.size());
		for (Service s : m_services)
		{
			p.packMapHeader(3);
			p.packInt(4);
			p.packInt(s.iid);
			p.packInt(5);
			GoipWire.packObjectType(p, s.uuid);
			p.packInt(3);
			p.packArrayHeader(s.characteristics.size());
			for (Characteristic c : s.characteristics)
			{
				p.packMapHeader(6);
				p.packInt(4);
				p.packInt(c.iid);
				p.packInt(5);
				GoipWire.packObjectType(p, c.uuid);
				p.packInt(6);
				p.packInt(c.permissions);
				p.packInt(7);
				p.packBoolean(false);
				p.packInt(9);
				p.packArrayHeader(2);
				p.packLong(c.writeCount());
				packValue(p, c.value());
				p.packInt(10);
				p.packMapHeader(1);
				p.packInt(11);
				p.packString(c.name);
			}
		}
	}
}
