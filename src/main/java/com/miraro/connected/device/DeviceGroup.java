/*
 * Keeps a named, ordered list of device address strings that form a room or a custom group, and
 * resolves them to devices through the owning Home on every read. Ids the Home cannot resolve are
 * skipped rather than removed, so device lists and counts cover only devices that are found. Each
 * change to membership, order or name calls store.markDirty(), and toJson and loadFrom carry the
 * uuid, type, name and order in both directions. Group on/off state and toggling are worked out
 * per DeviceCategory, from reachable devices only.
 */
package com.miraro.connected.device;

import android.widget.Toast;

import app.analytics.AnalyticsLogger;
import app.colors.DeviceCategory;
import app.colors.GroupState;
import app.events.HomeEvent;
import app.eventbus.EventBus;
import app.ui.util.MathUtils;

import com.miraro.connected.R;
import com.miraro.connected.utilities.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroup
{
    /**
     * The owning Home; every id lookup and every dirty mark goes through it.
     */
    private final Home store;
    /**
     * Addresses in display order. addId keeps them unique, and swapDevices and toJson depend on
     * the order.
     */
    private final List<String> deviceIds = new ArrayList<>();
    /**
     * Random for a new group and read from JSON otherwise. equals and hashCode use only this
     * value, and once it is set, loadFrom rejects a different one.
     */
    private String uuid;
    private String name;
    private GroupType type;

    /**
     * Creates an empty group with a fresh random uuid. It adds no ids and does not mark the Home
     * dirty.
     */
    DeviceGroup(Home store, String name, GroupType type)
    {
        this.store = store;
        uuid = UUID.randomUUID().toString();
        this.name = name;
        this.type = type;
    }

    /**
     * uuid is still null at this point, so loadFrom accepts whatever uuid the JSON holds.
     */
    DeviceGroup(Home store, JSONObject json) throws JSONException
    {
        this.store = store;
        loadFrom(json);
    }

    /**
     * A duplicate address returns at once, without touching other rooms and without marking the
     * Home dirty.
     */
    private void addId(String pairingId)
    {
        if(deviceIds.contains(pairingId))
            return;

        deviceIds.add(pairingId);
        if(type == GroupType.Room) {
            // A device can only be in one room, so take it out of the others
            List<DeviceGroup> groups = store.groupsOfType(type);
            for(DeviceGroup g : groups) {
                if(g == this)
                    continue;

                g.removeId(pairingId);
            }
            AnalyticsLogger.trackError();
        }
        // Reached only when the id was new, for both group types.
        store.markDirty();
    }

    /**
     * For a room, the device's related devices join as well, so addId also removes each of them
     * from every other room. notifyChanged runs on the registry's current home even when every
     * address was already present.
     */
    public void addDevice(AbstractDevice device)
    {
        addId(device.getAddress());
        if(type == GroupType.Room) {
            List<AbstractDevice> devices = device.getRelatedDevices();
            for(AbstractDevice d : devices)
                addId(d.getAddress());
        }
        DeviceRegistry.getInstance().getCurrentHome().notifyChanged();
    }

    /**
     * Counts resolvable members whose isApex() is true. This is the same number
     * getDimmableDevices().size() gives.
     */
    public int countDimmable()
    {
        int count = 0;
        for(int i = 0; i < deviceIds.size(); i++) {
            AbstractDevice device = store.findDevice(deviceIds.get(i));
            if(device != null && device.isApex())
                count++;
        }
        return count;
    }

    /**
     * Matches Light, Fan, Thermostat and Other by product type, but NightLight matches any device
     * that has a light-colour feature. A category outside these cases matches nothing.
     */
    private List<AbstractDevice> getDevicesOfCategory(DeviceCategory category)
    {
        ArrayList<AbstractDevice> devices = new ArrayList<>();
        for(int i = 0; i < deviceIds.size(); i++)
        {
            AbstractDevice device = store.findDevice(deviceIds.get(i));
            if(device == null)
                continue;
            switch(category)
            {
                case Light:
                case Fan:
                case Thermostat:
                case Other:
                    if (device.getProductType() == category)
                        devices.add(device);
                    break;
                case NightLight:
                    if (device.getLightColorFeature() != null)
                        devices.add(device);
                    break;
            }
        }
        return devices;
    }

    /**
     * Unlike getDevicesOfCategory, this matches by capability: a device counts under Light or Fan
     * when it has that control, so one device can appear under several categories. Thermostat and
     * Other match nothing here.
     */
    public List<AbstractDevice> getDevicesWith(DeviceCategory category)
    {
        ArrayList<AbstractDevice> devices = new ArrayList<>();
        for(int i = 0; i < deviceIds.size(); i++)
        {
            AbstractDevice device = store.findDevice(deviceIds.get(i));
            if(device == null)
                continue;
            switch(category)
            {
                case Light:
                    if(device.getLightControl() != null)
                        devices.add(device);
                    break;
                case Fan:
                    if(device.getFanControl() != null)
                        devices.add(device);
                    break;
                case NightLight:
                    if (device.getLightColorFeature() != null)
                        devices.add(device);
                    break;
            }
        }
        return devices;
    }

    public boolean hasLights()
    {
        return !getDevicesWith(DeviceCategory.Light).isEmpty();
    }

    /**
     * Checks by capability in the fixed order Light, NightLight, Fan. For example, a group whose
     * only device has both a light control and a fan control yields [Light, Fan].
     */
    public ArrayList<DeviceCategory> getCategories()
    {
        ArrayList<DeviceCategory> categories = new ArrayList<>();
        DeviceCategory light = DeviceCategory.Light;
        if(getDevicesWith(light).size() > 0)
            categories.add(light);
        DeviceCategory night = DeviceCategory.NightLight;
        if(getDevicesWith(night).size() > 0)
            categories.add(night);
        DeviceCategory fan = DeviceCategory.Fan;
        if(getDevicesWith(fan).size() > 0)
            categories.add(fan);
        return categories;
    }

    /**
     * Uses the same fixed order but matches by product type through getDevicesOfCategory. It adds
     * Other and leaves out Thermostat.
     */
    public ArrayList<DeviceCategory> getCategoriesPresent()
    {
        ArrayList<DeviceCategory> categories = new ArrayList<>();
        DeviceCategory light = DeviceCategory.Light;
        if(getDevicesOfCategory(light).size() > 0)
            categories.add(light);
        DeviceCategory night = DeviceCategory.NightLight;
        if(getDevicesOfCategory(night).size() > 0)
            categories.add(night);
        DeviceCategory fan = DeviceCategory.Fan;
        if(getDevicesOfCategory(fan).size() > 0)
            categories.add(fan);
        DeviceCategory other = DeviceCategory.Other;
        if(getDevicesOfCategory(other).size() > 0)
            categories.add(other);
        return categories;
    }

    /**
     * Uses the capability-based list, so any device with a light control or a light-colour feature
     * makes this true.
     */
    public boolean hasLighting()
    {
        ArrayList<DeviceCategory> categories = getCategories();
        return categories.contains(DeviceCategory.Light) || categories.contains(DeviceCategory.NightLight);
    }

    /**
     * Groups are equal when their uuids match, whatever their names or members.
     */
    @Override
    public boolean equals(Object o)
    {
        if( !(o instanceof DeviceGroup))
            return false;

        return uuid.equals(((DeviceGroup) o).uuid);
    }

    /**
     * Returns a copy, so changing the returned list does not change the group.
     */
    public List<String> getDeviceIds()
    {
        return new ArrayList<>(deviceIds);
    }

    public String getName()
    {
        return name;
    }

    /**
     * With false, every resolvable device is kept. With true, only devices whose isApex() is true
     * are kept, which is the same filter getDimmableDevices applies.
     */
    private List<AbstractDevice> getDevicesFiltered(boolean dimmable)
    {
        List<AbstractDevice> devices = new ArrayList<>();
        for(String id : deviceIds)
        {
            AbstractDevice device = store.findDevice(id);
            if((device == null) ||
                    (dimmable && !device.isApex()))
                continue;

            devices.add(device);
        }
        return devices;
    }

    public List<AbstractDevice> getDevices()
    {
        return getDevicesFiltered(false);
    }

    /**
     * Hashes the uuid alone, to stay consistent with equals.
     */
    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }

    public List<AbstractDevice> getDimmableDevices()
    {
        List<AbstractDevice> devices = new ArrayList<>();
        for(String id : deviceIds)
        {
            AbstractDevice device = store.findDevice(id);
            if(device == null)
                continue;

            if(device.isApex())
                devices.add(device);
        }
        return devices;
    }

    /**
     * Only reachable devices count. States [true, false] give MIXED, [true, true] give ALL_ON, and
     * [false] or an empty list give ALL_OFF, so a group with no reachable device reports ALL_OFF.
     */
    public GroupState getStateFor(DeviceCategory category)
    {
        ArrayList<Boolean> states = getStates(category);

        boolean hasTrue = states.contains(true);
        boolean hasFalse = states.contains(false);
        if((hasTrue) && (hasFalse))
            return GroupState.MIXED;

        if(hasTrue)
            return GroupState.ALL_ON;

        return GroupState.ALL_OFF;
    }

    /**
     * Produces one boolean per reachable device of the category, read from its primary control, or
     * from its light-colour feature for NightLight.
     */
    private ArrayList<Boolean> getStates(DeviceCategory category)
    {
        List<AbstractDevice> devices = getDevicesOfCategory(category);
        ArrayList<Boolean> bools = new ArrayList<>();
        for (AbstractDevice device : devices)
        {
            if (!device.getConnection().isReachable())
                continue;
            switch (category)
            {
                case Light:
                case Fan:
                case Thermostat:
                case Other:
                    bools.add(device.getPrimaryControl().isOn());
                    break;
                case NightLight:
                    if (device.getLightColorFeature() != null)
                        bools.add(device.getLightColorFeature().isOn());
                    break;
            }
        }
        return bools;
    }

    public GroupType getType()
    {
        return type;
    }

    public String getUuid()
    {
        return uuid;
    }

    /**
     * Stores the order as each id's index inside a JSON object, for example ids [a, b] become
     * {"a":0,"b":1}. This relies on the ids being unique, which addId ensures.
     */
    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("type", type.name());
        json.put("name", name);
        JSONObject deviceIdMap = new JSONObject();
        for (int i = 0; i < deviceIds.size(); i++)
        {
            deviceIdMap.put(deviceIds.get(i), i); // The "deviceIdMap" will keep a relationship of IDs to an index in the `deviceIds` list
        }
        json.put("deviceIdMap", deviceIdMap); // All IDs as keys, with their index as the value
        return json;
    }

    /**
     * Replaces the type, name and members. A uuid that is already set must match the JSON's, so a
     * group reloads only its own data. A missing uuid, type or name throws JSONException, and an
     * unknown type name throws IllegalArgumentException from valueOf. When neither deviceIdMap nor
     * deviceIdList exists, getJSONArray throws after the members have already been cleared.
     */
    public void loadFrom(JSONObject json) throws JSONException
    {
        String id = json.getString("uuid");
        if(uuid != null && !uuid.equals(id))
            throw new JSONException("Mismatched UUID in group");

        uuid = id;
        type = GroupType.valueOf(json.getString("type"));
        name = json.getString("name");
        deviceIds.clear();
        JSONObject deviceIdMap = json.optJSONObject("deviceIdMap"); // First check to see if the field `deviceIdMap` exists
        if (deviceIdMap != null)
        {
            // Go through the JSON, getting the device IDs
            Iterator<String> deviceIdsJson = deviceIdMap.keys();
            // Build a map of the device IDs as the keys, and their index as the values
            Map<String, Integer> positionalDeviceIdMap = new HashMap<>();
            while (deviceIdsJson.hasNext())
            {
                String deviceId = deviceIdsJson.next(); // Get the next device ID
                Integer deviceIndex = deviceIdMap.getInt(deviceId); // Get the position of this device ID
                positionalDeviceIdMap.put(deviceId, deviceIndex); // Now put it into the map
            }
            // Get the device IDs ordered by their stored position
            List<String> deviceIds = MathUtils.sortKeysByValue(positionalDeviceIdMap);
            // Add ordered device ID list to the device IDs, in order
            this.deviceIds.addAll(deviceIds);
        }
        else
        {
            // Otherwise use the field `deviceIdList`
            JSONArray ids = json.getJSONArray("deviceIdList");
            // Add just the device Ids as they are, in order
            for (int i = 0; i < ids.length(); i++)
            {
                String deviceId = ids.getString(i);
                deviceIds.add(deviceId);
            }
        }
    }

    /**
     * Removes only the device's own address. Related devices that addDevice put into a room stay
     * in it.
     */
    public void removeDevice(AbstractDevice device)
    {
        removeId(device.getAddress());
    }

    /**
     * An absent id returns without marking the Home dirty. remove takes a String here, so it
     * removes by value, not by index.
     */
    public void removeId(String id)
    {
        if(deviceIds.contains(id) == false)
            return;

        deviceIds.remove(id);
        store.markDirty();
    }

    /**
     * An unchanged name returns without marking dirty or posting GROUPS_NAME_CHANGED.
     */
    public void setName(String name)
    {
        if(this.name.equals(name))
            return;

        this.name = name;
        store.markDirty();
        EventBus.getInstance().postKey(HomeEvent.GROUPS_NAME_CHANGED);
    }

    /**
     * Counts only resolvable devices, so the result can be smaller than getDeviceIds().size().
     */
    public int getDeviceCount()
    {
        return getDevices().size();
    }

    /**
     * If either address is absent, or both are at the same position, nothing changes. For example,
     * swapping a and c in [a, b, c] gives [c, b, a].
     */
    public void swapDevices(AbstractDevice device1, AbstractDevice device2)
    {
        int pos1 = deviceIds.indexOf(device1.getAddress());
        int pos2 = deviceIds.indexOf(device2.getAddress());
        if((pos1 == pos2) ||
                (pos1 == -1) ||
                (pos2 == -1))
            return;

        Collections.swap(deviceIds, pos1, pos2);
        store.markDirty();
    }

    /**
     * The target state is on unless the group is ALL_ON. So [on, off] (MIXED) turns everything on,
     * [on, on] turns everything off, and ALL_OFF turns everything on.
     */
    public void toggle(DeviceCategory category)
    {
        boolean state;
        GroupState currentState = getStateFor(category);
        state = (currentState != GroupState.ALL_ON);
        // Counts the reachable devices of the category; when it stays 0, the no-reachable toast is
        // shown instead of a state toast.
        int count = 0;
        List<AbstractDevice> devices = getDevicesOfCategory(category);
        for(AbstractDevice device : devices)
        {
            if(device.getConnection().isReachable())
            {
                count++;
                switch (category)
                {
                    case Light:
                    case Fan:
                    case Other:
                        if (device.getConnection().isReachable())
                            device.getPrimaryControl().setOn(state);
                        break;
                    case NightLight:
                        if (device.getConnection().isReachable())
                            device.getLightColorFeature().setOn(state);
                        break;
                }
            }
        }
        // The toast text depends on the category and on the target state.
        if(count > 0)
        {
            switch (category)
            {
                case Light:
                    ToastUtils.showToastResource(state ? R.string.toggling_lighting_on : R.string.toggling_lighting_off, Toast.LENGTH_SHORT);
                    break;
                case Fan:
                    ToastUtils.showToastResource(state ? R.string.toggling_fans_on : R.string.toggling_fans_off, Toast.LENGTH_SHORT);
                    break;
                case Other:
                    ToastUtils.showToastResource(state ? R.string.toggling_other_on : R.string.toggling_other_off, Toast.LENGTH_SHORT);
                    break;
                case NightLight:
                    ToastUtils.showToastResource(state ? R.string.toggling_night_lights_on : R.string.toggling_night_lights_off, Toast.LENGTH_SHORT);
                    break;
            }
        } else {
            ToastUtils.showToastResource(R.string.toggling_no_reachable, Toast.LENGTH_SHORT);
        }
    }
}
