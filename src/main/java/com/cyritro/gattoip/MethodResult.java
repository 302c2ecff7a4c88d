package com.cyritro.gattoip;

/** 
 * Represents possible results for calling a method. Use {@link #wasSuccess()}
 * to quickly determine if your method call was successful or not.
 */
public enum MethodResult
{
	/**
	 * The call was successful.
	 */
	SUCCESS,

	/** The device was not connected when the call was made. */
	NOT_CONNECTED,

	/** The device was already connected, when the call was made. */
	CONNECTED,

	/** Tried connecting to a device, but it was null. */
	NULL_DEVICE,

	/** There was an issue connecting, discovering services or pairing. */
	TRANSPORT_FAILURE,

	/** No device matching the passed in pairing target could be found. */
	NO_MATCHING_TARGET,

	/** Tried to connect to a {@link GoIPDevice} that uses passwords but no password was assigned to the device. */
	EMPTY_PASSWORD,

	NETWORK_UNREACHABLE,

	/** The transport isn't available to accomplish the method call. */
	TRANSPORT_NOT_AVAILABLE,

	INTERNAL_FAILURE;
	
	
	/**
	 * Several statuses collapse into TRANSPORT_FAILURE or CONNECTED, so the original status cannot
	 * be recovered from the result. A null status throws in the switch.
	 */
	static MethodResult fromConnectionFailStatus(ConnectionFailListener.Status connectFailStatus)
	{
		switch(connectFailStatus)
		{
			case NULL_DEVICE:							return NULL_DEVICE;
			case NO_PASSWORD:							return EMPTY_PASSWORD;
			case PAIRING_FAILED:						return TRANSPORT_FAILURE;
			case PAIRING_NOT_AVAILABLE:					return TRANSPORT_FAILURE;
			case ALREADY_PAIRED:						return CONNECTED;
			case ALREADY_CONNECTING_OR_CONNECTED:		return CONNECTED;
			case ROGUE_DISCONNECT:						return TRANSPORT_FAILURE;
			case NATIVE_CONNECTION_FAILED:				return TRANSPORT_FAILURE;
			case DISCOVERING_SERVICES_FAILED:			return TRANSPORT_FAILURE;
		}
		
		// Any status not listed above, including ones added later, is reported as SUCCESS.
		return SUCCESS;
	}
	
	/**
	 * Returns true if {@link #SUCCESS}.
	 */
	public boolean wasSuccess()
	{
		return this == SUCCESS;
	}
}
