/*
 * Base for outgoing requests: subclasses supply the wire bytes through buildPacket and a
 * RequestType tag. getSequence draws a number from the shared counter in GoIPPacket and then keeps
 * it.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public abstract class GoIPRequest extends GoIPPacket
{
	private long mCurrentSequence = -1;
	
	boolean multiPart;
	
	public abstract byte[] buildPacket(GoIPDevice dev);
	public abstract RequestType getType();
	
	/**
	 * The -1 sentinel delays numbering until the first call rather than construction, so requests
	 * are numbered in the order their sequence is first asked for. Later calls return the same
	 * value.
	 */
	public final long getSequence()
	{
		if(mCurrentSequence == -1)
		{
			mCurrentSequence = getNextSequence();
		}
		return mCurrentSequence;
	}

	
	public static enum RequestType
	{
		CLI,
		COMMAND,
		IDENTIFY,
		NET_COMMAND,
		NET_GET_CONFIG,
		OTA_DOWNLOAD_START,
		OTA_DOWNLOAD_DATA,
		OTA_DOWNLOAD_END,
		OTA_COMMIT,
		OTA_GET_STATUS,
		LOG_GET_CONFIG,
		LOG_SET_CONFIG,
		LOG_START_MONITOR,
		LOG_STOP_MONITOR,
		CMD_WIFI_GET_CONFIG,
		CMD_WIFI_SET_CONFIG,
		CMD_GET_ID,
		CMD_IDENTIFY_PEER,
		CMD_INITIATE_MASTER_PAIRING,
		CMD_FEATURE,
		CMD_START_BLE_SCAN,
		CMD_STOP_BLE_SCAN,
		CMD_NOTIFICATION_TOGGLE,
		DISCOVERY,
		PAIR_SETUP_START,
		PAIR_SETUP_EXCHANGE,
		PAIR_SETUP_VERIFY,
		PAIR_VERIFY_START,
		PAIR_VERIFY_FINISH,
		LIST_PAIRINGS,
		ADD_PAIRING,
		REMOVE_PAIRING,
		QUERY_PAIRINGS,
		REMOVE_SLAVE_PAIRING,
		READ,
		WRITE,
		CUSTOM,
		UNKNOWN;
	}
}
