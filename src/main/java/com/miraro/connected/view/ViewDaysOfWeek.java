/*
 * A row of eight toggleable day buttons: "All" at index 0, then Monday to Sunday at 1 to 7. The
 * four id arrays and dayStates are parallel and share the same indexes, and setDayState writes one
 * entry and restyles that day. Touches go through onDayTouch: a press toggles the touched day, and
 * a drag toggles each other day it enters. The All entry is kept equal to whether days 1 to 7 are
 * all selected. Today is selected at construction, and the array itself is passed in and out by
 * the getter and setter.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.connected.R;
import com.miraro.connected.utilities.AppUtils;

import java.util.Calendar;
import java.util.stream.IntStream;

public class ViewDaysOfWeek extends RelativeLayout {
    
    public interface DaysChangeListener {
        void onDaysChanged();
    }
    
    /**
     * Container ids for each day; index 0 is the All button.
     */
    private final int[] dayLayoutIds;
    private final int[] dayImageIds;
    private final int[] dayTextIds;
    private final int[] dayLabelIds;
    /**
     * Shared directly with callers: getOnOffArray returns this array and setOnOffArray stores the
     * given one. An array passed in needs at least eight entries, because loops run over the id
     * arrays' length.
     */
    private boolean[] dayStates;
    /**
     * Set only by touches, not by initToday or setOnOffArray.
     */
    private boolean dirty = false;
    private DaysChangeListener callback = null;
    private RelativeLayout pressedLayout = null;
    
    //these are kept around to avoid object creation during events
    private final Rect hitRect = new Rect();
    private final int[] screenLocation = new int[2];
    
    public ViewDaysOfWeek(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        dayLayoutIds = new int[]{
                
                R.id.allRelativeLayout,
                R.id.mondayRelativeLayout,
                R.id.tuesdayRelativeLayout,
                R.id.wednesdayRelativeLayout,
                R.id.thursdayRelativeLayout,
                R.id.fridayRelativeLayout,
                R.id.saturdayRelativeLayout,
                R.id.sundayRelativeLayout
        };
        
        dayImageIds = new int[]{
                R.id.allImageView,
                R.id.mondayImageView,
                R.id.tuesdayImageView,
                R.id.wednesdayImageView,
                R.id.thursdayImageView,
                R.id.fridayImageView,
                R.id.saturdayImageView,
                R.id.sundayImageView
        };
        
        dayTextIds = new int[]{
                R.id.allTextView,
                R.id.mondayTextView,
                R.id.tuesdayTextView,
                R.id.wednesdayTextView,
                R.id.thursdayTextView,
                R.id.fridayTextView,
                R.id.saturdayTextView,
                R.id.sundayTextView
        };
        
        dayLabelIds = new int[]{
                R.string.all,
                R.string.monday,
                R.string.tuesday,
                R.string.wednesday,
                R.string.thursday,
                R.string.friday,
                R.string.saturday,
                R.string.sunday
        };
        
        dayStates = new boolean[]{
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        };
        
        initToday();
    }
    
    private boolean allDaysSelected() {
        // Starts at 1 so the All entry's own value is not counted.
        return IntStream.range(1, dayStates.length).allMatch(i -> dayStates[i]);
    }
    
    private void initToday() {
        inflate(getContext(), R.layout.view_days_of_week, this);
        
        // Update the currently selected day
        Calendar calendar = Calendar.getInstance();
        
        // Normalizes Sunday (index 0), to index 7
        int selectedIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        selectedIndex = selectedIndex == 0 ? 7 : selectedIndex;
        
        // Only today starts selected; All stays false.
        dayStates[selectedIndex] = true;
        
        refreshDays();
        
    }
    
    private boolean isPointInView(View v, int x, int y) {
        // Get the view's rectangle in screen coordinates
        v.getDrawingRect(hitRect);
        v.getLocationOnScreen(screenLocation);
        // The drawing rect is in local coordinates; shifting it by the screen location makes it
        // comparable with raw touch coordinates.
        hitRect.offset(screenLocation[0], screenLocation[1]);
        
        // Check if the hit rect contains the point
        return hitRect.contains(x, y);
    }
    
    private boolean onDayTouch(RelativeLayout layout, int index, View parentView, MotionEvent event) {
        // Raw screen coordinates let the drag be tested against the other day views, not just the
        // one that was pressed.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedLayout = layout;
                setDayState(index, !dayStates[index]);
                
                //handle "All" day press
                if (index == 0) {
                    // Copies All's new value to every day; for example, turning All on selects
                    // days 1 to 7.
                    IntStream.range(1, dayLayoutIds.length).forEach(i -> setDayState(i, dayStates[0]));
                } else {
                    //update the state of the "All" day.
                    setDayState(0, allDaysSelected());
                }
                // Marks a user change and notifies the callback. Days toggled by dragging notify
                // it too.
                dirty = true;
                
                if (callback != null) {
                    callback.onDaysChanged();
                }
                
                break;
            
            case MotionEvent.ACTION_UP:
                pressedLayout = null;
                break;
            
            case MotionEvent.ACTION_MOVE:
                
                for (int i = 0; i < dayLayoutIds.length; i++) {
                    layout = findViewById(dayLayoutIds[i]);
                    // Skips the day already toggled, so staying over one day does not flip it
                    // again on every move event.
                    if (layout == pressedLayout) {
                        continue;
                    }
                    
                    if (isPointInView(layout, x, y)) {
                        // Clears the ripple on the previously pressed day before the new one
                        // becomes pressed.
                        AppUtils.resetRipple(pressedLayout);
                        pressedLayout = layout;
                        setDayState(i, !dayStates[i]);
                        if (i == 0) {
                            for (int day = 1; day < dayLayoutIds.length; day++) {
                                setDayState(day, dayStates[0]);
                            }
                        } else {
                            setDayState(0, allDaysSelected());
                        }
                        if (callback != null) {
                            callback.onDaysChanged();
                        }
                    }
                }
                
                // Set on every move event, even when no day changed.
                dirty = true;
                
                break;
        }
        
        // Returning false leaves the event unconsumed, so the layout's own touch handling still
        // runs.
        return false;
    }
    
    private void setDayState(int index, boolean selected) {
        dayStates[index] = selected;
        
        RelativeLayout layout = findViewById(dayLayoutIds[index]);
        ImageView imageView = findViewById(dayImageIds[index]);
        TextView textView = findViewById(dayTextIds[index]);
        
        imageView.setVisibility(selected ? VISIBLE : GONE);
        textView.setTextColor(AppUtils.getColor(getContext(), selected ? R.color.white : R.color.gray));
        
        // The listener is reattached on every state change; the lambda captures this day's layout
        // and index, so each layout reports its own position.
        layout.setOnTouchListener((touchedView, event) -> onDayTouch(layout, index, touchedView, event));
        // Produces text such as "Monday: selected" from string resources.
        layout.setContentDescription(AppUtils.getContextString(getContext(), dayLabelIds[index]) + ": " + AppUtils.getContextString(getContext(), selected ? R.string.selected : R.string.unselected));
    }
    
    //updates the views to match the currently selected days.
    private void refreshDays() {
        IntStream.range(0, dayLayoutIds.length).forEach(i -> setDayState(i, dayStates[i]));
    }
    
    public boolean anyDaySelected() {
        // Every entry is checked, including All at index 0.
        for (boolean state : dayStates) {
            if (state) {
                return true;
            }
        }
        return false;
    }
    
    public boolean[] getOnOffArray() {
        return dayStates;
    }
    
    @Override
    public boolean isDirty() {
        return dirty;
    }
    
    public void setCallbackInterface(DaysChangeListener callback) {
        this.callback = callback;
    }
    
    public void setOnOffArray(boolean[] dayStates) {
        this.dayStates = dayStates;
        refreshDays();
    }
    
}
