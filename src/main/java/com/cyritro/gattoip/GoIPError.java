package com.cyritro.gattoip;

import app.conduit.ResultCode;

import com.cyritro.gattoip.packet.GoIPPacket;

/**
 * Enum containing error codes and the reasons behind them
 */
public enum GoIPError
{
	//--- Internal errors...
	ALREADY_CONNECTING,
	ALREADY_CONNECTED,
	FAILED_TO_SET_MTU,
	MTU_FALSE_POSITIVE,
	SEND_READ_FAILED,
	SEND_WRITE_FAILED,
	OPERATION_TIMED_OUT,
	KEEP_ALIVE_TIMED_OUT,
	WIFI_SOCKET_ERROR,
	NOT_CONNECTED,
	CONNECTED,
	SCAN_INIT_ERROR,
	NOT_READY,
	EMPTY_DATA,
	IDENTIFY_FAILED,
	FAILED_TO_CREATE_QR_CODE,
	NULL_PACKET,
	ENCRYPTION_FAILED,
	UNINITIALIZED,
	
	/** The device took responsibility for the request but any required authorization failed. */
	ACCESS_DENIED,
	/** The device was busy processing a different request and could not accept another. */
	BUSY,
	/** The device encountered a generic IO error. */
	IO_ERROR,
	/** The device encountered an internal OS failure (e.g. out of resources). */
	OS_FAILED,
	OPERATION_FAILED,
	BAD_ALLOC,
	BAD_MESSAGE,
	BAD_PACKET_SIZE,
	UNKNOWN_MESSAGE,
	BAD_VALUE_TYPE,
	BAD_VALUE_NAME,
	BAD_VALUE,
	VALUE_IS_READ_ONLY,
	VALUE_IS_WRITE_ONLY,
	BAD_PARAMETER,
	BAD_INSTANCE_ID,
	PAIRING_ERROR,
	PAIRING_AUTHENTICATION,
	PAIRING_MAX_PEERS,
	PAIRING_MAX_TRIES,
	PAIRING_UNAVAILABLE,
	PAIRING_BUSY,
	PAIRING_IN_PROGRESS,
	PAIRING_NOT_IN_PROXIMITY,
	PAIRING_MISMATCHED_IDS,
	
	OTA_INVALID_STATE,
	OTA_INVALID_IMAGE,
	OTA_VERIFY_FAILED,
	FLASH_READ,
	FLASH_WRITE,
	
	UNKNOWN_ERROR;
	
	/**
	 * Maps a conduit ResultCode to a GoIPError. Any code not listed below is reported as
	 * UNKNOWN_ERROR. A null argument throws NullPointerException, because Java switches on an enum
	 * cannot take null.
	 */
	public static GoIPError fromIotError(ResultCode error )
	{
		GoIPError retError = UNKNOWN_ERROR;
		
		switch( error )
		{
			// An iot AUTH failure is reported as a pairing authentication error, the same value
			// the device's PAIRING_AUTHENTICATION packet error produces.
			case AUTH:
				retError = GoIPError.PAIRING_AUTHENTICATION;
			break;
			
			// These conduit and binding failures, including a conduit that is still opening, all
			// surface to callers as NOT_CONNECTED.
			case CONDUIT_OPEN_NO_VALID_NODE:
			case CONDUIT_OPEN_NODE_LIST_EMPTY:
			case CONDUIT_OPEN_NULL_CCID:
			case CONNECTION_NULL_SEND_INTF:
			case CONDUIT_OPEN_OPENING:
			case DEVICE_BIND_NULL_CONNECTION:
				retError = GoIPError.NOT_CONNECTED;
			break;
			
			case CONDUIT_OPEN_SEND_FAIL:
				retError = GoIPError.OPERATION_FAILED;
			break;
			
			case CONDUIT_SEND_NOT_READY:
				retError = GoIPError.NOT_READY;
			break;
			
			case CONDUIT_SEND_NULL_PACKET:
				retError = GoIPError.NULL_PACKET;
			break;
			
			case CONDUIT_SEND_UNDEFINED_PACKET:
				retError = GoIPError.BAD_MESSAGE;
			break;
			
			// Encryption and decryption failures are merged into one value, so callers cannot tell
			// the direction apart.
			case CONNECTION_ENCRYPTION_FAILED:
			case DECRYPT:
				retError = GoIPError.ENCRYPTION_FAILED;
			break;
		}
		
		return retError;
	}
	
