/* Stand-in product (simulated device), start: a running stand-in product: its attribute database (ProductCatalog), its presence on the BLE stand-in's simulated radio (SimBleProduct) and on the network (WifiProductServer), and the commands its firmware answers beyond reads and writes: Wi-Fi provisioning (set/get config, scan, join), network config, reboot, factory reset, firmware update (OTA download, commit, status), peer identify, instant-switch master pairing and BLE peer scan. Once it has a Wi-Fi config and joins (on the join command or the reboot after set-config) it opens its Wi-Fi server and mDNS advertisement. Given the CCID and proof of work of its cloud pairing, it opens the accessory end of that conduit at the relay stand-in and carries a ProductLink over it. */
package standin.product;

import com.cyritro.sweetblue.sim.SimPeripheral;
import com.cyritro.sweetblue.sim.SimRadio;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import standin.relay.RelayServer;

public final class ProductFirmware implements ProductLink.RequestHandler
{
	public static final int CMD_WIFI_GET_CONFIG = 3, CMD_WIFI_SET_CONFIG = 4, CMD_WIFI_START_SCAN = 5, CMD_WIFI_STOP_SCAN = 6, CMD_REBOOT = 7,
			CMD_FACTORY_RESET = 8, CMD_FACTORY_RESET_HARD = 9, CMD_OTA_START = 10, CMD_OTA_DATA = 11, CMD_OTA_END = 12, CMD_OTA_COMMIT = 13,
			CMD_OTA_STATUS = 14, CMD_NET_GET_CONFIG = 19, CMD_NET_SET_CONFIG = 20, CMD_NET_COMMAND = 21, CMD_PAIRING_INITIATE_MASTER = 24,
			CMD_BLE_START_SCAN = 25, CMD_BLE_STOP_SCAN = 26, CMD_IDENTIFY_PEER = 27, CMD_NOTIFICATION_REGISTER = 28, CMD_NOTIFICATION_UNREGISTER = 29;

	// GoIPWifiStatus bits
	private static final int WIFI_CONFIGURED = 1, WIFI_JOINED = 4, WIFI_LINKUP = 8;
	private static final int NOTIFY_WIFI_SCAN = 2, NOTIFY_OTA_STATUS = 4, NOTIFY_BLE_SCAN = 5, NOTIFY_MASTER_PAIRING = 6;
	// OTA states and steps (GoIPPacket.OTA_*)
	private static final int OTA_TYPE_EXTERNAL = 2;
	private static final int OTA_IDLE = 0, OTA_DOWNLOADING = 1, OTA_DOWNLOAD_SUCCESS = 2, OTA_DOWNLOAD_FAILED = 3, OTA_COMMIT_SUCCESS = 5;
	private static final int STEP_IDLE = 0, STEP_DOWNLOAD = 1, STEP_VERIFY = 4, STEP_APPLY = 0x7F;
	// "OTA1" as the app reads the signature (the int's bytes reversed)
	private static final int OTA_SIGNATURE = 0x3141544F;
	private static final int SECURITY_WPA2_AES = 0x400004;
	private static final long REBOOT_MILLIS = 300;
	// Most bytes of the link's output put into one conduit message (one datagram).
	private static final int CONDUIT_CHUNK = 1024;

	private final StandInProduct m_product;
	private final SimBleProduct m_ble;
	private final WifiProductServer m_wifi;
	private final String[] m_networks;

	private String m_ssid = "";
	private int m_security;
	private String m_passphrase = "";
	private boolean m_joined;

	private int m_otaState = OTA_IDLE;
	private int m_otaStep = STEP_IDLE;
	private int m_otaType;
	/** The external (radio) image's revision its OTA status reports; 0.0.0, the default, reports none (the app then offers no update). */
	private volatile String m_externalRevision = System.getProperty("standin.products.externalFirmware", "0.0.0");
	private long m_otaSize;
	private long m_otaVersion;
	private final ByteArrayOutputStream m_otaImage = new ByteArrayOutputStream();
	private volatile int m_rebootCount;
	private standin.relay.StandInProduct m_conduit;
	private volatile ProductLink m_conduitLink;

	/**
	 * @param wifiAddress - the address the product has on the network once it joins (its server
	 *                    listens there)
	 * @param networks    - the Wi-Fi networks its scan reports
	 */
	public ProductFirmware(StandInProduct product, byte[] manufacturerData, InetAddress wifiAddress, String... networks)
	{
		m_product = product;
		m_product.setRequestHandler(this);
		m_ble = new SimBleProduct(product, manufacturerData);
		m_wifi = new WifiProductServer(product, wifiAddress, WifiProductServer.GOIP_PORT);
		m_networks = networks;
	}

