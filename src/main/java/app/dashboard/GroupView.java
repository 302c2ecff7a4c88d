/*
 * Renders one device group on the dashboard: its name, edit and advanced-options buttons, and a
 * list of category cells or an empty message. setGroup stores the group, builds a fresh
 * ProductTypeAdapter for it and runs each bind step. While attached to a window the view listens
 * on the event bus and rebinds its name, its empty-state and list parts, or just its rows when
 * group, product or device events arrive. Each list row shows one category present in the group,
 * and tapping a row toggles that category on the group.
 */
package app.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.colors.DeviceCategory;
import app.events.HomeEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.main.FragmentAdvancedOptions;
import com.miraro.connected.main.FragmentEditGroup;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;

public class GroupView extends LinearLayout implements Filter
{

    /**
     * Set only by setGroup; every bind method and the adapter read it, so setGroup has to run
     * before any event reaches accept.
     */
    private DeviceGroup group;
    /**
     * Recreated on every setGroup call, so the list never keeps rows built for a previous group.
     */
    private ProductTypeAdapter groupAdapter;

    public GroupView(Context context)
    {
        super(context);
        LinearLayout.inflate(context, R.layout.view_groups_cell, this);
    }


    /**
     * Logs an analytics event, then shows the advanced options for the current group as an
     * overlapping fragment; the clicked view is not used.
     */
    private void openAdvancedOptions(View v)
    {
        AnalyticsLogger.trackRetry();
        NavigationController.getInstance().showFragmentOverlap(FragmentAdvancedOptions.newInstance(group));
    }


    private void openEditGroup(View v)
    {
        AnalyticsLogger.trackUpdate();
        NavigationController.getInstance().showFragmentOverlap(FragmentEditGroup.newInstance(group));
    }


    private void bindAdvancedOptions()
    {
        ImageView advancedOptionsImageView = findViewById(R.id.advancedOptionsImageView);
        // The advanced-options button appears only when the group contains lights, and this is
        // checked again on group and product changes.
        advancedOptionsImageView.setVisibility(group.hasLights() ? VISIBLE : GONE);
        advancedOptionsImageView.setOnClickListener(this::openAdvancedOptions);
    }


    private void bindEditButton()
    {
        ImageView editImageView = findViewById(R.id.editImageView);
        editImageView.setOnClickListener(this::openEditGroup);
    }


    private void bindName()
    {
        TextView nameTextView = findViewById(R.id.groupNameTextView);
        nameTextView.setText(group.getName());
    }


    private void bindRecycler()
    {
        RecyclerView groupRecyclerView = findViewById(R.id.groupRecyclerView);
        groupRecyclerView.setAdapter(groupAdapter);
        // The recycler and the empty message test the same count in opposite ways, so only one of
        // them is visible: 0 devices shows the message, 1 or more shows the list.
        groupRecyclerView.setVisibility(group.getDeviceCount() == 0 ?
                GONE : VISIBLE);
    }


    private void bindEmptyMessage()
    {
        TextView emptyGroupMessage = findViewById(R.id.thisGroupIsEmptyTextView);
        emptyGroupMessage.setVisibility(group.getDeviceCount() == 0 ?
                VISIBLE : GONE);
    }


    @Override
    public boolean accept(Event2 event)
    {
        // Each enum type is checked on its own, so one event that carries several types can
        // trigger more than one rebind below. Events are not filtered by group, so any matching
        // event refreshes this view.
        HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);

        if (homeEvent != null)
        {
            switch (homeEvent)
            {
                case GROUPS_NAME_CHANGED:
                    bindName();
                    break;
            }
        }

        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);

        if (productEvent != null)
        {
            switch (productEvent)
            {
                case GROUPS_CHANGED:
                case PRODUCT_TYPE_CHANGED:
                case PRODUCT_DELETED:
                    // Membership or type changes can move the device count across zero or add or
                    // remove lights, so the visibility bindings run again before the rows are
                    // redrawn.
                    bindEmptyMessage();
                    bindRecycler();
                    bindAdvancedOptions();
                    groupAdapter.notifyDataSetChanged();
                    break;
                case SWITCH_SERVICE_CHANGED:
                    // Only the rows' state can differ here, so the layout bindings are skipped.
                    groupAdapter.notifyDataSetChanged();
                    break;
            }
        }
        DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);

        if (deviceEvent != null)
        {
            switch (deviceEvent)
            {
                case STATE_EVENT:
                    // STATE_EVENT carries a StateEvent parameter; rows are redrawn only when the
                    // device has just entered INITIALIZED, not on every state change.
                    DeviceStateListener.StateEvent stateEvent =
                            (DeviceStateListener.StateEvent) event.getParamOfType(DeviceStateListener.StateEvent.class);
                    if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED))
                    {
                        groupAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
        return false;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The view gets bus events only while it is attached; detaching unregisters it, so a
        // removed view stops rebinding.
        EventBus.getInstance().register(this);
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }


    public void setGroup(DeviceGroup group)
    {
        this.group = group;
        groupAdapter = new ProductTypeAdapter(group);
        // Stable ids come from getItemId, which returns the position itself, so an id identifies a
        // slot rather than a category.
        groupAdapter.setHasStableIds(true);

        // Every bind reads the group stored just above, so these calls must come after the
        // assignment.
        bindName();
        bindEditButton();
        bindEmptyMessage();
        bindRecycler();
        bindAdvancedOptions();
    }


    /**
     * Holds the product-type view of one list cell, looked up once when the holder is created.
     */
    private class GroupTypeViewHolder extends RecyclerView.ViewHolder
    {
        private final ViewProductType productTypeView;

        private GroupTypeViewHolder(View itemView)
        {
            super(itemView);
            productTypeView = itemView.findViewById(R.id.viewProductType);
        }
    }


    private class ProductTypeAdapter extends RecyclerView.Adapter<GroupTypeViewHolder>
    {
        private final DeviceGroup deviceGroup;

        ProductTypeAdapter(DeviceGroup deviceGroup)
        {
            this.deviceGroup = deviceGroup;
        }

        /**
         * Only flips the category on the group; nothing here redraws the row, so the displayed
         * state changes at the next notifyDataSetChanged.
         */
        private void selectProductType(DeviceCategory category, View v)
        {
            deviceGroup.toggle(category);
        }


        @Override
        public void onBindViewHolder(@NonNull GroupTypeViewHolder holder, int position)
        {
            // Position indexes getCategoriesPresent, which getItemCount also measures, so both
            // read the group's current list on each call; for example, with categories [A, B],
            // position 1 shows B with B's state.
            DeviceCategory category = deviceGroup.getCategoriesPresent().get(position);
            holder.productTypeView.setProductCategory(category);
            holder.productTypeView.changeProductState(deviceGroup.getStateFor(category), true);
            holder.productTypeView.setOnClickListener(view -> selectProductType(category, view));
        }


        @NonNull
        @Override
        public GroupTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Inflated without a parent and left unattached; the RecyclerView attaches the
            // returned item view itself.
            View root = LayoutInflater.from(getContext()).
                    inflate(R.layout.view_group_type_cell, null, false);
            return new GroupTypeViewHolder(root);
        }


        @Override
        public int getItemCount()
        {
            return deviceGroup.getCategoriesPresent().size();
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }

}
