/*
 * Collects the wire vocabulary shared by every request and response: signature bytes, message type
 * codes, command, notification and pairing sub-codes, key, value-type and value-name tags,
 * permission and option bit flags, and Wi-Fi security values. OtaState turns a numeric OTA state
 * or status into an enum value, and Error turns a numeric response status into a named error,
 * keeping the raw code when nothing matches. A static counter hands out sequence numbers, which
 * GoIPRequest takes the first time a request's sequence is asked for. Because the class extends
 * Event, every packet is also an Event.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.util.Event;

public abstract class GoIPPacket extends Event
{
	/**
	 * Package-private, so only classes in this package use the signature. SIG_PLUS_HEADER_BYTE
	 * holds the same four bytes after one extra leading byte.
	 */
	static final byte[] SIGNATURE = new byte[]{0x47, 0x49, 0x50, 0x31};
	static final byte[] SIG_PLUS_HEADER_BYTE = new byte[]{(byte)0xCE, 0x47, 0x49, 0x50, 0x31};

	/**
	 * A short zero; GoIPResponse.wasSuccess compares its int status against it, so only a status
	 * of exactly 0 counts as success.
	 */
	public static final short SUCCESS = (short)0;

	/**
	 * Message type codes. Only TYPE_INVALID and TYPE_NOTIFICATION are public; the rest can be used
	 * only within this package.
	 */
	public static final byte TYPE_INVALID = 0;
	static final byte TYPE_COMMAND_REQUEST = 1;
	static final byte TYPE_COMMAND_RESPONSE = 2;
	static final byte TYPE_DISCOVER_REQUEST = 3;
	static final byte TYPE_DISCOVER_RESPONSE = 4;
	static final byte TYPE_READ_REQUEST = 5;
	static final byte TYPE_READ_RESPONSE = 6;
	static final byte TYPE_WRITE_REQUEST = 7;
	static final byte TYPE_WRITE_RESPONSE = 8;
	public static final byte TYPE_NOTIFICATION = 9;
	static final byte TYPE_CLI_REQUEST = 10;
	static final byte TYPE_CLI_RESPONSE = 11;

	/**
	 * Command sub-codes passed to the CommandRequest constructor. For example, IdentifyRequest
	 * passes CMD_TYPE_IDENTIFY (2) and IdentifyPeerRequest passes CMD_TYPE_IDENTIFY_PEER (27).
	 */
	public static final byte CMD_TYPE_GET_ID = 1;
	public static final byte CMD_TYPE_IDENTIFY = 2;
	public static final byte CMD_TYPE_WIFI_GET_CONFIGURATION = 3;
	public static final byte CMD_TYPE_WIFI_SET_CONFIGURATION = 4;
	public static final byte CMD_TYPE_WIFI_START_SCAN = 5;
	public static final byte CMD_TYPE_WIFI_STOP_SCAN = 6;
	public static final byte CMD_TYPE_REBOOT = 7;
	public static final byte CMD_TYPE_FACTORY_RESET = 8;
	public static final byte CMD_TYPE_FACTORY_RESET_HARD = 9;

	public static final byte CMD_TYPE_OTA_DOWNLOAD_START = 10;
	public static final byte CMD_TYPE_OTA_DOWNLOAD_DATA = 11;
	public static final byte CMD_TYPE_OTA_DOWNLOAD_END = 12;
	public static final byte CMD_TYPE_OTA_COMMIT = 13;
	public static final byte CMD_TYPE_OTA_GET_STATUS = 14;

	public static final byte CMD_TYPE_LOG_GET_CONFIGURATION = 15;
	public static final byte CMD_TYPE_LOG_SET_CONFIGURATION = 16;
	public static final byte CMD_TYPE_LOG_START_MONITOR = 17;
	public static final byte CMD_TYPE_LOG_STOP_MONITOR = 18;

	public static final byte CMD_TYPE_NET_GET_CONFIGURATION = 19;
	public static final byte CMD_TYPE_NET_SET_CONFIGURATION = 20;
	public static final byte CMD_TYPE_NET_COMMAND = 21;

	public static final byte CMD_TYPE_FEATURE_COMMAND = 22;
	public static final byte CMD_TYPE_PAIRING_INITIATE_DYNAMIC = 23;
	public static final byte CMD_TYPE_PAIRING_INITIATE_MASTER = 24;
	public static final byte CMD_TYPE_BLE_START_SCAN = 25;
	public static final byte CMD_TYPE_BLE_STOP_SCAN = 26;
	public static final byte CMD_TYPE_IDENTIFY_PEER = 27;
	public static final byte CMD_TYPE_NOTIFICATION_REGISTER = 28;
	public static final byte CMD_TYPE_NOTIFICATION_UNREGISTER = 29;

	public static final byte NET_JOIN = 1;
	public static final byte NET_REJOIN = 2;
	public static final byte NET_LEAVE = 3;

	/**
	 * Step codes 0 to 4 reuse the numbers of the state and status codes below, so a raw byte only
	 * makes sense in its context. OtaState.fromCode reads only the state and status set; a step
	 * code such as APPLY (0x7F) falls through to IDLE there.
	 */
	public static final byte OTA_STEP_IDLE = 0;
	public static final byte OTA_STEP_DOWNLOAD = 0x01;
	public static final byte OTA_STEP_ERASE = 0x02;
	public static final byte OTA_STEP_WRITE = 0x03;
	public static final byte OTA_STEP_VERIFY = 0x04;
	public static final byte OTA_STEP_APPLY = 0x7F;

	/**
	 * The state and status codes form one run from 0 to 6, and each value has its own OtaState
	 * constant.
	 */
	public static final byte OTA_STATE_IDLE = 0x00;
	public static final byte OTA_STATE_DOWNLOADING = 0x01;

	public static final byte OTA_STATUS_DOWNLOAD_SUCCESS = 0x02;
	public static final byte OTA_STATUS_DOWNLOAD_FAILED = 0x03;

	public static final byte OTA_STATUS_COMMITING = 0x04;
	public static final byte OTA_STATUS_COMMIT_SUCCESS = 0x05;
	public static final byte OTA_STATUS_COMMIT_FAILED = 0x06;

	public static final byte NOTIFY_TYPE_INVALID = 0;
	public static final byte NOTIFY_TYPE_VALUE_CHANGED = 1;
	public static final byte NOTIFY_TYPE_WIFI_SCAN_UPDATE = 2;
	public static final byte NOTIFY_TYPE_LOG_MESSAGE = 3;
	public static final byte NOTIFY_TYPE_OTA_STATUS = 4;
	public static final byte NOTIFY_TYPE_BLE_SCAN_UPDATE = 5;
	public static final byte NOTIFY_TYPE_MASTER_PAIRING_STATUS = 6;

	/**
	 * Pairing message types continue the type numbering after TYPE_CLI_RESPONSE (11). The pairing
	 * sub-types that follow alternate odd request and even response codes from 1 to 22, so each
	 * response code is its request code plus one.
	 */
	static final byte TYPE_PAIRING_REQUEST = 12;
	static final byte TYPE_PAIRING_RESPONSE = 13;
	static final byte PAIRING_TYPE_INVALID = 0;
	static final byte PAIRING_TYPE_SETUP_START_REQUEST = 1;
	static final byte PAIRING_TYPE_SETUP_START_RESPONSE = 2;
	static final byte PAIRING_TYPE_SETUP_VERIFY_REQUEST = 3;
	static final byte PAIRING_TYPE_SETUP_VERIFY_RESPONSE = 4;
	static final byte PAIRING_TYPE_SETUP_EXCHANGE_REQUEST = 5;
	static final byte PAIRING_TYPE_SETUP_EXCHANGE_RESPONSE = 6;
	static final byte PAIRING_TYPE_VERIFY_START_REQUEST = 7;
	static final byte PAIRING_TYPE_VERIFY_START_RESPONSE = 8;
	static final byte PAIRING_TYPE_VERIFY_FINISH_REQUEST = 9;
	static final byte PAIRING_TYPE_VERIFY_FINISH_RESPONSE = 10;
	static final byte PAIRING_TYPE_ADD_PAIRING_REQUEST = 11;
	static final byte PAIRING_TYPE_ADD_PAIRING_RESPONSE = 12;
	static final byte PAIRING_TYPE_REMOVE_PAIRING_REQUEST = 13;
	static final byte PAIRING_TYPE_REMOVE_PAIRING_RESPONSE = 14;
	static final byte PAIRING_TYPE_LIST_PAIRINGS_REQUEST = 15;
	static final byte PAIRING_TYPE_LIST_PAIRINGS_RESPONSE = 16;
	static final byte PAIRING_TYPE_QUERY_PAIRINGS_REQUEST = 17;
	static final byte PAIRING_TYPE_QUERY_PAIRINGS_RESPONSE = 18;
	static final byte PAIRING_TYPE_GET_CREDENTIALS_REQUEST = 19;
	static final byte PAIRING_TYPE_GET_CREDENTIALS_RESPONSE = 20;
	static final byte PAIRING_TYPE_REMOVE_SLAVE_REQUEST = 21;
	static final byte PAIRING_TYPE_REMOVE_SLAVE_RESPONSE = 22;

	/**
	 * PAIRING_METHOD_INVALID is zero and package-private, while the method codes 1 to 3 are
	 * public.
	 */
	public static final byte PAIRING_METHOD_HAP_SRP = 0x01;
	public static final byte PAIRING_METHOD_HAP_MFI = 0x02;
	static final byte PAIRING_METHOD_INVALID = 0x00;
	public static final byte PAIRING_METHOD_PROXIMITY = 0x03;

	/**
	 * Each permission value is a single bit (1, 2, 4), so they can be combined with bitwise OR;
	 * for example, read plus event gives 0x05.
	 */
	public static final byte PERMISSION_NONE = 0x00;
	public static final byte PERMISSION_PAIRED_READ = 0x01;
	public static final byte PERMISSION_PAIRED_WRITE = 0x02;
	public static final byte PERMISSION_PAIRED_EVENT = 0x04;

	public static final byte PEER_TYPE_INVALID = 0x00;
	public static final byte PEER_TYPE_ANY = 0x01;
	public static final byte PEER_TYPE_HAP = 0x02;
	public static final byte PEER_TYPE_IOT = 0x03;
	public static final byte PEER_TYPE_GOIP = 0x04;
	public static final byte PEER_TYPE_GMS = 0x05;

	public static final byte KEY_INVALID = 0x00;
	public static final byte KEY_ID = 0x01;
	public static final byte KEY_IDENTIFIER = 0x02;
	public static final byte KEY_PEER_TYPE = 0x03;
	public static final byte KEY_GROUP_TYPE = 0x04;
	public static final byte KEY_PUBLIC_KEY = 0x05;
	public static final byte KEY_PERMISSIONS = 0x06;
	public static final byte KEY_BD_ADDRESS = 0x07;
	public static final byte KEY_RSSI = 0x08;

	/**
	 * UNDEFINED is 0xFF cast to a signed byte, so as a byte it equals -1. An int holding 255 does
	 * not compare equal to it.
	 */
	public static final byte VALUE_TYPE_UNDEFINED = (byte)0xFF;
	public static final byte VALUE_TYPE_NULL = 0;
	public static final byte VALUE_TYPE_BOOL = 1;
	public static final byte VALUE_TYPE_INT = 2;
	public static final byte VALUE_TYPE_INT8 = 3;
	public static final byte VALUE_TYPE_INT16 = 4;
	public static final byte VALUE_TYPE_INT32 = 5;
	public static final byte VALUE_TYPE_INT64 = 6;
	public static final byte VALUE_TYPE_UINT = 7;
	public static final byte VALUE_TYPE_UINT8 = 8;
	public static final byte VALUE_TYPE_UINT16 = 9;
	public static final byte VALUE_TYPE_UINT32 = 10;
	public static final byte VALUE_TYPE_UINT64 = 11;
	public static final byte VALUE_TYPE_FLOATING = 12;
	public static final byte VALUE_TYPE_FLOAT = 13;
	public static final byte VALUE_TYPE_DOUBLE = 14;
	public static final byte VALUE_TYPE_STRING = 15;
	public static final byte VALUE_TYPE_TLV8 = 16;
	public static final byte VALUE_TYPE_BLOB = 17;
	public static final byte VALUE_TYPE_ARRAY = 18;
	public static final byte VALUE_TYPE_OBJECT = 19;
	public static final byte VALUE_TYPE_JSON = 20;
	public static final byte VALUE_TYPE_JSON_STRING = 21;

	public static final int WIFI_SECURITY_UNKNOWN = -1;
	public static final int WIFI_SECURITY_OPEN = 0;
	/**
	 * These are int values, not bytes. WPA2_MIXED (0x400006) equals the bitwise OR of WPA2_AES
	 * (0x400004) and WPA2_TKIP (0x400002).
	 */
	public static final int WIFI_SECURITY_WPA_TKIP = 0x200002;
	public static final int WIFI_SECURITY_WPA_AES  = 0x200004;
	public static final int WIFI_SECURITY_WPA2_AES = 0x400004;
	public static final int WIFI_SECURITY_WPA2_TKIP = 0x400002;
	public static final int WIFI_SECURITY_WPA2_MIXED = 0x400006;

	public static final byte VALUE_NAME_ACCESSORIES = 0x01;
	public static final byte VALUE_NAME_SERVICES = 0x02;
	public static final byte VALUE_NAME_CHARACTERISTICS = 0x03;
	public static final byte VALUE_NAME_ID = 0x04;
	public static final byte VALUE_NAME_TYPE = 0x05;
	public static final byte VALUE_NAME_PERMISSIONS = 0x06;
	public static final byte VALUE_NAME_EVENT = 0x07;
	public static final byte VALUE_NAME_VALUE_TYPE = 0x08;
	public static final byte VALUE_NAME_VALUE = 0x09;
	public static final byte VALUE_NAME_METADATA = 0x0A;
	public static final byte VALUE_NAME_DESCRIPTION = 0x0B;
	public static final byte VALUE_NAME_UNIT = 0x0C;
	public static final byte VALUE_NAME_MIN_VALUE = 0x0D;
	public static final byte VALUE_NAME_MAX_VALUE = 0x0E;
	public static final byte VALUE_NAME_STEP_VALUE = 0x0F;
	public static final byte VALUE_NAME_MAX_LENGTH = 0x10;
	public static final byte VALUE_NAME_CONFIG_NUMBER = 0x11;
	public static final byte VALUE_NAME_STATE_NUMBER = 0x12;

	/**
	 * Bit flags for what a response should include. OPTION_INCLUDE_ALL is 511 (0x1FF), the OR of
	 * all nine flags from 0x0001 to 0x0100.
	 */
	public static final short OPTION_INCLUDE_METADATA = 0x0001;
	public static final short OPTION_INCLUDE_PERMISSIONS = 0x0002;
	public static final short OPTION_INCLUDE_TYPE = 0x0004;
	public static final short OPTION_INCLUDE_EVENT = 0x0008;
	public static final short OPTION_INCLUDE_VALUE = 0x0010;
	public static final short OPTION_INCLUDE_CHARACTERISTICS = 0x0020;
	public static final short OPTION_INCLUDE_SERVICES = 0x0040;
	public static final short OPTION_INCLUDE_ACCESSORIES = 0x0080;
	public static final short OPTION_INCLUDE_DATABASE = 0x0100;
	public static final short OPTION_INCLUDE_ALL = 511;


    /**
     * Each constant carries its byte code, widened to int, in mCode.
     */
    public static enum OtaState {
        IDLE (OTA_STATE_IDLE), DOWNLOADING (OTA_STATE_DOWNLOADING), DOWNLOAD_SUCCESS (OTA_STATUS_DOWNLOAD_SUCCESS), DOWNLOAD_FAILED (OTA_STATUS_DOWNLOAD_FAILED),
        COMMITTING (OTA_STATUS_COMMITING), COMMIT_SUCCESS (OTA_STATUS_COMMIT_SUCCESS), COMMIT_FAILED (OTA_STATUS_COMMIT_FAILED);

		private int mCode;

        OtaState (int code) { mCode = code; }

        /**
         * Switches on the int code. For example, fromCode(5) gives COMMIT_SUCCESS. Any code
         * without a case, including 0, negative values and unknown numbers, returns IDLE, so this
         * method never returns null.
         */
        public static OtaState fromCode(int code)
		{
			switch (code)
			{
				case OTA_STATE_DOWNLOADING:
					return DOWNLOADING;
				case OTA_STATUS_DOWNLOAD_SUCCESS:
					return DOWNLOAD_SUCCESS;
				case OTA_STATUS_DOWNLOAD_FAILED:
					return DOWNLOAD_FAILED;
				case OTA_STATUS_COMMITING:
					return COMMITTING;
				case OTA_STATUS_COMMIT_SUCCESS:
					return COMMIT_SUCCESS;
				case OTA_STATUS_COMMIT_FAILED:
					return COMMIT_FAILED;
				default:
					return IDLE;
			}
		}
    }

	/**
	 * Named status codes. The first block runs from SUCCESS (0) and BASE_CODE (32768, 0x8000)
	 * upward by one to UNSUPPORTED (32800). The second block runs from 34817 (0x8801) to 34831,
	 * and UNKNOWN_ERROR is the catch-all at 0x9999.
	 */
	public static enum Error {

		SUCCESS(0),
		BASE_CODE(32768),
		UNINITIALIZED(32769),
		ACCESS_DENIED(32770),
		BUSY(32771),
		IO_ERROR(32772),
		OS_FAILED(32773),
		OPERATION_FAILED(32774),
		BAD_ALLOC(32775),
		BAD_MESSAGE(32776),
		UNKNOWN_MESSAGE(32777),
		BAD_VALUE_TYPE(32778),
		BAD_VALUE_NAME(32779),
		BAD_VALUE(32780),
		VALUE_IS_READ_ONLY(32781),
		VALUE_IS_WRITE_ONLY(32782),
		BAD_PARAMETER(32783),
		BAD_INSTANCE_ID(32784),
		PAIRING_ERROR(32785),
		PAIRING_AUTHENTICATION(32786),
		PAIRING_MAX_PEERS(32787),
		PAIRING_MAX_TRIES(32788),
		PAIRING_UNAVAILABLE(32789),
		PAIRING_BUSY(32790),
		PAIRING_IN_PROGRESS(32791),
		PAIRING_NOT_IN_PROXIMITY(32792),
		OTA_INVALID_STATE(32793),
		OTA_INVALID_IMAGE(32794),
		OTA_VERIFY_FAILED(32795),
		FLASH_READ(32796),
		FLASH_WRITE(32797),
		UNKNOWN_COMMAND(32798),
		TIMEOUT(32799),
		UNSUPPORTED(32800),

		ALREADY_PERFORMING_OTA(34817),
		MISMATCHED_PAIRING_IDS(34818),
		TIMED_OUT(34819),
		NULL_SALT(34820),
		INITIALIZED(34821),
		PAIRING_OUT_OF_RANGE(34822),
		EXPLICIT_DISCONNECT(34823),
		SERVICE_PARSING_FAILED(34824),
		REMOVED_FROM_QUEUE(34825),
		ALREADY_COMMITTING(34826),
		OTA_POLLING_TIMEOUT(34827),
		OTA_GENERIC_FAILURE(34828),
		OTA_CONNECT_FAILED(34829),
		IMPLICIT_DISCONNECT(34830),
		PARSE_EXCEPTION(34831),

		UNKNOWN_ERROR(0x9999);

		private final int code;
		/**
		 * Set only by fromCode, and only on UNKNOWN_ERROR, when a raw code matches no constant.
		 */
		private int mNativeCode;

		private static Error[] m_values;

		private Error(int code)
		{
			this.code = code;
		}

		/**
		 * Caches the array on first call, because values() builds a new array each time. Every
		 * caller gets this same array instance.
		 */
		public static Error[] VALUES()
		{
			if(m_values == null)
			{
				m_values = Error.values();
			}
			return m_values;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose code matches. If
		 * none matches, the raw code is stored on the single shared UNKNOWN_ERROR constant, so
		 * each unmatched lookup overwrites the code kept by the one before. A code of exactly
		 * 0x9999 matches UNKNOWN_ERROR in the loop and leaves mNativeCode unchanged.
		 */
		static Error fromCode(int code)
		{
			for(Error e : VALUES())
			{
				if(e.getCode() == code) return e;
			}
			UNKNOWN_ERROR.mNativeCode = code;
			return UNKNOWN_ERROR;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Returns the raw code from the most recent unmatched fromCode call. It is 0 if no such
		 * call has happened, and 0 on every constant other than UNKNOWN_ERROR.
		 */
		public int getUnknownCode()
		{
			return mNativeCode;
		}

	}

	/**
	 * One counter shared by all packets in the process.
	 */
	private static long sequence = 0;

	/**
	 * The counter is incremented before it is returned, so the first number handed out is 1.
	 */
	static long getNextSequence()
	{
		sequence++;
		return sequence;
	}

}
