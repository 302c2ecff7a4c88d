/*
 * Keeps one home's devices, keyed by address, and its ordered list of device groups (rooms and
 * custom groups), along with the home's name, photo, address and energy rates. Most edits call
 * markDirty, which flags room order for recomputation and, unless a beginBatch/endBatch pair is
 * open, requests a sync and schedules a save; notifyChanged signals observers through the changed
 * LiveData. regroupDevices leaves each device in exactly one room, with non-apex devices in their
 * apex's room. assignRoomOrder then derives each device's cachedId, which sortEntries uses to
 * order schedule entries. buildJson and syncFromJson round-trip the state, and syncFromJson
 * reconciles existing group and device objects in place.
 */
package com.miraro.connected.device;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

import app.analytics.AnalyticsLogger;
import app.auth.AmazonAuthManager;
import app.dashboard.DeviceEntry;
import app.events.HomeEvent;
import app.events.ProductEvent;
import c.i.a.async.TaskManager;
import app.eventbus.EventBus;
import app.ui.util.MathUtils;

import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPTransportType;
import com.miraro.connected.R;
import com.miraro.connected.energy.EnergyRates;
import com.miraro.connected.energy.PlaceAddress;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.sync.PhotoSyncManager;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.PreferenceStore;
import com.miraro.connected.voice.FragmentHomeAssistantError;
import com.miraro.connected.voice.VoiceAccessoryManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Home {
    /**
     * Identity of the home. It prefixes the image file keys and the image timestamp preference
     * key, and once set, syncFromJson rejects JSON carrying a different uuid.
     */
    private String uuid;
    private String name;
    /**
     * Cached bitmap; null means getPhoto loads it on next call. setPhoto, setRectangleImageId and
     * clearPhoto reset it to null.
     */
    private Bitmap photo;
    private PlaceAddress address = null;
    private EnergyRates energyInformation = null;
    /**
     * Only carried through buildJson and syncFromJson in this class.
     */
    private String squareImageId = null;
    /**
     * When non-null, getPhoto loads this image key instead of the custom photo file. setPhoto
     * nulls it so the newly saved file is used.
     */
    private String rectangleImageId = null;

    /**
     * Written out only by buildJson(true). Read for the topicArn value.
     */
    private JSONObject serverData = null;

    /**
     * List position is meaningful: it is saved as each group's sortKey, the first Room is the
     * fallback in regroupDevices, and room position sets the high bits of cachedId in
     * assignRoomOrder.
     */
    private final List<DeviceGroup> groups = new ArrayList<>();
    /**
     * Keyed by device address; the ids held by groups refer to these keys.
     */
    private final Map<String, AbstractDevice> devices = new HashMap<>();

    /**
     * Set by every markDirty and cleared by assignRoomOrder, so cachedIds are rebuilt only after
     * something changed.
     */
    private boolean needsSort = true;

    private MutableLiveData<Boolean> changed = new MutableLiveData<>();

    /**
     * Count of open batches. While above zero, markDirty skips sync and save. endBatch does not
     * flush, so callers call markDirty after closing the batch.
     */
    private int batchDepth = 0;

    /**
     * -1 means the value has not been read from preferences yet.
     */
    private long imageTimestamp = -1;

    /**
     * Fresh home with a random uuid, the localized default name, an empty address and new energy
     * rates.
     */
    public Home() {
        this.uuid = UUID.randomUUID().toString();
        this.name = AppUtils.getAppString(R.string.my_home);
        this.address = new PlaceAddress();
        this.energyInformation = new EnergyRates(this);

        // LiveData.setValue only accepts calls on the main thread, so this constructor must run
        // there.
        this.notifyChanged();
    }

    /**
     * uuid is still null here, so syncFromJson accepts whatever uuid the JSON carries.
     */
    public Home(JSONObject json) throws JSONException {
        this.syncFromJson(json);
    }

    public JSONObject toJson() throws JSONException {
        // Passing false keeps serverData out of the result.
        return this.buildJson(false);
    }

    public void resetPhoto() {
        // Pointing rectangleImageId at the default key makes getPhoto load the default image even
        // if a custom photo file exists.
        setRectangleImageId(defaultPhotoKey());
    }

    /**
     * Three passes inside a batch: drop stale ids and map each device to the rooms holding it,
     * give every device exactly one room, then move non-apex devices into their apex's room.
     */
    public void regroupDevices() {
        this.beginBatch();

        // Go through and get a map of which devices are included in which rooms
        Map<String, List<DeviceGroup>> deviceToRoom = new HashMap<>();
        // The first Room in list order takes devices that belong to no room. A new Unassigned room
        // is created only when the home has no Room at all.
        DeviceGroup unassigned = null;
        for (DeviceGroup group : groups) {
            if (unassigned == null && group.getType() == GroupType.Room) {
                unassigned = group;
            }
            for (String id : group.getDeviceIds()) {
                // Applies to every group type, not only rooms; ids with no matching device are
                // dropped from the group.
                if (findDevice(id) == null) {
                    // This is a device that doesn't exist anymore or was deleted without
                    // being removed from its groups. Get it out of our life
                    group.removeId(id);
                    continue;
                }
                // Only room membership is tracked; custom groups may share devices freely.
                if (group.getType() == GroupType.Room) {
                    List<DeviceGroup> membership = deviceToRoom.get(id);
                    if (membership == null) {
                        membership = new ArrayList<>();
                        deviceToRoom.put(id, membership);
                    }
                    membership.add(group);
                }
            }
        }

        boolean dirty = false;
        for (AbstractDevice device : devices.values()) {
            // Detect that this device is not in any rooms and stick it in the unassigned area
            List<DeviceGroup> groupsForDevice = deviceToRoom.get(device.getAddress());
            // An empty list is stored so the later passes always find an entry for this address.
            if (groupsForDevice == null) {
                groupsForDevice = new ArrayList<>();
                deviceToRoom.put(device.getAddress(), groupsForDevice);
            }
            int count = groupsForDevice.size();
            // Example: a device in no room goes to the fallback room, while a device listed in
            // Kitchen and then Office stays in Kitchen (earlier in groups) and is removed from
            // Office.
            if (count < 1) {
                if (unassigned == null) {
                    unassigned = getOrCreateGroup(AppUtils.getAppString(R.string.unassigned), GroupType.Room);
                }
                unassigned.addDevice(device);
                groupsForDevice.add(unassigned);
                dirty = true;
            } else if (count > 1) {
                Iterator<DeviceGroup> all = groupsForDevice.iterator();
                // The first entry is the room earliest in groups; every later one loses the
                // device.
                all.next();
                while (all.hasNext()) {
                    all.next().removeDevice(device);
                    all.remove();
                }
                dirty = true;
            }
        }

        // Now replace each device in the room of its paired device
        for (AbstractDevice device : devices.values()) {
            if (device.isApex()) {
                continue;
            }
            AbstractDevice apex = device.findApex();
            List<DeviceGroup> groupsForDevice = deviceToRoom.get(device.getAddress());

            // Safe to take index 0 because the previous pass left every device with exactly one
            // room in deviceToRoom.
            DeviceGroup current = groupsForDevice.get(0);
            groupsForDevice = deviceToRoom.get(apex.getAddress());
            DeviceGroup target = groupsForDevice.get(0);
            // The map lists are not updated after this move; later iterations still read the
            // pre-move rooms.
            if (current != target) {
                current.removeDevice(device);
                target.addDevice(device);
                dirty = true;
            }
        }

        // The batch closes before markDirty, so the several markDirty calls made inside it
        // collapse into this single sync and save.
        this.endBatch();
        if (dirty) {
            this.markDirty();
        }
    }

    /**
     * The lookup matches name and type exactly. A new group is appended at the end of the list,
     * marked dirty, and reported to AnalyticsLogger with a call chosen by its type.
     */
    public DeviceGroup getOrCreateGroup(String name, GroupType type) {
        DeviceGroup group = findGroupByName(name, type);
        if (group != null) {
            return group;
        }

        group = new DeviceGroup(this, name, type);
        groups.add(group);
        this.markDirty();

        if (type == GroupType.CustomGroup) {
            AnalyticsLogger.trackLogin();
        } else if (type == GroupType.Room) {
            AnalyticsLogger.trackLogout();
        }

        return group;
    }

    public void setAddress(PlaceAddress address) {
        // A null address is replaced with an empty one, so address is never null after this call.
        this.address = address != null ? address : new PlaceAddress();
        EventBus.getInstance().postKey(HomeEvent.ADDRESS_CHANGED);
        this.markDirty();
        // Stored energy rates are cleared on every address change.
        this.energyInformation.clearRates();
    }

    public EnergyRates getEnergyInformation() {
        return energyInformation;
    }

    public void clearPhoto() {
        // Only the cached bitmap is dropped; files and image ids are unchanged, so the next
        // getPhoto reloads it.
        this.photo = null;
        EventBus.getInstance().postWithArgs(HomeEvent.PHOTO_CHANGED, Home.this);
    }

    /**
     * Saves the bitmap as a PNG under getPhotoKey, records the time, clears the cache and
     * rectangleImageId so getPhoto reads the new file, then schedules a local save and a photo
     * upload.
     */
    public void setPhoto(final Bitmap img) {
        //Save file to local storage
        AppUtils.saveBitmapAsPng(img, this.getPhotoKey());
        // getTimeInMillis is epoch milliseconds whatever the zone; the value goes to preferences
        // through setImageTimestamp.
        this.setImageTimestamp(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        this.photo = null;  //Lazily load it later
        rectangleImageId = null;
        EventBus.getInstance().postWithArgs(HomeEvent.PHOTO_CHANGED, this);
        AnalyticsLogger.logIsHome(true);
        DeviceRegistry.getInstance().scheduleSave();
        PhotoSyncManager.getInstance().queueHomePhotoUpload(this);
    }

    /**
     * Precedence: cached bitmap, then rectangleImageId, then the custom file under uuid_rect, then
     * the default image. The loaded result is cached.
     */
    public Bitmap getPhoto() {
        if (this.photo != null) {
            return photo;
        }
        // Load photo
        if (rectangleImageId != null) {
            photo = AbstractDevice.loadBitmap(rectangleImageId);
        } else {
            // Reached only when no image id is set, so a custom photo shows only after setPhoto
            // cleared the id.
            this.photo = AppUtils.loadBitmapFromFile(this.rectangleImageKey());
            if (this.photo == null) {
                this.photo = AbstractDevice.loadBitmap(defaultPhotoKey());
            }
        }
        return this.photo;
    }

    private String rectangleImageKey() { return this.uuid + "_rect"; }

    private String squareImageKey() {
        return this.uuid + "_square";
    }

    public String defaultPhotoKey() {
        return "home_default";
    }

    public String getName() {
        return this.name;
    }

    /**
     * Lookup by address; returns null when no device has that address.
     */
    public AbstractDevice findDevice( final String address )
    {
        return devices.get( address );
    }

    /**
     * Returns the first group in list order of the given type whose ids include the device's
     * address. A null type matches nothing, so the result is then null.
     */
    public DeviceGroup findGroupContaining(GroupType type, AbstractDevice device) {
        for (DeviceGroup group : groups) {
            if (type == null || group.getType() != type || !group.getDeviceIds().contains(device.getAddress())) {
                continue;
            }
            return group;
        }
        return null;
    }

    /**
     * First group whose uuid equals the argument, or null.
     */
    public DeviceGroup findGroupById(String uuid) {
        for (DeviceGroup group : groups) {
            if (group.getUuid().equals(uuid)) {
                return group;
            }
        }
        return null;
    }

    /**
     * First group whose type and name both match, compared case-sensitively with equals.
     */
    public DeviceGroup findGroupByName(String name, GroupType type) {
        for (DeviceGroup group : groups) {
            if (!(group.getType() == type && group.getName().equals(name))) {
                continue;
            }
            return group;
        }
        return null;
    }

    /**
     * Returns all groups of the given type.  If type is null, all groups are returned.
     * @param type The type to filter on, or null for all types.
     * @return The list of groups.
     */
    public List<DeviceGroup> groupsOfType(GroupType type) {
        // A new list, so callers may reorder or trim it without changing the home's own group
        // list.
        List<DeviceGroup> result = new ArrayList<>();
        for (DeviceGroup group : groups) {
            if (type == null || group.getType() == type) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Devices in room order first, then any device that is in no room, in map order.
     */
    public List<AbstractDevice> devicesList()
    {
        return collectDevices(false);
    }

    /**
     * Same order as devicesList, minus Thermostat instances.
     */
    public List<AbstractDevice> nonThermostatDevices()
    {
        List<AbstractDevice> devices = this.collectDevices(false);
        for (Iterator<AbstractDevice> i = devices.iterator(); i.hasNext();) {
            AbstractDevice d = i.next();
            if (d instanceof Thermostat)
            {
                i.remove();
            }
        }
        return devices;
    }

    public MutableLiveData<Boolean> getChanged()
    {
        return this.changed;
    }

    /**
     * Collects an entry for each active schedule that covers the given day, from reachable devices
     * only, then sorts them. The device tiebreak uses cachedId, which this method does not refresh
     * through assignRoomOrder.
     */
    public List<DeviceEntry> sortedEntries(ScheduleManager.Day day) {
        List<DeviceEntry> result = new ArrayList<>();
        for (AbstractDevice device : this.devicesList()) {
            if (device.getConnection().isReachable()) {
                for (ScheduleManager.Schedule schedule : device.getScheduleManager().filterActive(device, true)) {
                    if (schedule.hasDay(day)) {
                        result.add(new DeviceEntry(device, schedule, true));
                    }
                }
            }
        }
        sortEntries(result);
        return result;
    }

    /**
     * Single-device version: it passes false to filterActive and DeviceEntry where the home-wide
     * lists pass true. An unreachable device yields an empty list.
     */
    public List<DeviceEntry> sortedEntriesFor(AbstractDevice forDevice, ScheduleManager.Day day) {
        List<DeviceEntry> result = new ArrayList<>();
        if (forDevice.getConnection().isReachable()) {
            for (ScheduleManager.Schedule schedule : forDevice.getScheduleManager().filterActive(forDevice, false)) {
                if (schedule.hasDay(day)) {
                    result.add(new DeviceEntry(forDevice, schedule, false));
                }
            }
        }
        sortEntries(result);
        return result;
    }

    /**
     * Starts a read of power info for each device whose connection has a device object and that
     * has a power feature. Results arrive through those features.
     */
    public void updateEnergyData() {
        for (AbstractDevice device : devices.values()) {
            if (!device.getConnection().hasDevice()) {
                continue;
            }
            PowerInfoFeature energyMonitorComp = device.getPowerInfoFeature();
            if (energyMonitorComp != null) {
                energyMonitorComp.readPowerInfo();
            }
        }
    }

    public String getTopicArn() {
        // Null when no server data is stored or it has no topicArn.
        return (this.serverData != null ? this.serverData.optString("topicArn", null) : null);
    }

    public String getUuid() {
        return this.uuid;
    }

    /**
     * Pushes about this home carry its uuid, the id its server data is filed under.
     */
    public String getNotificationHubId() {
        return this.uuid;
    }

    /**
     * Gives each device in a Room a cachedId: room index in the upper 16 bits, position in the
     * lower 16. Apex devices take positions 0, 10, 20 and so on; other devices fill the gap after
     * their apex. Room indices count rooms only, skipping custom groups.
     */
    public void assignRoomOrder() {
        if (!needsSort) {
            return;
        }

        needsSort = false;
        int groupIndex = 0;
        for (DeviceGroup group : groups) {
            if (group.getType() != GroupType.Room) {
                continue;
            }
            int accumSort = 0;
            List<AbstractDevice> orphans = new ArrayList<>();
            for (AbstractDevice device : group.getDevices()) {
                if (device.isApex()) {
                    // Example: the third apex in the second room gets accumSort 20 and groupIndex
                    // 1, so cachedId = (1 << 16) | 20 = 65556.
                    device.cachedId = ((groupIndex & 0xFFFF) << 16) | (accumSort & 0xFFFF);
                    ++accumSort;
                    // Step by 10 between apex devices.  This should give plenty of single outlet
                    // devices chances to go between them
                    accumSort += 9;
                } else {
                    // Process pluggable later
                    orphans.add(device);
                }
            }
            Map<AbstractDevice, Integer> lastApexCount = new HashMap<>();
            // Example: two outlets whose apex has cachedId 65556 get 65557 and 65558. Nine such
            // devices fit before the next apex's slot.
            for (AbstractDevice device : orphans) {
                // Order based on apex's accum sort
                AbstractDevice apexDevice = device.findApex();
                Integer curr = lastApexCount.get(apexDevice);
                if (curr == null) {
                    curr = 0;
                }
                curr += 1;
                // Uses the apex's current cachedId, so the apex must already have been numbered in
                // this pass or an earlier one.
                device.cachedId = apexDevice.getCachedId() + curr;
                lastApexCount.put(apexDevice, curr);
            }
            ++groupIndex;
        }
    }

    /**
     * Null and already-present addresses are ignored, and the first device object stays. The
     * device joins no group here; regroupDevices assigns its room.
     */
    public void addDevice(AbstractDevice device) {
        if (device != null) {
            if (devices.get(device.getAddress()) == null) {
                devices.put(device.getAddress(), device);
                this.notifyChanged();
                this.markDirty();
            }
        }
    }

    /**
     * True as soon as any device reports a Wi-Fi pairing.
     */
    public boolean hasActiveDevice() {
        for (AbstractDevice device : this.devicesList()) {
            if (device.getConnection().hasWifiPairing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * False if any device lacks a connection or GoIP device or is not INITIALIZED. A home with no
     * devices returns true.
     */
    public boolean allDevicesInitialized() {
        for (AbstractDevice device : devicesList()) {
            if (device != null && device.getConnection() != null && device.getConnection().getGoIPDevice() != null && device.getConnection().getGoIPDevice().is(GoIPDeviceState.INITIALIZED)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * True when no device uses the IOT transport, including when there are no devices.
     */
    public boolean noIotDevices() {
        for (AbstractDevice device : devices.values()) {
            if (device.getConnection().getTransportType() == GoIPTransportType.IOT) {
                return false;
            }
        }
        return true;
    }

    /**
     * The flag is cleared on the passed object even when its address is not in this home. If the
     * user is authorized with AmazonAuthManager and the FORCE_DELETE_PRODUCT preference is false,
     * VoiceAccessoryManager is called first and deletion waits for its success callback. Otherwise
     * the device is deleted at once.
     */
    public void deleteDeviceWithConfirm(AbstractDevice product) {
        if (product == null) {
            return;
        }
        product.setFlag(false);
        final AbstractDevice existing = devices.get(product.getAddress());
        if (existing == null) {
            return;
        }

        boolean needHaVerify = PreferenceStore.getBoolean("SETTINGS", "FORCE_DELETE_PRODUCT", false);
        if (AmazonAuthManager.getInstance().isAuthorized() && !needHaVerify) {
            AnalyticsLogger.logProductOpened(existing.getConnection());
            VoiceAccessoryManager.getInstance().registerAccessory(existing, new VoiceAccessoryManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    deleteDevice(existing);
                }

                @Override
                public void onError(final String message) {
                    // The error fragment is posted through TaskManager's scheduler rather than
                    // shown from the callback's thread.
                    TaskManager.getScheduler().post(new Runnable() {
                        @Override
                        public void run() {
                            NavigationController.getInstance().showFragmentSlideUp(FragmentHomeAssistantError.newInstance(existing, message));
                        }
                    });
                }
            });
        } else {
            deleteDevice(existing);
        }
    }

    public boolean isBatching() {
        return batchDepth > 0;
    }

    /**
     * Disconnects every device connection; nothing here reconnects them.
     */
    public void refreshDevices() {
        for (AbstractDevice d : devices.values()) {
            d.getConnection().disconnect();
        }
    }

    public void setRectangleImageId(String rectangleImageResourceStringId) {
        // An unchanged non-null id is ignored. Setting null while already null still clears the
        // cache, saves and posts the event.
        if (this.rectangleImageId != null && this.rectangleImageId.equals(rectangleImageResourceStringId)) {
            return;
        }
        this.rectangleImageId = rectangleImageResourceStringId;
        this.photo = null;
        DeviceRegistry.getInstance().scheduleSave();
        EventBus.getInstance().postWithArgs(HomeEvent.PHOTO_CHANGED, this);
    }

    /**
     * Refuses null, a group not in the list, and a Room that still holds device ids. A custom
     * group can be removed while it still holds devices.
     */
    public boolean removeGroup(DeviceGroup aGroup) {
        if (aGroup == null) {
            return false;
        }
        if (aGroup.getType() == GroupType.Room && aGroup.getDeviceIds().size() > 0) {
            return false;
        }
        if (!groups.contains(aGroup)) {
            return false;
        }
        groups.remove(aGroup);
        if (aGroup.getType() == GroupType.CustomGroup) {
            AnalyticsLogger.trackAppStart();
        } else if (aGroup.getType() == GroupType.Room) {
            AnalyticsLogger.trackAppStop();
        }
        this.markDirty();
        return true;
    }

    public boolean hasCustomPhoto() {
        // Checks only whether either file exists, even when rectangleImageId would make getPhoto
        // ignore them.
        return AppUtils.internalFileExists(squareImageKey()) || AppUtils.internalFileExists(rectangleImageKey());
    }

    /**
     * True when at least one Room exists, unless the only Room is the one named Unassigned.
     * Examples: no rooms gives false; only Unassigned gives false; only Kitchen gives true;
     * Kitchen and Unassigned gives true.
     */
    public boolean needsUnassignedGroup() {
        final String unassignedName = AppUtils.getAppString(R.string.unassigned);
        DeviceGroup unassigned = findGroupByName(unassignedName, GroupType.Room);
        List<DeviceGroup> groups = groupsOfType(GroupType.Room);
        return !(groups.size() == 1 && unassigned != null) && groups.size() > 0;
    }

    private void deleteDevice(AbstractDevice product) {
        // The batch opens here, so a removal that fails or is cancelled leaves none open.
        this.beginBatch();
        // Resetting the preference makes a forced deletion apply to this one removal only.
        PreferenceStore.putBoolean("SETTINGS", "FORCE_DELETE_PRODUCT", false);
        this.detachDevice(product);

        for (DeviceGroup group : groups) {
            group.removeDevice(product);
        }
        product.refreshRectangleImage();
        // The address is removed before the cascade, so a related device pointing back to this one
        // finds no entry in deleteDeviceWithConfirm and returns.
        this.devices.remove(product.getAddress());
        for (AbstractDevice relation : product.findRelatedDevices(this)) {
            // Related devices pass through the same confirm step. Those deleted synchronously run
            // in the still-open batch, so their markDirty calls are held back; one deleted later
            // from a voice callback is removed outside it.
            this.deleteDeviceWithConfirm(relation);
        }
        this.endBatch();

        // Runs after the batch closes, so the whole cascade is synced and saved once.
        this.markDirty();
        EventBus.getInstance().postWithArgs(ProductEvent.PRODUCT_DELETED, product);
        AnalyticsLogger.saveDevicesCountAll();
        NavigationController.getInstance().returnToHome();
    }

    private void detachDevice(AbstractDevice device) {
        // The pairing is removed only when a GoIP device exists; null is passed as the callback.
        if (device.getConnection().getGoIPDevice() != null) {
            device.getConnection().removePairing(null);
        }
    }

    /**
     * devicesList minus the group's devices, including non-apex ones.
     */
    public List<AbstractDevice> devicesOutsideGroup(DeviceGroup group)
    {
        return devicesNotInGroup(group, false);
    }

    /**
     * Rebuilds the missing half of a two-outlet device on the same connection. The new half copies
     * the name when it has none and copies pairingId, and it is added only if its address is not
     * already taken. Any other device type is ignored.
     */
    private void addPairedOutlet(AbstractDevice device) {
        AbstractDevice partner;
        if (device instanceof OutletTop) {
            partner = new OutletBottom(device.getConnection());
        } else if (device instanceof OutletBottom) {
            partner = new OutletTop(device.getConnection());
        } else {
            partner = null;
        }

        if (partner == null) {
            return;
        }

        partner.setCustomName(null);
        if (partner.getCustomNameLiveData().getValue() == null || partner.getName().length() < 1) {
            partner.setName(device.getName());
        }
        partner.resetRectangleImage();
        partner.setPairingId(device.pairingId);
        if (!devices.containsKey( partner.getAddress())) {
            devices.put( partner.getAddress(), partner);
        }
    }

    private void repairOutlets() {
        // This is the update to fix any of the bad data where outlets could be deleted
        // separately
        try {
            // Keys are copied first because addPairedOutlet may add to the map during the loop.
            List<String> addresses = new ArrayList<>(devices.keySet());
            for (String address : addresses) {
                AbstractDevice current = devices.get(address);
                if (current == null) {
                    continue;
                }
                if (current instanceof OutletTop) {
                    int numOutlets = current.findRelatedDevices(this).size();
                    // A top outlet is expected to have exactly one related device; any other count
                    // adds its partner.
                    if (numOutlets != 1) {
                        // add back in the other outlet
                        addPairedOutlet(current);
                    }
                } else if (current instanceof OutletBottom) {
                    AbstractDevice apex = current.findApex(true, this);
                    if (apex == null) {
                        // The upper outlet is gone, add back and apex to this one
                        current.findApex(true, this);
                        addPairedOutlet(current);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception only logs, so syncFromJson still finishes.
            Logger.log("Exception when fixing data");
        }
    }

    /**
     * Collects all the devices in the home and returns them.
     *
     * @param onlyApex Indicates whether to only include apex products in the list
     * @return The list of devices.
     */
    private List<AbstractDevice> collectDevices(boolean onlyApex) {
        // Room members come first, in group order and de-duplicated across rooms, then every
        // device found in no room.
        List<AbstractDevice> deviceList = new ArrayList<>();
        Map<String, String> collectedIds = new HashMap<>();
        for (DeviceGroup group : groups) {
            if (group.getType() != GroupType.Room) {
                continue;
            }
            for (String id : group.getDeviceIds()) {
                if (!collectedIds.containsKey(id)) {
                    deviceList.add(findDevice(id));
                    collectedIds.put(id, id);
                }
            }
        }

        for (AbstractDevice device : devices.values()) {
            if (!collectedIds.containsKey(device.getAddress())) {
                deviceList.add(device);
            }
        }
        if (onlyApex) {
            for (Iterator<AbstractDevice> i = deviceList.iterator(); i.hasNext(); ) {
                AbstractDevice d = i.next();
                if (!d.isApex()) {
                    i.remove();
                }
            }
        }
        return deviceList;
    }

    /**
     * removeAll drops every element equal to one of the group's devices.
     */
    private List<AbstractDevice> devicesNotInGroup(DeviceGroup group, boolean onlyApex)
    {
        List<AbstractDevice> deviceList = this.devicesList();
        deviceList.removeAll(group.getDevices());
        if (onlyApex)
        {
            for (Iterator<AbstractDevice> i = deviceList.iterator(); i.hasNext();)
            {
                AbstractDevice d = i.next();
                if (!d.isApex())
                {
                    i.remove();
                }
            }
        }
        return deviceList;
    }

    public List<AbstractDevice> eligibleDevices(boolean onlyApex)
    {
        return eligibleDevicesExcept(onlyApex, null);
    }

    /**
     * Keeps devices whose checkSecondaryEligibility(onlyApex) is Eligible. exceptFor is matched by
     * identity; null excludes nothing extra.
     */
    public List<AbstractDevice> eligibleDevicesExcept(boolean onlyApex, AbstractDevice exceptFor)
    {
        List<AbstractDevice> devices = this.devicesList();
        for (Iterator<AbstractDevice> i = devices.iterator(); i.hasNext();)
        {
            AbstractDevice device = i.next();
            if (device.checkSecondaryEligibility(onlyApex) != AbstractDevice.PairingEligibility.Eligible || device == exceptFor)
            {
                i.remove();
            }
        }
        return devices;
    }

    /**
     * Adds up getSeconds() from each device's power info; devices without a power feature add
     * nothing.
     */
    public double totalPower()
    {
        double total = 0;
        for (AbstractDevice device : devices.values()) {
            PowerInfoFeature comp = device.getPowerInfoFeature();
            if (comp == null) {
                continue;
            }
            total += comp.getInfo().getSeconds();
        }
        return total;
    }

    private void sortEntries( List<DeviceEntry> entries )
    {
        // Order: target time, then day mask, then cachedId, then hashCode. Example: two entries at
        // the same time and mask from devices with cachedIds 65536 and 65537 sort in that order.
        Collections.sort(entries, (o1, o2) -> {
            int retval = Long.valueOf(o1.getTarget().getTimeMillis()).compareTo(o2.getTarget().getTimeMillis());
            if (retval != 0) {
                return retval;
            }
            retval = Integer.valueOf(o1.getTarget().getDayMask()).compareTo(o2.getTarget().getDayMask());
            if (retval != 0) {
                return retval;
            }
            retval = o1.getDevice().getCachedId() - o2.getDevice().getCachedId();
            if (retval != 0) {
                return retval;
            }
            return o1.getDevice().hashCode() - o2.getDevice().hashCode();
        });
    }

    public void setName( String name)
    {
        // Equal names are ignored, so no event or sync follows.
        if (this.name.equals(name)) {
            return;
        }
        this.name = name;
        EventBus.getInstance().postWithArgs(HomeEvent.NAME_CHANGED, this);
        this.markDirty();
    }

    /**
     * Indicates that this home's data has changed and a sync should occur.
     */
    public void markDirty() {
        // Set even while batching, so room order is recomputed after any change.
        this.needsSort = true;
        if (batchDepth > 0) {
            return;
        }
        SyncManager.getInstance().requestSync();
        DeviceRegistry.getInstance().scheduleSave();
    }

    public void notifyChanged()
    {
        // Always sets true; observers react to each set rather than to a change of value.
        this.changed.setValue(true);
    }

    public PlaceAddress getAddress() { return address; }

    public void setServerData(JSONObject data) {
        this.serverData = data;
    }

    /**
     * Every device in map order, with no room ordering or filtering.
     */
    public List<AbstractDevice> devicesListCopy() {
        List<AbstractDevice> list = new ArrayList<>(devices.size());
        list.addAll( devices.values());
        return list;
    }

    /**
     * Like sortedEntries, but with no day filter.
     */
    public List<DeviceEntry> allEntries() {
        List<DeviceEntry> result = new ArrayList<>();
        for (AbstractDevice device : devicesList()) {
            if (device.getConnection().isReachable()) {
                for (ScheduleManager.Schedule schedule : device.getScheduleManager().filterActive(device, true)) {
                    result.add(new DeviceEntry(device, schedule, true));
                }
            }
        }
        sortEntries(result);
        return result;
    }

    /**
     * Each call needs a matching endBatch; otherwise markDirty never syncs or saves again.
     */
    public void beginBatch() {
        ++batchDepth;
    }

    /**
     * Counts a device only when both its reachability and its effective reachability are
     * Unreachable. The count is returned as a float.
     */
    public float countUnreachable() {
        float total = 0;
        for (AbstractDevice device : this.devicesListCopy()) {
            if (device.getConnection().getReachability() == ProductDevice.Reachability.Unreachable) {
                if (device.getConnection().getEffectiveReachability() == ProductDevice.Reachability.Unreachable) {
                    ++total;
                }
            }
        }

        return total;
    }

    public void swapGroups(DeviceGroup groupA, DeviceGroup groupB) {
        int i = this.groups.indexOf(groupA);
        int j = this.groups.indexOf(groupB);
        // No change when either group is missing or both are the same. A real swap is saved,
        // because list order becomes sortKey.
        if (i == j || i == -1 || j == -1) {
            return;
        }

        Collections.swap(this.groups, i, j);
        this.markDirty();
    }

    public String getPhotoKey() {
        return rectangleImageKey();
    }

    public JSONObject buildJson(boolean includeServer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", this.uuid);
        json.put("name", this.name);
        // Address and energy rates go to DeviceRegistry settings rather than into the returned
        // JSON, so building JSON also writes them there.
        DeviceRegistry.getInstance().setSetting("address", this.address.toJson());
        DeviceRegistry.getInstance().setSetting("energyInformation", this.energyInformation.toJson());
        json.put("squareImageResourceStringId", this.squareImageId);
        json.put("rectangleImageResourceStringId", this.rectangleImageId);

        JSONObject groupJson = new JSONObject();
        // Groups are keyed by uuid, with uuid taken out of the body and the list index stored as
        // sortKey. Example: [Kitchen, Office] saves sortKey 0 and 1, which syncFromJson uses to
        // rebuild that order.
        for (int i = 0; i < groups.size(); i++) {
            DeviceGroup group = groups.get(i);
            JSONObject serialized = group.toJson();
            serialized.remove("uuid");
            serialized.put("sortKey", i);
            groupJson.put(group.getUuid(), serialized);
        }
        json.put("groupMap", groupJson);

        JSONObject devicesJson = new JSONObject();
        for (String key : this.devices.keySet()) {
            devicesJson.put(key, this.devices.get(key).toJson());
        }
        json.put("devices", devicesJson);
        if (includeServer && this.serverData != null) {
            json.put("serverData", this.serverData);
        }

        return json;
    }

    /**
     * Updates this home in place. Existing groups and devices with matching keys are reloaded
     * rather than replaced, so references held elsewhere stay valid. Entries missing from the JSON
     * are dropped.
     */
    public void syncFromJson(JSONObject json) throws JSONException {
        String uuid = json.getString("uuid");
        if (this.uuid != null && !this.uuid.equals(uuid)) {
            throw new JSONException("Tried to sync home with mismatched JSON");
        }
        this.uuid = uuid;
        this.name = json.getString("name");
        {
            DeviceRegistry homeManager = DeviceRegistry.getInstance();
            // Address and energy rates are read from DeviceRegistry settings, not from this JSON.
            if (homeManager.hasSetting(DeviceRegistry.SettingKey.Address)) {
                this.address = new PlaceAddress((JSONObject) homeManager.getSetting(DeviceRegistry.SettingKey.Address));
            } else {
                this.address = new PlaceAddress();
            }
            if (homeManager.hasSetting(DeviceRegistry.SettingKey.EnergyInformation)) {
                this.energyInformation = new EnergyRates(this, (JSONObject) homeManager.getSetting(DeviceRegistry.SettingKey.EnergyInformation));
            } else {
                this.energyInformation = new EnergyRates(this);
            }
        }
        this.squareImageId = json.optString("squareImageResourceStringId", null);
        this.rectangleImageId = json.optString("rectangleImageResourceStringId", null);

        Map<String, DeviceGroup> uuidToGroup = new HashMap<>();
        for (DeviceGroup group : this.groups) {
            uuidToGroup.put(group.getUuid(), group);
        }
        // Groups absent from groupMap are discarded; with no groupMap the home ends up with no
        // groups.
        this.groups.clear();
        JSONObject groupJson = json.optJSONObject("groupMap");
        if (groupJson != null) {
            Map<String, Integer> sortKey = new HashMap<>();
            for (Iterator<String> iterator = groupJson.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObject sub = groupJson.getJSONObject(key);
                sortKey.put(key, sub.getInt("sortKey"));
            }
            List<String> sortedKeys = MathUtils.sortedKeysByValue( sortKey);
            for (String key : sortedKeys) {
                JSONObject sub = groupJson.getJSONObject(key);
                // uuid is put back for DeviceGroup to read and removed afterwards, leaving the
                // JSON as it came in.
                sub.put("uuid", key);
                DeviceGroup group = uuidToGroup.get(key);
                if (group == null) {
                    group = new DeviceGroup(this, sub);
                } else{
                    group.loadFrom(sub);
                }
                this.groups.add(group);
                sub.remove("uuid");
            }
        }

        JSONObject inputDevices = json.getJSONObject("devices");
        //Loop through and delete devices that are no longer there
        for (Iterator<String> iterator = devices.keySet().iterator(); iterator.hasNext(); ) {
            String deviceAddress = iterator.next();
            if (!inputDevices.has(deviceAddress)) {
                // Devices dropped by the JSON have their flag cleared before being removed from
                // the map.
                devices.get(deviceAddress).setFlag(false);
                notifyChanged();
                iterator.remove();
            }
        }
        for (Iterator<String> iterator = inputDevices.keys(); iterator.hasNext(); ) {
            String deviceAddress = iterator.next();
            JSONObject productJson = inputDevices.getJSONObject(deviceAddress);
            AbstractDevice product = devices.get(deviceAddress);
            if (product == null) {
                product = AbstractDevice.fromJson(deviceAddress, productJson);
            }else{
                product.loadFromJson(productJson);
            }

            // A device that cannot be built from its JSON is logged and skipped.
            if (product == null) {
                //Some unknown error
                Logger.logTagged("bad json:\n", productJson.toString());
            }
            if (product != null) {
                devices.put(deviceAddress, product);
                notifyChanged();
            }
        }

        // Runs after all devices are loaded so missing outlet halves can be recreated.
        this.repairOutlets();
        JSONObject serverData = json.optJSONObject("serverData");
        // Absent serverData keeps the previous value rather than clearing it.
        if (serverData != null) {
            this.serverData = serverData;
        }

        this.notifyChanged();
    }

    public long getImageTimestamp() {
        // Read from preferences once, then served from the field; 0 when nothing is stored.
        if (imageTimestamp == -1) {
            imageTimestamp = PreferenceStore.getLong("CUSTOM_IMAGE_TIMESTAMPS", "CUSTOM_RECTANGLE_IMAGE_TIMESTAMP" + getUuid(), 0);
        }
        return imageTimestamp;
    }

    public void setImageTimestamp(long timestamp) {
        // Updates the cache and the per-home preference together.
        imageTimestamp = timestamp;
        Logger.logWarning("\t\tSetting image timestamp to: " + AppUtils.formatUtcTimestamp(imageTimestamp));
        PreferenceStore.putLong("CUSTOM_IMAGE_TIMESTAMPS", "CUSTOM_RECTANGLE_IMAGE_TIMESTAMP" + getUuid(), imageTimestamp);
    }

    public void endBatch() {
        // Only decrements; pending changes reach sync when the caller next calls markDirty.
        --batchDepth;
    }

    /**
     * True when some reachable device has at least one schedule from filterActive(device, false).
     */
    public boolean hasEnergyDevices() {
        for (AbstractDevice device : this.devicesList()) {
            if (!device.getConnection().isReachable() || device.getScheduleManager().filterActive(device, false).size() <= 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Devices in devicesList order, keeping only reachable ones.
     */
    public List<AbstractDevice> devicesWithFeature()
    {
        List<AbstractDevice> devices = this.collectDevices(false);
        for (Iterator<AbstractDevice> i = devices.iterator(); i.hasNext();) {
            AbstractDevice d = i.next();
            if (!d.getConnection().isReachable()) {
                i.remove();
            }
        }
        return devices;
    }

    /**
     * The mean daily use of the devices that report power; each device's use is shown against it.
     */
    public double getBaseAverage()
    {
        double sum = 0;
        List<AbstractDevice> devices = devicesWithData();
        for (AbstractDevice device : devices) {
            sum += device.getPowerInfoFeature().getInfo().getDailyAverage();
        }
        // An empty list returns 0 rather than dividing by zero. Example: daily averages 2.0 and
        // 4.0 give 3.0.
        return devices.isEmpty() ? 0 : sum / devices.size();
    }

    public List<AbstractDevice> devicesWithData()
    {
        // Keeps only devices that have a PowerInfoFeature, which getBaseAverage relies on.
        List<AbstractDevice> devices = this.collectDevices(false);
        for (Iterator<AbstractDevice> i = devices.iterator(); i.hasNext();) {
            AbstractDevice d = i.next();
            PowerInfoFeature comp = d.getPowerInfoFeature();
            if (comp == null) {
                i.remove();
            }
        }
        return devices;
    }

    /**
     * True when an available dimmer config has its second configurable value below 1.
     */
    public boolean hasLowDimLevel() {
        for (AbstractDevice device : devicesList()) {
            DimmerConfig config = device.getDimmerConfig();
            if (config != null && config.isAvailable()) {
                try {
                    boolean hasMinDimLevelOfZero = config.getConfigurables().get(1) < 1;
                    if (hasMinDimLevelOfZero) {
                        return true;
                    }
                } catch (Exception e) {
                    Logger.log("Exception when trying to check minimum dim level" + e);
                }
            }
        }
        return false;
    }
}
