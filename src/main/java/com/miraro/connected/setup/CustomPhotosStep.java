/*
 * Offers to load custom photos from the service selected in PhotoSyncManager, and is entered only
 * when that manager reports a service. Choosing to load starts a login for the selected provider.
 * The PHOTO_SYNC_LOGGED_IN_OR_OUT event then moves the flow forward whether the login succeeded or
 * not. Declining moves forward at once, and Back moves backward.
 */
package com.miraro.connected.setup;

import app.colors.CloudProvider;
import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.sync.PhotoSyncManager;

/**
 * Setup step that asks whether to load custom photos
 * from the selected photo sync service.
 */
public class CustomPhotosStep extends SetupFlow.SetupState<CustomPhotosStep.PhotoAction>
{

    enum PhotoAction
    {
        LoadCustomPhotos,
        DoNotLoadCustomPhotos,
        Back
    }


    public CustomPhotosStep(SetupFlow setupFlow)
    {
        super(setupFlow, StateFlags.DEFAULT);
    }


    private CloudProvider getSelectedServiceType()
    {
        return PhotoSyncManager.getInstance().getSelectedServiceType();
    }


    @Override
    protected void handleState(PhotoAction action, Object actionData, Object src)
    {
        switch (action)
        {
            case LoadCustomPhotos:
                // No move is requested here; the flow advances only when consumesEvent later sees
                // the login event.
                CloudProvider cloudProvider = getSelectedServiceType();

                PhotoSyncManager.getInstance().startLogin(cloudProvider);
                break;

            case DoNotLoadCustomPhotos:
                owner.requestMove(SetupFlow.Direction.Forward);
                break;

            case Back:
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
        }
    }


    @Override
    void onStart()
    {
        screen = new FragmentPhotoSyncLoadCustomPhotos(this);
    }


    @Override
    boolean handleEnterState()
    {
        return PhotoSyncManager.getInstance().hasService();
    }


    @Override
    public boolean consumesEvent(Event2 busEvent)
    {
        AppEvent appEvent = busEvent.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case PHOTO_SYNC_LOGGED_IN_OR_OUT:
                    // Always advance.
                    owner.requestMove(SetupFlow.Direction.Forward);
                    break;
            }
        }
        // The event is not reported as consumed, even after the move has been requested.
        return false;
    }
}
