/*
 * Lets the user pick a device's night-light color with the color picker it inherits and with a
 * grid of quick-color swatches. onCreateView loads the device's HSV, tints the product's LED image
 * with it and fills the grid from QuickColorStore. User picks go through onColorChanged(true),
 * which redraws and writes the color to the device. Device updates arriving in accept go through
 * onColorChanged(false), which only redraws. The swatch adapter reads the fragment's quickColors
 * list, so replacing that list and notifying the adapter refreshes the grid.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.NamedColor;
import com.miraro.connected.device.QuickColorStore;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.ViewColorSlider;
import app.analytics.AnalyticsLogger;
import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;

import java.util.ArrayList;

//======================================================================================================================
// FragmentNightLight
//======================================================================================================================

/**
 * Fragment for controlling the night light of a device.
 *
 */
public class FragmentNightLight extends FragmentColorPicker
{

//----------------------------------------------------------------------------------------------------------------------
// Fields
//----------------------------------------------------------------------------------------------------------------------

    private AbstractDevice device;
    /**
     * Swatches in grid order. An entry with a null name is the "add" tile rather than a color.
     */
    private ArrayList<NamedColor> quickColors;
    /**
     * Created in onCreateView before setupQuickColorList attaches it to the grid.
     */
    private QuickColorAdapter quickColorAdapter;


//----------------------------------------------------------------------------------------------------------------------
// Methods
//----------------------------------------------------------------------------------------------------------------------

    private void bindEditButton()
    {
        TextView editTextView = rootView.findViewById(R.id.editTextView);
        // The edit link appears only when the store holds at least one color. It is rechecked
        // whenever the quick-color list changes.
        editTextView.setVisibility(QuickColorStore.getInstance().size() > 0? View.VISIBLE : View.GONE);
        editTextView.setOnClickListener(view ->
                NavigationController.getInstance().showFragmentOverlap(FragmentQuickColorList.newInstance())
        );
    }

    private void bindProductImages()
    {
        ImageView productImage = rootView.findViewById(R.id.productImageView);
        if(device.isApex()){
            // Only Apex devices report the product image to AnalyticsLogger as shown.
            AnalyticsLogger.trackViewShown(productImage);
        }
        // The product image comes from getModel() too. The LED overlay comes from getModel() and is
        // tinted with the current color.
        productImage.setImageResource(device.getModel().getColorPickerImageRes());

        ImageView productLEDImage = rootView.findViewById(R.id.productLEDImageView);
        productLEDImage.setImageResource(device.getModel().getColorPickerLedImageRes());
        // The LED overlay is re-tinted on each call, so onColorChanged can call this method to
        // follow every color change.
        productLEDImage.setColorFilter(getColor());
    }


    private void setupQuickColorList()
    {
        //@formatter:off
        RecyclerView recycler = rootView.findViewById(R.id.quickColorsRecyclerView);
        // Six swatches per row, laid out vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(ActivityMain.getCurrentActivity(), 6, GridLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(quickColorAdapter);
        //@formatter:on
    }

    /**
     * Updates the selection ring only on swatch views currently attached. Swatches bound later
     * compute the same state in onBindViewHolder.
     */
    private void updateSwatchSelection()
    {
        RecyclerView recycler = rootView.findViewById(R.id.quickColorsRecyclerView);
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            SwatchViewHolder swatchHolder = (SwatchViewHolder) recycler.getChildViewHolder(recycler.getChildAt(i));
            int position = swatchHolder.getAdapterPosition();
            // A view whose adapter position is NO_POSITION is skipped, as is the add tile with its
            // null name, which keeps its ring.
            NamedColor namedColor = position != RecyclerView.NO_POSITION? quickColors.get(position) : null;
            if(namedColor != null && namedColor.getName() != null)
            {
                boolean isSelectedColor = isColorSelected(namedColor);
                swatchHolder.selectionRing.setVisibility(isSelectedColor? View.VISIBLE : View.INVISIBLE);
            }

        }
    }

    /**
     * Compares each of the three HSV components with its own tolerance: 2 for hue and 0.01 for
     * saturation and value. For example, hue 120 against 121.5 differs by 1.5 and passes, but
     * saturation 0.50 against 0.52 differs by 0.02 and fails.
     */
    private boolean isColorSelected(NamedColor namedColor)
    {
        float[] namedColorHsv = namedColor.getHsv();
        float[] tolerance = new float[]{2.0f, 0.01f, 0.01f};
        for (int c = 0; c < 3; c++)
        {
            // hsv is the picker's current color inherited from FragmentColorPicker.
            float difference = Math.abs(namedColorHsv[c] - hsv[c]);
            if (difference > tolerance[c])
                return false;
        }
        return true;
    }


//--------------------------------------------------------------------------------------------------
// Public methods
//--------------------------------------------------------------------------------------------------

    public static FragmentNightLight newInstance(AbstractDevice product)
    {
        // The device is kept only in a field, so the fragment has to be created through this
        // factory before onCreateView runs.
        FragmentNightLight fragment = new FragmentNightLight();
        fragment.device = product;
        return fragment;
    }