	public StandInProduct product()
	{
		return m_product;
	}

	public SimBleProduct ble()
	{
		return m_ble;
	}

	public WifiProductServer wifi()
	{
		return m_wifi;
	}

	/**
	 * Powers the product on: it advertises on the simulated radio, and joins Wi-Fi when it already
	 * has a config.
	 */
	public ProductFirmware start()
	{
		m_ble.register();
		if (!m_ssid.isEmpty())
			join();
		return this;
	}

	public void stop()
	{
		m_ble.unregister();
		m_wifi.stop();
		if (m_conduit != null)
			m_conduit.close();
	}

	/**
	 * Opens the accessory end of the conduit of its cloud pairing (this CCID, with its proof of
	 * work) at the relay stand-in, whose directory host the setting conduit.directory.host names.
	 * Each session of the controller on the conduit is a new connection (ProductLink), as over BLE and Wi-Fi.
	 */
	public synchronized void openConduit(byte[] ccid, byte[] pow) throws IOException
	{
		final InetAddress relayHost = InetAddress.getByName(System.getProperty("conduit.directory.host"));
		final standin.relay.StandInProduct conduit = new standin.relay.StandInProduct(relayHost, RelayServer.CONDUIT_PORT_LOW, RelayServer.DIRECTORY_PORT_LOW, ccid, pow, message ->
		{
			final ProductLink link = m_conduitLink;
			if (link != null)
				link.receive(message);
			return null;
		});
		conduit.setSessionListener(() -> newConduitLink(conduit));
		conduit.start();
		m_conduit = conduit;
	}

	private void newConduitLink(standin.relay.StandInProduct conduit)
	{
		final ProductLink old = m_conduitLink;
		if (old != null)
			old.close();
		m_conduitLink = m_product.newLink((data, unsolicited) ->
		{
			try
			{
				for (int off = 0; off < data.length; off += CONDUIT_CHUNK)
					conduit.send(Arrays.copyOfRange(data, off, Math.min(data.length, off + CONDUIT_CHUNK)));
			}
			catch (IOException e)
			{
				System.err.println("Stand-in " + m_product.name() + ": conduit send failed: " + e);
			}
		});
	}

	public synchronized String wifiSsid()
	{
		return m_ssid;
	}

	public synchronized boolean isOnWifi()
	{
		return m_joined && m_wifi.isRunning();
	}

	/** The revision of the external (radio) image. */
	public String externalFirmware()
	{
		return m_externalRevision;
	}

	public int rebootCount()
	{
		return m_rebootCount;
	}

	/**
	 * Joins the configured network: the Wi-Fi server and its advertisement start.
	 */
	private synchronized boolean join()
	{
		if (m_ssid.isEmpty())
			return false;
		try
		{
			m_wifi.start();
			m_joined = true;
		}
		catch (IOException e)
		{
			System.err.println("Stand-in " + m_product.name() + ": cannot listen on " + m_wifi.address() + ":" + WifiProductServer.GOIP_PORT + ": " + e);
			m_joined = false;
		}
		return m_joined;
	}

	/**
	 * Restarts as a product does: every connection drops, then it comes back (joining its Wi-Fi
	 * network if it has one).
	 */
	public void reboot()
	{
		m_rebootCount++;
		m_ble.dropConnection();
		m_wifi.dropConnections();
		join();
	}

