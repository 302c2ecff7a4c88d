/*
 * Lets the user edit one room of the current home: rename it, reorder its dimmable devices by
 * dragging, open a device's edit screen, add devices from outside the room through the overflow
 * menu, and delete the room. onCreateView looks up roomId in the current home and keeps the room
 * and its device list in fields. The adapter, the drag callback and the event handler all read and
 * replace that shared products list. Bus events reload the list from the room, then refresh the
 * overflow menu, the list visibility and the rows. newInstance must set the id before onCreateView
 * runs, because the room is looked up there.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.dialog.TwoButtonDialog;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.events.ProductEvent;
import app.screen.BaseScreen;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.overflow_menu.OverflowMenuGeneric;
import com.miraro.connected.product.FragmentEditProduct;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.CustomEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentEditRoom extends BaseLifecycleFragment {

    /**
     * The adapter reads the products field on every call, so assigning a new list takes effect at
     * the next notifyDataSetChanged.
     */
    private ProductAdapter adapter;
    /**
     * Resolved in onCreateView and replaced by the freshly looked-up instance on
     * SYNC_DATA_CHANGED.
     */
    private DeviceGroup room;
    /**
     * Held only in this field, not in the fragment's argument Bundle.
     */
    private String roomId;
    /**
     * The room's dimmable devices in display order; a drag swaps entries both here and in the room
     * so the two stay aligned.
     */
    private List<AbstractDevice> products = new ArrayList<>();


    public static BaseScreen newInstance(String id) {
        FragmentEditRoom f = new FragmentEditRoom();
        f.roomId = id;
        return f;
    }

    @Override
    public BaseScreen getOverflowMenuFragment() {
        // The menu rows come from an array resource, and the callback passes the selected row
        // index to onOverflowAction.
        return OverflowMenuGeneric.newInstance(R.array.overflow_menu_edit_room, (rowSelected) -> {
            onOverflowAction(rowSelected);
        });
    }

    @Override
    public boolean onBackPressed() {
        // Closes this overlapping screen and returns true so the back press is not handled
        // further.
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    private void onOverflowAction(int index) {
        // Only row 0 (adding products) has an action; any other index is ignored.
        if (index == 0) {
            // The overlay is hidden before the add-products screen is shown.
            NavigationController.getInstance().hideOverlay();
            NavigationController.getInstance().showFragmentOverlap(FragmentAddProductsToRoom.newInstance(room));
        }
    }

    @Override
    public boolean accept(Event2 event) {
        // A detached fragment has no views to update, so events are ignored.
        if (isDetached()) {
            return false;
        }
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case SYNC_DATA_CHANGED:
                    // The room is looked up again by uuid so that a synced copy replaces the held
                    // one; if it no longer exists in the current home, this screen removes itself
                    // by tag.
                    String id = this.room.getUuid();
                    Home home = DeviceRegistry.getInstance().getCurrentHome();
                    DeviceGroup refreshedRoom = home.findGroupById(id);
                    if (refreshedRoom != null) {
                        room = refreshedRoom;
                        products = room.getDimmableDevices();
                        updateOverflowMenu();
                        updateProductListVisibility();
                        adapter.notifyDataSetChanged();
                    } else {
                        NavigationController.getInstance().removeFragmentByTag(FragmentEditRoom.class.getName());
                    }
                    break;
            }
        }
        HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);
        if (homeEvent != null) {
            switch (homeEvent) {
                // Unlike the sync case, this reuses the held room object and only rereads its
                // device list.
                case PRODUCT_ADDED_TO_ROOM:
                    products = room.getDimmableDevices();
                    updateOverflowMenu();
                    updateProductListVisibility();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        if (productEvent != null) {
            switch (productEvent) {
                case GROUPS_CHANGED:
                    products = room.getDimmableDevices();
                    updateOverflowMenu();
                    updateProductListVisibility();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
        // Returns false on every path, including the detached case.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: room and products must be set before the adapter is created, and rootView
        // must be inflated before the update and set-up helpers, because they find views in it.
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        room = home.findGroupById(roomId);
        products = room.getDimmableDevices();
        adapter = new ProductAdapter();
        rootView = inflater.inflate(R.layout.fragment_edit_room, null);
        updateOverflowMenu();
        // Fills the name field with the current room name and attaches the focus and text
        // listeners.
        setUpNameField(room.getName());
        updateClearNameButton();
        updateProductListVisibility();
        setUpProductList();
        setUpDeleteButton();
        return rootView;
    }

    private void setUpProductList() {
        NestedScrollView nestedScrollView = rootView.findViewById(R.id.nestedScrollView);
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.productsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        // Rows can be dragged up or down; swipe directions are 0, so swiping is off and onSwiped
        // stays empty.
        ItemTouchHelper ith = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The swap is applied to the room model first, then to the local list, then to the
                // adapter, so the model, the list and the screen agree before
                // PRODUCTS_REORDERED_IN_ROOM is posted. Example: dragging row 2 onto row 1 swaps
                // products[1] and products[2] in both.
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                room.swapDevices(products.get(fromPos), products.get(toPos));
                Collections.swap(products, fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);
                EventBus.getInstance().postKey(HomeEvent.PRODUCTS_REORDERED_IN_ROOM);
                // Scrolling is posted to this thread's looper so it runs after the current move
                // has been handled.
                new Handler().post(() -> {
                    scrollToKeepVisible(rv, toPos, nestedScrollView);
                });
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // The list sits inside a NestedScrollView, so row positions are computed as the
            // RecyclerView's y plus summed row heights and compared with the scroll window.
            // Example: list at y=200 with 100 px rows and position 3 gives a top of 500 and a
            // bottom of 600; with scrollY 550 the top is hidden, so it scrolls up 100; with
            // scrollY 100 and a height of 400 the bottom (600 > 500) is hidden, so it scrolls down
            // 100.
            private void scrollToKeepVisible(RecyclerView recyclerView, int position, NestedScrollView nestedScrollView) {
                int scrollViewY = (int) recyclerView.getY();
                int beforeY = heightBefore(position) + scrollViewY;
                int lineBottomY = heightThrough(position) + scrollViewY;
                int nestedScrollViewY = nestedScrollView.getScrollY();
                int nestedScrollViewHeight = nestedScrollView.getMeasuredHeight();
                if (beforeY < nestedScrollViewY) {
                    int pixels = -getItemHeight(position);
                    nestedScrollView.smoothScrollBy(0, pixels);
                } else if (lineBottomY > nestedScrollViewY + nestedScrollViewHeight) {
                    int pixels = getItemHeight(position);
                    nestedScrollView.smoothScrollBy(0, pixels);
                }
            }
        });
        ith.attachToRecyclerView(rv);
        rv.setItemAnimator(new StaggeredAddAnimator(layoutManager));
        rv.getItemAnimator().setAddDuration(250);
        rv.getItemAnimator().setRemoveDuration(250);
    }

    /**
     * Sums the heights of rows 0 to position-1; gives 0 for position 0.
     */
    private int heightBefore(int position) {
        int sum = 0;
        for (int i = 0; i < position; i ++) {
            sum += getItemHeight(i);
        }
        return sum;
    }

    /**
     * Like heightBefore but includes the row at position itself.
     */
    private int heightThrough(int position) {
        int sum = 0;
        for (int i = 0; i <= position; i ++) {
            sum += getItemHeight(i);
        }
        return sum;
    }

    /**
     * Uses the measured height of the bound holder's content layout, so it relies on each row up
     * to position having a holder attached to the RecyclerView.
     */
    private int getItemHeight(int position) {
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.productsRecyclerView);
        ProductViewHolder holder = (ProductViewHolder) rv.findViewHolderForAdapterPosition(position);
        return holder.contentLayout.getMeasuredHeight();
    }

    /**
     * The header and the list are both hidden when the room has no dimmable devices.
     */
    private void updateProductListVisibility() {
        LinearLayout includedProductsLinearLayout = rootView.findViewById(R.id.includedProductsLinearLayout);
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.productsRecyclerView);
        includedProductsLinearLayout.setVisibility(products.size() == 0 ? View.GONE : View.VISIBLE);
        rv.setVisibility(products.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void setUpDeleteButton() {
        TextView deleteRoomTextView = rootView.findViewById(R.id.deleteRoomTextView);
        deleteRoomTextView.setOnClickListener((view) -> onDeleteRoomClicked(view));
    }

    private void onDeleteRoomClicked(View view) {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        // The last room of the home cannot be deleted; a short toast is shown instead of the
        // dialog.
        if (home.groupsOfType(GroupType.Room).size() == 1) {
            ToastUtils.showToastResource(R.string.delete_room_error, Toast.LENGTH_SHORT);
        } else {
            // The dialog's message includes the room name; the confirm action is
            // onConfirmDeleteRoom, and null is passed for the other button's action.
            new TwoButtonDialog(getContext(), R.string.delete_room_title,
                    AppUtils.getFormattedString(R.string.delete_room_message, room.getName()),
                    (v) -> onConfirmDeleteRoom(home, v), null);
        }
    }

    private void onConfirmDeleteRoom(Home home, View view) {
        // An empty room is removed at once: the group is dropped, ROOM_DELETED is posted, the room
        // count is logged and this screen closes. A room that still has devices is not removed
        // here; FragmentChooseLocation is shown with it.
        if (room.getDeviceIds().isEmpty()) {
            home.removeGroup(room);
            EventBus.getInstance().postKey(HomeEvent.ROOM_DELETED);
            AnalyticsLogger.saveRoomsCountAll();
            NavigationController.getInstance().popOverlapFragment();
        } else {
            NavigationController.getInstance().showFragmentOverlap(FragmentChooseLocation.newInstance(room));
        }
    }

    /**
     * Also used to put back the stored name after a rejected edit; each call sets new listeners
     * and puts the cursor at the end of the text.
     */
    private void setUpNameField(String text) {
        CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        nameEditText.setText(text);
        nameEditText.setSelection(text.length());
        nameEditText.setOnFocusChangeListener((view, hasFocus) -> {
            onNameFocusChanged(nameEditText, view, hasFocus);
        });
        nameEditText.setOnTextChangedListener((changedText, fromUser) -> {
            onNameTextChanged(changedText, fromUser);
        });
    }

    private void onNameFocusChanged(CustomEditText nameEditText, View view, boolean hasFocus) {
        // Changes are checked and saved only when the field loses focus. A name used by another
        // room brings a toast and a revert to the stored name, an empty name reverts silently, and
        // any other name is stored and ROOM_NAME_CHANGED is posted with the room. Example:
        // renaming to a name another room already has restores the old name.
        if (rootView != null && !hasFocus) {
            String newName = nameEditText.getText().toString();
            Home home = DeviceRegistry.getInstance().getCurrentHome();
            DeviceGroup sameNameRoom = home.findGroupByName(newName, GroupType.Room);
            // Matching this room's own name is not a conflict, so leaving the name unchanged is
            // accepted.
            boolean roomNameAlreadyExists = sameNameRoom != null && !room.equals(sameNameRoom);
            if (roomNameAlreadyExists) {
                ToastUtils.showToastResource(R.string.room_name_already_exists, Toast.LENGTH_LONG);
                setUpNameField(room.getName());
            } else if (!newName.equals("")) {
                room.setName(newName);
                EventBus.getInstance().postWithArgs(HomeEvent.ROOM_NAME_CHANGED, room);
            } else {
                setUpNameField(room.getName());
            }
        }
        updateClearNameButton();
    }

    private void onNameTextChanged(String text, boolean fromUser) {
        // The text and the fromUser flag are not used; any change only rechecks the clear button.
        updateClearNameButton();
    }

    private void updateClearNameButton() {
        if (this.isDetached()) {
            return;
        }
        CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
        ImageView xImageView = rootView.findViewById(R.id.xImageView);
        // The clear button shows only while the field has focus and holds text; its click listener
        // is set again on every call.
        xRelativeLayout.setVisibility(nameEditText.hasFocus() && !nameEditText.getText().toString().equals("") ? View.VISIBLE : View.GONE);
        xImageView.setOnClickListener((view) -> {
            nameEditText.clearText();
        });
    }

    private void updateOverflowMenu() {
        Home home = DeviceRegistry.getInstance().getCurrentHome();
        // The menu's only handled action adds devices from outside the room, so the menu is shown
        // only when the home has at least one such device.
        List<AbstractDevice> list = home.devicesOutsideGroup(room);
        int listSize = list.size();
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        toolbar.setHasOverflowMenu(listSize > 0);
    }

    private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a plain device row; type 1 is an OutletTop row with a second half for
            // a related device.
            boolean outlet = products.get(position) instanceof OutletTop;
            return !outlet ? 0 : 1;
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_room_list_item, parent, false);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_room_list_item_outlet, parent, false);
            }
            return new ProductViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            // The holder's adapter position, not the position parameter, chooses the device for
            // the first half.
            int adapterPosition = holder.getAdapterPosition();
            AbstractDevice device = products.get(adapterPosition);
            // Observers left from an earlier binding are removed first, so a recycled holder stops
            // showing another device's image or name.
            for (Runnable removal : holder.observerRemovals) {
                removal.run();
            }
            holder.observerRemovals.clear();
            holder.listItemLayout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(FragmentEditProduct.newInstance(device)));
            getSelf();
            // Observers are tied to this fragment's lifecycle, so LiveData removes them when the
            // fragment is destroyed. They are also removed when the holder is bound again.
            observeRow(holder, device.getRectangleImageLiveData(), (bmp) -> { holder.thumbnail.setImageBitmap(bmp); });
            getSelf();
            observeRow(holder, device.getCustomNameLiveData(), (name) -> { holder.nameText.setText(name); });
            int viewType = getItemViewType(position);
            if (viewType == 1) {
                // If the outlet has exactly one related device, the second half shows it;
                // otherwise the second half shows the outlet itself again.
                List<AbstractDevice> relatedDevicesList = products.get(position).getRelatedDevices();
                boolean oneBottom = relatedDevicesList != null && relatedDevicesList.size() == 1;
                AppUtils.emptyHandler(oneBottom);
                AbstractDevice relatedDevice = oneBottom ? relatedDevicesList.get(0) : products.get(position);
                holder.listItem2Layout.setOnClickListener((view) -> NavigationController.getInstance().showFragmentOverlap(FragmentEditProduct.newInstance(relatedDevice)));
                getSelf();
                observeRow(holder, relatedDevice.getRectangleImageLiveData(), (bmp) -> { holder.thumbnail2.setImageBitmap(bmp); });
                getSelf();
                observeRow(holder, relatedDevice.getCustomNameLiveData(), (name) -> { holder.name2Text.setText(name); });
            }
        }

        /**
         * Registers the observer with this fragment as lifecycle owner and stores a removal action
         * so the next bind can detach it.
         */
        private <T> void observeRow(ProductViewHolder holder, LiveData<T> data, Observer<T> observer) {
            data.observe(FragmentEditRoom.this, observer);
            holder.observerRemovals.add(() -> data.removeObserver(observer));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout contentLayout;
        private final RelativeLayout listItemLayout;
        private final ImageView thumbnail;
        private final TextView nameText;
        /**
         * The second-half views are looked up only for view type 1 and stay null for plain rows.
         */
        private RelativeLayout listItem2Layout;
        private ImageView thumbnail2;
        private TextView name2Text;
        /**
         * Removal actions for every observer added in the current binding.
         */
        private final List<Runnable> observerRemovals = new ArrayList<>();

        ProductViewHolder(View itemView, int viewType) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.contentLinearLayout);
            listItemLayout = itemView.findViewById(R.id.listItemRelativeLayout);
            thumbnail = itemView.findViewById(R.id.thumbnailImageView);
            nameText = itemView.findViewById(R.id.nameTextView);
            if (viewType == 1) {
                listItem2Layout = itemView.findViewById(R.id.listItem2RelativeLayout);
                thumbnail2 = itemView.findViewById(R.id.thumbnail2ImageView);
                name2Text = itemView.findViewById(R.id.name2TextView);
            }
        }
    }
}
