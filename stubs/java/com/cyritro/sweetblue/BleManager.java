/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: the one manager of the Bluetooth radio. It scans the simulated radio (sim.SimRadio) for the stand-in products registered there, passes what they advertise through the scan filter, keeps the devices found, and runs all work and callbacks on its own update thread. */
package com.cyritro.sweetblue;

import android.content.Context;

import com.cyritro.sweetblue.sim.SimPeripheral;
import com.cyritro.sweetblue.sim.SimRadio;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BleManager
{
	private static final long SCAN_PERIOD = 500;

	private static BleManager s_instance;

	private BleManagerConfig m_config;
	private final ScheduledExecutorService m_updateThread;

	private ManagerStateListener m_stateListener;
	private DiscoveryListener m_discoveryListener;
	private UhOhListener m_uhOhListener;

	private volatile int m_stateMask = BleManagerState.ON.bit();
	private final List<BleDevice> m_devices = new ArrayList<>();
	private final Set<BleDevice> m_scanFound = new HashSet<>();
	private ScheduledFuture<?> m_scanTask;

	private BleManager(BleManagerConfig config)
	{
		m_config = config == null ? new BleManagerConfig() : config;
		m_updateThread = Executors.newSingleThreadScheduledExecutor(r ->
		{
			final Thread t = new Thread(r, "SweetBlue Update Thread");
			t.setDaemon(true);
			return t;
		});
	}

	public static synchronized BleManager get(Context context)
	{
		if (s_instance == null)
			s_instance = new BleManager(new BleManagerConfig());
		return s_instance;
	}

	public static synchronized BleManager get(Context context, BleManagerConfig config)
	{
		if (s_instance == null)
			s_instance = new BleManager(config);
		else if (config != null)
			s_instance.setConfig(config);
		return s_instance;
	}

	public BleManagerConfig getConfig()
	{
		return m_config;
	}

	public void setConfig(BleManagerConfig config)
	{
		m_config = config == null ? new BleManagerConfig() : config;
	}

	void post(Runnable runnable)
	{
		postDelayed(runnable, 0);
	}

	void postDelayed(Runnable runnable, long delay)
	{
		m_updateThread.schedule(() ->
		{
			try
			{
				runnable.run();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				final UhOhListener listener = m_uhOhListener;
				if (listener != null)
					listener.onEvent(new UhOhListener.UhOhEvent(this, UhOhListener.UhOh.RANDOM_EXCEPTION));
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	public void setListener_State(ManagerStateListener listener)
	{
		m_stateListener = listener;
	}

	public void setListener_Discovery(DiscoveryListener listener)
	{
		m_discoveryListener = listener;
	}

	public void setListener_UhOh(UhOhListener listener)
	{
		m_uhOhListener = listener;
	}

	// ---- state

	public boolean is(BleManagerState state)
	{
		return state.overlaps(m_stateMask);
	}

	public boolean isAny(BleManagerState... states)
	{
		for (BleManagerState state : states)
		{
			if (is(state))
				return true;
		}
		return false;
	}

	private void setStates(int add, int remove)
	{
		final int old = m_stateMask;
		final int now = (old & ~remove) | add;
		if (old == now)
			return;
		m_stateMask = now;
		final ManagerStateListener listener = m_stateListener;
		if (listener != null)
			listener.onEvent(new ManagerStateListener.StateEvent(this, old, now, 0xFFFFFFFF));
	}

	/**
	 * Turns the radio on: TURNING_ON, then ON.
	 */
	public void turnOn()
	{
		post(() ->
		{
			if (is(BleManagerState.ON) || is(BleManagerState.TURNING_ON))
				return;
			setStates(BleManagerState.TURNING_ON.bit(), BleManagerState.OFF.bit() | BleManagerState.TURNING_OFF.bit());
			postDelayed(() -> setStates(BleManagerState.ON.bit(), BleManagerState.TURNING_ON.bit()), 100);
		});
	}

	/**
	 * Turns the radio off: every device disconnects, the scan stops, TURNING_OFF, then OFF.
	 */
	public void turnOff()
	{
		post(() ->
		{
			if (is(BleManagerState.OFF) || is(BleManagerState.TURNING_OFF))
				return;
			stopScan_now();
			setStates(BleManagerState.TURNING_OFF.bit(), BleManagerState.ON.bit() | BleManagerState.TURNING_ON.bit());
			for (BleDevice device : getDevices_List())
				device.disconnect_now();
			postDelayed(() -> setStates(BleManagerState.OFF.bit(), BleManagerState.TURNING_OFF.bit()), 100);
		});
	}

	// ---- scanning

	public boolean isScanning()
	{
		return is(BleManagerState.SCANNING);
	}

	public void startScan()
	{
		post(() ->
		{
			if (!is(BleManagerState.ON) || m_scanTask != null)
				return;
			setStates(BleManagerState.SCANNING.bit(), 0);
			m_scanTask = m_updateThread.scheduleWithFixedDelay(this::scanPass, 0, SCAN_PERIOD, TimeUnit.MILLISECONDS);
		});
	}

	public void stopScan()
	{
		post(this::stopScan_now);
	}

	private void stopScan_now()
	{
		if (m_scanTask != null)
		{
			m_scanTask.cancel(false);
			m_scanTask = null;
		}
		setStates(0, BleManagerState.SCANNING.bit());
	}

	/**
	 * One look at the radio: peripherals the filter takes are reported DISCOVERED the first time,
	 * and those found before that no longer advertise are reported UNDISCOVERED.
	 */
	private void scanPass()
	{
		try
		{
			if (m_scanTask == null)
				return;
			final Set<BleDevice> seen = new HashSet<>();
			for (SimPeripheral p : SimRadio.inRange())
			{
				final ScanFilter.ScanEvent event = new ScanFilter.ScanEvent(p.name(), p.macAddress(), p.advertisedServices(), p.serviceData());
				final ScanFilter filter = m_config.defaultScanFilter;
				if (filter != null)
				{
					final ScanFilter.Please please = filter.onEvent(event);
					if (please == null || !please.ack())
						continue;
				}
				BleDevice device = getDevice(p.macAddress());
				final boolean isNew = device == null;
				if (isNew)
				{
					device = new BleDevice(this, p.macAddress(), p.name());
					synchronized (m_devices)
					{
						m_devices.add(device);
					}
				}
				device.onAdvertisement(p.name(), p.rssi(), new ScanInfo(p.manufacturerData(), p.serviceData()));
				seen.add(device);
				if (m_scanFound.add(device) || !device.is(BleDeviceState.DISCOVERED))
				{
					device.onDiscovered();
					dispatch(device, isNew || !device.is(BleDeviceState.DISCOVERED) ? DiscoveryListener.LifeCycle.DISCOVERED : DiscoveryListener.LifeCycle.REDISCOVERED);
				}
			}
			for (BleDevice device : new ArrayList<>(m_scanFound))
			{
				if (!seen.contains(device) && !device.is(BleDeviceState.CONNECTED))
				{
					m_scanFound.remove(device);
					device.onUndiscovered();
					dispatch(device, DiscoveryListener.LifeCycle.UNDISCOVERED);
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	private void dispatch(BleDevice device, DiscoveryListener.LifeCycle lifeCycle)
	{
		final DiscoveryListener listener = m_discoveryListener;
		if (listener != null)
			listener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
	}

	// ---- devices

	private BleDevice getDevice(String macAddress)
	{
		synchronized (m_devices)
		{
			for (BleDevice device : m_devices)
			{
				if (device.getMacAddress().equalsIgnoreCase(macAddress))
					return device;
			}
		}
		return null;
	}

	public List<BleDevice> getDevices_List()
	{
		synchronized (m_devices)
		{
			return new ArrayList<>(m_devices);
		}
	}

	public void removeDeviceFromCache(BleDevice device)
	{
		synchronized (m_devices)
		{
			m_devices.remove(device);
		}
		post(() -> m_scanFound.remove(device));
	}

	/**
	 * The known device with this address, or a new one that connect() will look for on the radio.
	 */
	public BleDevice newDevice(String macAddress)
	{
		final BleDevice known = getDevice(macAddress);
		if (known != null)
			return known;
		final SimPeripheral p = SimRadio.find(macAddress);
		final BleDevice device = new BleDevice(this, macAddress, p != null ? p.name() : "");
		if (p != null)
			device.onAdvertisement(p.name(), p.rssi(), new ScanInfo(p.manufacturerData(), p.serviceData()));
		synchronized (m_devices)
		{
			m_devices.add(device);
		}
		return device;
	}
}
