/*
 * Defines the app's numeric error codes, grouped by hundreds per feature area: schedule writes in
 * the 100s, photo sync in the 200s, Wi-Fi configuration in the 700s, connection failures in the
 * 800s, and so on. Static mappers turn connection-failure events, identify errors and provisioning
 * stages from the device library into a code. fromCode turns a raw number back into its constant.
 * Users see a code as 20000 plus its number, through getDisplayCode or toString.
 */
package app.colors;

import app.provisioning.ProvisionStage;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.IdentifyListener;

public enum ErrorCode
{
    //@formatter:off
    Unknown(-1),
    /**
     * NoError displays as 20000, and Unknown's -1 displays as 19999.
     */
    NoError(0),

    /**
     * Generic_NoInternet sits outside the hundred-based groups at 10, so it displays as 20010.
     */
    Generic_NoInternet(10),

    /**
     * Some constants use the two-argument form, but only the first number affects fromCode and the
     * displayed code.
     */
    ScheduleWriteFail_Unknown(100, 74),
    ScheduleWriteFail_Timeout(101, 8),
    ScheduleWriteFail_TooManyEntries(102),

    PhotoSync_Unknown(200),
    PhotoSync_NoInternet(201),
    PhotoSync_NoCamera(202),

    ProductRegistration_Unknown(300),
    ProductRegistration_SendFailed(301),

    ContactSupport_Unknown(400),
    ContactSupport_UnableToCall(401),
    ContactSupport_TicketSendFailed(402),

    Alexa_Unknown(500),
    Alexa_LoginError(501),
    Alexa_IotPairingFailed(502),
    Alexa_LinkFailed(503),
    Alexa_FailedToGetUser(504),
    Alexa_UpdateDeviceFailed(505),

    Sync_Unknown(600),
    Sync_LoginError(601, 25),
    Sync_ConnectionError(602),
    Sync_BadResponse(603),

    //Errors related to the Wifi configuration commands
    WifiConfig_Unknown(700),
    WifiConfig_SET_CONFIG(701),
    WifiConfig_REBOOT_DEVICE(702),
    WifiConfig_CONNECT_BLE(703),
    WifiConfig_JOIN_NETWORK(704),
    WifiConfig_GET_IP_ADDRESS(705),
    WifiConfig_CONNECT_WIFI(706),
    WifiConfig_SCAN_ERROR(707),
    WifiConfig_AppTimeout(708),

    // Each of these are for a connection fail event type.
    // toString is the error code plus 20000, padded with zero's to five digits (i.e. ConnectionFail_NULL = 20801)
    // If the ConnectionFailEvent status is null or unmatched, it is mapped to ConnectionFail_Unknown.
    ConnectionFail_Unknown(800),
    ConnectionFail_NULL(801),
    ConnectionFail_NULL_DEVICE(802),
    ConnectionFail_NO_PASSWORD(803),
    ConnectionFail_ALREADY_CONNECTING_OR_CONNECTED(804),
    ConnectionFail_DISCOVERING_SERVICES_FAILED(805),
    ConnectionFail_ALREADY_PAIRED(806),
    ConnectionFail_PAIRING_PROXIMITY_FAILED(807),
    ConnectionFail_PAIRING_NOT_AVAILABLE(808),
    ConnectionFail_PAIRING_FAILED(809),
    ConnectionFail_TIMED_OUT(810),
    ConnectionFail_ROGUE_DISCONNECT(811),
    ConnectionFail_NETWORK_UNREACHABLE(812),
    ConnectionFail_NATIVE_CONNECTION_FAILED(813),
    ConnectionFail_EMPTY_PACKET(814),
    ConnectionFail_INITIALIZED(815),
    ConnectionFail_PAIRING_AUTHENTICATION(816),
    ConnectionFail_PAIRING_MAX_PEERS(817),
    ConnectionFail_PAIRING_MAX_TRIES(818),
    ConnectionFail_PAIRING_BUSY(819),
    ConnectionFail_PAIRING_OUT_OF_RANGE(820),
    ConnectionFail_PAIRING_IN_PROGRESS(821),
    ConnectionFail_APP_TIMEOUT(822),
    ConnectionFail_INVALID_IP(823),

