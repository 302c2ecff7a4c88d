/* Stand-in product (simulated device), start: a product on the BLE stand-in's simulated radio. It advertises the app's GoIP service and its pairing id, and carries a ProductLink over the GoIP GATT service: the app writes packets to TX, reads [length][bytes] from RX (length 0: nothing pending) and is told by an empty RX notification that unsolicited data waits. */
package standin.product;

import com.cyritro.sweetblue.sim.SimLink;
import com.cyritro.sweetblue.sim.SimPeripheral;
import com.cyritro.sweetblue.sim.SimRadio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SimBleProduct implements SimPeripheral
{
	public static final UUID ADVERTISED_SERVICE = UUID.fromString("24E5FF1D-93DA-4F25-8498-E4E2DA2F01A6");
	public static final UUID PAIRING_ID_SERVICE_DATA = UUID.fromString("0000FF1D-0000-1000-8000-00805F9B34FB");
	public static final UUID GOIP_SERVICE = UUID.fromString("47495078-0001-491E-B9A4-F85CD01C3698");
	public static final UUID TX_CHAR = UUID.fromString("47495078-0002-491E-B9A4-F85CD01C3698");
	public static final UUID RX_CHAR = UUID.fromString("47495078-0003-491E-B9A4-F85CD01C3698");

	private static final int MAX_MTU = 512;

	private final StandInProduct m_product;
	private final byte[] m_manufacturerData;
	private volatile boolean m_advertising = true;
	private volatile int m_rssi = -50;

	private SimLink m_link;
	private ProductLink m_productLink;
	private final ByteArrayOutputStream m_pending = new ByteArrayOutputStream();
	private boolean m_notifying;

	/**
	 * @param manufacturerData - the advertised manufacturer data (its first byte tells the app the
	 *                         product's role)
	 */
	public SimBleProduct(StandInProduct product, byte[] manufacturerData)
	{
		m_product = product;
		m_manufacturerData = manufacturerData.clone();
	}

	public StandInProduct product()
	{
		return m_product;
	}

	/**
	 * Puts the product on the radio.
	 */
	public SimBleProduct register()
	{
		SimRadio.register(this);
		return this;
	}

	public void unregister()
	{
		SimRadio.unregister(this);
		dropConnection();
	}

	/**
	 * Drops the connection from the product's side, as a product out of range or rebooting does.
	 */
	public void dropConnection()
	{
		final SimLink link;
		synchronized (this)
		{
			link = m_link;
		}
		if (link != null)
			link.disconnect();
	}

	public void setAdvertising(boolean advertising)
	{
		m_advertising = advertising;
	}

	public void setRssi(int rssi)
	{
		m_rssi = rssi;
	}

	@Override public String macAddress()					{ return m_product.pairingId(); }
	@Override public String name()							{ return m_product.name(); }
	@Override public List<UUID> advertisedServices()		{ return Collections.singletonList(ADVERTISED_SERVICE); }
	@Override public byte[] manufacturerData()				{ return m_manufacturerData.clone(); }
	@Override public int rssi()								{ return m_rssi; }
	@Override public boolean isAdvertising()				{ return m_advertising; }
	@Override public int maxMtu()							{ return MAX_MTU; }

	@Override public Map<UUID, byte[]> serviceData()
	{
		final Map<UUID, byte[]> data = new HashMap<>();
		data.put(PAIRING_ID_SERVICE_DATA, m_product.pairingIdBytes());
		return data;
	}

	@Override public synchronized void onConnected(final SimLink link)
	{
		if (m_productLink != null)
			m_productLink.close();
		m_link = link;
		m_pending.reset();
		m_notifying = false;
		m_productLink = m_product.newLink((data, unsolicited) -> onOutput(link, data, unsolicited));
	}

	private void onOutput(SimLink link, byte[] data, boolean unsolicited)
	{
		final boolean notify;
		synchronized (this)
		{
			if (link != m_link)
				return;
			m_pending.write(data, 0, data.length);
			notify = unsolicited && m_notifying;
		}
		if (notify)
			link.notify(GOIP_SERVICE, RX_CHAR, new byte[0]);
	}

	@Override public synchronized void onDisconnected(SimLink link)
	{
		if (link != m_link)
			return;
		if (m_productLink != null)
			m_productLink.close();
		m_productLink = null;
		m_link = null;
		m_pending.reset();
	}

	@Override public byte[] onRead(SimLink link, UUID serviceUuid, UUID charUuid)
	{
		if (!GOIP_SERVICE.equals(serviceUuid) || !RX_CHAR.equals(charUuid))
			return null;
		synchronized (this)
		{
			if (link != m_link)
				return null;
			final byte[] pending = m_pending.toByteArray();
			final int chunk = Math.min(Math.min(255, link.mtu() - 2), pending.length);
			final byte[] value = new byte[chunk + 1];
			value[0] = (byte) chunk;
			System.arraycopy(pending, 0, value, 1, chunk);
			m_pending.reset();
			m_pending.write(pending, chunk, pending.length - chunk);
			return value;
		}
	}

	@Override public boolean onWrite(SimLink link, UUID serviceUuid, UUID charUuid, byte[] data)
	{
		if (!GOIP_SERVICE.equals(serviceUuid) || !TX_CHAR.equals(charUuid))
			return false;
		final ProductLink productLink;
		synchronized (this)
		{
			if (link != m_link)
				return false;
			productLink = m_productLink;
		}
		productLink.receive(Arrays.copyOf(data, data.length));
		return true;
	}

	@Override public synchronized boolean onEnableNotify(SimLink link, UUID serviceUuid, UUID charUuid)
	{
		if (link != m_link || !GOIP_SERVICE.equals(serviceUuid) || !RX_CHAR.equals(charUuid))
			return false;
		m_notifying = true;
		return true;
	}
}
