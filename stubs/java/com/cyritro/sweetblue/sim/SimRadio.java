/* Part of the stand-in for the maker's BLE library: the simulated radio, an in-process registry of the simulated peripherals (stand-in products) that the BleManager stand-in scans for and connects to. */
package com.cyritro.sweetblue.sim;

import java.util.ArrayList;
import java.util.List;

public final class SimRadio
{
	private static final List<SimPeripheral> s_peripherals = new ArrayList<>();

	private SimRadio() {}

	public static void register(SimPeripheral peripheral)
	{
		synchronized (s_peripherals)
		{
			if (!s_peripherals.contains(peripheral))
				s_peripherals.add(peripheral);
		}
	}

	public static void unregister(SimPeripheral peripheral)
	{
		synchronized (s_peripherals)
		{
			s_peripherals.remove(peripheral);
		}
	}

	/**
	 * The registered peripherals that advertise now.
	 */
	public static List<SimPeripheral> inRange()
	{
		final List<SimPeripheral> list = new ArrayList<>();
		synchronized (s_peripherals)
		{
			for (SimPeripheral p : s_peripherals)
			{
				if (p.isAdvertising())
					list.add(p);
			}
		}
		return list;
	}

	/**
	 * The registered peripheral with this address, advertising or not, or null.
	 */
	public static SimPeripheral find(String macAddress)
	{
		synchronized (s_peripherals)
		{
			for (SimPeripheral p : s_peripherals)
			{
				if (p.macAddress().equalsIgnoreCase(macAddress))
					return p;
			}
		}
		return null;
	}
}