    IdentifyFail_Unknown(900),
    IdentifyFail_ConnectionFail(901),

    AppError_Generic(1100),
    AppError_Device_ServicesBroken(1101),

    InstantSwitch_Unknown(1200),
    InstantSwitch_ScanFailed(1201),
    InstantSwitch_ScanTimeOut(1202),
    InstantSwitch_PairingFailedToStart(1203),
    InstantSwitch_PairingFailed(1204),
    InstantSwitch_PairingTimeOut(1205),
    InstantSwitch_ChangePrimary_UnpairFailed(1206),
    InstantSwitch_ChangePrimary_RepairFailed(1207),
    InstantSwitch_ChangePrimary_ReassignFailed(1208),
    InstantSwitch_PairingAppTimeOut(1209),
    InstantSwitch_PairingFailedToStartApp(1210),
    InstantSwitch_ProximityError(1211),
    InstantSwitch_MaxPeers(1212);


    //@formatter:on

    private final int code;

    /**
     * Stores the number that fromCode matches and getDisplayCode offsets. No two constants
     * declared here share a number.
     */
    private ErrorCode(int code)
    {
        this.code = code;
    }

    /**
     * The second value is not stored.
     */
    private ErrorCode(int code, int otherCode)
    {
        this.code = code;
    }

    /**
     * @return ErrorCode enum instance, or null if there is no match
     */
    public static ErrorCode fromCode(int i)
    {
        // Scans values() in declaration order, and at most one constant can match. For example,
        // fromCode(602) gives Sync_ConnectionError, while fromCode(20602) gives null because the
        // display offset is not removed.
        for (ErrorCode code : ErrorCode.values())
        {
            if (code.code == i)
            {
                return code;
            }
        }
        return null;
    }

    /**
     * Pairing errors of the event take precedence; otherwise the event status is mapped.
     */
    public static ErrorCode fromConnectionFailEvent(ConnectionFailListener.ConnectionFailEvent event)
    {
        // A missing event maps to ConnectionFail_NULL, the same constant as an event whose status
        // is NULL.
        if (event == null)
        {
            return ConnectionFail_NULL;
        }
        GoIPPacket.Error error = event.error();
        // A packet error outside the seven pairing cases below does not decide the result, and
        // control falls through to the status mapping. Two library names differ from the constants
        // here: PAIRING_UNAVAILABLE becomes ConnectionFail_PAIRING_NOT_AVAILABLE, and
        // PAIRING_NOT_IN_PROXIMITY becomes ConnectionFail_PAIRING_PROXIMITY_FAILED.
        if (error != null)
        {
            switch (error)
            {
                case PAIRING_AUTHENTICATION:
                    return ConnectionFail_PAIRING_AUTHENTICATION;
                case PAIRING_MAX_PEERS:
                    return ConnectionFail_PAIRING_MAX_PEERS;
                case PAIRING_MAX_TRIES:
                    return ConnectionFail_PAIRING_MAX_TRIES;
                case PAIRING_UNAVAILABLE:
                    return ConnectionFail_PAIRING_NOT_AVAILABLE;
                case PAIRING_BUSY:
                    return ConnectionFail_PAIRING_BUSY;
                case PAIRING_IN_PROGRESS:
                    return ConnectionFail_PAIRING_IN_PROGRESS;
                case PAIRING_NOT_IN_PROXIMITY:
                    return ConnectionFail_PAIRING_PROXIMITY_FAILED;
            }
        }
        return fromConnectionStatus(event.status());
    }

