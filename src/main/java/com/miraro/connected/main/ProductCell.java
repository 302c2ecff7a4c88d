package com.miraro.connected.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.utilities.AppUtils;

/**
 * This is the product cell used to display a product
 */
public class ProductCell extends LinearLayout
{
    // ______________________________________________________________________________
    //  Constants
    // ______________________________________________________________________________

    public enum CellStyle
    {
        /**
         * Default shows the product's room under its name.
         */
        Default,
        /**
         * Rewac shows the product's Wi-Fi SSID in place of the room.
         */
        Rewac;
    }

    // ______________________________________________________________________________
    //  Variables
    // ______________________________________________________________________________

    @Nullable
    private AbstractDevice product;
    private boolean selected;
    @NonNull
    private CellStyle style = CellStyle.Default;
    /**
     * Lifecycle owner for every LiveData observer this cell registers.
     */
    private BaseLifecycleFragment owner;
    private final List<Runnable> observerRemovals = new ArrayList<>();

    // ______________________________________________________________________________
    //  Constructors
    // ______________________________________________________________________________

    public ProductCell(Context context, BaseLifecycleFragment owner)
    {
        this(context, CellStyle.Default, owner);
    }

    // ______________________________________________________________________________
    //  Other Method
    // ______________________________________________________________________________

    public void bind(AbstractDevice product, boolean selected)
    {
        // Every binding reads product, so bind must come before anything that refreshes the views.
        this.product = product;
        this.selected = selected;
        refreshViews();
    }

    @Override
    public void setSelected(boolean selected)
    {
        // Does not call super; only updates this cell's own selection state.
        this.selected = selected;
        // Each refresh runs every binding again, including the LiveData observe calls.
        refreshViews();
    }

    // Product text
    private void bindRoomName(TextView textView, Boolean animated)
    {
        // When the product has no room group, the text is left as it was.
        DeviceGroup group = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, product);
        if (group != null)
        {
            textView.setText(group.getName());
        }
    }

    private void updateContentDescription()
    {
        String name = product.getCustomNameLiveData().getValue();
        DeviceGroup group = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, product);
        String room = group != null ? group.getName() : "";
        // Builds "name room: Selected" or "name room: Unselected" from the current custom name and
        // room.
        setContentDescription(name + " " + room + ": " + (selected ? AppUtils.getAppString(R.string.selected) : AppUtils.getAppString(R.string.unselected)));
    }

    private void updateFilterVisibility()
    {
        final ImageView filterButton = findViewById(R.id.filterImageView);
        // INVISIBLE keeps the filter's layout space, so the cell does not shift. The ring shows
        // exactly when the filter is hidden.
        filterButton.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
    }

    private void bindGroupName()
    {

        TextView textView = findViewById(R.id.groupTextView);
        // Product text
        if (style == CellStyle.Rewac)
        {
            textView.setText(product.getWifiNetworkSsid());
        }
        else
        {
            // The observed value goes in as the animated argument. The room text is read again
            // from the current home on each change.
            observe(DeviceRegistry.getInstance().getCurrentHome().getChanged(), changed ->
            {
                bindRoomName(textView, changed);
            });
        }
    }

    private void bindIcon()
    {
        ImageView imageView = findViewById(R.id.iconImageView);
        // Observers follow owner's lifecycle, so they stop when the owning fragment is destroyed.
        observe(product.getRectangleImageLiveData(), imageView::setImageBitmap);
    }

    private void bindName()
    {
        TextView textView = findViewById(R.id.nameTextView);
        observe(product.getCustomNameLiveData(), textView::setText);
    }

    private void updateRingVisibility()
    {
        final ImageView ring = findViewById(R.id.ringImageView);
        ring.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    private <T> void observe(LiveData<T> data, Observer<T> observer)
    {
        data.observe(owner, observer);
        observerRemovals.add(() -> data.removeObserver(observer));
    }

    private void refreshViews()
    {
        for (Runnable removal : observerRemovals)
        {
            removal.run();
        }
        observerRemovals.clear();
        bindIcon();
        bindName();
        bindGroupName();
        updateRingVisibility();
        updateFilterVisibility();
        updateContentDescription();
    }

    /**
     * Constructor with style parameter
     * @param context The context to use.
     * @param style The style of this cell.
     */
    public ProductCell(Context context, @NonNull CellStyle style, BaseLifecycleFragment owner)
    {
        super(context);
        // style and owner are set before inflating, and the bindings read them later.
        this.style = style;
        this.owner = owner;
        inflate(context, R.layout.view_product_cell, this);
    }
}
