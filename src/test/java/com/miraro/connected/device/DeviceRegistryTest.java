package com.miraro.connected.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.colors.ProductType;

import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.PreferenceStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    @Before
    public void setUp() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).get();
        setStatic(ActivityMain.class, "activityRef", new WeakReference<Context>(main));
        setStatic(DeviceRegistry.class, "instance", null);
        // Stores opened by an earlier test belong to that test's application.
        PreferenceStore.clearAll();
        DeviceManager.init();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static AbstractDevice add(Home home, AbstractDevice device) {
        home.addDevice(device);
        return device;
    }

    private static List<String> addresses(DeviceGroup group) {
        return new ArrayList<>(group.getDeviceIds());
    }

    @Test
    public void homeWithRoomsGroupAndDevicesIsSavedAndRestored() throws Exception {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        registry.init();
        Home home = registry.getCurrentHome();
        home.setName("Lake House");

        DeviceManager dm = DeviceManager.getInstance();
        AbstractDevice lamp = add(home, new Switch(dm.getOrCreateDevice("AA:00:00:00:00:01", ProductType.Switch, "k1")));
        AbstractDevice dimmer = add(home, new Dimmer(dm.getOrCreateDevice("AA:00:00:00:00:02", ProductType.Dimmer, "k2")));
        AbstractDevice thermostat = add(home, new Thermostat(dm.getOrCreateDevice("AA:00:00:00:00:03", ProductType.Thermostat, "k3")));
        lamp.setCustomName("Reading lamp");

        home.getOrCreateGroup("Kitchen", GroupType.Room).addDevice(lamp);
        DeviceGroup bedroom = home.getOrCreateGroup("Bedroom", GroupType.Room);
        bedroom.addDevice(dimmer);
        bedroom.addDevice(thermostat);
        DeviceGroup evening = home.getOrCreateGroup("Evening", GroupType.CustomGroup);
        evening.addDevice(lamp);
        evening.addDevice(dimmer);

        // A home created by the user becomes valid data, which saves it.
        registry.setDataValid(true);

        // A fresh start: a new registry reads what was stored.
        setStatic(DeviceRegistry.class, "instance", null);
        PreferenceStore.clearAll();
        DeviceRegistry restoredRegistry = DeviceRegistry.getInstance();
        restoredRegistry.init();
        assertNotSame(registry, restoredRegistry);
        assertTrue(restoredRegistry.isDataValid());

        assertEquals(1, restoredRegistry.getHomes().size());
        Home restored = restoredRegistry.getCurrentHome();
        assertNotSame(home, restored);
        assertEquals(home.getUuid(), restored.getUuid());
        assertEquals("Lake House", restored.getName());

        assertEquals(3, restored.devicesList().size());
        assertTrue(restored.findDevice("AA:00:00:00:00:01") instanceof Switch);
        assertTrue(restored.findDevice("AA:00:00:00:00:02") instanceof Dimmer);
        assertTrue(restored.findDevice("AA:00:00:00:00:03") instanceof Thermostat);
        assertEquals("Reading lamp", restored.findDevice("AA:00:00:00:00:01").getCustomNameLiveData().getValue());

        List<DeviceGroup> rooms = restored.groupsOfType(GroupType.Room);
        assertEquals(2, rooms.size());
        assertEquals(addresses(home.findGroupByName("Kitchen", GroupType.Room)), addresses(restored.findGroupByName("Kitchen", GroupType.Room)));
        assertEquals(addresses(bedroom), addresses(restored.findGroupByName("Bedroom", GroupType.Room)));
        assertEquals(addresses(evening), addresses(restored.findGroupByName("Evening", GroupType.CustomGroup)));
        assertEquals(2, addresses(evening).size());
    }
}
