/*
 * Tracks the secondary switch statuses an accessory reports over one custom GoIP service, plus the
 * master id each secondary is bound to, and can rewrite that binding. refreshState resolves
 * characteristic iids and parses the values already cached on the service. requestRefresh reads
 * the values again from the accessory, and onReadResponse parses the reply. parseSecondaryList
 * rebuilds secondaryStatuses and has to run before parseMasterInfo, which attaches master ids to
 * those entries and keeps the raw bytes that writeSecondaryStatus later re-encodes. The loaded and
 * missing flags decide isReady, and requestRefresh throttles itself through refreshLock.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

import app.events.ProductEvent;
import app.eventbus.EventBus;

import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.packet.ReadListener;
import com.cyritro.gattoip.packet.ReadRequest;
import com.cyritro.gattoip.packet.ReadResponse;
import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;
import com.cyritro.gattoip.packet.P_GoIPPacker;
import com.miraro.connected.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

public class SecondaryStatusFeature extends DeviceFeature
{
    /**
     * Service UUID and its characteristic UUIDs, which differ only in their first group;
     * refreshState resolves the iid fields below from them.
     */
    private final UUID serviceUuid = UUID.fromString("087ce301-aa3a-4cd9-bc24-7422e5153d23");
    private final UUID statusCodeUuid = UUID.fromString("087ce302-aa3a-4cd9-bc24-7422e5153d23");
    private final UUID secondaryListUuid = UUID.fromString("087ce303-aa3a-4cd9-bc24-7422e5153d23");
    private final UUID masterInfoUuid = UUID.fromString("087ce304-aa3a-4cd9-bc24-7422e5153d23");
    private final UUID controlUuid = UUID.fromString("087ce305-aa3a-4cd9-bc24-7422e5153d23");
    /**
     * Lock shared by requestRefresh and onReadResponse, guarding refreshPending and
     * lastRefreshTime.
     */
    private final Object refreshLock = new Object();
    private boolean refreshPending = false;
    private long lastRefreshTime = 0;

    /**
     * Characteristic iids set by refreshState. onReadResponse compares each read's iid against
     * them, so a reply is only recognised once refreshState has resolved them.
     */
    private long statusCodeIid;
    private long secondaryListIid;
    private long masterInfoIid;
    /**
     * secondaryLoaded and masterLoaded become true after a successful parse. masterMissing marks a
     * master info entry whose key has no status in the list. isReady reads all three, and
     * requestRefresh and resetState clear them.
     */
    private boolean secondaryLoaded = false;
    private boolean masterLoaded = false;
    private boolean masterMissing = false;
    private long lastUpdateTime = 0;

    /**
     * Rebuilt by parseSecondaryList; getSecondaryStatuses hands out copies of it.
     */
    private final List<SecondaryStatus> secondaryStatuses = new ArrayList<>();
    /**
     * Holds the master info bytes last passed to parseMasterInfo and stays null until that
     * happens; writeSecondaryStatus decodes and re-encodes these bytes.
     */
    private byte[] rawSecondaryList = null;

    public SecondaryStatusFeature(ProductDevice device)
    {
        super(device);
    }

    /**
     * Handles the reply to requestRefresh and dispatches each read by its iid. Nothing is parsed
     * unless every read succeeded. refreshPending is cleared either way, so after a failed reply
     * the next requestRefresh goes out at once instead of waiting out the 30 seconds.
     */
    private void onReadResponse(ReadResponse response)
    {
        if(response.wereAllSuccessful())
        {
            for(ReadResponse.Read read : response.getReadResponses())
            {
                if(read.iid == statusCodeIid)
                {
                    int statusCode = read.value_int();
                    SwitchRole role = SwitchRole.values()[statusCode];
                }
                else if(read.iid == secondaryListIid)
                {
                    parseSecondaryList(read.value_bytes());
                }
                else if(read.iid == masterInfoIid)
                {
                    parseMasterInfo(read.value_bytes());
                }
            }

            lastUpdateTime = System.currentTimeMillis();
            notifyEvent(ProductEvent.SECONDARY_STATUS_CHANGED);
        }

        synchronized (refreshLock)
        {
            refreshPending = false;
        }

        onRefreshed();
    }

    /**
     * Decodes an array of maps keyed 1 (a binary key, decoded as UTF-8) and 2 (a long master id),
     * and copies each master id onto the status whose key matches exactly, case included. An entry
     * whose key has no status sets masterMissing, and isReady then fails. Statuses the payload
     * does not name keep their previous masterId. On IOException the loaded flags stay unset, but
     * rawSecondaryList has already been replaced.
     */
    private void parseMasterInfo(byte[] data)
    {
        rawSecondaryList = data;

        try
        {
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);

            int entryCount = unpacker.unpackArrayHeader();
            for (int i = 0; i < entryCount; i++)
            {
                int mapSize = unpacker.unpackMapHeader();

                byte[] keyBuffer = null;
                Long masterId = null;

                for (int ii = 0; ii < mapSize; ii++)
                {
                    int key = unpacker.unpackInt();
                    switch (key)
                    {
                        case 1:
                            keyBuffer = unpacker.readPayload(unpacker.unpackBinaryHeader());
                            break;
                        case 2:
                            masterId = unpacker.unpackLong();
                            break;
                    }
                }

                String entryKey = new String(keyBuffer, "UTF-8");

                // An entry with an empty key or no master id is neither matched nor counted as
                // missing.
                if(entryKey.length() >= 1 && masterId != null)
                {
                    boolean found = false;

                    for (SecondaryStatus secondaryStatus : secondaryStatuses)
                    {
                        if(secondaryStatus.getKey().equals(entryKey))
                        {
                            found = true;
                            secondaryStatus.masterId = masterId;
                            break;
                        }
                    }

                    if(!found)
                    {
                        masterMissing = true;
                    }
                }
            }

            // Both flags are set here, so a master info parse also marks the list as loaded.
            masterLoaded = true;
            secondaryLoaded = true;

            // Renumbers with a fresh table over the kept list only. This replaces the indexes the
            // constructors assigned in parseSecondaryList, where entries that were later dropped
            // still advanced the counts.
            HashMap<String, Integer> indexTable = new HashMap<>();
            for(SecondaryStatus secondary : secondaryStatuses)
            {
                secondary.assignIndex(indexTable);
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Replaces secondaryStatuses with the decoded array and drops entries whose state is Deleting
     * or Unused. A state code outside ConnectionState becomes Unused in readFields, so it is
     * dropped here too. The constructors share typeToIndex, so same-type entries under one owner
     * are numbered in array order. The list is cleared only after the array header is read, so a
     * payload that fails at the header leaves the old list in place.
     */
    private void parseSecondaryList(byte[] data)
    {
        try {
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
            int statusCount = unpacker.unpackArrayHeader();

            secondaryStatuses.clear();


            Map<String, Integer> typeToIndex = new HashMap<>();
            for (int i = 0; i < statusCount; i++)
            {
                SecondaryStatus secondary = new SecondaryStatus(typeToIndex, unpacker);

                if(secondary.getSssCode() != ConnectionState.Deleting && secondary.getSssCode() != ConnectionState.Unused)
                {
                    secondaryStatuses.add(secondary);
                }
            }

            secondaryLoaded = true;
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Map keys inside one secondary status entry, as dispatched by readFields; each key's value
     * goes to the field named in that switch.
     */
    private static final int MARK_SSS_CODE = 1;
    private static final int MARK_ENABLED = 2;
    private static final int MARK_FIRMWARE_VERSION = 3;
    private static final int MARK_CUSTOM_NAME = 4;
    private static final int MARK_BRIGHTNESS = 5;
    private static final int MARK_MODE = 6;
    private static final int MARK_OTA_STATUS = 7;
    private static final int MARK_BATTERY_LEVEL = 8;
    private static final int MARK_KEY = 9;
    private static final int MARK_TYPE = 10;

    /**
     * Re-encodes the master info payload with every entry written as key 1 followed by key 2 when
     * the entry has a master id. The
     * entry whose key matches match's key gets serviceIid as its master id. The outcome is reported
     * through INCOMING_CONTROL_CHAR_WRITE_SUCCESS or _FAIL with match's owner.
     */
    private void writeSecondaryStatus(SecondaryStatus match, long serviceIid)
    {
        // Only parseMasterInfo sets rawSecondaryList, so without a prior master info parse there
        // is nothing to re-encode and the write fails at once.
        if(rawSecondaryList == null)
        {
            EventBus.getInstance().postWithArgs(ProductEvent.INCOMING_CONTROL_CHAR_WRITE_FAIL, match.findOwner());
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessagePacker packer = P_GoIPPacker.newPacker(out);

        try
        {
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(rawSecondaryList);

            // Copies the array length, then walks the same key 1 and key 2 layout that
            // parseMasterInfo reads.
            int entryCount = unpacker.unpackArrayHeader();
            packer.packArrayHeader(entryCount);

            for (int i = 0; i < entryCount; i++)
            {
                int mapSize = unpacker.unpackMapHeader();

                byte[] keyBuffer = null;
                Long masterId = null;

                for (int ii = 0; ii < mapSize; ii++)
                {
                    int key = unpacker.unpackInt();
                    switch (key)
                    {
                        case 1:
                            keyBuffer = unpacker.readPayload(unpacker.unpackBinaryHeader());
                            break;
                        case 2:
                            masterId = unpacker.unpackLong();
                            break;
                    }
                }

                String entryKey = new String(keyBuffer, "UTF-8");

                // Matching here ignores case, unlike parseMasterInfo. For example, an entry
                // holding only key 1 for the matched status is written back as a two-entry map,
                // with key 2 set to serviceIid.
                if(match != null && match.getKey().equalsIgnoreCase(entryKey))
                {
                    masterId = serviceIid;

                }

                // The map size follows whether a master id is present, so an entry without one is
                // written back with key 1 only.
                packer.packMapHeader(masterId != null ? 2 : 1);
                packer.packInt(1);
                packer.packBinaryHeader(keyBuffer == null ? 0 : keyBuffer.length);
                if(keyBuffer != null)
                {
                    packer.writePayload(keyBuffer);
                }

                if(masterId != null)
                {
                    packer.packInt(2);
                    packer.packLong(masterId);
                }
            }
        }
        catch (IOException e)
        {
            EventBus.getInstance().postWithArgs(ProductEvent.INCOMING_CONTROL_CHAR_WRITE_FAIL, match.findOwner());
            return;
        }

        // Flush errors are only printed; whatever has reached out is still used below.
        try
        {
            packer.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        byte[] newData = out.toByteArray();

        try
        {
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The comparison is byte-wise. If the re-encoded payload equals the last parsed bytes,
        // nothing changed, so success is posted without a write.
        if(Arrays.equals(newData, rawSecondaryList))
        {
            EventBus.getInstance().postWithArgs(ProductEvent.INCOMING_CONTROL_CHAR_WRITE_SUCCESS, match.findOwner());
            return;
        }

        // Sends the new payload to the master info characteristic, and the device posts the
        // success or fail event. onCharacteristicChanged parses a successful change to this
        // characteristic.
        device.writeValueWithEnums(this, device.getGoIPDevice().getAid(), device.getGoIPDevice().getCharIid(serviceUuid, masterInfoUuid), newData, ProductEvent.INCOMING_CONTROL_CHAR_WRITE_SUCCESS, ProductEvent.INCOMING_CONTROL_CHAR_WRITE_FAIL);
    }

    /**
     * WallSwitch and Dimmer are supported even without a GoIP device; any other type needs a GoIP
     * device plus the InstantSwitchMaster firmware feature.
     */
    public boolean isSupportedDevice()
    {
        if(device.getProductType() == ProductType.WallSwitch || device.getProductType() == ProductType.Dimmer)
        {
            return true;
        }

        if(device.getGoIPDevice() == null)
        {
            return false;
        }

        return device.hasFeature(ProductDevice.FirmwareFeature.InstantSwitchMaster);
    }

    /**
     * Resolves the iids and parses the values already cached on the GoIP service, with no read
     * request sent. The list is parsed before master info because parseMasterInfo attaches ids to
     * the statuses that parseSecondaryList builds. Master info is parsed only when the firmware
     * has InstantSwitchMaster, which matches what isReady requires.
     */
    @Override
    protected void refreshState()
    {
        if(!isSupportedDevice() || device.getGoIPDevice() == null)
        {
            return;
        }

        statusCodeIid = device.getGoIPDevice().getCharIid(serviceUuid, statusCodeUuid);
        secondaryListIid = device.getGoIPDevice().getCharIid(serviceUuid, secondaryListUuid);
        masterInfoIid = device.getGoIPDevice().getCharIid(serviceUuid, masterInfoUuid);
        device.getGoIPDevice().getCharIid(serviceUuid, controlUuid);

        GoIPService secondaryService = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);

        int statusCode = secondaryService.getCharacteristic(statusCodeIid).getValue_int();
        SwitchRole role = SwitchRole.values()[statusCode];

        byte[] secondaryStatusData = secondaryService.getCharacteristic(secondaryListIid).getValue_bytes();
        parseSecondaryList(secondaryStatusData);

        if(device.hasFeature(ProductDevice.FirmwareFeature.InstantSwitchMaster))
        {
            byte[] masterInfoData = secondaryService.getCharacteristic(masterInfoIid).getValue_bytes();
            parseMasterInfo(masterInfoData);
        }

        lastUpdateTime = System.currentTimeMillis();
        onRefreshed();
    }

    /**
     * Handles only a successful write to this accessory's master info characteristic. The iid is
     * resolved again on every call.
     */
    @Override
    public void onCharacteristicChanged(boolean success, ProductDevice.CharacteristicKey key, Object value)
    {
        long masterIid = device.getGoIPDevice().getCharIid(serviceUuid, masterInfoUuid);

        if(success && key.getAid() == device.getAid() && key.getIid() == masterIid)
        {
            // This also replaces rawSecondaryList, so the next writeSecondaryStatus starts from
            // the written bytes.
            parseMasterInfo((byte[]) value);
        }
    }

    /**
     * Readiness needs a supported device, a parsed list, parsed master info when the firmware has
     * InstantSwitchMaster, and no master info entry that points at an unknown key.
     */
    public boolean isReady()
    {
        if(!isSupportedDevice())
        {
            return false;
        }

        if(!secondaryLoaded)
        {
            return false;
        }

        if(device.hasFeature(ProductDevice.FirmwareFeature.InstantSwitchMaster) && !masterLoaded)
        {
            return false;
        }

        return !masterMissing;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    /**
     * Returns a new list so callers can't change the internal one; the SecondaryStatus objects
     * inside are the same instances.
     */
    public List<SecondaryStatus> getSecondaryStatuses()
    {
        return new ArrayList<>(secondaryStatuses);
    }

    /**
     * Clears only the flags, so isReady is false until the next parse, while the list and the raw
     * bytes are kept.
     */
    public void resetState()
    {
        secondaryLoaded = false;
        masterLoaded = false;
        masterMissing = false;
    }

    /**
     * Reads the status code, the list and, with InstantSwitchMaster, the master info from the
     * accessory. A request is skipped while one is pending, but a pending flag older than 30
     * seconds is ignored. For example, requests at 0 s and 10 s send once, and a third at 31 s
     * sends again even if no reply has come. The flags are cleared under the lock so that isReady
     * stays false until onReadResponse parses the reply.
     */
    public void requestRefresh()
    {
        if(device.getGoIPDevice() == null)
        {
            return;
        }

        synchronized (refreshLock)
        {
            long now = System.currentTimeMillis();
            if (refreshPending && (now - lastRefreshTime) < 30_000)
            {
                return; // Already waiting for a response
            }

            refreshPending = true;
            lastRefreshTime = now;

            secondaryLoaded = false;
            masterLoaded = false;
            masterMissing = false;
        }

        ReadRequest.Builder builder = new ReadRequest.Builder();
        builder.read(device.getGoIPDevice().getAid(), serviceUuid, statusCodeUuid);
        builder.read(device.getGoIPDevice().getAid(), serviceUuid, secondaryListUuid);
        if (device.hasFeature(ProductDevice.FirmwareFeature.InstantSwitchMaster))
        {
            builder.read(device.getGoIPDevice().getAid(), serviceUuid, masterInfoUuid);
        }
        device.getGoIPDevice().send(builder.build(), (ReadListener) response -> onReadResponse(response));
    }

    /**
     * Removes by identity, because SecondaryStatus does not override equals.
     */
    void removeStatus(SecondaryStatus secondaryStatus)
    {
        secondaryStatuses.remove(secondaryStatus);
    }

    private void onRefreshed()
    {

    }

    /**
     * Battery buckets declared in ascending threshold order, which fromLevel relies on.
     */
    public enum BatteryLevel
    {
        Dead(0, 0, R.color.battery_icon_red),
        Critical(10, 10, R.color.battery_icon_red),
        Low(25, 25, R.color.battery_icon_yellow),
        Half(50, 50, R.color.battery_icon_green),
        Full(100, 100, R.color.battery_icon_green);

        private final int threshold;
        private final int percent;
        private final int colorRes;

        BatteryLevel(int threshold, int percent, int colorRes)
        {
            this.threshold = threshold;
            this.percent = percent;
            this.colorRes = colorRes;
        }

        /**
         * Returns the first level whose threshold is at least the value: 0 gives Dead, 5 Critical,
         * 30 Half and 100 Full. Anything above 100 falls through to the last level, Full, and a
         * negative value gives Dead.
         */
        static BatteryLevel fromLevel(int level)
        {
            BatteryLevel[] levels = values();
            for(int i = 0; i < levels.length; i++)
            {
                BatteryLevel lvl = levels[i];
                if(level <= lvl.getThreshold())
                {
                    return lvl;
                }
            }

            return levels.length > 0 ? levels[levels.length-1] : null;
        }

        public int getColorRes()
        {
            return colorRes;
        }

        public int getPercent()
        {
            return percent;
        }

        int getThreshold()
        {
            return threshold;
        }
    }

    /**
     * Declaration order is the code mapping, because status codes index values().
     */
    public enum SwitchRole
    {
        Unused,
        UnpairedSwitch,
        PairingSwitch,
        MasterSwitch,
        SecondarySwitch,
        MasterPairing,
        MasterReverifying,
        SecondaryUnverified;

        @Override
        public String toString()
        {
            // Unused has no label and yields an empty string.
            switch (this)
            {
                default:
                    return "";
                case UnpairedSwitch:
                    return AppUtils.getAppString(R.string.unpaired_switch);
                case PairingSwitch:
                    return AppUtils.getAppString(R.string.pairing_switch);
                case MasterSwitch:
                    return AppUtils.getAppString(R.string.primary_switch);
                case SecondarySwitch:
                    return AppUtils.getAppString(R.string.secondary_switch);
                case MasterPairing:
                    return AppUtils.getAppString(R.string.primary_pairing);
                case MasterReverifying:
                    return AppUtils.getAppString(R.string.primary_reverifying);
                case SecondaryUnverified:
                    return AppUtils.getAppString(R.string.secondary_unverified);
            }
        }
    }

    /**
     * The sss code read in readFields indexes values(), so declaration order is the code mapping.
     */
    public enum ConnectionState
    {
        Unused,
        NotReachable,
        Reachable,
        Connecting,
        Connected,
        Verifying,
        Verified,
        Disconnecting,
        Repairing,
        Deleting,
        PairCandidate,
        ConnectedCandidate;

        @Override
        public String toString()
        {
            // PairCandidate and ConnectedCandidate fall through to the unknown label. Connecting
            // strips any ellipsis character from its string.
            switch (this)
            {
                case Unused:
                    return AppUtils.getAppString(R.string.unused);
                case NotReachable:
                    return AppUtils.getAppString(R.string.not_reachable);
                case Reachable:
                    return AppUtils.getAppString(R.string.reachable);
                case Connecting:
                    return AppUtils.getAppString(R.string.connecting).replaceAll("\u2026", "");
                case Connected:
                    return AppUtils.getAppString(R.string.connected);
                case Verifying:
                    return AppUtils.getAppString(R.string.verifying);
                case Verified:
                    return AppUtils.getAppString(R.string.verified);
                case Disconnecting:
                    return AppUtils.getAppString(R.string.disconnecting);
                case Repairing:
                    return AppUtils.getAppString(R.string.repairing);
                case Deleting:
                    return AppUtils.getAppString(R.string.deleting);
                default:
                    return AppUtils.getAppString(R.string.unknown);
            }
        }
    }

    /**
     * getStatus indexes this enum with statusIndex, and any out-of-range index also maps to
     * Illegal.
     */
    public enum OtaStatus2
    {
        Invalid(R.string.ota_status_invalid),
        Idle(R.string.ota_status_idle),
        ConnectingBLE(R.string.ota_status_connecting_ble),
        VerifyingVersion(R.string.ota_status_verifying_version),
        Uploading(R.string.ota_status_uploading),
        Committing(R.string.ota_status_committing),
        Done(R.string.ota_status_done),
        Failed(R.string.ota_status_failed),
        Illegal(R.string.ota_status_unknown);

        private final int resId;

        OtaStatus2(int resId)
        {
            this.resId = resId;
        }

        public int getResId()
        {
            return resId;
        }
    }

    /**
     * One decoded secondary switch entry. The class is non-static, so it reads the outer device
     * and calls writeSecondaryStatus on the feature that parsed it.
     */
    public class SecondaryStatus
    {

        ConnectionState sssCode;
        boolean enabled;
        int sortOrder;
        String label;
        int level;
        int modeIndex;
        int statusIndex;

        /**
         * Boxed so that an entry without this key stays null; getBatteryLevel then returns null.
         */
        Integer battery = null;
        String key = null;
        String typeCode = null;

        /**
         * Per-type number shown by getDisplayName; it is null for the first switch of a type under
         * an owner.
         */
        Integer index;

        Long masterId =  null;

        ProductType switchType;

        /**
         * switchType falls back from the reported type code to the parent of the device's type and
         * finally to InstantSwitch, so it is never null when assignIndex and getDisplayName use
         * it.
         */
        SecondaryStatus(Map<String, Integer> typeToIndex, MessageUnpacker unpacker)
        {
            readFields(unpacker);

            switchType = ProductType.findByProductId(typeCode);

            if(switchType == null)
            {
                switchType = device.getProductType().getParentType();
            }

            if(switchType == null)
            {
                switchType = ProductType.InstantSwitch;
            }

            assignIndex(typeToIndex);
        }

        /**
         * Reads one map in the layout given by the MARK keys. Keys may come in any order, and
         * absent ones keep their defaults. An unknown key is skipped along with its value, which
         * keeps the unpacker aligned for the next entry. Any exception ends the reading and leaves
         * the remaining fields at their defaults.
         */
        private void readFields(MessageUnpacker unpacker)
        {
            try
            {
                int fieldCount = unpacker.unpackMapHeader();

                for (int i = 0; i < fieldCount; i++)
                {
                    int key = unpacker.unpackInt();

                    switch (key)
                    {
                        case MARK_SSS_CODE:
                            int codeIndex = unpacker.unpackInt();
                            try
                            {
                                Logger.log("Encountered sss code of " + codeIndex + ".");
                                // An out-of-range code becomes Unused, and parseSecondaryList then
                                // drops the entry.
                                sssCode = ConnectionState.values()[codeIndex];
                            }
                            catch (ArrayIndexOutOfBoundsException e)
                            {
                                Logger.log("Encountered illegal sss code of " + codeIndex + ".  Assigning to unused instead");
                                sssCode = ConnectionState.Unused;
                            }

                            if(codeIndex == 0)
                            {
                                Logger.log("whoops");
                            }
                            break;
                        case MARK_ENABLED:
                            enabled = unpacker.unpackBoolean();
                            break;
                        case MARK_FIRMWARE_VERSION:
                            sortOrder = unpacker.unpackInt();
                            break;
                        case MARK_CUSTOM_NAME:
                            label = unpacker.unpackString();
                            break;
                        case MARK_BRIGHTNESS:
                            level = unpacker.unpackInt();
                            break;
                        case MARK_MODE:
                            modeIndex = unpacker.unpackInt();
                            break;
                        case MARK_OTA_STATUS:
                            statusIndex = unpacker.unpackInt();
                            break;
                        case MARK_BATTERY_LEVEL:
                            battery = unpacker.unpackInt();
                            break;
                        case MARK_KEY:
                            this.key = unpacker.unpackString();
                            break;
                        case MARK_TYPE:
                            this.typeCode = unpacker.unpackString();
                            break;
                        default:
                            Logger.log("Got unknown secondary status key " + key);
                            unpacker.skipValue();
                            break;
                    }
                }
            }
            catch (IOException e)
            {
                //We'll keep the default (null) state
            }
            catch (Exception e)
            {
                Logger.log("Got exception while trying to read secondary status " + e);
            }
        }

        /**
         * Writes only when the given device is not this status's owner and lists the owner among
         * its related devices. That device's on/off service iid becomes the new master id. Anything
         * else posts the fail event.
         */
        public void applyWrite(AbstractDevice device)
        {
            AbstractDevice owner = findOwner();

            if(device != null && device != owner && device.getRelatedDevices().contains(owner))
            {
                writeSecondaryStatus(this, device.getOnOffControl().getServiceIid());
                return;
            }

            EventBus.getInstance().postWithArgs(ProductEvent.INCOMING_CONTROL_CHAR_WRITE_FAIL, findOwner());
        }

        public BatteryLevel getBatteryLevel()
        {
            return battery != null ? BatteryLevel.fromLevel(battery) : null;
        }

        public Long getMasterId()
        {
            return masterId;
        }

        public int getLevel()
        {
            return level;
        }

        /**
         * Joins the owner's name, the type name and the index. An owner named Kitchen with index 2
         * gives "Kitchen <type name> 2"; with no owner the result starts with the type name.
         */
        public String getDisplayName()
        {
            AbstractDevice owner = findOwner();

            String label = owner != null ? owner.getCustomNameLiveData().getValue() : "";

            if(label.length()  > 0)
            {
                label += " ";
            }

            label += switchType.getName();

            if(index != null)
            {
                label += " " + index;
            }

            return label;
        }

        public String getLabel()
        {
            return label;
        }

        public ProductType getSwitchType()
        {
            return switchType;
        }

        /**
         * Only Reachable, Connected, Verifying and Verified count; a null sssCode from a missing
         * key counts as inactive.
         */
        public boolean isActive()
        {
            final ConnectionState[] states = {ConnectionState.Reachable, ConnectionState.Connected, ConnectionState.Verifying, ConnectionState.Verified};

            for (int i = 0; i < states.length; i++)
            {
                if(states[i] == sssCode)
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * A statusIndex outside OtaStatus2, whether negative or too large, gives Illegal.
         */
        public OtaStatus2 getStatus()
        {
            OtaStatus2 status = OtaStatus2.Illegal;

            try
            {
                status = OtaStatus2.values()[statusIndex];
            }
            catch (ArrayIndexOutOfBoundsException e)
            {

            }

            return status;
        }

        public int getStatusIndex()
        {
            return statusIndex;
        }

        public String getKey()
        {
            return key;
        }

        /**
         * Asks every connection whether this status is its paired secondary. The last one that
         * answers yes wins, and null means none did. The one-element array lets the anonymous
         * visitor set the result.
         */
        public AbstractDevice findOwner()
        {
            final AbstractDevice[] ownerHolder = new AbstractDevice[]{null};
            device.forEachConnection(new ProductDevice.ConnectionVisitor()
            {
                @Override
                public void visit(AbstractDevice connection)
                {
                    if (connection.isPairedSecondary(SecondaryStatus.this))
                    {
                        ownerHolder[0] = connection;
                    }
                }
            });
            return ownerHolder[0];
        }

        public int getSortOrder()
        {
            return sortOrder;
        }

        public SecondaryStatusFeature getOwner()
        {
            return SecondaryStatusFeature.this;
        }

        public ConnectionState getSssCode()
        {
            return sssCode;
        }

        public int getModeIndex()
        {
            return modeIndex;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        void assignIndex(Map<String, Integer> typeToIndex)
        {
            AbstractDevice owner = findOwner();

            String typeKey = switchType.toString() + ":" + (owner != null ? owner.hashCode() : "<none>");

            Integer typeCount = typeToIndex.get(typeKey);

            index = typeCount == null ? null : typeCount + 1;

            typeCount = typeCount == null ? 0 : typeCount;
            typeCount = typeCount + 1;

            typeToIndex.put(typeKey, typeCount);
        }
    }
}