	/**
	 * Maps a device packet error to the GoIPError of the same name. MISMATCHED_PAIRING_IDS is the
	 * one exception and becomes PAIRING_MISMATCHED_IDS. A null argument throws
	 * NullPointerException.
	 */
	public static GoIPError fromPacketError(GoIPPacket.Error error)
	{
		switch( error )
		{
			case ACCESS_DENIED:					return GoIPError.ACCESS_DENIED;					//--- The device took responsibility for the request but any required authorization failed.
			case BAD_ALLOC:						return GoIPError.BAD_ALLOC;						//--- The device encountered a memory allocation failure.
			case BAD_INSTANCE_ID:				return GoIPError.BAD_INSTANCE_ID;				//--- The (data|command) identifier does not refer to an existing instance of a generic data/command object.
			case BAD_MESSAGE:					return GoIPError.BAD_MESSAGE;					//--- The device could not process the message.
			case BAD_PARAMETER:					return GoIPError.BAD_PARAMETER;					//--- The message was understood by the device, but one of the supplied message parameters ("KV Pairs") was invalid.
			case BAD_VALUE:						return GoIPError.BAD_VALUE;						//--- The value of the value is not valid as specified by a data object's validation criteria.
			case BAD_VALUE_NAME:				return GoIPError.BAD_VALUE_NAME;				//--- The name provided in a delete/get operation is not a valid value name or is too long.
			case BAD_VALUE_TYPE:				return GoIPError.BAD_VALUE_TYPE;				//--- A value with this name exists for this data object but is a different type.
			case BUSY:							return GoIPError.BUSY;							//--- The device was busy processing a different request and could not accept another.
			case IO_ERROR:						return GoIPError.IO_ERROR;						//--- The device encountered a generic IO error.
			case OPERATION_FAILED:				return GoIPError.OPERATION_FAILED;				//--- The requested operation did not complete for a reason other than the above.
			case OS_FAILED:						return GoIPError.OS_FAILED;						//--- The device encountered an internal OS failure (e.g. out of resources).
			case PAIRING_AUTHENTICATION:		return GoIPError.PAIRING_AUTHENTICATION;		//--- Daemon failed to authenticate the kernel/server during pairing.
			case PAIRING_BUSY:					return GoIPError.PAIRING_BUSY;					//--- The endpoint (kernel) is already engaged in a pairing operation with another daemon.
			case PAIRING_ERROR:					return GoIPError.PAIRING_ERROR;					//--- Generic pairing error. E.g. assertion failed.
			case PAIRING_IN_PROGRESS:			return GoIPError.PAIRING_IN_PROGRESS;			//--- Device only supports one pairing operation at a time and a pairing operation is already in progress.
			case PAIRING_MAX_PEERS:				return GoIPError.PAIRING_MAX_PEERS;
			case PAIRING_MAX_TRIES:				return GoIPError.PAIRING_MAX_TRIES;				//--- Failed to pair too many times in a row. You must wait some time before trying again.
			case PAIRING_NOT_IN_PROXIMITY:		return GoIPError.PAIRING_NOT_IN_PROXIMITY;		//--- Attempted to pair with a peer that is not in proximity.
			case MISMATCHED_PAIRING_IDS:		return GoIPError.PAIRING_MISMATCHED_IDS;		//--- Attempted to pair with a peer that is mismatched.
			case PAIRING_UNAVAILABLE:			return GoIPError.PAIRING_UNAVAILABLE;			//--- The specified pairing request is unavailable (e.g. not in proxmity).
			case OTA_INVALID_STATE:				return GoIPError.OTA_INVALID_STATE;
			case OTA_INVALID_IMAGE:				return GoIPError.OTA_INVALID_IMAGE;
			case OTA_VERIFY_FAILED:				return GoIPError.OTA_VERIFY_FAILED;
			case FLASH_READ:					return GoIPError.FLASH_READ;
			case FLASH_WRITE:					return GoIPError.FLASH_WRITE;
			case UNINITIALIZED:					return GoIPError.UNINITIALIZED;					//--- The device is not initialized.
			case UNKNOWN_ERROR:					return GoIPError.UNKNOWN_ERROR;					//--- Unknown error returned from the device. Should be a valid GoIP error.
			case UNKNOWN_MESSAGE:				return GoIPError.UNKNOWN_MESSAGE;				//--- The message type is not understood by the device.
			case VALUE_IS_READ_ONLY:			return GoIPError.VALUE_IS_READ_ONLY;			//--- The value is read-only and cannot be set.
			case VALUE_IS_WRITE_ONLY:			return GoIPError.VALUE_IS_WRITE_ONLY;			//--- The value is write-only and cannot be read.
		}
		
		// Reached for any GoIPPacket.Error constant without a case above. A constant added there
		// must also be added here, or it is reported as UNKNOWN_ERROR.
		return GoIPError.UNKNOWN_ERROR;
	}
}
