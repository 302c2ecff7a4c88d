/* Part of the stand-in for the maker's BLE library: the simulated radio. A simulated BLE peripheral (a stand-in product) as the radio sees it: what it advertises and how it answers GATT operations. */
package com.cyritro.sweetblue.sim;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface SimPeripheral
{
	String macAddress();

	String name();

	List<UUID> advertisedServices();

	Map<UUID, byte[]> serviceData();

	byte[] manufacturerData();

	int rssi();

	/**
	 * Whether the peripheral can be reached now (in range and powered).
	 */
	boolean isAdvertising();

	void onConnected(SimLink link);

	void onDisconnected(SimLink link);

	/**
	 * The characteristic's value, or null when there is no such readable characteristic.
	 */
	byte[] onRead(SimLink link, UUID serviceUuid, UUID charUuid);

	/**
	 * Whether the write was accepted.
	 */
	boolean onWrite(SimLink link, UUID serviceUuid, UUID charUuid, byte[] data);

	/**
	 * Whether the characteristic can notify.
	 */
	boolean onEnableNotify(SimLink link, UUID serviceUuid, UUID charUuid);

	/**
	 * The largest MTU the peripheral accepts.
	 */
	int maxMtu();
}
