/*
 * Setup step for choosing or naming the room the device belongs to. The chosen name is kept in the
 * setup data and mirrored in a LiveData for the screens. On entry the step shows the select-room
 * screen when the current home needs an unassigned group, and the new-room screen otherwise.
 * CreateNewRoom switches to the new-room screen within the same step. Forward ensures a room group
 * of that name exists in the current home and then moves the flow on.
 */
package com.miraro.connected.setup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.NavigationController;

import java.util.Objects;

public class RoomNameController extends SetupFlow.SetupState<RoomNameController.RoomAction> {
	
	private final MutableLiveData<String> roomName = new MutableLiveData<>();
	/**
	 * Chooses which screen onStart builds. It is set on each entry and switched to true by
	 * CreateNewRoom.
	 */
	private boolean creatingNewRoom = false;
	
	public RoomNameController(SetupFlow owner) {
		super(owner, StateFlags.ROOM_NAME_FLAGS);
	}

	@Override
	protected void handleState(RoomAction state, Object param1, Object param2) {
		String name;
		Home home;
		
		switch (state) {
			case Back:
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			// Switches this step to the new-room screen: onStart rebuilds the screen with
			// creatingNewRoom set, and the navigation timers are reset first.
			case CreateNewRoom:
				creatingNewRoom = true;
				onStart();
				NavigationController nav = NavigationController.getInstance();
				nav.resetTimers();
				nav.showFragmentSlideForward(screen);
				break;
			case Forward:
				name = getSetupData().getRoomName();
				
				// A null or empty name makes Forward do nothing, so the step stays in place.
				if (name != null && name.length() >= 1) {
					home = DeviceRegistry.getInstance().getCurrentHome();

					// The group is created only when no room of that name exists, so picking an
					// existing room never makes a second one.
					if (home.findGroupByName(name, GroupType.Room) == null) {
						home.getOrCreateGroup(name, GroupType.Room);
					}
					owner.requestMove(SetupFlow.Direction.Forward);
				}
				break;
			case SetRoomName:
				// param1 is cast directly, so it must be a String or null.
				name = (String)param1;

				getSetupData().setRoomName(name);
				
				// Only post the value when it changed
				if (!Objects.equals(roomName.getValue(), name)) {
					roomName.postValue(name);
				}
				break;
		}
	}

	public LiveData<String> getRoomName() {
		return roomName;
	}

	@Override
	void onStart() {
		screen = creatingNewRoom ? FragmentNameYourRoom.newInstance(this) : FragmentSelectYourRoom.newInstance(this);
	}

	@Override
	boolean handleEnterState() {
		// For example, a home that needs an unassigned group gives false here, so the select-room
		// screen is built.
		creatingNewRoom = !DeviceRegistry.getInstance().getCurrentHome().needsUnassignedGroup();
		// Posted, so the screens see the stored name once the main thread applies it.
		roomName.postValue(getSetupData().getRoomName());
		return true;
	}

	enum RoomAction {
		SetRoomName,
		CreateNewRoom,
		Forward,
		Back
	}
}
