package com.cyritro.gattoip;

/**
 * An interface for listening for incompatible devices found.
 */
public interface IncompatibleDeviceListener
{

	/**
	 * Called when an incompatible device is found.
	 */
	void incompatibleDeviceFound();

}
