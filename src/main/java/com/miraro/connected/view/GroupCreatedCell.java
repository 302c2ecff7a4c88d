/*
 * Inflates a cell layout and fills its thumbnail and name from a device's live data. The
 * two-argument constructor stores the device before binding, since both bind methods read it; the
 * one-argument constructor leaves the cell unbound.
 */
package com.miraro.connected.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

public class GroupCreatedCell extends FrameLayout {
    
    private AbstractDevice device;
    
    public GroupCreatedCell(Context context) {
        super(context);
        inflateLayout();
    }
    
    public GroupCreatedCell(Context context, AbstractDevice device) {
        this(context);
        this.device = device;
        bindThumbnail();
        bindName();
    }
    
    private void inflateLayout() {
        inflate(getContext(), R.layout.fragment_group_created_cell, this);
    }
    
    public void bindName() {
        TextView tv = findViewById(R.id.nameTextView);
        // Reads the current LiveData value once, so a later rename is not shown unless bindName is
        // called again.
        tv.setText((CharSequence) device.getCustomNameLiveData().getValue());
    }
    
    public void bindThumbnail() {
        ImageView iv = findViewById(R.id.thumbnailImageView);
        if (device.hasCachedImage()) {
            AnalyticsLogger.trackViewShown(iv);
        }
        iv.setImageBitmap(device.getRectangleImageLiveData().getValue());
    }
    
}
