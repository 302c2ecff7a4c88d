package com.miraro.connected.groups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.colors.DeviceCategory;
import app.colors.FanSpeed;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.NamedColor;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.main.FragmentAdvancedOptions;
import com.miraro.connected.main.LightingBrightnessView;
import com.miraro.connected.main.NavigationController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.product.AccessoryDatabase;
import standin.product.ProductCatalog;

/**
 * A group's advanced options (the group card's advanced icon): the night-light colour of all its
 * products (F7), the brightness of all its lights and the speed of all its fans (F6).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdvancedOptionsTest {

    private static void key(ValueSeekBar bar, int increment, int keyCode) {
        bar.setKeyProgressIncrement(increment);
        bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static long value(AccessoryDatabase db, int service, java.util.UUID type) {
        return ((Number) db.services(ProductCatalog.LIGHTBULB).get(service).find(type).value()).longValue();
    }

    @Test
    public void groupLightsFansAndNightLightsAreSetTogether() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> paired = AppHarness.pairIntoHome("dimmer", "fan");
        for (AbstractDevice device : paired) {
            device.getConnection().setBleAllowed(true);
            device.getConnection().onInitialized();
        }
        DeviceGroup made = DeviceRegistry.getInstance().getCurrentHome().getOrCreateGroup("Evening", GroupType.CustomGroup);
        for (AbstractDevice device : paired) {
            made.addDevice(device);
        }
        DeviceRegistry.getInstance().getCurrentHome().markDirty();
        AccessoryDatabase dimmer = AppHarness.standIn(paired.get(0)).product().database();
        AccessoryDatabase fan = AppHarness.standIn(paired.get(1)).product().database();
        AppHarness app = new AppHarness();
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        // The fan is turned on at Medium (on the product itself); the app has its speed before the
        // group's options open (the speed bar reads it once).
        fan.set(fan.find(ProductCatalog.FAN_V2, ProductCatalog.ACTIVE), true);
        fan.set(fan.find(ProductCatalog.FAN_V2, ProductCatalog.ROTATION_SPEED), (long) FanSpeed.Medium.getPercent());
        app.awaitValue(() -> ((AbstractDevice) DeviceRegistry.getInstance().getCurrentHome().getOrCreateGroup("Evening", GroupType.CustomGroup).getDevicesWith(DeviceCategory.Fan).get(0)).getFanController().getSpeedPercent(), p -> p > 50);
        ((ViewPager) app.top(R.id.viewPager)).setCurrentItem(1);
        app.idle(500);
        app.tapTop(R.id.advancedOptionsImageView);
        assertTrue(NavigationController.getInstance().getCurrentFragment() instanceof FragmentAdvancedOptions);

        // F7: a quick colour swatch sets the night light of every product in the group.
        NamedColor navy = QuickColorStore.getInstance().getColors().get(4);
        RecyclerView swatches = (RecyclerView) app.top(R.id.quickColorsRecyclerView);
        swatches.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.foregroundRelativeLayout).performClick();
        app.idle(2000);
        long[] expected = {Math.round(navy.getHsv()[0]), Math.round(navy.getHsv()[1] * 100)};
        assertArrayEquals(expected, new long[] {value(dimmer, 1, ProductCatalog.HUE), value(dimmer, 1, ProductCatalog.SATURATION)});
        assertArrayEquals(expected, new long[] {value(fan, 1, ProductCatalog.HUE), value(fan, 1, ProductCatalog.SATURATION)});

        // F6: the brightness bar sets every light's brightness, the speed bar every fan's speed.
        ViewGroup options = (ViewGroup) app.top(R.id.advancedOptionsLinearLayout);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i) instanceof LightingBrightnessView) {
                key(options.getChildAt(i).findViewById(R.id.brightnessSeekBar), 40, KeyEvent.KEYCODE_DPAD_LEFT);
            }
        }
        // The speed bar starts at the fan's speed, Medium.
        assertEquals(FanSpeed.Medium.getLevel(), Math.round(((ValueSeekBar) app.top(R.id.segmentedSliderSeekBar)).getValue()));
        key((ValueSeekBar) app.top(R.id.segmentedSliderSeekBar), 100, KeyEvent.KEYCODE_DPAD_RIGHT);
        app.idle(2000);
        assertEquals(60L, value(dimmer, 0, ProductCatalog.BRIGHTNESS));
        assertEquals(60L, value(fan, 0, ProductCatalog.BRIGHTNESS));
        assertEquals(100L, ((Number) fan.find(ProductCatalog.FAN_V2, ProductCatalog.ROTATION_SPEED).value()).longValue());
    }
}