	private void later(Runnable r)
	{
		final Thread t = new Thread(() ->
		{
			try
			{
				Thread.sleep(REBOOT_MILLIS);
			}
			catch (InterruptedException ignored)
			{
			}
			r.run();
		}, "Stand-in " + m_product.name() + " firmware");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void factoryReset()
	{
		m_ssid = "";
		m_passphrase = "";
		m_security = 0;
		m_joined = false;
		m_wifi.stop();
		for (String id : m_product.controllers().keySet())
			m_product.removeController(id);
		m_ble.dropConnection();
	}

	@Override
	public byte[] handle(ProductLink link, GoipWire.Request request) throws IOException
	{
		if (request.type != GoipWire.TYPE_COMMAND)
			return null;
		final MessageUnpacker u = request.fields;
		final int command = request.command >= 0 ? request.command : u.unpackInt();
		switch (command)
		{
			case CMD_WIFI_GET_CONFIG:
				return ok(request, p ->
				{
					synchronized (this)
					{
						final int status = m_ssid.isEmpty() ? 0 : WIFI_CONFIGURED | (m_joined ? WIFI_JOINED | WIFI_LINKUP : 0);
						p.packInt(status);
						p.packString(m_ssid);
						p.packInt(m_security);
						p.packInt(6);
						p.packInt(72);
						p.packInt(17);
						p.packInt(m_joined ? -48 : 0);
					}
				});
			case CMD_WIFI_SET_CONFIG:
				synchronized (this)
				{
					m_ssid = u.unpackString();
					m_security = u.unpackInt();
					m_passphrase = u.hasNext() ? u.unpackString() : "";
					m_joined = false;
				}
				return ok(request, null);
			case CMD_WIFI_START_SCAN:
				later(() -> link.notify(NOTIFY_WIFI_SCAN, p ->
				{
					p.packArrayHeader(m_networks.length);
					for (int i = 0; i < m_networks.length; i++)
					{
						p.packArrayHeader(5);
						p.packInt(i + 1);
						p.packString(m_networks[i]);
						p.packInt(SECURITY_WPA2_AES);
						p.packInt(1 + 5 * i % 11);
						p.packInt(-40 - 7 * i);
					}
				}));
				return ok(request, null);
			case CMD_REBOOT:
				later(this::reboot);
				return ok(request, null);
			case CMD_FACTORY_RESET:
			case CMD_FACTORY_RESET_HARD:
				later(this::factoryReset);
				return ok(request, null);
			case CMD_NET_GET_CONFIG:
				return ok(request, p ->
				{
					final boolean joined = isOnWifi();
					final InetAddress address = m_wifi.address();
					GoipWire.packBinary(p, m_product.pairingIdBytes());
					p.packLong(joined && address instanceof Inet4Address ? ipv4(address) : 0);
					p.packLong(joined ? 0xFFFFFF00L : 0);
					p.packLong(joined && address instanceof Inet4Address ? (ipv4(address) & 0xFFFFFF00L) | 1 : 0);
					if (joined && !(address instanceof Inet4Address))
					{
						p.packArrayHeader(1);
						p.packArrayHeader(2);
						GoipWire.packBinary(p, address.getAddress());
						p.packInt(64);
					}
					else
						p.packArrayHeader(0);
					p.packString(m_product.name());
				});
			case CMD_NET_SET_CONFIG:
				return ok(request, null);
			case CMD_NET_COMMAND:
				// 1: join the configured network
				if (u.hasNext() && u.unpackInt() == 1 && !join())
					return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_COMMAND, null);
				return ok(request, null);
			case CMD_OTA_START:
				synchronized (this)
				{
					m_otaType = u.unpackInt();
					m_otaSize = u.unpackLong();
					m_otaVersion = u.unpackLong();
					m_otaImage.reset();
					m_otaState = OTA_DOWNLOADING;
					m_otaStep = STEP_DOWNLOAD;
				}
				return ok(request, null);
			case CMD_OTA_DATA:
				synchronized (this)
				{
					final long offset = u.unpackLong();
					final byte[] chunk = request.readBinary();
					if (m_otaState != OTA_DOWNLOADING || offset != m_otaImage.size())
						return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_MESSAGE, null);
					m_otaImage.write(chunk, 0, chunk.length);
				}
				return ok(request, null);
			case CMD_OTA_END:
				synchronized (this)
				{
					final boolean complete = m_otaState == OTA_DOWNLOADING && m_otaImage.size() == m_otaSize;
					m_otaState = complete ? OTA_DOWNLOAD_SUCCESS : OTA_DOWNLOAD_FAILED;
					m_otaStep = STEP_VERIFY;
					if (!complete)
						return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_MESSAGE, null);
				}
				return ok(request, null);
			case CMD_OTA_COMMIT:
				final String version = (m_otaVersion >> 16) + "." + ((m_otaVersion >> 8) & 0xFF) + "." + (m_otaVersion & 0xFF);
				synchronized (this)
				{
					if (m_otaState != OTA_DOWNLOAD_SUCCESS)
						return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_MESSAGE, null);
					m_otaState = OTA_COMMIT_SUCCESS;
					// the radio's image is verified in place and runs from then on; the main image needs a restart
					m_otaStep = m_otaType == OTA_TYPE_EXTERNAL ? STEP_VERIFY : STEP_APPLY;
					if (m_otaType == OTA_TYPE_EXTERNAL)
						m_externalRevision = version;
				}
				link.notify(NOTIFY_OTA_STATUS, this::packOtaStatus);
				if (m_otaType == OTA_TYPE_EXTERNAL)
					return ok(request, null);
				// The new image runs after the restart.
				later(() ->
				{
					m_product.database().set(m_product.database().find(StandInProduct.CHAR_FIRMWARE_REVISION), version);
					synchronized (this)
					{
						m_otaState = OTA_IDLE;
						m_otaStep = STEP_IDLE;
					}
					reboot();
				});
				return ok(request, null);
			case CMD_OTA_STATUS:
				return ok(request, this::packOtaStatus);
			case CMD_IDENTIFY_PEER:
				m_product.onIdentify();
				return ok(request, null);
			case CMD_PAIRING_INITIATE_MASTER:
				// The product listens for an instant switch in pairing mode on the radio; the first one
				// it finds becomes its secondary, controlling the service the request names (key 1),
				// and is reported (result 0); else it reports that none was near (0x8018).
				final Value serviceIid = u.hasNext() ? u.unpackValue().asMapValue().map().get(ValueFactory.newInteger(1)) : null;
				later(() ->
				{
					final SimPeripheral peer = nearestPeer("instantsw-");
					if (peer != null && serviceIid != null)
					{
						try
						{
							ProductCatalog.addSecondary(m_product.database(), peer.macAddress().toUpperCase(), serviceIid.asIntegerValue().toLong());
						}
						catch (IOException e)
						{
							throw new IllegalStateException(e);
						}
					}
					link.notify(NOTIFY_MASTER_PAIRING, p ->
					{
						GoipWire.packBinary(p, peer != null ? pairingIdBytes(peer.macAddress()) : new byte[6]);
						p.packLong(peer != null ? 0 : GoipWire.STATUS_PAIRING_NOT_IN_PROXIMITY);
					});
				});
				return ok(request, null);
			case CMD_BLE_START_SCAN:
				later(() -> link.notify(NOTIFY_BLE_SCAN, p ->
				{
					final List<SimPeripheral> peers = SimRadio.inRange();
					peers.remove(m_ble);
					p.packArrayHeader(peers.size());
					int id = 0;
					for (SimPeripheral peer : peers)
					{
						p.packMapHeader(4);
						p.packInt(1);
						p.packInt(++id);
						p.packInt(2);
						GoipWire.packBinary(p, peer.name().getBytes(StandardCharsets.UTF_8));
						p.packInt(7);
						GoipWire.packBinary(p, pairingIdBytes(peer.macAddress()));
						p.packInt(8);
						p.packInt(peer.rssi());
					}
				}));
				return ok(request, null);
			case CMD_WIFI_STOP_SCAN:
			case CMD_BLE_STOP_SCAN:
			case CMD_NOTIFICATION_REGISTER:
			case CMD_NOTIFICATION_UNREGISTER:
				return ok(request, null);
			default:
				return null;
		}
	}

	private SimPeripheral nearestPeer(String namePrefix)
	{
		SimPeripheral best = null;
		for (SimPeripheral peer : SimRadio.inRange())
		{
			if (peer != m_ble && peer.name().startsWith(namePrefix) && (best == null || peer.rssi() > best.rssi()))
				best = peer;
		}
		return best;
	}

	private synchronized void packOtaStatus(org.msgpack.core.MessagePacker p) throws IOException
	{
		p.packInt(OTA_SIGNATURE);
		p.packInt(m_otaState);
		p.packInt(m_otaType);
		p.packLong(m_otaSize);
		p.packLong(m_otaImage.size());
		p.packLong(m_otaVersion);
		p.packBoolean(m_otaState == OTA_DOWNLOAD_SUCCESS || m_otaState == OTA_COMMIT_SUCCESS);
		final String[] external = m_externalRevision.split("\\.");
		p.packLong(Long.parseLong(external[0]) * 65536 + Long.parseLong(external[1]) * 256 + Long.parseLong(external[2]));
		p.packInt(m_otaStep);
		p.packLong(m_otaSize == 0 ? 0 : m_otaState == OTA_DOWNLOADING ? m_otaImage.size() * 100 / m_otaSize : 100);
		p.packInt(m_otaState == OTA_DOWNLOAD_FAILED ? 1 : 0);
		p.packInt(0);
		p.packInt(0);
	}

	private static byte[] ok(GoipWire.Request request, GoipWire.Body body)
	{
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, body);
	}

	private static long ipv4(InetAddress address)
	{
		final byte[] b = address.getAddress();
		return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
	}

	private static byte[] pairingIdBytes(String id)
	{
		final String[] parts = id.split(":");
		final byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		return bytes;
	}
}
