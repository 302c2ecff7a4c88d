/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: one remote device. It connects over the simulated radio (sim.SimRadio) to the stand-in product registered under its address; connect, the init transaction, reads, writes, MTU and notifications reach that product. All work and callbacks run on the manager's update thread. */
package com.cyritro.sweetblue;

import android.bluetooth.BluetoothGatt;

import com.cyritro.sweetblue.defaults.DefaultReconnectFilter;
import com.cyritro.sweetblue.sim.SimLink;
import com.cyritro.sweetblue.sim.SimPeripheral;
import com.cyritro.sweetblue.sim.SimRadio;
import com.cyritro.sweetblue.utils.Interval;
import com.cyritro.sweetblue.utils.Percent;
import com.cyritro.sweetblue.utils.UsesCustomNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDevice implements UsesCustomNull
{
	public static final BleDevice NULL = new BleDevice(null, "", "");

	private static final int DEFAULT_MTU = 23;
	private static final int MAX_ATTRIBUTE_LENGTH = 512;
	private static final long RETRY_DELAY = 500;

	private final BleManager m_manager;
	private final String m_macAddress;
	private String m_name;
	private ScanInfo m_scanInfo = new ScanInfo(null, Collections.<UUID, byte[]>emptyMap());
	private int m_rssi = -127;
	private BleDeviceConfig m_config = new BleDeviceConfig();

	private int m_stateMask;
	private DeviceStateListener m_stateListener;
	private NotificationListener m_notificationListener;
	private DeviceReconnectFilter m_reconnectFilter;

	private Link m_link;
	private int m_mtu = DEFAULT_MTU;
	private final Map<String, NotificationListener> m_notifies = new HashMap<>();

	private DeviceConnectListener m_connectListener;
	private BleTransaction.Auth m_authTxn;
	private BleTransaction.Init m_initTxn;
	private BleTransaction m_runningTxn;
	private int m_failureCount;
	private int m_attempt;
	private long m_reconnectStart;

	BleDevice(BleManager manager, String macAddress, String name)
	{
		m_manager = manager;
		m_macAddress = macAddress;
		m_name = name;
		m_stateMask = manager == null ? 0 : BleDeviceState.UNDISCOVERED.bit() | BleDeviceState.DISCONNECTED.bit();
		if (manager != null)
			m_config = manager.getConfig().clone();
	}

	private final class Link implements SimLink
	{
		final SimPeripheral peripheral;

		Link(SimPeripheral peripheral)
		{
			this.peripheral = peripheral;
		}

		@Override public void notify(final UUID serviceUuid, final UUID charUuid, final byte[] data)
		{
			final byte[] copy = data == null ? new byte[0] : data.clone();
			m_manager.post(() -> onNotification(this, serviceUuid, charUuid, copy));
		}

		@Override public void disconnect()
		{
			m_manager.post(() -> onRogueDisconnect(this));
		}

		@Override public int mtu()
		{
			return m_mtu;
		}
	}

	@Override public boolean isNull()
	{
		return m_manager == null;
	}

	public String getMacAddress()
	{
		return m_macAddress;
	}

	public String getName_native()
	{
		return m_name;
	}

	public ScanInfo getScanInfo()
	{
		return m_scanInfo;
	}

	public Map<UUID, byte[]> getAdvertisedServiceData()
	{
		return m_scanInfo.getServiceData();
	}

	public BleManager getManager()
	{
		return m_manager;
	}

	void onAdvertisement(String name, int rssi, ScanInfo info)
	{
		m_name = name;
		m_rssi = rssi;
		m_scanInfo = info;
	}

	public BleDeviceConfig getConfig()
	{
		return m_config;
	}

	public void setConfig(BleDeviceConfig config)
	{
		m_config = config == null ? m_manager.getConfig().clone() : config;
	}

	public void setListener_State(DeviceStateListener listener)
	{
		m_stateListener = listener;
	}

	public void setListener_Notification(NotificationListener listener)
	{
		m_notificationListener = listener;
	}

	public void setListener_Reconnect(DeviceReconnectFilter filter)
	{
		m_reconnectFilter = filter;
	}

	public boolean is(BleDeviceState state)
	{
		return state.overlaps(m_stateMask);
	}

	public boolean isAny(BleDeviceState... states)
	{
		for (BleDeviceState state : states)
		{
			if (is(state))
				return true;
		}
		return false;
	}

	public int getStateMask()
	{
		return m_stateMask;
	}

	public int getMtu()
	{
		return m_mtu;
	}

	public int getRssi()
	{
		return m_rssi;
	}

	/**
	 * The signal strength placed between -100 dBm (0%) and -40 dBm (100%).
	 */
	public Percent getRssiPercent()
	{
		final double percent = (m_rssi + 100) * 100.0 / 60.0;
		return Percent.fromDouble(Math.max(0.0, Math.min(100.0, percent)));
	}

	/**
	 * The platform's gatt; the simulated radio has none.
	 */
	public BluetoothGatt getNativeGatt()
	{
		return null;
	}

	// ---- state

	void setStates(int add, int remove)
	{
		final int old = m_stateMask;
		final int now = (old & ~remove) | add;
		if (old == now)
			return;
		m_stateMask = now;
		final DeviceStateListener listener = m_stateListener;
		if (listener != null)
			listener.onEvent(new DeviceStateListener.StateEvent(this, old, now, 0xFFFFFFFF));
	}

	private static int bits(BleDeviceState... states)
	{
		int bits = 0;
		for (BleDeviceState s : states)
			bits |= s.bit();
		return bits;
	}

	private static final int CONNECTION_BITS = bits(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING, BleDeviceState.BLE_CONNECTED,
		BleDeviceState.DISCOVERING_SERVICES, BleDeviceState.SERVICES_DISCOVERED, BleDeviceState.INITIALIZING, BleDeviceState.INITIALIZED,
		BleDeviceState.CONNECTED, BleDeviceState.RECONNECTING_SHORT_TERM, BleDeviceState.RECONNECTING_LONG_TERM, BleDeviceState.RETRYING_BLE_CONNECTION);

	void onDiscovered()
	{
		setStates(BleDeviceState.DISCOVERED.bit(), BleDeviceState.UNDISCOVERED.bit());
	}

	void onUndiscovered()
	{
		setStates(BleDeviceState.UNDISCOVERED.bit(), BleDeviceState.DISCOVERED.bit());
	}

	// ---- connecting

	public void connect(BleTransaction.Init initTxn)
	{
		connect(null, initTxn, null);
	}

	public void connect(final BleTransaction.Auth authTxn, final BleTransaction.Init initTxn, final DeviceConnectListener listener)
	{
		if (isNull())
		{
			if (listener != null)
				listener.onEvent(new DeviceConnectListener.ConnectEvent(this, new DeviceReconnectFilter.ConnectFailEvent(this, DeviceReconnectFilter.Status.NULL_DEVICE, 1), false));
			return;
		}
		m_manager.post(() ->
		{
			if (is(BleDeviceState.INITIALIZED))
			{
				if (listener != null)
					listener.onEvent(new DeviceConnectListener.ConnectEvent(this, null, false));
				return;
			}
			m_connectListener = listener;
			m_authTxn = authTxn;
			m_initTxn = initTxn;
			if (is(BleDeviceState.CONNECTING_OVERALL))
				return;
			m_failureCount = 0;
			attempt(false);
		});
	}

	private void attempt(boolean reconnecting)
	{
		final int attempt = ++m_attempt;
		int add = bits(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING);
		if (reconnecting)
			add |= BleDeviceState.RECONNECTING_SHORT_TERM.bit();
		setStates(add, BleDeviceState.DISCONNECTED.bit());

		m_manager.postDelayed(() ->
		{
			if (attempt != m_attempt)
				return;
			final SimPeripheral peripheral = SimRadio.find(m_macAddress);
			if (peripheral == null || !peripheral.isAdvertising() || !m_manager.is(BleManagerState.ON))
			{
				onConnectFailed(DeviceReconnectFilter.Status.NATIVE_CONNECTION_FAILED);
				return;
			}
			final Link link = new Link(peripheral);
			m_link = link;
			m_mtu = DEFAULT_MTU;
			m_notifies.clear();
			peripheral.onConnected(link);
			setStates(bits(BleDeviceState.BLE_CONNECTED, BleDeviceState.DISCOVERING_SERVICES), bits(BleDeviceState.CONNECTING, BleDeviceState.RETRYING_BLE_CONNECTION));
			setStates(BleDeviceState.SERVICES_DISCOVERED.bit(), BleDeviceState.DISCOVERING_SERVICES.bit());
			if (m_authTxn != null)
				runTxn(m_authTxn, attempt, true);
			else
				runInit(attempt);
		}, 20);
	}

	private void runInit(final int attempt)
	{
		if (m_initTxn != null)
		{
			setStates(BleDeviceState.INITIALIZING.bit(), 0);
			runTxn(m_initTxn, attempt, false);
		}
		else
		{
			onConnected();
		}
	}

	private void runTxn(final BleTransaction txn, final int attempt, final boolean isAuth)
	{
		m_runningTxn = txn;
		txn.start_internal(this, (t, reason) -> m_manager.post(() ->
		{
			if (attempt != m_attempt || m_runningTxn != t)
				return;
			m_runningTxn = null;
			if (reason == BleTransaction.EndReason.SUCCEEDED)
			{
				if (isAuth)
					runInit(attempt);
				else
					onConnected();
			}
			else if (reason == BleTransaction.EndReason.FAILED)
			{
				dropLink();
				onConnectFailed(isAuth ? DeviceReconnectFilter.Status.AUTHENTICATION_FAILED : DeviceReconnectFilter.Status.INITIALIZATION_FAILED);
			}
		}));
	}

	private void onConnected()
	{
		m_failureCount = 0;
		setStates(bits(BleDeviceState.INITIALIZED, BleDeviceState.CONNECTED),
			bits(BleDeviceState.INITIALIZING, BleDeviceState.CONNECTING_OVERALL, BleDeviceState.RECONNECTING_SHORT_TERM, BleDeviceState.RETRYING_BLE_CONNECTION));
		final DeviceConnectListener listener = m_connectListener;
		if (listener != null)
			listener.onEvent(new DeviceConnectListener.ConnectEvent(this, null, false));
	}

	private void onConnectFailed(DeviceReconnectFilter.Status status)
	{
		final DeviceReconnectFilter.ConnectFailEvent e = new DeviceReconnectFilter.ConnectFailEvent(this, status, ++m_failureCount);
		final boolean reconnecting = is(BleDeviceState.RECONNECTING_SHORT_TERM);
		final ReconnectFilter managerFilter = m_manager.getConfig().reconnectFilter;
		final ReconnectFilter.ConnectFailPlease please;
		if (reconnecting && managerFilter instanceof DefaultReconnectFilter)
			please = ((DefaultReconnectFilter) managerFilter).onReconnect(System.currentTimeMillis() - m_reconnectStart);
		else
			please = m_reconnectFilter != null ? m_reconnectFilter.onConnectFailed(e) : ReconnectFilter.ConnectFailPlease.doNotRetry();
		final boolean retry = please != null && please.isRetry();
		if (retry)
		{
			setStates(BleDeviceState.RETRYING_BLE_CONNECTION.bit(), CONNECTION_BITS & ~bits(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.RECONNECTING_SHORT_TERM));
			final long delay = Interval.isEnabled(please.delay()) ? please.delay().millis() : RETRY_DELAY;
			final int attempt = m_attempt;
			m_manager.postDelayed(() ->
			{
				if (attempt == m_attempt && is(BleDeviceState.RETRYING_BLE_CONNECTION))
					attempt(reconnecting);
			}, delay);
		}
		else
		{
			setStates(BleDeviceState.DISCONNECTED.bit(), CONNECTION_BITS);
		}
		final DeviceConnectListener listener = m_connectListener;
		if (listener != null)
			listener.onEvent(new DeviceConnectListener.ConnectEvent(this, e, retry));
	}

	private void dropLink()
	{
		final Link link = m_link;
		m_link = null;
		m_notifies.clear();
		m_mtu = DEFAULT_MTU;
		if (link != null)
			link.peripheral.onDisconnected(link);
	}

	private void onRogueDisconnect(Link link)
	{
		if (link != m_link)
			return;
		final boolean wasReady = is(BleDeviceState.INITIALIZED);
		m_link = null;
		m_notifies.clear();
		m_mtu = DEFAULT_MTU;
		if (m_runningTxn != null)
		{
			final BleTransaction txn = m_runningTxn;
			m_runningTxn = null;
			txn.cancel();
		}
		if (wasReady && m_reconnectFilter != null)
		{
			m_failureCount = 0;
			final DeviceReconnectFilter.ConnectFailEvent e = new DeviceReconnectFilter.ConnectFailEvent(this, DeviceReconnectFilter.Status.ROGUE_DISCONNECT, ++m_failureCount);
			final ReconnectFilter.ConnectFailPlease please = m_reconnectFilter.onConnectFailed(e);
			if (please != null && please.isRetry())
			{
				m_reconnectStart = System.currentTimeMillis();
				setStates(BleDeviceState.RECONNECTING_SHORT_TERM.bit() | BleDeviceState.DISCONNECTED.bit(), CONNECTION_BITS & ~BleDeviceState.RECONNECTING_SHORT_TERM.bit());
				if (m_config.defaultInitFactory != null)
					m_initTxn = m_config.defaultInitFactory.newInitTxn();
				attempt(true);
				return;
			}
		}
		m_attempt++;
		setStates(BleDeviceState.DISCONNECTED.bit(), CONNECTION_BITS);
	}

	public void disconnect()
	{
		if (isNull())
			return;
		m_manager.post(this::disconnect_now);
	}

	/**
	 * Disconnects once the operations already asked for have run.
	 */
	public void disconnectWhenReady()
	{
		disconnect();
	}

	void disconnect_now()
	{
		m_attempt++;
		if (m_runningTxn != null)
		{
			final BleTransaction txn = m_runningTxn;
			m_runningTxn = null;
			txn.cancel();
		}
		dropLink();
		setStates(BleDeviceState.DISCONNECTED.bit(), CONNECTION_BITS);
	}

	// ---- GATT operations

	public void read(final BleRead read)
	{
		if (isNull())
			return;
		m_manager.post(() ->
		{
			final Link link = m_link;
			byte[] data = null;
			ReadWriteListener.Status status;
			if (link == null)
				status = ReadWriteListener.Status.NOT_CONNECTED;
			else
			{
				data = link.peripheral.onRead(link, read.m_serviceUuid, read.m_charUuid);
				status = data == null ? ReadWriteListener.Status.NO_MATCHING_TARGET : ReadWriteListener.Status.SUCCESS;
			}
			if (read.m_listener != null)
				read.m_listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, ReadWriteListener.Type.READ, read.m_serviceUuid, read.m_charUuid, status, data, m_mtu));
		});
	}

	public void write(final BleWrite write)
	{
		if (isNull())
			return;
		m_manager.post(() ->
		{
			final Link link = m_link;
			ReadWriteListener.Status status;
			if (link == null)
				status = ReadWriteListener.Status.NOT_CONNECTED;
			else if (write.m_bytes.length > MAX_ATTRIBUTE_LENGTH)
				status = ReadWriteListener.Status.REMOTE_GATT_FAILURE;
			else
				status = link.peripheral.onWrite(link, write.m_serviceUuid, write.m_charUuid, write.m_bytes.clone()) ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.REMOTE_GATT_FAILURE;
			if (write.m_listener != null)
				write.m_listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, ReadWriteListener.Type.WRITE, write.m_serviceUuid, write.m_charUuid, status, write.m_bytes, m_mtu));
		});
	}

	public void enableNotify(final BleNotify notify)
	{
		if (isNull())
			return;
		m_manager.post(() ->
		{
			final Link link = m_link;
			ReadWriteListener.Status status;
			if (link == null)
				status = ReadWriteListener.Status.NOT_CONNECTED;
			else if (link.peripheral.onEnableNotify(link, notify.m_serviceUuid, notify.m_charUuid))
			{
				m_notifies.put(key(notify.m_serviceUuid, notify.m_charUuid), notify.m_listener);
				status = ReadWriteListener.Status.SUCCESS;
			}
			else
				status = ReadWriteListener.Status.NO_MATCHING_TARGET;
			if (notify.m_listener != null)
				notify.m_listener.onEvent(new NotificationListener.NotificationEvent(this, NotificationListener.Type.ENABLING_NOTIFICATION, notify.m_serviceUuid, notify.m_charUuid, status, null));
		});
	}

	public void negotiateMtu(final int mtu, final ReadWriteListener listener)
	{
		if (isNull())
			return;
		m_manager.post(() ->
		{
			final Link link = m_link;
			ReadWriteListener.Status status = ReadWriteListener.Status.NOT_CONNECTED;
			if (link != null)
			{
				m_mtu = Math.max(DEFAULT_MTU, Math.min(mtu, link.peripheral.maxMtu()));
				status = ReadWriteListener.Status.SUCCESS;
			}
			if (listener != null)
				listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, ReadWriteListener.Type.MTU, null, null, status, null, m_mtu));
		});
	}

	private void onNotification(Link link, UUID serviceUuid, UUID charUuid, byte[] data)
	{
		final String key = key(serviceUuid, charUuid);
		if (link != m_link || !m_notifies.containsKey(key))
			return;
		final NotificationListener listener = m_notificationListener != null ? m_notificationListener : m_notifies.get(key);
		if (listener != null)
			listener.onEvent(new NotificationListener.NotificationEvent(this, NotificationListener.Type.NOTIFICATION, serviceUuid, charUuid, ReadWriteListener.Status.SUCCESS, data));
	}

	private static String key(UUID serviceUuid, UUID charUuid)
	{
		return serviceUuid + "/" + charUuid;
	}

	@Override public String toString()
	{
		return isNull() ? "BleDevice.NULL" : "BleDevice{" + m_name + ", " + m_macAddress + "}";
	}
}
