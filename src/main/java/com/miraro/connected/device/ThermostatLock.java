/*
 * Mirrors a thermostat's lock flag from a GoIP characteristic. refreshState reads the flag and
 * registers a notify callback, and setLocked writes a new value back.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPService;

import java.util.UUID;

public class ThermostatLock extends DeviceFeature
{
    private final UUID      serviceUuid        = UUID.fromString("26eee901-eb72-45ab-bd43-bd2b3ca3cb60");
    private final UUID      lockUuid           = UUID.fromString("26eee902-eb72-45ab-bd43-bd2b3ca3cb60");

    private long            lockCharId;
    private boolean         locked;

    public ThermostatLock(ProductDevice parent)
    {
        super(parent);
    }

    /**
     * The boxed value must be a Boolean; anything else throws ClassCastException.
     */
    private void onLockChanged(Object boxedValue)
    {
        locked = (Boolean)boxedValue;

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_LOCK_STATE_CHANGED);
    }

    @Override
    protected void refreshState()
    {
        lockCharId = device.getGoIPDevice().getCharIid(serviceUuid, lockUuid);
        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);
        locked = service.getCharacteristic(lockCharId).getValue_boolean();

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), lockCharId, val -> onLockChanged(val));
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns early when there is no GoIP device or the flag is unchanged. Otherwise it stores the
     * flag first, then writes it and notifies the UI.
     */
    public void setLocked(boolean newValue)
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        if (locked == newValue) {
            return;
        }

        locked = newValue;

        device.writeValue(this, device.getGoIPDevice().getAid(), lockCharId, locked);

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_LOCK_STATE_CHANGED);
    }
}