    /**
     * Maps each listed status to the constant of the same name. A status with no case here yields
     * ConnectionFail_Unknown, so this method never produces ConnectionFail_APP_TIMEOUT or
     * ConnectionFail_INVALID_IP.
     */
    public static ErrorCode fromConnectionStatus(ConnectionFailListener.Status status)
    {
        if (status != null)
        {
            switch (status)
            {
                case NULL:
                    return ConnectionFail_NULL;
                case NULL_DEVICE:
                    return ConnectionFail_NULL_DEVICE;
                case NO_PASSWORD:
                    return ConnectionFail_NO_PASSWORD;
                case ALREADY_CONNECTING_OR_CONNECTED:
                    return ConnectionFail_ALREADY_CONNECTING_OR_CONNECTED;
                case DISCOVERING_SERVICES_FAILED:
                    return ConnectionFail_DISCOVERING_SERVICES_FAILED;
                case ALREADY_PAIRED:
                    return ConnectionFail_ALREADY_PAIRED;
                case PAIRING_PROXIMITY_FAILED:
                    return ConnectionFail_PAIRING_PROXIMITY_FAILED;
                case PAIRING_NOT_AVAILABLE:
                    return ConnectionFail_PAIRING_NOT_AVAILABLE;
                case PAIRING_FAILED:
                    return ConnectionFail_PAIRING_FAILED;
                case EMPTY_PACKET:
                    return ConnectionFail_EMPTY_PACKET;
                case TIMED_OUT:
                    return ConnectionFail_TIMED_OUT;
                case ROGUE_DISCONNECT:
                    return ConnectionFail_ROGUE_DISCONNECT;
                case NETWORK_UNREACHABLE:
                    return ConnectionFail_NETWORK_UNREACHABLE;
                case NATIVE_CONNECTION_FAILED:
                    return ConnectionFail_NATIVE_CONNECTION_FAILED;
                case INITIALIZED:
                    return ConnectionFail_INITIALIZED;
                case PAIRING_AUTHENTICATION:
                    return ConnectionFail_PAIRING_AUTHENTICATION;
                case PAIRING_MAX_PEERS:
                    return ConnectionFail_PAIRING_MAX_PEERS;
                case PAIRING_MAX_TRIES:
                    return ConnectionFail_PAIRING_MAX_TRIES;
                case PAIRING_BUSY:
                    return ConnectionFail_PAIRING_BUSY;
                case PAIRING_OUT_OF_RANGE:
                    return ConnectionFail_PAIRING_OUT_OF_RANGE;
                case PAIRING_IN_PROGRESS:
                    return ConnectionFail_PAIRING_IN_PROGRESS;
            }
        }
        return ConnectionFail_Unknown;
    }

    public static ErrorCode fromIdentifyError(IdentifyListener.IdentifyError identifyError)
    {
        // Null and UNKNOWN_ERROR both end in IdentifyFail_Unknown; only CONNECTION_FAIL gives a
        // distinct code.
        if (identifyError != null)
            switch (identifyError)
            {
                case CONNECTION_FAIL:
                    return IdentifyFail_ConnectionFail;
                case UNKNOWN_ERROR:
                    return IdentifyFail_Unknown;
            }
        return IdentifyFail_Unknown;
    }

    /**
     * @return matching code, or WifiConfig_Unknown if not found
     */
    public static ErrorCode fromWifiCommand(ProvisionStage step)
    {

        // Only six stages have a case here, so this method never returns WifiConfig_SCAN_ERROR or
        // WifiConfig_AppTimeout.
        if (step != null)
        {
            switch (step)
            {
                case SET_CONFIG: return WifiConfig_SET_CONFIG;
                case REBOOT_DEVICE: return WifiConfig_REBOOT_DEVICE;
                case CONNECT_BLE: return WifiConfig_CONNECT_BLE;
                case JOIN_NETWORK: return WifiConfig_JOIN_NETWORK;
                case GET_IP_ADDRESS: return WifiConfig_GET_IP_ADDRESS;
                case CONNECT_WIFI: return WifiConfig_CONNECT_WIFI;
            }
        }
        return WifiConfig_Unknown;
    }

    public int getDisplayCode()
    {
        // Adds a fixed 20000 offset. For example, Sync_LoginError (601) displays as 20601 and
        // Unknown (-1) displays as 19999.
        return 20000 + code;
    }

    @Override
    public String toString()
    {
        // Turns the display number into text and left-pads it with zeros to at least five
        // characters, the form shown to users.
        StringBuilder sb = new StringBuilder("" + getDisplayCode());
        while (sb.length() < 5)
        {
            sb.insert(0, "0");
        }
        return sb.toString();
    }
}
