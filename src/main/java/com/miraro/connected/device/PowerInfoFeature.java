/*
 * Keeps four numeric readings of a power-information service in one ConsumptionStats. refreshState
 * finds the instance ids (iids) of the four characteristics and seeds the stats from their cached
 * values. readPowerInfo then asks the device for those iids, and handleReadResponse copies the
 * answers in and posts POWER_INFO_CHANGED. resetPowerInfo writes true to another characteristic of
 * the same service type and reports the outcome as a reset or reset-failed event. The iid fields
 * start at 0, so refreshState has to run before readPowerInfo.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.packet.ReadListener;
import com.cyritro.gattoip.packet.ReadRequest;
import com.cyritro.gattoip.packet.ReadResponse;
import com.cyritro.gattoip.packet.WriteListener;
import com.cyritro.gattoip.packet.WriteRequest;
import com.cyritro.gattoip.packet.WriteResponse;
import com.miraro.connected.utilities.ConsumptionStats;

import java.util.Iterator;
import java.util.UUID;

public class PowerInfoFeature extends DeviceFeature {
    /**
     * Instance ids of the four characteristics, set only by refreshState; each one decides which
     * ConsumptionStats setter a read result goes to.
     */
    private long doubleValueIid;
    private long firstLongIid;
    private long secondDoubleIid;
    private long secondLongIid;
    private final ConsumptionStats info = new ConsumptionStats();

    public PowerInfoFeature(ProductDevice device, int switchIndex) {
        super(device);
        this.switchIndex = switchIndex;
    }

    private void handleReadResponse(ReadResponse readResponse) {
        // A partly failed read updates nothing and posts no event. Values whose iid matches none
        // of the four fields are ignored, yet the change event still goes out once all reads have
        // succeeded.
        if (readResponse.wereAllSuccessful()) {
            for (ReadResponse.Read read : readResponse.getReadResponses()) {
                long iid = read.iid;
                if (iid == this.doubleValueIid) {
                    // Values arrive as Object and are cast to Number, so a non-numeric value
                    // throws ClassCastException here.
                    this.info.setMillis(((Number) read.value).doubleValue());
                } else if (iid == this.secondDoubleIid) {
                    this.info.setMegabytes(((Number) read.value).doubleValue());
                } else if (iid == this.firstLongIid) {
                    this.info.setBytes(((Number) read.value).longValue());
                } else if (iid == this.secondLongIid) {
                    this.info.setDurationSeconds(((Number) read.value).longValue());
                }
            }
            notifyEvent(ProductEvent.POWER_INFO_CHANGED);
        }
    }

    private void handleWriteResponse(WriteResponse writeResponse) {
        if (writeResponse.wasSuccess()) {
            notifyEvent(ProductEvent.POWER_INFO_RESET);
        } else {
            notifyEvent(ProductEvent.POWER_INFO_RESET_FAILED);
        }
    }

    @Override // com.miraro.connected.device.DeviceFeature
    protected void refreshState() {
        // A switchIndex of -1 means a single service on the device. Any other value picks, among
        // several services of the same type, the one whose QUATERNARY_UUID characteristic holds
        // that index; e.g. index 2 matches the service reporting 2.
        if (this.switchIndex != -1) {
            // Use the service whose index characteristic matches this switch
            Iterator<GoIPService> it = this.device.getGoIPDevice().getServiceMultiple(this.device.getGoIPDevice().getAid(), BleUuids.CHARACTERISTIC_1_UUID).iterator();
            // If no service matches, the loop ends with the iids and stats left as they were.
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                GoIPService next = it.next();
                if (this.switchIndex == next.getCharacteristic(BleUuids.QUATERNARY_UUID).getValue_int()) {
                    this.doubleValueIid = next.getCharIid(BleUuids.CHARACTERISTIC_2_UUID);
                    this.secondDoubleIid = next.getCharIid(BleUuids.CHARACTERISTIC_3_UUID);
                    this.firstLongIid = next.getCharIid(BleUuids.CHARACTERISTIC_4_UUID);
                    this.secondLongIid = next.getCharIid(BleUuids.CHARACTERISTIC_5_UUID);
                    this.info.setMillis(next.getCharacteristic(this.doubleValueIid).getValue_double());
                    this.info.setMegabytes(next.getCharacteristic(this.secondDoubleIid).getValue_double());
                    this.info.setBytes(next.getCharacteristic(this.firstLongIid).getValue_long());
                    this.info.setDurationSeconds(next.getCharacteristic(this.secondLongIid).getValue_long());
                    break;
                }
            }
        } else {
            // Here the iids come from device-wide lookups by service and characteristic UUID, and
            // the cached values come from the service found for the accessory's aid.
            GoIPDevice goIPDevice = this.device.getGoIPDevice();
            UUID uuid = BleUuids.CHARACTERISTIC_1_UUID;
            this.doubleValueIid = goIPDevice.getCharIid(uuid, BleUuids.CHARACTERISTIC_2_UUID);
            this.secondDoubleIid = this.device.getGoIPDevice().getCharIid(uuid, BleUuids.CHARACTERISTIC_3_UUID);
            this.firstLongIid = this.device.getGoIPDevice().getCharIid(uuid, BleUuids.CHARACTERISTIC_4_UUID);
            this.secondLongIid = this.device.getGoIPDevice().getCharIid(uuid, BleUuids.CHARACTERISTIC_5_UUID);
            GoIPService service = this.device.getGoIPDevice().getService(this.device.getGoIPDevice().getAid(), uuid);
            this.info.setMillis(service.getCharacteristic(this.doubleValueIid).getValue_double());
            this.info.setMegabytes(service.getCharacteristic(this.secondDoubleIid).getValue_double());
            this.info.setBytes(service.getCharacteristic(this.firstLongIid).getValue_long());
            this.info.setDurationSeconds(service.getCharacteristic(this.secondLongIid).getValue_long());
        }
    }

    public ConsumptionStats getInfo() {
        // Hands out a new ConsumptionStats built from the stored one, so callers hold a different
        // object from the one the read handler keeps updating.
        return new ConsumptionStats(this.info);
    }

    public void readPowerInfo() {
        ReadRequest.Builder builder = new ReadRequest.Builder();
        // All four reads go in one request, so handleReadResponse sees them together and applies
        // them only if every one succeeded.
        builder.read(this.device.getGoIPDevice().getAid(), this.doubleValueIid);
        builder.read(this.device.getGoIPDevice().getAid(), this.secondDoubleIid);
        builder.read(this.device.getGoIPDevice().getAid(), this.firstLongIid);
        builder.read(this.device.getGoIPDevice().getAid(), this.secondLongIid);
        this.device.getGoIPDevice().send(builder.build(), (ReadListener) response -> handleReadResponse(response));
    }

    public void resetPowerInfo() {
        WriteRequest.Builder builder = new WriteRequest.Builder();
        // The reset is addressed by service and characteristic UUID rather than an iid, so it does
        // not use the fields set by refreshState.
        builder.write(this.device.getGoIPDevice().getAid(), BleUuids.CHARACTERISTIC_1_UUID, BleUuids.CHARACTERISTIC_6_UUID, (Object) true);
        this.device.getGoIPDevice().send(builder.build(), (WriteListener) response -> handleWriteResponse(response));
    }
}