//----------------------------------------------------------------------------------------------------------------------
// FragmentColorPicker overrides
//----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onColorChanged(boolean isUserInitiated)
    {
        // The redraw runs only while a view exists. The device write below does not depend on it.
        if(rootView != null)
        {
            bindProductImages();
            updateSwatchSelection();
        }


        // Only user changes are sent to the device. Colors that came from the device arrive with
        // false, so they are not written back.
        if (isUserInitiated)
            device.getLightColorFeature().setHsv(getHsv());
    }

//----------------------------------------------------------------------------------------------------------------------
// BaseLifecycleFragment implementation
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean accept(Event2 event)
    {
        // A detached fragment ignores all events.
        if (isDetached())
            return false;

        AppEvent eventType = event.getEnumOfType(AppEvent.class);
        if (eventType != null)
        {
            switch (eventType)
            {
                case QUICK_COLOR_LIST_CHANGED:
                    bindEditButton();

                    // The list is reloaded and replaced, then the adapter is notified so every
                    // swatch, including the add tile, is rebound.
                    quickColors = QuickColorStore.getInstance().getColorsWithNew();
                    quickColorAdapter.notifyDataSetChanged();
                    break;
            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);
        // Device events are matched by reference against this fragment's device.
        if (productEvent != null && eventDevice == device)
        {
            switch (productEvent)
            {
                case SWITCH_SERVICE_CHANGED:
                    // While the user is dragging the slider, incoming device colors are ignored so
                    // they do not fight the drag.
                    boolean isScrolling = ((ViewColorSlider) rootView.findViewById(R.id.viewColorSlider)).isScrolling();

                    if (!isScrolling)
                    {
                        setHsv(device.getLightColorFeature().getHsv());
                        // Passed as not user-initiated, so the device's own color is redrawn but
                        // not sent back to it.
                        onColorChanged(false);
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back closes this overlay and reports the press as handled.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_night_light, null);

        // The list and adapter must exist before setupQuickColorList attaches the adapter.
        quickColors = QuickColorStore.getInstance().getColorsWithNew();
        quickColorAdapter = new QuickColorAdapter();

        // The device color is loaded before bindProductImages so the LED tint uses it rather than
        // the picker's initial color.
        setHsv(device.getLightColorFeature().getHsv());

        bindProductImages();
        bindEditButton();
        setupQuickColorList();

        return rootView;
    }


//----------------------------------------------------------------------------------------------------------------------
// Inner classes
//----------------------------------------------------------------------------------------------------------------------

    private class SwatchViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Whole-swatch click target. Its listener is replaced on each bind.
         */
        private final RelativeLayout foregroundLayout;
        private final ImageView swatchImage;
        /**
         * Ring shown around the selected swatch and always around the add tile.
         */
        private final ImageView selectionRing;

        //@formatter:off
        SwatchViewHolder(View itemView)
        {
            super(itemView);

            foregroundLayout = itemView.findViewById(R.id.foregroundRelativeLayout);
            swatchImage = itemView.findViewById(R.id.swatchImageView);
            selectionRing = itemView.findViewById(R.id.selectionRingImageView);
        }
        //@formatter:on

    }

    /**
     * Inner, non-static class, so it reads the enclosing fragment's current quickColors and calls
     * its picker methods.
     */
    class QuickColorAdapter extends RecyclerView.Adapter<SwatchViewHolder>
    {
        /**
         * Applies the swatch's color to the picker and sends it to the device as a user change.
         */
        private void onSwatchClick(NamedColor namedColor, View view)
        {
            setHsv(namedColor.getHsv());
            onColorChanged(true);
        }

        /**
         * Creates a custom color from the picker's current HSV and opens the screen for creating a
         * quick color with it.
         */
        private void onAddClick(View view)
        {
            float[] hsv = getHsv();
            NamedColor newNamedColor = QuickColorStore.getInstance().createCustom(hsv);

            NavigationController.getInstance().showFragmentOverlap(FragmentQuickColorCreate.newInstance(newNamedColor));
        }

        public void onBindViewHolder(SwatchViewHolder holder, final int position)
        {
            NamedColor namedColor = quickColors.get(position);
            int color = namedColor.toColor();
            String name = namedColor.getName();

            // A named entry is a color swatch. A null name marks the add tile, drawn as a white
            // plus.
            if (name != null)
            {
                holder.foregroundLayout.setOnClickListener(view -> onSwatchClick(namedColor, view));

                holder.swatchImage.setImageResource(R.drawable.circle_white);
                holder.swatchImage.setColorFilter(color);

                // Selection uses the same tolerance test as updateSwatchSelection, so rebinding
                // and in-place updates agree.
                boolean isSelectedColor = isColorSelected(namedColor);
                holder.selectionRing.setVisibility(isSelectedColor? View.VISIBLE : View.INVISIBLE);
            }
            else
            {
                holder.foregroundLayout.setOnClickListener(view -> onAddClick(view));
                holder.swatchImage.setImageResource(R.drawable.plus);
                holder.swatchImage.setColorFilter(AppUtils.getAppColor(R.color.white));

                holder.selectionRing.setVisibility(View.VISIBLE);
            }
        }

        public SwatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with no parent, so the swatch layout's root layout parameters are not
            // applied.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_quick_color_swatch, null);
            return new SwatchViewHolder(view);
        }

        public int getItemCount()
        {
            // Counts the add tile too, whenever the store's list includes one.
            return quickColors.size();
        }
    }

}
