/*
 * Reads a device's model name and serial number from a vendor-specific service identified by fixed
 * UUIDs. refreshState looks up the model, command and serial iids in that service and decodes the
 * current Base64 values of model and serial. requestInfo writes a three-byte command, then sends a
 * read of the serial iid. onInfoRead stores what comes back and posts the diagnostic read or
 * failed event. readPending allows one request in flight at a time and is set and checked while
 * synchronized on this. refreshState must have run first so that the iids are set.
 */
package com.miraro.connected.device;

import android.util.Base64;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.packet.ReadListener;
import com.cyritro.gattoip.packet.ReadRequest;
import com.cyritro.gattoip.packet.ReadResponse;

import java.util.UUID;

public class DeviceInfoFeature extends DeviceFeature {

    private final UUID serviceUuid = UUID.fromString("b1070e01-e88c-4bd5-baf1-bb4986eb02eb");
    private final UUID commandUuid = UUID.fromString("b1070e02-e88c-4bd5-baf1-bb4986eb02eb");
    private final UUID modelUuid = UUID.fromString("b1070e03-e88c-4bd5-baf1-bb4986eb02eb");
    private final UUID serialUuid = UUID.fromString("b1070e04-e88c-4bd5-baf1-bb4986eb02eb");

    private long modelIid;
    private long commandIid;
    private long serialIid;

    /**
     * Set by requestInfo and cleared on any response, when the device is missing at send time, and
     * by refreshState.
     */
    private boolean readPending = false;

    private String modelName;
    private String serialNumber;

    public DeviceInfoFeature(ProductDevice device) {
        super(device);
    }

    private void onInfoRead(ReadResponse rsp)
    {
        synchronized (this)
        {
            // Cleared before the response is examined, so a later requestInfo can send again
            // whether this read succeeded or failed.
            readPending = false;
        }
        // One failed read anywhere in the response reports failure, and no values from it are
        // stored.
        if (rsp.wereAllSuccessful())
        {
            for (ReadResponse.Read r : rsp.getReadResponses())
            {
                long iid = r.iid;
                if (iid == serialIid)
                {
                    // Response values are raw bytes turned into a String with the platform
                    // charset, unlike refreshState, which Base64-decodes the cached string value
                    // first.
                    setSerialNumber(new String(r.value_bytes()));
                    System.out.println("We got back info: " + serialNumber);
                }
                else if (iid == modelIid)
                {
                    modelName = new String(r.value_bytes());
                    System.out.println("We got back info: " + modelName);
                }
            }
            // The read event is posted after any successful response, even one that held neither
            // the serial nor the model iid.
            notifyEvent(ProductEvent.IOT_SERVICE_DIAGNOSTIC_INFO_READ);
        }
        else
        {
            notifyEvent(ProductEvent.IOT_SERVICE_DIAGNOSTIC_INFO_FAILED);
        }
    }

    private void sendInfoRead(ReadRequest.Builder b)
    {
        final GoIPDevice goIPDevice = device.getGoIPDevice();
        // Without a device the pending flag is cleared and failure is reported, so later
        // requestInfo calls are not blocked by the flag.
        if(goIPDevice == null)
        {
            synchronized (this)
            {
                readPending = false;
            }
            notifyEvent(ProductEvent.IOT_SERVICE_DIAGNOSTIC_INFO_FAILED);
            return;
        }

        goIPDevice.send(b.build(), (ReadListener) this::onInfoRead);
    }

    private void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    private void sendCommand(byte[] value)
    {
        final GoIPDevice goIPDevice = device.getGoIPDevice();
        if (goIPDevice == null)
            return;

        // Null is passed for the success event, so only a failed command write is reported, as
        // IOT_SERVICE_DIAGNOSTIC_INFO_FAILED.
        device.writeValueWithEnums(this, goIPDevice.getAid(), commandIid, value, null, ProductEvent.IOT_SERVICE_DIAGNOSTIC_INFO_FAILED);
    }

    @Override
    protected void refreshState()
    {
        modelIid = device.getGoIPDevice().getCharIid(serviceUuid, modelUuid);

        commandIid = device.getGoIPDevice().getCharIid(serviceUuid, commandUuid);

        serialIid = device.getGoIPDevice().getCharIid(serviceUuid, serialUuid);

        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);

        final GoIPCharacteristic modelCharacteristic = service.getCharacteristic(modelIid);
        // The cached service holds these values as Base64 strings; they are decoded to bytes and
        // then made into a String with the platform charset.
        byte[] modelBytes = Base64.decode(modelCharacteristic.getValue_String(), Base64.DEFAULT);
        modelName = new String(modelBytes);

        final GoIPCharacteristic serialCharacteristic = service.getCharacteristic(serialIid);
        byte[] serialBytes = Base64.decode(serialCharacteristic.getValue_String(), Base64.DEFAULT);
        setSerialNumber(new String(serialBytes));
        
        // Unlike the other places that change readPending, this reset is not inside a synchronized
        // block.
        readPending = false;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void requestInfo()
    {
        final GoIPDevice goIPDevice = device.getGoIPDevice();
        // With no device this returns without any event, while sendInfoRead reports failure in the
        // same situation.
        if (goIPDevice == null)
            return;

        synchronized (this)
        {
            // A call made while a read is pending returns without sending anything.
            if (readPending) return;
            readPending = true;
        }

        // The command is written before the read request is built. Only the serial iid is read
        // here, so after a response only serialNumber changes, and modelName is set by
        // refreshState.
        sendCommand(new byte[] { 4, 1, 0 });
        ReadRequest.Builder b = new ReadRequest.Builder();
        b.read(goIPDevice.getAid(), serialIid);
        sendInfoRead(b);
    }

}
