/* Stand-in product (simulated device), start: one simulated product: its name, pairing id, setup code, Ed25519 long-term keys, the controllers paired with it and its attribute database (the accessory-information service first). Connections to it (ProductLink) come from the BLE stand-in's simulated radio (SimBleProduct). */
package standin.product;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StandInProduct
{
	public static final int MAX_CONTROLLERS = 16;

	public static final int SERVICE_ACCESSORY_INFORMATION = 0x3E;
	public static final int CHAR_IDENTIFY = 0x14;
	public static final int CHAR_MANUFACTURER = 0x20;
	public static final int CHAR_MODEL = 0x21;
	public static final int CHAR_NAME = 0x23;
	public static final int CHAR_SERIAL_NUMBER = 0x30;
	public static final int CHAR_FIRMWARE_REVISION = 0x52;
	public static final int CHAR_HARDWARE_REVISION = 0x53;

	private final String m_name;
	private final String m_pairingId;
	private final String m_setupCode;
	private final Ed25519Keys m_longTermKeys = new Ed25519Keys();
	private final Map<String, byte[]> m_controllers = new LinkedHashMap<>();
	private final Set<String> m_admins = new HashSet<>();
	/** Controllers paired through another ecosystem (a HomeKit-style pairing): listed as peer type 2. */
	private final Set<String> m_foreign = new HashSet<>();
	private final AccessoryDatabase m_database = new AccessoryDatabase();
	private volatile int m_identifyCount;
	private volatile int m_sessionCount;
	private volatile ProductLink.RequestHandler m_requestHandler;

	/**
	 * @param pairingId - "AA:BB:CC:DD:EE:FF"
	 */
	public StandInProduct(String name, String pairingId, String setupCode, String model, String firmwareRevision)
	{
		m_name = name;
		m_pairingId = pairingId.toUpperCase();
		m_setupCode = setupCode;
		final AccessoryDatabase.Service info = m_database.addService(SERVICE_ACCESSORY_INFORMATION);
		m_database.addCharacteristic(info, CHAR_IDENTIFY, AccessoryDatabase.PERM_WRITE, "Identify", Boolean.FALSE);
		m_database.addCharacteristic(info, CHAR_MANUFACTURER, AccessoryDatabase.PERM_READ, "Manufacturer", "Stand-in");
		m_database.addCharacteristic(info, CHAR_MODEL, AccessoryDatabase.PERM_READ, "Model", model);
		m_database.addCharacteristic(info, CHAR_NAME, AccessoryDatabase.PERM_READ, "Name", name);
		m_database.addCharacteristic(info, CHAR_SERIAL_NUMBER, AccessoryDatabase.PERM_READ, "Serial Number", m_pairingId.replace(":", ""));
		m_database.addCharacteristic(info, CHAR_FIRMWARE_REVISION, AccessoryDatabase.PERM_READ, "Firmware Revision", firmwareRevision);
		m_database.addCharacteristic(info, CHAR_HARDWARE_REVISION, AccessoryDatabase.PERM_READ, "Hardware Revision", "1.0");
	}

	public String name()
	{
		return m_name;
	}

	public String pairingId()
	{
		return m_pairingId;
	}

	/**
	 * The pairing id as its six bytes.
	 */
	public byte[] pairingIdBytes()
	{
		final String[] parts = m_pairingId.split(":");
		final byte[] id = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			id[i] = (byte) Integer.parseInt(parts[i], 16);
		return id;
	}

	public String setupCode()
	{
		return m_setupCode;
	}

	public Ed25519Keys longTermKeys()
	{
		return m_longTermKeys;
	}

	public AccessoryDatabase database()
	{
		return m_database;
	}

	/**
	 * How often the product was asked to identify itself.
	 */
	public int identifyCount()
	{
		return m_identifyCount;
	}

	void onIdentify()
	{
		m_identifyCount++;
	}

	/**
	 * How many encrypted sessions pair-verify has keyed so far.
	 */
	public int sessionCount()
	{
		return m_sessionCount;
	}

	void onSession()
	{
		m_sessionCount++;
	}

	// ---- controllers

	public synchronized int controllerCount()
	{
		return m_controllers.size();
	}

	public synchronized Map<String, byte[]> controllers()
	{
		return Collections.unmodifiableMap(new LinkedHashMap<>(m_controllers));
	}

	public synchronized byte[] controllerKey(String controllerId)
	{
		return m_controllers.get(controllerId);
	}

	public synchronized boolean isAdmin(String controllerId)
	{
		return m_admins.contains(controllerId);
	}

	synchronized void addController(String controllerId, byte[] ltpk, boolean admin)
	{
		m_controllers.put(controllerId, ltpk.clone());
		if (admin)
			m_admins.add(controllerId);
		else
			m_admins.remove(controllerId);
	}

	synchronized void removeController(String controllerId)
	{
		m_controllers.remove(controllerId);
		m_admins.remove(controllerId);
		m_foreign.remove(controllerId);
	}

	/** Pairs a controller of another ecosystem (e.g. an iOS home app) with the product, as that app would. */
	public synchronized void addForeignController(String controllerId, byte[] ltpk)
	{
		addController(controllerId, ltpk, false);
		m_foreign.add(controllerId);
	}

	public synchronized boolean isForeign(String controllerId)
	{
		return m_foreign.contains(controllerId);
	}

	/**
	 * A new connection to this product.
	 */
	public ProductLink newLink(ProductLink.Output output)
	{
		final ProductLink link = new ProductLink(this, output);
		link.setRequestHandler(m_requestHandler);
		return link;
	}

	/**
	 * Answers, on every new connection, the requests the connection itself does not know (the
	 * firmware's commands).
	 */
	public void setRequestHandler(ProductLink.RequestHandler handler)
	{
		m_requestHandler = handler;
	}

	@Override
	public String toString()
	{
		return "StandInProduct{" + m_name + ", " + m_pairingId + "}";
	}
}
