package com.miraro.connected.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.product.ProductFirmware;

/**
 * The groups tab: create a group (F2), turn its lights on (F1), rename it (F3), change its members
 * (F4), delete it (F5).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private final AppHarness app = new AppHarness();

    private void tapCell(int listId, int position) {
        RecyclerView list = (RecyclerView) app.top(listId);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cellRelativeLayout).performClick();
        app.idle(200);
    }

    private static boolean isOn(AbstractDevice device) {
        ProductFirmware f = AppHarness.standIn(device);
        Object on = f.product().database().find(0x25).value();
        return Boolean.TRUE.equals(on) || Integer.valueOf(1).equals(on);
    }

    @Test
    public void groupIsCreatedSwitchedRenamedChangedAndDeleted() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> paired = AppHarness.pairIntoHome("switch", "dimmer");
        // Paired over BLE only (not moved to Wi-Fi): the app reaches them over BLE.
        for (AbstractDevice device : paired) {
            device.getConnection().setBleAllowed(true);
            device.getConnection().onInitialized();
        }
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        ((ViewPager) app.top(R.id.viewPager)).setCurrentItem(1);
        app.idle(500);

        // F2: FAB -> pick products -> name -> created; nothing picked and an empty name are refused
        app.tapTop(R.id.floatingActionButton);
        app.tapTop(R.id.rightOptionText);
        assertEquals(app.main.get().getString(R.string.please_select_one_device), ShadowToast.getTextOfLatestToast());
        tapCell(R.id.productListRecyclerView, 0);
        tapCell(R.id.productListRecyclerView, 1);
        app.tapTop(R.id.rightOptionText);
        app.tapTop(R.id.rightOptionText);
        assertEquals(app.main.get().getString(R.string.give_group_name), ShadowToast.getTextOfLatestToast());
        ((EditText) app.top(R.id.nameEditText)).setText("Evening");
        app.tapTop(R.id.rightOptionText);
        DeviceGroup group = home.findGroupByName("Evening", GroupType.CustomGroup);
        assertEquals(2, group.getDeviceCount());
        app.tapTop(R.id.rightOptionText);
        assertTrue(app.shownTexts().contains("Evening"));

        // F1: tapping the lights of the group card turns every light of the group on
        RecyclerView categories = (RecyclerView) app.top(R.id.groupRecyclerView);
        categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewProductType).performClick();
        for (int i = 0; i < 200 && !(isOn(paired.get(0)) && isOn(paired.get(1))); i++) {
            app.idle(100);
            Thread.sleep(50);
        }
        assertTrue(isOn(paired.get(0)) && isOn(paired.get(1)));

        // F3: rename (applied on leaving the edit screen)
        app.waitFor(R.id.editImageView, 10000);
        app.tapTop(R.id.editImageView);
        ((EditText) app.top(R.id.nameEditText)).setText("Night");
        // The app's navigation drops a back press within 200 ms of wall-clock time of a screen change.
        Thread.sleep(250);
        app.main.get().onBackPressed();
        app.idle(800);
        assertEquals("Night", group.getName());

        // F4: change its members
        app.waitFor(R.id.editImageView, 10000);
        app.tapTop(R.id.editImageView);
        app.tapTop(R.id.manageTextView);
        tapCell(R.id.productListRecyclerView, 0);
        app.tapTop(R.id.rightOptionText);
        assertEquals(1, group.getDeviceCount());

        // F5: delete it after the confirmation
        app.tapTop(R.id.deleteGroupTextView);
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        app.idle(800);
        assertNull(home.findGroupByName("Night", GroupType.CustomGroup));
        assertTrue(home.groupsOfType(GroupType.CustomGroup).isEmpty());
    }
}
