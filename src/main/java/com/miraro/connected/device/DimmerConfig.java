/*
 * Keeps a device's dimmer range settings in step with a GoIP service. refreshState resolves the
 * characteristic ids, decodes the configurables and targets arrays from MessagePack, and marks the
 * feature loaded. Writes start in setConfigurables, which hands a two-value list to
 * writeConfigurables. That method copies the list into the shared configurables list, clamps it,
 * packs it with encodeList and sends it, and the device reports the outcome through product
 * events. The characteristic ids hold 0 until refreshState has run.
 */
package com.miraro.connected.device;

import app.colors.ProductType;
import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.packet.P_GoIPPacker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * A feature for reading and writing dimmer configurables.
 */
public class DimmerConfig extends DeviceFeature
{
    private final UUID      serviceUuid             = UUID.fromString("2b754d01-2491-40ba-8aa1-9495284655dc");
    private final UUID      powerUuid               = UUID.fromString("2b754d02-2491-40ba-8aa1-9495284655dc");
    private final UUID      configurablesUuid       = UUID.fromString("2b754d03-2491-40ba-8aa1-9495284655dc");
    private final UUID      scheduleUuid            = UUID.fromString("2b754d04-2491-40ba-8aa1-9495284655dc");
    private final UUID      brightnessUuid          = UUID.fromString("2b754d05-2491-40ba-8aa1-9495284655dc");
    private final UUID      activeUuid              = UUID.fromString("2b754d06-2491-40ba-8aa1-9495284655dc");
    private final UUID      targetsUuid             = UUID.fromString("2b754d07-2491-40ba-8aa1-9495284655dc");

    /**
     * Instance ids resolved from the UUIDs above by refreshState; reads and writes address
     * characteristics by these numbers.
     */
    private long            powerCharId;
    private long            configurablesCharId;
    private long            brightnessCharId;
    private long            activeCharId;
    private long            targetsCharId;

    /**
     * Set only when refreshState finds the configurables characteristic; isAvailable reports false
     * until then.
     */
    private boolean         loaded                  = false;

    /**
     * clampConfigurables reads index 0 as the high end and index 1 as the low end. After any write
     * the list holds exactly two values, but after a decode it holds whatever the device sent.
     */
    private final List<Integer>     configurables   = new ArrayList<>();
    private final List<Integer>     targets         = new ArrayList<>();

    public DimmerConfig(ProductDevice parent)
    {
        super(parent);
    }

    /**
     * Rewrites configurables as exactly two values, high end then low end, each bounded to 0..100.
     * A high end below the low end is raised to match it. A missing high end becomes 100, a
     * missing low end becomes 0, and any values past the second are dropped. Example: [120, -5]
     * becomes [100, 0], [40, 70] becomes [70, 70], and an empty list becomes [100, 0].
     */
    private void clampConfigurables()
    {
        final int nullValue = 100;
        int currentHighEnd = nullValue;
        int currentLowEnd = 0;

        if (configurables != null) {
            if (configurables.size() > 0) {
                currentHighEnd = configurables.get(0);
            }
            if (configurables.size() > 1) {
                currentLowEnd = configurables.get(1);
            }
        }

        // Clamp, then deal with inverted endpoints.
        currentHighEnd  = Math.max(0, Math.min(100, currentHighEnd));
        currentLowEnd   = Math.max(0, Math.min(100, currentLowEnd));

        // Normalize endpoints.
        if (currentHighEnd < currentLowEnd) {
            currentHighEnd = currentLowEnd;
        }

        configurables.clear();
        configurables.add(currentHighEnd);
        configurables.add(currentLowEnd);
    }

