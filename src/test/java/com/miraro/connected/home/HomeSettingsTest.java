package com.miraro.connected.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.AppHarness;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Home settings from the dashboard's overflow menu: rename the home, create, reorder and rename
 * rooms, add and reorder a room's products, delete a room moving its products, manage users.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    private final AppHarness app = new AppHarness();

    private void type(String text) {
        ((EditText) app.top(R.id.nameEditText)).setText(text);
        app.idle(300);
    }

    private void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.okTextView).performClick();
        app.idle(800);
    }

    /** Drags row from onto row to in the list, as the list's ItemTouchHelper reports it. */
    private static void drag(View list, int from, int to) throws Exception {
        RecyclerView rv = (RecyclerView) list;
        // Lay the whole list out, as a tall screen would show it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        ItemTouchHelper helper = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
        }
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(rv, rv.findViewHolderForAdapterPosition(from), rv.findViewHolderForAdapterPosition(to));
    }

    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(o instanceof DeviceGroup ? ((DeviceGroup) o).getName() : ((AbstractDevice) o).getAddress());
        return out;
    }

    @Test
    public void roomsAndHomeAreEditedFromHomeSettings() throws Exception {
        AppHarness.startStandIns();
        List<AbstractDevice> paired = AppHarness.pairIntoHome("switch", "dimmer");
        String lamp = paired.get(0).getAddress(), dimmer = paired.get(1).getAddress();
        app.launch();
        app.waitFor(R.id.overflowButton, 10000);
        Home home = DeviceRegistry.getInstance().getCurrentHome();

        // I1: dashboard overflow -> Edit Home
        app.tapTop(R.id.overflowButton);
        app.tapText("Edit Home");
        assertTrue(app.shownTexts().contains("Manage users"));

        // I2: rename the home
        app.tapText(home.getName());
        type("Lake House");
        app.tapTop(R.id.rightOptionText);
        assertEquals("Lake House", home.getName());
        assertTrue(app.shownTexts().contains("Lake House"));

        // I5: create a room; an empty name is refused
        app.tapTop(R.id.createRoomFloatingActionButton);
        type("");
        app.tapTop(R.id.rightOptionText);
        assertEquals(app.main.get().getString(R.string.give_room_name), ShadowToast.getTextOfLatestToast());
        type("Kitchen");
        app.tapTop(R.id.rightOptionText);
        assertEquals(List.of(AppHarness.ROOM, "Kitchen"), names(home.groupsOfType(GroupType.Room)));

        // I6: reorder rooms by dragging
        drag(app.top(R.id.roomsRecyclerView), 1, 0);
        app.idle(300);
        assertEquals(List.of("Kitchen", AppHarness.ROOM), names(home.groupsOfType(GroupType.Room)));

        // I7: rename a room (committed when the name field loses focus)
        app.tapText("Kitchen");
        EditText name = (EditText) app.top(R.id.nameEditText);
        name.requestFocus();
        name.setText("Pantry");
        name.clearFocus();
        app.idle(300);
        DeviceGroup pantry = home.findGroupByName("Pantry", GroupType.Room);
        assertTrue(pantry != null && pantry.getDeviceIds().isEmpty());

        // I9: add products to the room (overflow -> Add Products)
        app.tapTop(R.id.overflowButton);
        app.tapText("Add Products");
        RecyclerView grid = (RecyclerView) app.top(R.id.productListRecyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cellRelativeLayout).performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cellRelativeLayout).performClick();
        app.tapTop(R.id.rightOptionText);
        List<String> added = names(pantry.getDevices());
        assertEquals(2, added.size());
        assertTrue(added.containsAll(List.of(lamp, dimmer)));
        assertTrue(home.findGroupByName(AppHarness.ROOM, GroupType.Room).getDeviceIds().isEmpty());

        // I8: reorder the room's products
        drag(app.top(R.id.productsRecyclerView), 0, 1);
        app.idle(300);
        assertEquals(List.of(added.get(1), added.get(0)), names(pantry.getDevices()));

        // I10: delete the room, moving its products to the other room
        app.tapTop(R.id.deleteRoomTextView);
        confirmDialog();
        app.tapText(AppHarness.ROOM);
        app.tapTop(R.id.rightOptionText);
        assertNull(home.findGroupByName("Pantry", GroupType.Room));
        assertEquals(List.of(AppHarness.ROOM), names(home.groupsOfType(GroupType.Room)));
        assertEquals(2, home.findGroupByName(AppHarness.ROOM, GroupType.Room).getDeviceIds().size());
        // The last room cannot be deleted.
        app.tapText(AppHarness.ROOM);
        app.tapTop(R.id.deleteRoomTextView);
        assertEquals(app.main.get().getString(R.string.delete_room_error), ShadowToast.getTextOfLatestToast());
    }
}
