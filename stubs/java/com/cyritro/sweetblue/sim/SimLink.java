/* Part of the stand-in for the maker's BLE library: the simulated radio. A connection from the app's BleDevice to a simulated peripheral, as the peripheral sees it. */
package com.cyritro.sweetblue.sim;

import java.util.UUID;

public interface SimLink
{
	/**
	 * Sends a notification on the characteristic; it reaches the app if it enabled notifications
	 * there.
	 */
	void notify(UUID serviceUuid, UUID charUuid, byte[] data);

	/**
	 * Drops the connection from the peripheral's side.
	 */
	void disconnect();

	/**
	 * The MTU agreed on this connection.
	 */
	int mtu();
}
