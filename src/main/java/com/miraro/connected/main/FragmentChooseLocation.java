/*
 * Asks the user to pick another room to receive all devices of a room that is being deleted.
 * newInstance stores that room and loads every other room of the current home; onCreateView builds
 * one radio cell per room and checks the first. The right option moves each device into the
 * checked room, removes the old room from the home, posts the matching events and navigates back.
 * A create button opens a new-room overlay, and the group event that follows rebuilds the list and
 * selects the new room.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.events.HomeEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.product.FragmentCreateNewRoom;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentChooseLocation extends BaseLifecycleFragment
{
    /**
     * Cell order in roomsLinearLayout follows this list, so a cell's child index is also its room
     * index; loadRooms and populateRoomList must run as a pair to keep the two aligned.
     */
    private List<DeviceGroup> 	rooms = new ArrayList<DeviceGroup>();
    private DeviceGroup 		room;

    /**
     * Returns the index of the first checked radio button, or 0 when none is checked, for example
     * after the list was rebuilt and the wanted group was not found.
     */
    private int getSelectedRoomIndex()
        {
        LinearLayout roomsLayout = (LinearLayout) rootView.findViewById(R.id.roomsLinearLayout);
        for (int index=0; index < roomsLayout.getChildCount(); index++)
            {
            // Grab the room cell radio button and check for selection
            View roomView = roomsLayout.getChildAt(index);
            RadioButton radio = (RadioButton) roomView.findViewById(R.id.roomRadioButton);
            if (radio.isChecked())
                {
                return index;
                }
            }
        return 0;
        }

    /**
     * Reloads the room groups and removes the edited room by equals, so the room being deleted is
     * not offered as a destination.
     */
    private void loadRooms()
        {
        // Load rooms from home manager
        rooms = DeviceRegistry.getInstance().getCurrentHome().groupsOfType(GroupType.Room);
        // Remove the room to edit from this list
        rooms.remove(room);
        }

    private void onRoomClicked(int index, View view)
        {
        // Update selection
        selectRoom(index);
        }
    
    /**
     * Checks only the cell at indexToSelect and colors its name purple, while every other cell is
     * unchecked and shown in white; an index outside the list unchecks all cells.
     */
    private void selectRoom(int indexToSelect)
        {
        // Grab the room layout
        LinearLayout roomsLayout = (LinearLayout) rootView.findViewById(R.id.roomsLinearLayout);
        
        // Scan rooms layout, and deselect all cells except for the cell to select
        for (int index=0; index < roomsLayout.getChildCount(); index++)
            {
            // Grab the room name, for setting text color
            View roomView = roomsLayout.getChildAt(index);
            TextView textRoomName = (TextView) roomView.findViewById(R.id.roomNameTextView);
            // Grab the room cell radio button and check for selection
            RadioButton radio = (RadioButton) roomView.findViewById(R.id.roomRadioButton);
            
            // For index to select, update selection
            if (index == indexToSelect)
                {
                textRoomName.setTextColor(AppUtils.getAppColor(R.color.purple));
                radio.setChecked(true);
                }
            else
                {
                textRoomName.setTextColor(AppUtils.getAppColor(R.color.white));
                radio.setChecked(false);
                }
            }        
        }

    /**
     * Finds grp by equals and selects its index; with no match, including a null group, the
     * selection is left as it is.
     */
    private void selectRoomFor(DeviceGroup grp)
        {
        for (int i=0; i < rooms.size(); i++)
            {
            DeviceGroup grpElem = rooms.get(i);
            if (grpElem.equals(grp))
                {
                selectRoom(i);
                break;
                }
            }
        }

    private void setupCreateButton()
        {
        TextView textCreate = (TextView) rootView.findViewById(R.id.createNewTextView);
        textCreate.setOnClickListener(new View.OnClickListener() 
            {
            @Override
            public void onClick(View view)
                {
                NavigationController navigation = NavigationController.getInstance();
                navigation.showFragmentOverlap(FragmentCreateNewRoom.newInstance());
                }
            });
        }

    private void populateRoomList()
        {
        // Clear list
        LinearLayout roomsLayout = (LinearLayout) rootView.findViewById(R.id.roomsLinearLayout);
        roomsLayout.removeAllViews();
        
        // Append each room to the layout
        for (int index=0; index < rooms.size(); index++)
            {
            // Set up the room cell
            View cell = LayoutInflater.from(getContext()).inflate(R.layout.fragment_select_your_room_list_item, null);
            
            // Set name
            TextView roomName = (TextView) cell.findViewById(R.id.roomNameTextView);
            roomName.setText(rooms.get(index).getName());
            
            // Set unchecked radio button
            RadioButton cellRadio = (RadioButton) cell.findViewById(R.id.roomRadioButton);
            cellRadio.setChecked(false);
            
            // Set up click listener
            RelativeLayout cellLayout = (RelativeLayout) cell.findViewById(R.id.roomRelativeLayout);
            // The index is copied into a final local for the listener, which ties each cell to its
            // position in rooms.
            final int roomIndex = index;
            cellLayout.setOnClickListener(new View.OnClickListener() 
                {
                @Override
                public void onClick(View view)
                    {
                    onRoomClicked(roomIndex, view);
                    }
                });
            
            // Add created view to layout
            roomsLayout.addView(cell);
            }
        }

    public static BaseScreen newInstance(DeviceGroup room)
        {
        FragmentChooseLocation fragment = new FragmentChooseLocation();
        fragment.room = room;
        // Rooms are loaded at construction, so the list reflects the home at that moment until a
        // group event reloads it.
        fragment.loadRooms();
        return fragment;
        }

    @Override
    public boolean accept(Event2 event)
        {
        // A detached fragment ignores events and so does not look up views it no longer shows.
        if (this.isDetached())
            {
            return false;
            }

        // Handle app event
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
            {
            switch (appEvent)
                {
                case GROUP_CREATED_OR_REMOVED:
                    // After the rebuild every cell is unchecked, so the created group becomes the
                    // selection only if it is found in the reloaded list; this event returns true,
                    // all others false.
                    DeviceGroup group = (DeviceGroup) event.getParamOfType(DeviceGroup.class);
                    // Refresh the room list
                    loadRooms();
                    populateRoomList();
                    selectRoomFor(group);
                    return true;
            }
        }
        return false;
        }

    @Override
    public void onRightOptionClicked()
        {
        List<AbstractDevice> devices = room.getDevices();
        // Falls back to index 0 when nothing is checked, so the first listed room is the default
        // destination.
        int roomIndex = getSelectedRoomIndex();
        DeviceGroup selectedRoom = rooms.get(roomIndex);
        // Each device is added to the destination and announced before the old room is removed and
        // ROOM_DELETED is posted.
        for (AbstractDevice device : devices) 
            {
            selectedRoom.addDevice(device);
            EventBus.getInstance().postWithArgs(HomeEvent.PRODUCT_ADDED_TO_ROOM, device, selectedRoom);
            }
        DeviceRegistry.getInstance().getCurrentHome().removeGroup(room);
        EventBus.getInstance().postKey(HomeEvent.ROOM_DELETED);
        // When FragmentEditHome is in the back stack, navigation pops back to it. Otherwise the
        // user returns home.
        if (!NavigationController.getInstance().popIfPresent(FragmentEditHome.class.getName())) 
            {
            NavigationController.getInstance().returnToHome();           
            }
        }

    @Override
    public boolean onBackPressed()
        {
        NavigationController navigation = NavigationController.getInstance();
        navigation.popOverlapFragment();
        return true;
        }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_choose_location, null);
        populateRoomList();
        // Preselects the first room, so a destination is set even if the user taps nothing.
        selectRoom(0);
        setupCreateButton();
        return rootView;
    }
}
