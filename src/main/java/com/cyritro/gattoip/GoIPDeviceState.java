package com.cyritro.gattoip;

import com.cyritro.gattoip.util.BitWiseEnum;
import com.cyritro.gattoip.util.State;
import com.cyritro.sweetblue.BleDeviceState;

import java.util.HashMap;

/**
 * Contains all possible device states & substates of a {@link GoIPDevice}.
 * Some states map to a {@link BleDeviceState}; the others map to {@link BleDeviceState#NULL}.
 */
public enum GoIPDeviceState implements State
{
    /**
     * Device is "empty" and doesn't exist. This exists so that we don't have to use null {@link GoIPDevice} references.
     */
    NULL(BleDeviceState.NULL),

    /**
     * Overall state indicating that we haven't yet discovered the device.
     */
    UNDISCOVERED(BleDeviceState.UNDISCOVERED),

    /**
     * Overall state indicating that we have discovered this device. See also {@link #UNDISCOVERED}.
     */
    DISCOVERED(BleDeviceState.DISCOVERED),

    /**
     * Overall state indicating that we are currently not connected (or trying to connect).
     */
    DISCONNECTED(BleDeviceState.DISCONNECTED),

    /**
     * Convenience state meant to span the duration of the whole connection process.
     */
    CONNECTING_OVERALL(BleDeviceState.CONNECTING_OVERALL),

    /**
     * Overall state indicating that we are trying to connect.
     */
    CONNECTING(BleDeviceState.CONNECTING),

    /**
     * Overall state indicating that we are currently trying to reconnect.
     */
    RECONNECTING(BleDeviceState.RECONNECTING_SHORT_TERM),

    /**
     * Overall state indicating that you are connected to the device.
     */
    CONNECTED(BleDeviceState.INITIALIZED),

    /**
     * Substate of {@link #CONNECTED} indicating that we are discovering the services of the device/peer.
     */
    DISCOVERING_SERVICES(BleDeviceState.NULL),

    /**
     * Substate of {@link #CONNECTED} indicating that services have been discovered,
     * but not that the device has been fully initialized.
     */
    SERVICES_DISCOVERED(BleDeviceState.SERVICES_DISCOVERED),

    /**
     * Substate of {@link #CONNECTED} indicating that we're waiting on proximity for pairing.
     */
    AWAITING_PROXIMITY(BleDeviceState.NULL),

    /**
     * Substate of {@link #CONNECTED} indicating that the target peer is being paired.
     */
    PAIRING(BleDeviceState.NULL),

    /**
     * Like every state mapped to BleDeviceState.NULL, this has no BLE counterpart, so bitsFromBle
     * never sets it.
     */
    PAIRED(BleDeviceState.NULL),

    /**
     * Substate of {@link #CONNECTED} indicating that the initial setup transaction is in progress.
     */
    INITIALIZING(BleDeviceState.NULL),

    /**
     * Substate of {@link #CONNECTED} indicating that the initial setup transaction has completed.
     */
    INITIALIZED(BleDeviceState.NULL),

    /**
     * Each constant's bit is 1 << ordinal, so reordering or inserting constants changes every mask
     * built from them.
     */
    PERFORMING_OTA(BleDeviceState.NULL),

    DOWNLOADING_OTA(BleDeviceState.NULL),

    COMMITTING_OTA(BleDeviceState.NULL),

    APPLYING_OTA(BleDeviceState.NULL),

    SWITCHING_TRANSPORT(BleDeviceState.NULL),

    SCANNING_WIFI(BleDeviceState.NULL),

    SCANNING_BLE(BleDeviceState.NULL),

    /**
     * The last ordinal is 22 (bit 0x400000). An int mask holds at most 32 constants, because 1 <<
     * 32 wraps to 1.
     */
    MONITORING_LOG(BleDeviceState.NULL)
    ;
    
    
    /**
     * The OR of every state bit. It is computed during class setup, before s_values gets its
     * initializer.
     */
    public static final int FULL_MASK = P_GoIPUtils.<GoIPDeviceState>stateToBits(VALUES());


    /**
     * This holder keeps the map out of the enum's own statics, which the constructors could not
     * reference. It is initialized on first use.
     */
    private static class BleToIot
    {
        private static final HashMap<BleDeviceState, GoIPDeviceState> MAP = new HashMap<>();
    }

    private final BleDeviceState m_state_ble;
    private static GoIPDeviceState[] s_values = null;

    GoIPDeviceState(BleDeviceState bleState)
    {
        m_state_ble = bleState;
        // Many states share BleDeviceState.NULL, so that key keeps only the last one declared.
        // bitsFromBle skips that key.
        BleToIot.MAP.put(bleState, this);
    }

