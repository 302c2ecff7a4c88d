/*
 * A two-button selector with three states: On, Off and Empty, meaning neither is selected. A click
 * on either button goes through handleButtonPress, which moves buttonState. updateViews then
 * restyles both buttons, sets the product images and writes accessibility descriptions, and the
 * listener receives the new state. setButtonState changes the state without notifying the
 * listener, and setButtonImageType chooses the product category both images show. getButtonState
 * returns null until a state is set or a button is pressed.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.colors.DeviceCategory;
import app.colors.GroupState;

import com.miraro.connected.R;
import com.miraro.connected.main.ViewProductType;

public class OnOffView extends LinearLayout {
    
    public enum ButtonState {
        On,
        Off,
        Empty
    }
    
    public enum DeviceType {
        Light,
        Switch,
        Outlet,
        Nightlight,
        Fan
    }
    
    /**
     * Identifies the clicked button inside the view; outside code changes state only through
     * setButtonState.
     */
    private enum ButtonPress {
        OnButton,
        OffButton
    }
    
    private ButtonState buttonState;
    @Nullable
    private OnStateListener listener;
    private DeviceType imageType;
    
    public OnOffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.on_off_cell, this, true);
        
        init(attrs);
    }
    
    /**
     * Pressing the selected button clears the state to Empty, and pressing the other button, or
     * either one from Empty or null, selects it. For example, from On the Off button gives Off,
     * and pressing Off again gives Empty.
     */
    private void handleButtonPress(ButtonPress buttonPress) {
        if (buttonPress == ButtonPress.OnButton) {
            if (buttonState == ButtonState.On) {
                buttonState = ButtonState.Empty;
            } else if (buttonState == ButtonState.Off) {
                buttonState = ButtonState.On;
            } else {
                buttonState = ButtonState.On;
            }
        } else if (buttonPress == ButtonPress.OffButton) {
            if (buttonState == ButtonState.On) {
                buttonState = ButtonState.Off;
            } else if (buttonState == ButtonState.Off) {
                buttonState = ButtonState.Empty;
            } else {
                buttonState = ButtonState.Off;
            }
        }
        
        updateViews();
    }
    
    private void init(AttributeSet attrs) {
        listener = null;
        LinearLayout onButton = findViewById(R.id.onLinearLayout);
        onButton.setOnClickListener(this::onOnButtonClick);
        LinearLayout offButton = findViewById(R.id.offLinearLayout);
        offButton.setOnClickListener(this::onOffButtonClick);
        // Layouts skip onDraw by default; this turns drawing back on for the view.
        setWillNotDraw(false);
    }
    
    private void onOnButtonClick(View v) {
        handleButtonPress(ButtonPress.OnButton);
        // Runs after the state change, so the listener sees the new value; the listener is called
        // without a check, so setListener must come before any click.
        listener.onStateChanged(buttonState);
    }
    
    private void onOffButtonClick(View v) {
        handleButtonPress(ButtonPress.OffButton);
        // Same order as the on button: update the state first, then notify.
        listener.onStateChanged(buttonState);
    }
    
    private void updateViews() {
        String onDescription = null;
        String offDescription = null;
        LinearLayout onLayout = findViewById(R.id.onLinearLayout);
        LinearLayout offLayout = findViewById(R.id.offLinearLayout);
        ViewProductType onProduct = findViewById(R.id.onViewProductType);
        ViewProductType offProduct = findViewById(R.id.offViewProductType);
        
        switch (buttonState) {
            case On:
                onLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
                offLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                onProduct.setOnAnimated(true, false);
                onDescription = getContext().getString(R.string.selected);
                offDescription = getContext().getString(R.string.unselected);
                break;
            case Off:
                offLayout.setBackgroundResource(R.drawable.rectangle_purple_bevelled_outline_no_ripple);
                onLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                onProduct.setOnAnimated(false, false);
                // Only the Off case sets the off image's state; the On and Empty cases leave it as
                // it was.
                offProduct.setProductState(GroupState.MIXED);
                onDescription = getContext().getString(R.string.unselected);
                offDescription = getContext().getString(R.string.selected);
                break;
            case Empty:
                onLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                offLayout.setBackgroundResource(R.drawable.rectangle_dark_gray_bevelled_outline_no_ripple);
                onProduct.setOnAnimated(false, false);
                onDescription = getContext().getString(R.string.unselected);
                offDescription = getContext().getString(R.string.unselected);
                break;
            default:
                break;
        }
        
        // Produces text such as "On: selected" from string resources, so it follows the device
        // locale.
        onLayout.setContentDescription(getContext().getString(R.string.on) + ": " + onDescription);
        offLayout.setContentDescription(getContext().getString(R.string.off) + ": " + offDescription);
    }
    
    public ButtonState getButtonState() {
        return buttonState;
    }
    
    public void setButtonImageType(DeviceType buttonImage) {
        imageType = buttonImage;
        ViewProductType onProduct = findViewById(R.id.onViewProductType);
        ViewProductType offProduct = findViewById(R.id.offViewProductType);
        
        // Outlet and Switch both use the Other category; Switch also fades the on image's outline
        // to alpha 0.
        switch (imageType) {
            case Light:
                onProduct.setProductCategory(DeviceCategory.Light);
                offProduct.setProductCategory(DeviceCategory.Light);
                break;
            case Nightlight:
                onProduct.setProductCategory(DeviceCategory.NightLight);
                offProduct.setProductCategory(DeviceCategory.NightLight);
                break;
            case Fan:
                onProduct.setProductCategory(DeviceCategory.FanSwitch);
                offProduct.setProductCategory(DeviceCategory.FanSwitch);
                break;
            case Outlet:
                onProduct.setProductCategory(DeviceCategory.Other);
                offProduct.setProductCategory(DeviceCategory.Other);
                break;
            case Switch:
                onProduct.setProductCategory(DeviceCategory.Other);
                offProduct.setProductCategory(DeviceCategory.Other);
                onProduct.animateOutlineAlpha(0, true);
                break;
        }
    }
    
    /**
     * Updates the state set from code without calling the listener, so such changes are not
     * reported back as user changes.
     */
    public void setButtonState(ButtonState buttonState) {
        this.buttonState = buttonState;
        updateViews();
    }
    
    public void setListener(OnStateListener listener) {
        this.listener = listener;
    }
    
    public interface OnStateListener {
        void onStateChanged(ButtonState buttonState);
    }
    
}
