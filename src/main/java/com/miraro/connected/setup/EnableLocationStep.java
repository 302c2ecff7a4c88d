/*
 * Guides the user through granting the location permission and turning on location services during
 * setup. The single forward action works as a ladder: it first requests the permission, then opens
 * the system location settings, and moves forward only once both are in place. The prompt and the
 * settings screen answer asynchronously, so consumesEvent re-checks both conditions on permission,
 * service and update events. It advances as soon as both hold, without the user tapping again.
 */
package com.miraro.connected.setup;

import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.PermissionHelper;

public class EnableLocationStep extends SetupFlow.SetupState<EnableLocationStep.LocationAction>
{

    public enum LocationAction
    {
        EnableOrForward,
        Back
    }


    public EnableLocationStep(SetupFlow setupFlow)
    {
        super(setupFlow, StateFlags.DEFAULT);
    }


    @Override
    protected void handleState(LocationAction action, Object actionData, Object src)
    {
        switch (action)
        {
            case EnableOrForward:
                // if the location permission is not granted, then try to request
                // permission
                if (!PermissionHelper.getInstance().isLocationGranted())
                {
                    PermissionHelper.getInstance().requestLocationPermissionForVersion();
                }
                else if (!PermissionHelper.getInstance().isLocationServiceEnabled())
                {
                    // --if location services are disabled, then open the location
                    // settings
                    PermissionHelper.getInstance().openLocationSettings();
                }
                else
                {
                    // --if everything is enabled, move forward
                    owner.requestMove(SetupFlow.Direction.Forward);
                }
                break;

            case Back:
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
        }
    }


    @Override
    void onStart()
    {
        // The generic fragment gets the layout, Back as its back action, and EnableOrForward as
        // the action of the enable-location text view.
        screen = new FragmentSetupGeneric<>(this,
                                            R.layout.fragment_enable_location_services,
                                            null,
                                            LocationAction.Back,
                                            R.id.enableLocationServicesTextView,
                                            LocationAction.EnableOrForward);
    }


    @Override
    boolean handleEnterState()
    {
        // The step is needed when either the permission is missing or location services are off;
        // the result is false only when both are already in place.
        if (!PermissionHelper.getInstance().isLocationGranted())
        {
            return true;
        }
        return !PermissionHelper.getInstance().isLocationServiceEnabled();
    }


    @Override
    public boolean consumesEvent(Event2 busEvent)
    {
        AppEvent appEvent = busEvent.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case LOCATION_SERVICES_CHANGED:
                case LOCATION_PERMISSION_CHANGED:
                // ON_UPDATE_EVENT is included so both conditions are also re-checked on each
                // update event, not only on the two dedicated change events.
                case ON_UPDATE_EVENT:
                    if (PermissionHelper.getInstance().isLocationGranted() &&
                            PermissionHelper.getInstance().isLocationServiceEnabled())
                    {
                        owner.requestMove(SetupFlow.Direction.Forward);
                    }
                    break;
            }
        }
        return false;
    }
}
