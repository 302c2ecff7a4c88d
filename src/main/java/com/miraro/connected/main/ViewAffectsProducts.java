/*
 * Shows which devices of a group match a category. If every device matches, it shows a single
 * all-products text; otherwise it shows one cell per matching device, built from each device's
 * current icon and custom name. Each call rebuilds the cells from scratch.
 */
package com.miraro.connected.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.colors.DeviceCategory;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.AbstractDevice;

import java.util.List;

public class ViewAffectsProducts extends LinearLayout
{
    public ViewAffectsProducts(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewAffectsProducts(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.view_affects_products, this);
    }

    public void updateAffectedProducts(DeviceGroup deviceGroup, DeviceCategory category)
    {
        List<AbstractDevice> allDevices = deviceGroup.getDevices();
        List<AbstractDevice> devices = deviceGroup.getDevicesWith(category);
        // Only the counts are compared: a group of 4 devices with 4 matches shows the all-products
        // text, while 4 devices with 2 matches shows two cells.
        boolean displayAll = allDevices.size() == devices.size();
        TextView allProductsTextView = findViewById(R.id.allProductsTextView);
        allProductsTextView.setVisibility(displayAll ? View.VISIBLE : View.GONE);
        RelativeLayout affectsProductsRelativeLayout = findViewById(R.id.affectsProductsRelativeLayout);
        affectsProductsRelativeLayout.setVisibility(displayAll ? View.GONE : View.VISIBLE);
        // Clearing first keeps repeated updates from stacking cells; cells are still built when
        // displayAll is true, but their container is hidden.
        affectsProductsRelativeLayout.removeAllViews();
        for (int i = 0; i < devices.size(); i++)
        {
            // getValue reads the LiveData value at this moment, which can be null if none has been
            // set; later changes appear only on the next update call.
            Bitmap icon = devices.get(i).getRectangleImageLiveData().getValue();
            // The index i becomes the cell's indent level, so each later cell gets a larger right
            // margin: i = 2 gives 30 dp.
            ViewAffectsProductsCell viewAffectsProductsCell = new ViewAffectsProductsCell(
                   getContext(), icon,i, devices.get(i).getCustomNameLiveData().getValue());
            affectsProductsRelativeLayout.addView(viewAffectsProductsCell);
        }
    }
}
