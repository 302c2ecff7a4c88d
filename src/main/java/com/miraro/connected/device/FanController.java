/*
 * Drives a fan accessory: on top of the on/off state kept by the parent class, it tracks a
 * rotation speed, sends speed changes to the device as a msgpack-encoded array, and maps the raw
 * speed to a coarse level. refreshState reads the fan service's active and rotation-speed
 * characteristics, fills the inherited identifiers and on flag, and registers a notify callback so
 * later device pushes update rotationSpeed. setSpeed and getSpeedLevel rely on refreshState having
 * set rotationSpeedIid and on first.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;
import com.cyritro.gattoip.packet.P_GoIPPacker;
import com.miraro.connected.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.core.MessagePacker;

// Controller for a fan device. It is based on OnOffControl but adds in support for fan speed
public class FanController extends OnOffControl
{
    /**
     * Instance id of the rotation-speed characteristic, filled by refreshState; setSpeed writes to
     * it and the notify callback is keyed on it.
     */
    protected long rotationSpeedIid;
    protected double rotationSpeed;


    public FanController(ProductDevice device)
    {
        super(device);
    }

    /**
     * Does nothing when no GoIP device is attached. Otherwise the local speed is updated before
     * the write, so getSpeedLevel reflects it at once, and the value is sent as a one-element
     * integer array.
     */
    public void setSpeed(int speed)
    {
        if(device.getGoIPDevice() != null)
        {
            rotationSpeed = speed;
            List<Integer> values = new ArrayList<>();
            values.add((int) rotationSpeed);
            byte[] bytes = encodePacket(values);
            device.writeValueWithEnums(this, device.getGoIPDevice().getAid(), rotationSpeedIid, bytes, ProductEvent.FAN_CONFIGURABLES_WRITTEN, ProductEvent.FAN_CONFIGURABLES_FAILED);
        }
    }

    /** @return Returns the current speed level of the fan */
    public FanSpeedLevel getSpeedLevel()
    {
        // A fan that is off reports Off whatever speed was last stored.
        if (!on) return FanSpeedLevel.Off;

        return FanSpeedLevel.fromPercent( rotationSpeed);
    }

    /**
     * Returns the level's ceiling, not the raw speed: a stored speed of 50 gives Medium and so 67.
     */
    public float getSpeedPercent()
    {
        return (float)getSpeedLevel().getPercent();
    }

    private void onRotationSpeedChanged(Object value)
    {
        // The notify value is cast to Long, so the callback expects a boxed long from the device
        // layer.
        rotationSpeed = ((Long) value).longValue();
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    @Override
    protected void refreshState()
    {
        try
        {
            GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), GoIPUuids.FAN_V2_SERVICE);

            GoIPCharacteristic activeChar = service.getCharacteristic(GoIPUuids.ACTIVE);
            GoIPCharacteristic speed = service.getCharacteristic(GoIPUuids.ROTATION_SPEED);
            boolean active = activeChar.getValue_boolean();
            long speedValue = speed.getValue_long();

            serviceIid = service.getIid();
            characteristicId = activeChar.getIid();
            on = active;

            rotationSpeedIid = speed.getIid();
            rotationSpeed = speedValue;

            extraArg = rotationSpeedIid;
            device.registerNotifyCallback(device.getGoIPDevice().getAid(), rotationSpeedIid, o -> onRotationSpeedChanged(o));
            subscribe(ProductEvent.SWITCH_SERVICE_CHANGED);
        }catch(Exception e)
        {
            // Any failure, such as a missing service or characteristic, is only logged; fields
            // assigned before the failure keep their new values.
            Logger.log("Unable to refresh fan state: " + e);
        }
    }

    /**
     * Speed levels of a fan. Each value holds the highest speed percentage that maps to that level.
     */
    enum FanSpeedLevel
    {
        Off(0),
        Low(33),
        Medium(67),
        High(100);

        private double percent;

        FanSpeedLevel(double percent)
        {
            this.percent = percent;
        }

        public double getPercent()
        {
            return percent;
        }

        /**
         * Returns the first level whose ceiling is at or above the value, scanning from Off to
         * High: 0 gives Off, 34 gives Medium, 100 gives High. Values above 100 match none and fall
         * back to the last level, High.
         */
        public static FanSpeedLevel fromPercent(double percent)
        {
            for(FanSpeedLevel f : values())
            {
                if(percent <= f.getPercent())
                {
                    return f;
                }
            }
            return values()[values().length - 1];
        }
    }

    private byte[] encodePacket( List<Integer> values )
    {
        // Encode the values as a msgpack array using the GoIP packer
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessagePacker pack = P_GoIPPacker.newPacker( out );
        try
        {
            // Writes an array header with the element count, then each value as an int.
            pack.packArrayHeader(values.size());

            for(Integer value : values)
            {
                pack.packInt( value );
            }
        }catch(IOException e) {}
        try
        {
            // The packer buffers its output, so it is flushed before the stream's bytes are read;
            // otherwise the array could come back short.
            pack.flush();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        byte[] buffer = out.toByteArray();

        try
        {
            out.flush();
            out.close();
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return buffer;
    }

}