    /**
     * Packs the list as a MessagePack array: a header with the element count, then each int. An
     * IOException while packing is swallowed, so whatever was packed before it is still flushed
     * and returned.
     */
    private byte[] encodeList(List<Integer> list)
    {
        // Encode the list.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final MessagePacker packer = P_GoIPPacker.newPacker(stream);

        try {
            packer.packArrayHeader(list.size());
            for (Integer value : list) {
                packer.packInt(value);
            }
        } catch (IOException e) {
        }

        try {
            packer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read only after the packer flush, so that buffered output has reached the stream.
        final byte[] encodedData = stream.toByteArray();

        try {
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedData;
    }

    /**
     * The list is cleared only after the array header is read, so a bad header leaves the previous
     * targets in place. A failure partway through leaves just the values read so far.
     */
    private void decodeTargets(byte[] data)
    {
        try
        {
            final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
            final int size = unpacker.unpackArrayHeader();
            targets.clear();
            for (int i = 0; i < size; ++i) {
                int value = unpacker.unpackInt();
                targets.add(value);
            }
        }
        catch (IOException err)
        {
        }
    }

    /**
     * Same decoding as decodeTargets. Values are not clamped here, so the list can hold any count
     * or range until the next write.
     */
    private void decodeConfigurables(byte[] data)
    {
        try
        {
            final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
            final int size = unpacker.unpackArrayHeader();
            configurables.clear();
            for (int i = 0; i < size; ++i) {
                int value = unpacker.unpackInt();
                configurables.add(value);
            }
        }
        catch (IOException err)
        {
        }
    }

    /**
     * Does nothing without a GoIP device. When wait is false, an input equal to the stored list is
     * not resent. The comparison uses the unclamped input, so an input that clamping would change
     * is always sent. Example: [120, -5] is stored and sent as [100, 0].
     */
    private void writeConfigurables(List<Integer> newValue, boolean wait)
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        if (configurables.equals(newValue) && !wait) {
            return;
        }

        // Update value.
        configurables.clear();
        configurables.addAll(newValue);

        // Clamp incoming vals to sane range.
        clampConfigurables();

        // Encode the list.
        final byte[] encodedData = encodeList(configurables);

        device.writeValueWithEnums(this, device.getGoIPDevice().getAid(), configurablesCharId, encodedData, ProductEvent.DIMMER_CONFIGURABLES_WRITTEN, ProductEvent.DIMMER_CONFIGURABLES_FAILED);
    }

    /**
     * Resolves every characteristic id, then decodes configurables and targets from the
     * characteristic values held by the service. If the configurables characteristic is missing,
     * both the list and loaded keep their previous state.
     */
    @Override
    protected void refreshState()
    {
        powerCharId             = device.getGoIPDevice().getCharIid(serviceUuid, powerUuid);
        configurablesCharId     = device.getGoIPDevice().getCharIid(serviceUuid, configurablesUuid);
        device.getGoIPDevice().getCharIid(serviceUuid, scheduleUuid);
        brightnessCharId        = device.getGoIPDevice().getCharIid(serviceUuid, brightnessUuid);
        activeCharId            = device.getGoIPDevice().getCharIid(serviceUuid, activeUuid);
        targetsCharId           = device.getGoIPDevice().getCharIid(serviceUuid, targetsUuid);

        GoIPService service              = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);
        GoIPCharacteristic configurable  = service.getCharacteristic(configurablesCharId);
        if (configurable != null)
        {
            byte[] data = configurable.getValue_bytes();
            decodeConfigurables(data);
            loaded = true;
        }
        GoIPCharacteristic brightness = service.getCharacteristic(brightnessCharId);
        if (brightness != null)
        {
            brightness.getValue_int();
        }
        GoIPCharacteristic active = service.getCharacteristic(activeCharId);
        if (active != null)
        {
            active.getValue_boolean();
        }
        GoIPCharacteristic targetsChar = service.getCharacteristic(targetsCharId);
        if (targetsChar != null)
        {
            byte[] targetsData = targetsChar.getValue_bytes();
            decodeTargets(targetsData);
        }
    }

    /**
     * Returns false until refreshState has seen the configurables characteristic. After that it
     * returns true for Dimmer products, and for other products only when the device reports the
     * DimmerConfigurablesService firmware feature.
     */
    public boolean isAvailable()
    {
        if (!loaded)
        {
            return false;
        }

        if (device.getProductType() == ProductType.Dimmer)
        {
            return true;
        }

        return device.hasFeature(ProductDevice.FirmwareFeature.DimmerConfigurablesService);
    }

    /**
     * Returns a copy, so callers can't change the list that writeConfigurables compares against.
     */
    public List<Integer> getConfigurables()
    {
        return new ArrayList<>(configurables);
    }

    public void setConfigurables(int topValue, int lowValue, boolean biased)
    {
        final List<Integer> values = new ArrayList<>();
        // Sent as [lowValue, topValue]. biased becomes the wait flag, which forces the write even
        // when nothing changed.
        values.add(lowValue);
        values.add(topValue);
        writeConfigurables(values, biased);
    }

    /**
     * Writes true to the power characteristic, and returns silently when there is no GoIP device.
     */
    public void turnOn()
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        device.writeValue(this, device.getGoIPDevice().getAid(), powerCharId, Boolean.TRUE);
    }
}
