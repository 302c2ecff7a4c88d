/*
 * Setup screen where the user picks which room of the current home the new product or products go
 * into, driving a RoomNameController. Rooms are the current home's Room groups, loaded in
 * newInstance, and each list row's index equals its index in rooms, which is how a checked radio
 * button maps back to a DeviceGroup. The chosen room's name is sent as SetRoomName on each row
 * tap, after a group is created or removed, and before Forward. The controller's room-name
 * LiveData is observed and its value is shown as the highlighted row.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eventbus.Event2;
import app.screen.BaseScreen;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentSelectYourRoom extends FragmentSetup<RoomNameController> {

    /**
     * Kept in the same order as the rows built by populateRooms; both are rebuilt together when
     * groups change.
     */
    private List<DeviceGroup> rooms = new ArrayList<>();

    /**
     * Returns the position of the first checked radio button among the rows.
     */
    private int getSelectedRoomIndex() {
        LinearLayout layout = rootView.findViewById(R.id.roomsLinearLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View cell = layout.getChildAt(i);
            RadioButton radioButton = cell.findViewById(R.id.roomRadioButton);
            if (radioButton.isChecked()) {
                return i;
            }
        }
        // When no row is checked this falls back to 0, so saveRoomName then sends the first room's
        // name.
        return 0;
    }

    private void loadRooms() {
        this.rooms = DeviceRegistry.getInstance().getCurrentHome().groupsOfType(GroupType.Room);
    }

    /**
     * Reflects the controller's room name into the list without saving it back.
     */
    private void filterRooms(String name) {
        // An empty name highlights the first row.
        if (name.equals("")) {
            highlightRoom(0);
        } else {
            // A non-empty name is looked up in the current home; if the result is not in rooms,
            // selectRoom changes nothing and the highlight stays as it was.
            DeviceGroup group = DeviceRegistry.getInstance().getCurrentHome().findGroupByName(name, GroupType.Room);
            selectRoom(group);
        }
    }

    private void onCreateNewRoom(View target) {
        viewModel.enter(RoomNameController.RoomAction.CreateNewRoom);
    }

    /**
     * A tap highlights the row and then saves it, so the controller holds the tapped room straight
     * away.
     */
    private void onRoomSelected(int index, View target) {
        highlightRoom(index);
        saveRoomName();
    }

    /**
     * Only one row stays checked because each row is set here: the index row gets purple text and
     * a checked radio, and every other row gets white text and an unchecked radio. An index
     * outside the rows leaves all of them unchecked.
     */
    private void highlightRoom(int index) {
        LinearLayout layout = rootView.findViewById(R.id.roomsLinearLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            TextView roomNameTextView = v.findViewById(R.id.roomNameTextView);
            RadioButton radioButton = v.findViewById(R.id.roomRadioButton);
            if (i == index) {
                roomNameTextView.setTextColor(AppUtils.getAppColor(R.color.purple));
                radioButton.setChecked(true);
            } else {
                roomNameTextView.setTextColor(AppUtils.getAppColor(R.color.white));
                radioButton.setChecked(false);
            }
        }
    }

    /**
     * Compares with equals against rooms and highlights the first match only.
     */
    private void selectRoom(DeviceGroup room) {
        for (int i = 0; i < rooms.size(); i++) {
            DeviceGroup current = rooms.get(i);
            if (current.equals(room)) {
                highlightRoom(i);
                break;
            }
        }
    }

    private void setupCreateNewButton() {
        TextView createNewTextView = rootView.findViewById(R.id.createNewTextView);
        createNewTextView.setOnClickListener(this::onCreateNewRoom);
    }

    /**
     * Builds the heading from the setup data's products, reading names only from the first two.
     */
    private void setupProductName() {
        TextView productNameTextView = rootView.findViewById(R.id.productNameTextView);
        List devices = viewModel.getSetupData().getProducts();
        // With two or more products, matching names use the single-product wording; for example,
        // "Lamp" and "Lamp" gives the single-room text with "Lamp".
        if (devices.size() > 1) {
            AbstractDevice firstProduct = (AbstractDevice) devices.get(0);
            AbstractDevice secondProduct = (AbstractDevice) devices.get(1);
            String firstName = firstProduct.getCustomNameLiveData().getValue();
            String secondName = secondProduct.getCustomNameLiveData().getValue();
            if (firstName.equals(secondName)) {
                productNameTextView.setText(AppUtils.getFormattedString(R.string.what_room_is_product_in, firstName));
            } else {
                productNameTextView.setText(AppUtils.getFormattedString(R.string.what_room_are_products_in, firstName, secondName));
            }
        } else {
            AbstractDevice product = (AbstractDevice) devices.get(0);
            Object name = product.getCustomNameLiveData().getValue();
            productNameTextView.setText(AppUtils.getFormattedString(R.string.what_room_is_product_in, name));
        }
    }

    /**
     * Rows are rebuilt from scratch with no radio checked; highlighting comes later from
     * filterRooms or selectRoom.
     */
    private void populateRooms() {
        LinearLayout roomsLinearLayout = rootView.findViewById(R.id.roomsLinearLayout);
        roomsLinearLayout.removeAllViews();
        for (int i = 0; i < rooms.size(); i++) {
            // Copied to a final local so each row's listener captures its own index.
            final int index = i;
            View cell = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_select_your_room_list_item, null);
            TextView roomNameTextView = cell.findViewById(R.id.roomNameTextView);
            roomNameTextView.setText(rooms.get(i).getName());
            RadioButton roomRadioButton = cell.findViewById(R.id.roomRadioButton);
            roomRadioButton.setChecked(false);
            RelativeLayout roomRelativeLayout = cell.findViewById(R.id.roomRelativeLayout);
            roomRelativeLayout.setOnClickListener(view -> onRoomSelected(index, view));
            roomsLinearLayout.addView(cell);
        }
    }

    /**
     * Sends the name of the room under the checked row to the controller.
     */
    private void saveRoomName() {
        DeviceGroup room = rooms.get(getSelectedRoomIndex());
        viewModel.enterWith(RoomNameController.RoomAction.SetRoomName, room.getName());
    }

    /**
     * Rooms are loaded here, before any view exists, so createView can build rows straight away.
     */
    public static BaseScreen newInstance(RoomNameController step) {
        FragmentSelectYourRoom instance = new FragmentSelectYourRoom();
        instance.viewModel = step;
        instance.loadRooms();
        return instance;
    }

    /**
     * Events are handled only when the superclass accepts them first.
     */
    @Override
    public boolean accept(Event2 event) {
        if (!super.accept(event))
            return false;
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case GROUP_CREATED_OR_REMOVED:
                    DeviceGroup group = (DeviceGroup) event.getParamOfType(DeviceGroup.class);
                    // The order matters: reload, then rebuild rows so row indices match the new
                    // list, then highlight the event's group, then save. If the group was removed,
                    // no row matches, nothing is checked, and the save falls back to the first
                    // room.
                    loadRooms();
                    populateRooms();
                    selectRoom(group);
                    saveRoomName();
                    return true;
            }
        }
        return false;
    }

    /**
     * Saves again before Forward so the controller has the checked row even when the user never
     * tapped one.
     */
    @Override
    public void onRightOptionClicked() {
        saveRoomName();
        viewModel.enter(RoomNameController.RoomAction.Forward);
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(RoomNameController.RoomAction.Back);
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_your_room, null);
        setupProductName();
        populateRooms();
        // Observing after the rows exist lets filterRooms highlight a row as soon as the LiveData
        // delivers a value.
        viewModel.getRoomName().observe(this, this::filterRooms);
        setupCreateNewButton();
        return rootView;
    }
}
