package com.miraro.connected.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.MathUtils;
import app.colors.DeviceCategory;
import app.events.AppEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.cyritro.ui.view.ValueSeekBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.NamedColor;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.product.FragmentQuickColorCreate;
import com.miraro.connected.product.FragmentQuickColorList;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.ViewColorSlider;

import java.util.ArrayList;

/**
 * View for choosing the color of night light devices.
 */
public class NightLightView extends LinearLayout implements Filter
{
    // ______________________________________________________________________________
    //  Constants
    // ______________________________________________________________________________

    private static final int SWATCH_COLUMN_COUNT = 6;

    // ______________________________________________________________________________
    //  Variables
    // ______________________________________________________________________________

    private float[] hsv = new float[3];
    /**
     * The group whose night-light members receive every color change. initViews reads the starting
     * color from the first night-light member, so the group needs at least one.
     */
    private final DeviceGroup group;
    /**
     * Backs the swatch grid, indexed by adapter position. An entry with a null name is drawn as
     * the add button. On QUICK_COLOR_LIST_CHANGED the whole list is replaced, not edited in place.
     */
    private ArrayList<NamedColor> quickColors;
    private final SwatchAdapter swatchAdapter;

    // ______________________________________________________________________________
    //  Constructors
    // ______________________________________________________________________________

    public NightLightView(Context context, DeviceGroup deviceGroup)
    {
        super(context);
        group = deviceGroup;
        // Loaded before initViews attaches the adapter, so the first bind already has data.
        quickColors = QuickColorStore.getInstance().getColorsWithNew();
        swatchAdapter = new SwatchAdapter();
        // Must run before initViews, because every setup step finds its views in this inflated
        // layout.
        inflate(context, R.layout.view_night_light_color, this);
        initViews();
    }

    // ______________________________________________________________________________
    //  Other Methods
    // ______________________________________________________________________________

    private float[] getHsv()
    {
        // Hands out a copy, so a new custom color keeps its value while the sliders go on writing
        // into hsv.
        float[] copy = new float[3];
        System.arraycopy(hsv, 0, copy, 0, 3);
        return copy;
    }

    /**
     * Selection rings are always refreshed. Devices are written only for user-driven changes, so
     * positioning a slider from code does not send the color back to the hardware.
     */
    private void applyToDevices(boolean isUserDriven)
    {
        updateSwatchRings();
        if (isUserDriven)
        {
            for (AbstractDevice device : group.getDevicesWith(DeviceCategory.NightLight))
            {
                device.getLightColorFeature().setHsv(hsv);
            }
        }
    }

