/*
 * Setup screen for location access. It is entered when either the location permission or the
 * location service is missing, and the allow button works through whatever is still needed.
 * checkLocationState is shared by the button and by app events, so the flow moves forward once the
 * permission is granted and the service is on.
 */
package com.miraro.connected.setup;

import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.PermissionHelper;

public class LocationPermissionStep extends SetupFlow.SetupState<LocationPermissionStep.LocationEvent> {
	enum LocationEvent {
		AllowDeviceLocation,
		Back
	}

	public LocationPermissionStep(SetupFlow flow) {
		super(flow, StateFlags.ALLOW_PERMISSION);
	}

	private void advanceForward() {
		owner.requestMove(SetupFlow.Direction.Forward);
	}

	/**
	 * Checks in a fixed order: request the permission first, then open settings for the service,
	 * and advance only once both are in place. One call handles at most one missing item; the next
	 * check comes from a change event or another tap.
	 */
	private void checkLocationState() {
		if (!PermissionHelper.getInstance().isLocationGranted()) {
			PermissionHelper.getInstance().requestLocationPermissionForVersion();
		} else if (!PermissionHelper.getInstance().isLocationServiceEnabled()) {
			PermissionHelper.getInstance().openLocationSettings();
		} else {
			owner.execIfCurrent(this, () -> {
				advanceForward();
			});
		}
	}

	@Override
	protected void handleState(LocationEvent event, Object parm1, Object parm2) {
		switch (event) {
			case AllowDeviceLocation: {
				checkLocationState();
				break;
			}
			case Back: {
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			}
		}
	}

	@Override
	protected boolean consumesEvent(Event2 event) {
		AppEvent appEvent;
		if ((appEvent = event.getEnumOfType(AppEvent.class)) != null) {
			switch (appEvent) {
				// Re-checks only when the change made something available. A revoked permission or
				// a disabled service is ignored here.
				case LOCATION_PERMISSION_CHANGED: {
					if (PermissionHelper.getInstance().isLocationGranted()) {
						checkLocationState();
					}
					break;
				}
				case LOCATION_SERVICES_CHANGED: {
					if (PermissionHelper.getInstance().isLocationServiceEnabled()) {
						checkLocationState();
					}
					break;
				}
			}
		}
		return false;
	}


	@Override
	void onStart() {
		screen = new FragmentSetupGeneric<>(this, R.layout.fragment_allow_device_location, null,
			LocationEvent.Back, R.id.allowTextView, LocationEvent.AllowDeviceLocation);
	}

	@Override
	boolean handleEnterState() {
		if (!PermissionHelper.getInstance().isLocationGranted() || !PermissionHelper.getInstance().isLocationServiceEnabled()) {
			return true;
		}

		return false;
	}
}
