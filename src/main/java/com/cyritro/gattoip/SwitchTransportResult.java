package com.cyritro.gattoip;

/**
 * Result of a transport switch.
 */
public enum SwitchTransportResult
{
	/**
	 * The transport switch succeeded.
	 */
	SUCCESS,

	/**
	 * The requested transport was not connected.
	 */
	NEW_TRANSPORT_NOT_CONNECTED,

	/**
	 * The requested transport was not found.
	 */
	TRANSPORT_NOT_FOUND;

	/**
	 * Returns true if {@link #SUCCESS}, false otherwise.
	 */
	public boolean wasSuccess()
	{
		// Only SUCCESS returns true; both failure values return false.
		return this == SUCCESS;
	}
}
