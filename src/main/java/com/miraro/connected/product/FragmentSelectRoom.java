package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.events.HomeEvent;
import app.screen.BaseScreen;
import app.eventbus.Event2;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This screen lets the user add the product to an existing room group or create a new room group.
 */
public class FragmentSelectRoom extends BaseLifecycleFragment {

    // The device to add to a room
    private AbstractDevice device;
    // List of rooms in the home
    private List<DeviceGroup> rooms = new ArrayList<>();
    // The current home this user is in
    private Home home;

    /**
     * Gets the current selected room index
     *
     * @return - int value
     */
    private int getCheckedRoomIndex() {
        // Row i matches rooms.get(i), because showRooms adds one row per room in order. When no
        // button is checked, 0 is returned, so the first room is the fallback.
        LinearLayout linearLayout = rootView.findViewById(R.id.roomsLinearLayout);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View relativeLayout = linearLayout.getChildAt(i);
            RadioButton radioButton = relativeLayout.findViewById(R.id.roomRadioButton);
            if (radioButton.isChecked()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Loads the existing rooms for the current home.
     */
    private void loadRooms() {
        // Replaces rooms with a new list taken from the current home.
        home = DeviceRegistry.getInstance().getCurrentHome();
        rooms = home.groupsOfType(GroupType.Room);
    }

    // The on-click action for any room layout object.
    private void onRoomClicked(int position, View view) {
        // position is the row's index in rooms. The clicked view is not used.
        selectRoom(position);
    }

    /**
     * Sets the selected state for a given room in the list.
     *
     * @param index - The index to select
     */
    private void selectRoom(int index) {
        LinearLayout linearLayout = rootView.findViewById(R.id.roomsLinearLayout);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View relativeLayout = linearLayout.getChildAt(i);
            TextView roomNameTextView = relativeLayout.findViewById(R.id.roomNameTextView);
            RadioButton radioButton = relativeLayout.findViewById(R.id.roomRadioButton);
            // Each radio button sits in its own row layout, so checking one does not uncheck the
            // others. This loop keeps exactly one checked and colored.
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
     * Does a search to see if the {@link DeviceGroup} passed in is in the list of rooms. If so,
     * we'll select it. If not, nothing is selected.
     *
     * @param newGroup - The group to search for
     */
    private void selectRoomFor(DeviceGroup newGroup) {
        // Matching uses equals. When nothing matches, for example a null or removed group, the
        // current selection is left as it is.
        for (int i = 0; i < rooms.size(); i++) {
            DeviceGroup group = rooms.get(i);
            if (group.equals(newGroup)) {
                selectRoom(i);
                break;
            }
        }
    }

    /**
     * Binds the 'create new room' text view click action.
     */
    private void bindCreateNew() {
        TextView createNew = rootView.findViewById(R.id.createNewTextView);
        createNew.setOnClickListener((v) -> {
            // The new room comes back through GROUP_CREATED_OR_REMOVED, which reloads the rows and
            // selects it.
            NavigationController.getInstance().showFragmentOverlap(FragmentCreateNewRoom.newInstance());
        });
    }

    /**
     * Fills the rooms list layout and binds the click actions.
     */
    private void showRooms() {
        LinearLayout linearLayout = rootView.findViewById(R.id.roomsLinearLayout);
        linearLayout.removeAllViews();
        for (int i = 0; i < rooms.size(); i++) {
            DeviceGroup group = rooms.get(i);
            View view = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_select_your_room_list_item, null);
            TextView roomNameTextView = view.findViewById(R.id.roomNameTextView);
            roomNameTextView.setText(group.getName());
            RadioButton radioButton = view.findViewById(R.id.roomRadioButton);
            // Rows start unchecked. The selection is applied afterwards by selectRoom.
            radioButton.setChecked(false);
            // A final copy, so each click lambda captures its own row index.
            final int index = i;
            RelativeLayout relativeLayout = view.findViewById(R.id.roomRelativeLayout);
            relativeLayout.setOnClickListener((v) -> {
                this.onRoomClicked(index, v);
            });
            linearLayout.addView(view);
        }
    }

    /**
     * Observes the device's flag. If it becomes false, we leave this screen.
     */
    private void observeConnection() {
        device.getFlagLiveData().observe(this, (present) -> {
            if (present != null && !present) {
                NavigationController.getInstance().returnToHome();
            }
        });
    }

    /**
     * Builds and returns a new instance of the fragment.
     *
     * @param device The {@link AbstractDevice} to add to a room
     *
     * @return new instance of {@link FragmentSelectRoom}
     */
    public static BaseScreen newInstance(AbstractDevice device) {
        FragmentSelectRoom fragment = new FragmentSelectRoom();
        fragment.device = device;
        // Loaded here so that home and rooms are ready before createView calls
        // findGroupContaining.
        fragment.loadRooms();
        return fragment;
    }

    @Override
    public boolean accept(Event2 e) {
        // If this frag is detached, it no longer cares about anything
        if (isScreenDetached()) {
            return false;
        }
        AppEvent eventType = e.getEnumOfType(AppEvent.class);
        if (eventType != null) {
            switch (eventType) {
                case GROUP_CREATED_OR_REMOVED:
                    // The rows are rebuilt from a fresh room list, which drops the old selection
                    // before the event's group is selected. A removed group is not found, so
                    // nothing is selected.
                    DeviceGroup group = (DeviceGroup) e.getParamOfType(DeviceGroup.class);
                    loadRooms();
                    showRooms();
                    selectRoomFor(group);
                    // The only place in these screens where accept returns true.
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onRightOptionClicked() {
        // Uses the checked row's index. With nothing checked, the first room is used.
        if (rooms.isEmpty()) {
            return;
        }
        DeviceGroup group = rooms.get(getCheckedRoomIndex());
        group.addDevice(device);
        // Posts both the device and the chosen group after the device has been added.
        EventBus.getInstance().postWithArgs(HomeEvent.PRODUCT_ADDED_TO_ROOM, device, group);
        NavigationController.getInstance().popOverlapFragment();
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_room, null);
        observeConnection();
        showRooms();
        // Preselects the room that already contains the device. If none does, the selection stays
        // empty.
        DeviceGroup group = home.findGroupContaining(GroupType.Room, device);
        selectRoomFor(group);
        bindCreateNew();
        return rootView;
    }
}