    // Work with brightness seekbar
    private void setupBrightnessSlider()
    {
        ValueSeekBar seekBar = findViewById(R.id.brightnessSeekBar);
        // The listener is detached before setValue, so restoring the saved brightness fires no
        // callback and writes nothing to devices.
        seekBar.setOnSeekBarChangeListener((ValueSeekBar.ValueChangeListener) null);
        // Brightness is held as 0..1 and shown as 0..100, so 0.75 gives 75.
        seekBar.setValue(Math.round(hsv[2] * 100));
        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener()
        {
            @Override
            public void onProgressChanged2(int value, boolean isUserDriven)
            {
                // This is the reverse of the setValue scaling, kept to two decimals: 75 gives
                // 0.75. hsv is changed in place, which the other listeners and applyToDevices
                // read.
                hsv[2] = MathUtils.round(value / 100.0f, 2);
                updateCircleColor();
                updateSaturationCircle();
                applyToDevices(isUserDriven);
            }
        });
    }

    private void updateCircleColor()
    {
        ImageView imgView = findViewById(R.id.circleImageView);
        // Not attached to visual, return
        if (imgView == null)
        {
            return;
        }
        // HSVToColor takes hue in 0..360 and saturation and value in 0..1, which is the range
        // every slider writes.
        int color = Color.HSVToColor(hsv);
        imgView.setColorFilter(color);
    }

    // Work with edit button
    private void setupEditButton()
    {
        final TextView editButton = findViewById(R.id.editTextView);
        // show the edit button only if there are quick colors
        int numColors = QuickColorStore.getInstance().size();
        // Visibility follows the store's own count, not the size of quickColors.
        editButton.setVisibility(numColors > 0 ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(v ->
        {
            NavigationController.getInstance().showFragmentOverlap(FragmentQuickColorList.newInstance());
        });
    }

    private void setupFilterButton()
    {
        final ImageView filterButton = findViewById(R.id.filterImageView);
        filterButton.setOnClickListener(v ->
        {
            filterButton.setVisibility(View.GONE);
        });
    }

    // Work with quick colors
    private void setupQuickColors()
    {
        final RecyclerView rv = findViewById(R.id.quickColorsRecyclerView);
        GridLayoutManager grid = new GridLayoutManager(ActivityMain.getCurrentActivity(), SWATCH_COLUMN_COUNT, GridLayoutManager.VERTICAL, false);
        rv.setLayoutManager(grid);
        rv.setAdapter(swatchAdapter);
    }

    private void updateSwatchRings()
    {
        RecyclerView rv = findViewById(R.id.quickColorsRecyclerView);
        // for each view holder, check the color if we need to setVisibility() of the ring
        for (int i = 0; i < quickColors.size() - 1; i++)
        {
            NamedColor data = quickColors.get(i);
            // A swatch with no bound holder gives null and is skipped. Its ring is set again by
            // onBindViewHolder when it is bound.
            SwatchHolder holder = (SwatchHolder) rv.findViewHolderForAdapterPosition(i);
            if (holder != null)
            {
                holder.selectionRing.setVisibility(isSwatchMatching(data) ? VISIBLE : INVISIBLE);
            }
        }
    }

    private void updateSaturationCircle()
    {

        ImageView imgView = findViewById(R.id.rightSaturationCircleImageView);
        int color = Color.HSVToColor(hsv);
        imgView.setColorFilter(color);
    }

    /**
     * Replaces the array and rebuilds all three sliders with their listeners detached, so nothing
     * reaches the devices from here. The caller decides whether to apply.
     */
    private void setHsv(float[] hsv)
    {
        this.hsv = hsv;
        setupHueSlider();
        setupBrightnessSlider();
        setupSaturationSlider();
        updateCircleColor();
        updateSaturationCircle();
    }

    class SwatchAdapter extends RecyclerView.Adapter<SwatchHolder>
    {
        @Override
        public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_quick_color_swatch, null);
            return new SwatchHolder(view);
        }

        private void onSwatchClicked(NamedColor swatch, View v)
        {
            // setHsv moves the sliders silently, so the swatch color reaches the devices only
            // through this explicit applyToDevices(true).
            setHsv(swatch.getHsv());
            applyToDevices(true);
        }

        private void onAddClicked(View v)
        {
            // Passes a copy of the current color, so the new quick color keeps its value while the
            // sliders move.
            NamedColor quickColor = QuickColorStore.getInstance().createCustom(getHsv());
            NavigationController.getInstance().showFragmentOverlap(FragmentQuickColorCreate.newInstance(quickColor));
        }

        @Override
        public void onBindViewHolder(SwatchHolder holder, int position)
        {
            final NamedColor data = quickColors.get(position);
            int color = data.toColor();
            String name = data.getName();
            // A null name marks the add entry. Any named entry is a selectable swatch.
            boolean isCustomColor = name != null;

            if (isCustomColor)
            {
                // Established a click listener for each swatch
                holder.foregroundLayout.setOnClickListener(v ->
                {
                    onSwatchClicked(data, v);
                });

                holder.swatchImage.setImageResource(R.drawable.circle_white);
                holder.swatchImage.setColorFilter(color);
                holder.selectionRing.setVisibility(isSwatchMatching(data) ? VISIBLE : INVISIBLE);
            }
            else
            {
                // Establish click listener for the add button swatch
                holder.foregroundLayout.setOnClickListener(v ->
                {
                    onAddClicked(v);
                });
                holder.swatchImage.setImageResource(R.drawable.plus);
                holder.swatchImage.setColorFilter(AppUtils.getAppColor(R.color.white));
                // The add button always shows its ring, whatever the current color is.
                holder.selectionRing.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount()
        {
            // Reads the current list on every call. After quickColors is replaced,
            // notifyDataSetChanged is still needed so the grid rebinds.
            return quickColors.size();
        }
    }

    // ______________________________________________________________________________
    //  Helper Classes
    // ______________________________________________________________________________

    private class SwatchHolder extends RecyclerView.ViewHolder
    {
        private final RelativeLayout foregroundLayout;
        private final ImageView swatchImage;
        private final ImageView selectionRing;

        //  ______________________________________________________________________________
        //   Constructors
        //  ______________________________________________________________________________

        SwatchHolder(@NonNull View itemView)
        {
            super(itemView);
            foregroundLayout = itemView.findViewById(R.id.foregroundRelativeLayout);
            swatchImage = itemView.findViewById(R.id.swatchImageView);
            selectionRing = itemView.findViewById(R.id.selectionRingImageView);
        }
    }

    private void setupSaturationSlider()
    {
        ValueSeekBar seekBar = findViewById(R.id.saturationSeekBar);
        seekBar.setOnSeekBarChangeListener((ValueSeekBar.ValueChangeListener) null);
        seekBar.setValue(Math.round(hsv[1] * 100));
        seekBar.setOnSeekBarChangeListener(new ValueSeekBar.ValueChangeListener()
        {
            @Override
            public void onProgressChanged2(int value, boolean isUserDriven)
            {
                hsv[1] = MathUtils.round(value / 100.0f, 2);
                updateCircleColor();
                updateSaturationCircle();
                applyToDevices(isUserDriven);
            }
        });
    }

    // Work with affected products indicator
    private void setupAffectedProducts()
    {
        ViewAffectsProducts affectedProducts = findViewById(R.id.affectsProductsView);
        affectedProducts.updateAffectedProducts(group, DeviceCategory.NightLight);
    }

    private void setupHueSlider()
    {
        final ViewColorSlider slider = findViewById(R.id.viewColorSlider);
        slider.setOnScrollListener(null);
        // The slider takes a whole-number hue, but hsv keeps the fraction.
        slider.setHue((int) hsv[0]);
        slider.setContentDescription(hsv);
        slider.setOnScrollListener(new ViewColorSlider.HueScrollListener()
        {
            @Override
            public void onHueSettled(float hue)
            {
                // The description is refreshed only when the hue settles, not on every scroll
                // step.
                slider.setContentDescription(hsv);
            }

            @Override
            public void onHueScrolling(float hue)
            {
                // Hue scrolling is always treated as user-driven, so every scroll step writes to
                // the devices.
                hsv[0] = hue;
                updateCircleColor();
                updateSaturationCircle();
                applyToDevices(true);
            }
        });
    }

    /**
     * A swatch matches when hue is within 2 and saturation and value are within 0.01. For example,
     * swatch (120, 0.50, 0.80) matches current (121.5, 0.505, 0.80). Hue is compared as a plain
     * difference, so 359 against 1 differs by 358 and does not match.
     */
    private boolean isSwatchMatching(NamedColor data)
    {
        float[] refHsv = data.getHsv();
        float[] hsvRanges = new float[] {2, 0.01f, 0.01f};
        for (int i = 0; i < 3; i++)
        {
            float difference = Math.abs(refHsv[i] - hsv[i]);
            if (difference > hsvRanges[i])
            {
                return false;
            }
        }
        return true;
    }

    private void initViews()
    {
        // hsv must be set before the sliders are built, because each one reads it for its start
        // position.
        hsv = group.getDevicesWith(DeviceCategory.NightLight).get(0).getLightColorFeature().getHsv();
        setupAffectedProducts();
        setupHueSlider();
        setupBrightnessSlider();
        setupSaturationSlider();
        setupEditButton();
        setupQuickColors();
        setupFilterButton();
    }

    // ______________________________________________________________________________
    //  Event Handling
    // ______________________________________________________________________________

    @Override
    public boolean accept(Event2 event)
    {
        // Only QUICK_COLOR_LIST_CHANGED is handled. This returns false for every event.
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null)
        {
            switch (appEvent)
            {
                case QUICK_COLOR_LIST_CHANGED:
                    setupEditButton();
                    // The list is replaced before the notify, so the rebind reads the new entries
                    // and the new count.
                    quickColors = QuickColorStore.getInstance().getColorsWithNew();
                    swatchAdapter.notifyDataSetChanged();
                    break;
            }
        }
        return false;
    }

    // ______________________________________________________________________________
    //  Overridden Methods
    // ______________________________________________________________________________

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered only while attached, so a view that has left the screen gets no list updates.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }
}