    /*package*/ static GoIPDeviceState[] VALUES()
    {
        // s_values is reset to null after FULL_MASK is built, so the first call after class setup
        // fills it again. Callers share this array and must not modify it.
        if (s_values == null)
            s_values = values();
        return s_values;
    }

    /**
     * Converts a BLE state mask to a GoIP one
     */
    /*package*/ static int bitsFromBle(int bleBits)
    {
        // Example: a BLE mask with INITIALIZED set gives this enum's CONNECTED bit (1 << 7 =
        // 0x80).
        int bits = 0;

        for (int i = 0; i < BleDeviceState.VALUES().length; i++)
        {
            BleDeviceState state_ble = BleDeviceState.VALUES()[i];

            // BleDeviceState.NULL and BLE states absent from this enum map to NULL and add no
            // bits.
            if (!fromBleState(state_ble).isNull())
            {
                GoIPDeviceState state_iot = BleToIot.MAP.get(state_ble);

                if (state_iot != null)
                {
                    if (state_ble.overlaps(bleBits))
                    {
                        bits |= state_iot.bit();
                    }
                }
            }
        }

        return bits;
    }

    /*package*/ static GoIPDeviceState fromBleState(BleDeviceState state_ble)
    {
        // First match wins, so BleDeviceState.NULL resolves to NULL, which is declared first. An
        // unmapped BLE state also gives NULL.
        for (int i = 0; i < VALUES().length; i++)
        {
            GoIPDeviceState state_iot = VALUES()[i];
            if (state_iot.m_state_ble == state_ble)
                return state_iot;
        }

        return NULL;
    }

    @Override
    public int bit()
    {
        // Ties each bit to declaration order. For example, CONNECTED is 1 << 7 = 0x80.
        return 1 << ordinal();
    }

    @Override
    public boolean didEnter(int oldMask, int newMask)
    {
        return !this.overlaps(oldMask) && this.overlaps(newMask);
    }

    @Override
    public boolean didExit(int oldMask, int newMask)
    {
        return this.overlaps(oldMask) && !this.overlaps(newMask);
    }

    @Override
    public boolean isNull()
    {
        return this == NULL;
    }

    /**
     * Returns other {@link State}s that don't make sense to be encountered at the same time as this one.
     */
    GoIPDeviceState[] opposingStates()
    {
        // The list is one-way: a state may not appear in the list of the states it names. A new
        // array is returned on each call, and the default is empty.
        switch (this)
        {
        	case UNDISCOVERED:              return new GoIPDeviceState[] { DISCOVERED };
        	case DISCOVERED:                return new GoIPDeviceState[] { UNDISCOVERED };
            // Disconnection clears connection and pairing substates, but not SERVICES_DISCOVERED,
            // the OTA states or SCANNING_BLE.
            case DISCONNECTED:              return new GoIPDeviceState[] { CONNECTED, CONNECTING, CONNECTING_OVERALL, INITIALIZED, AWAITING_PROXIMITY, PAIRING, PAIRED, DISCOVERING_SERVICES, SCANNING_WIFI, MONITORING_LOG };
            case RECONNECTING:              return new GoIPDeviceState[] { INITIALIZED, AWAITING_PROXIMITY, PAIRING, PAIRED, DISCOVERING_SERVICES, SCANNING_WIFI, MONITORING_LOG };
            case CONNECTED:                 return new GoIPDeviceState[] { DISCONNECTED, CONNECTING };
            case CONNECTING:                return new GoIPDeviceState[] { DISCONNECTED };
            case SERVICES_DISCOVERED:       return new GoIPDeviceState[] { DISCOVERING_SERVICES };
            case PAIRING:                   return new GoIPDeviceState[] { AWAITING_PROXIMITY };
            case PAIRED:                    return new GoIPDeviceState[] { PAIRING };
            case INITIALIZING:                 return new GoIPDeviceState[] { CONNECTING_OVERALL };
            case INITIALIZED:              return new GoIPDeviceState[] { CONNECTING_OVERALL, INITIALIZING };
            default:                        return new GoIPDeviceState[] {};
        }
    }

    @Override
    public int or(BitWiseEnum other)
    {
        // The result does not depend on operand order; it returns a mask, not a state.
        int bit = bit();
        return other.bit() | bit;
    }

    @Override
    public boolean overlaps(int mask)
    {
        return (mask & bit()) != 0;
    }

    @Override
    public int or(int mask)
    {
        return mask | bit();
    }
}
