/*
 * Dashboard header for a room, held as a DeviceGroup. setRoom stores the room and shows its name,
 * and tapping the name opens the room editor as an overlapping fragment keyed by the room's uuid.
 */
package app.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.main.FragmentEditRoom;
import com.miraro.connected.main.NavigationController;

public class RoomView extends RelativeLayout implements Filter
{


    /**
     * Set by setRoom; openEditRoom reads it on each tap, so a later setRoom changes which room
     * opens.
     */
    private DeviceGroup room;


    public RoomView(Context context)
    {
        super(context);
        inflate(context, R.layout.view_dashboard_room, this);
    }


    private void openEditRoom(View listItemView)
    {
        NavigationController.getInstance().showFragmentOverlap(FragmentEditRoom.newInstance(room.getUuid()));
    }


    private void bindName()
    {
        TextView nameTextView = findViewById(R.id.roomNameTextView);
        nameTextView.setText(room.getName());
        nameTextView.setOnClickListener(this::openEditRoom);
    }


    public void setRoom(DeviceGroup room)
    {
        this.room = room;
        bindName();
    }


    @Override
    public boolean accept(Event2 event)
    {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent != null)
        {
            switch (appEvent)
            {

            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered with the event bus only while attached to a window, and unregistered again on
        // detach.
        EventBus.getInstance().register(this);
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }

}
