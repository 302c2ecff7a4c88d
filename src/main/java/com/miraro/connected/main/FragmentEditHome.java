/*
 * Shows and edits the current home: its photo, name, rooms, location, energy rate, users, deletion
 * and room creation. refresh() reloads the home from DeviceRegistry and then binds every section,
 * so rootView must already be inflated. accept() handles bus events and redraws only the sections
 * an event affects. The rooms list is shared by the adapter and the drag callback. A drag swaps
 * rooms in both the home and the local list, then asks the outer NestedScrollView to follow the
 * dragged row.
 */
package com.miraro.connected.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.dialog.PhotoSelectDialog;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.screen.BaseScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.energy.FragmentEnergyRates;
import com.miraro.connected.energy.PlaceAddress;
import com.miraro.connected.product.FragmentCreateNewRoom;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentEditHome extends BaseLifecycleFragment {
	/**
	 * Read by the adapter by position. It is replaced whenever the home's rooms are reloaded, and
	 * swapped in place during a drag so it keeps the home's room order.
	 */
	private List<DeviceGroup> rooms = new ArrayList<>();
	private RoomAdapter roomAdapter;
	private Home home;
	private ItemTouchHelper itemTouchHelper;

	/**
	 * Gives the pixel offset of the top of row index inside the list by summing rows 0..index-1.
	 * For example, with row heights 60, 60 and 80, index 2 gives 120, while sumHeightThrough(2)
	 * gives 200, the bottom edge.
	 */
	private int sumHeightBefore(int index) {
		int height = 0;
		for (int i = 0;i < index;i++) height += getRoomHeight(i);
		return height;
	}

	private int sumHeightThrough(int index) {
		int height = 0;
		for (int i = 0;i <= index;i++) height += getRoomHeight(i);
		return height;
	}

	/**
	 * Needs a laid-out holder at index, because findViewHolderForAdapterPosition returns null for
	 * a row without one. It measures the content layout rather than the whole item view.
	 */
	private int getRoomHeight(int index) {
		RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.roomsRecyclerView);
		RoomViewHolder holder = (RoomViewHolder)recyclerView.findViewHolderForAdapterPosition(index);
		return holder.contentLayout.getMeasuredHeight();
	}

	private class RoomViewHolder extends RecyclerView.ViewHolder {
		private final TextView nameView, productsView;
		private final RelativeLayout listItemLayout;
		private final LinearLayout contentLayout;

		RoomViewHolder(View itemView) {
			super(itemView);

			contentLayout = itemView.findViewById(R.id.contentLinearLayout);
			listItemLayout = itemView.findViewById(R.id.listItemRelativeLayout);
			nameView = itemView.findViewById(R.id.nameTextView);
			productsView = itemView.findViewById(R.id.productsTextView);
		}
	}

	private void showDeleteHome(View view) {
		NavigationController.getInstance().showFragmentOverlap(FragmentDeleteHome.newInstance(home));
	}

	/**
	 * The dialog hands back the cropped bitmap through onUsePhoto, which stores it on the home and
	 * redraws; retaking does nothing here.
	 */
	private void pickHomePhoto(View view) {
		new PhotoSelectDialog(getContext(), new FragmentCropPhoto.CropListener() {
			@Override
			public void onUsePhoto(Bitmap bitmap) {
				home.setPhoto(bitmap);
				updatePhoto();
			}

			@Override
			public void onRetake() { }
		});
	}

	private void showEditName(View view) {
		NavigationController.getInstance().showFragmentOverlap(FragmentEditHomeName.newInstance(home));
	}

	private void setupCreateRoomButton() {
		FloatingActionButton floatingActionButton = rootView.findViewById(R.id.createRoomFloatingActionButton);
		floatingActionButton.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentCreateNewRoom.newInstance()));
	}

	public static BaseScreen newInstance() {
		return new FragmentEditHome();
	}

	private void setupDeleteHomeButton() {
		RelativeLayout relativeLayout = rootView.findViewById(R.id.deleteHomeRelativeLayout);
		relativeLayout.setOnClickListener(view -> showDeleteHome(view));
	}

	private void setupProductImage() {
		ImageView imageView = rootView.findViewById(R.id.productImageView);
		imageView.setOnClickListener(view -> pickHomePhoto(view));
	}

	/**
	 * The local home is read again from the registry and shadows the field. The title is chosen in
	 * order: a custom rate gives my_rate, a US or Canada address gives the state rate with its
	 * state, and anything else gives the national rate.
	 */
	private void updateEnergyRates() {
		Home home = DeviceRegistry.getInstance().getCurrentHome();
		PlaceAddress address = home.getAddress();

		RelativeLayout relativeLayout = rootView.findViewById(R.id.energyRatesRelativeLayout);
		relativeLayout.setOnClickListener(v -> NavigationController.getInstance().showFragmentOverlap(FragmentEnergyRates.newInstance()));

		TextView textView = rootView.findViewById(R.id.energyRateTitleTextView);
		String title;
		if (home.getEnergyInformation().hasCustomRate()) title = getString(R.string.my_rate);
		else if (address.isUsOrCanada()) title = getFormattedString(R.string.state_rate, address.getState());
		else title = getString(R.string.us_national_rate);
		textView.setText(title);

		textView = rootView.findViewById(R.id.energyRateTextView);
		textView.setText(home.getEnergyInformation().getRateText(true));
	}

	/**
	 * The analytics call depends on the field home, but the bitmap comes from the registry's
	 * current home; a null photo falls back to the default drawable.
	 */
	private void updatePhoto() {
		ImageView imageView = rootView.findViewById(R.id.productImageView);
		if (home.hasCustomPhoto()) {
			AnalyticsLogger.trackViewShown(imageView);
		}

		Bitmap bitmap = DeviceRegistry.getInstance().getCurrentHome().getPhoto();
		if (bitmap != null) imageView.setImageBitmap(bitmap);
		else imageView.setImageResource(R.drawable.home_default);
	}

	private void updateLocation() {
		PlaceAddress address = DeviceRegistry.getInstance().getCurrentHome().getAddress();

		RelativeLayout relativeLayout = rootView.findViewById(R.id.homeLocationRelativeLayout);
		relativeLayout.setOnClickListener(v -> SetupFlow.start(SetupFlow.SetupMode.HomeLocationOnly));
		// The row is 60dp tall when location is enabled and granted, which leaves room for the
		// two-line address, and 45dp otherwise; requestLayout applies the changed params.
		relativeLayout.getLayoutParams().height = AppUtils.dpToPixelsForApp(PermissionHelper.getInstance().isLocationEnabledAndGranted() ? 60 : 45);
		relativeLayout.requestLayout();

		TextView textView = rootView.findViewById(R.id.homeLocationTextView);
		AnalyticsLogger.trackViewShown(textView);

		// Text priority: a missing permission or disabled service shows the enable prompt, then a
		// non-empty address, then the add-location prompt.
		if (!PermissionHelper.getInstance().isLocationEnabledAndGranted()) textView.setText(getString(R.string.enable_location_services_title));
		else if (!address.isEmpty()) textView.setText(address.getTwoLineText());
		else textView.setText(getString(R.string.add_home_location));
	}

	private void setupManageUsers() {
		RelativeLayout relativeLayout = rootView.findViewById(R.id.manageUsersRelativeLayout);
		relativeLayout.setOnClickListener(view -> NavigationController.getInstance().showFragmentOverlap(FragmentManageUsers.newInstance()));
	}

	private void updateName() {
		TextView textView = rootView.findViewById(R.id.nameTextView);
		textView.setText(home.getName());
		textView.setOnClickListener(v -> showEditName(v));
	}

	private void updateRoomsVisibility() {
		LinearLayout linearLayout = rootView.findViewById(R.id.roomsLinearLayout);
		RecyclerView recyclerView = rootView.findViewById(R.id.roomsRecyclerView);

		// With zero rooms, both the section header and the list are hidden.
		linearLayout.setVisibility(rooms.size() == 0 ? View.GONE : View.VISIBLE);
		recyclerView.setVisibility(rooms.size() == 0 ? View.GONE : View.VISIBLE);
	}

	private class RoomAdapter extends RecyclerView.Adapter<RoomViewHolder> {
		private void onRoomClicked(RoomViewHolder holder, View view) {
			// The position is read at click time, not captured at bind, because drags move rows
			// without rebinding them. NO_POSITION appears while the holder's position is unknown,
			// such as during removal.
			int position = holder.getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			NavigationController.getInstance().showFragmentOverlap(FragmentEditRoom.newInstance(rooms.get(position).getUuid()));
		}
		@Override
		public void onBindViewHolder(RoomViewHolder holder, int index) {
			DeviceGroup room = rooms.get(index);

			holder.listItemLayout.setOnClickListener(view -> onRoomClicked(holder, view));
			holder.nameView.setText(room.getName());

			// Exactly 1 uses the singular string; every other count, including 0, uses the
			// formatted plural. The count is of dimmable devices only.
			int dimmableCount = room.countDimmable();
			holder.productsView.setText(dimmableCount == 1 ? AppUtils.getAppString(R.string.one_product) : AppUtils.getFormattedString(R.string.x_products, dimmableCount));
		}

		@Override
		public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View listItem = inflater.inflate(R.layout.fragment_edit_home_list_item, parent, false);
			return new RoomViewHolder(listItem);
		}

		@Override
		public int getItemCount() {
			return rooms.size();
		}
	}

	private void setupRoomsList() {
		NestedScrollView nestedScrollView = rootView.findViewById(R.id.nestedScrollView);

		RecyclerView recyclerView = rootView.findViewById(R.id.roomsRecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(roomAdapter);
		// refresh() can run more than once (for example on SYNC_DATA_CHANGED), so any earlier
		// helper is detached before a new one is attached to the same list.
		if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
		// Drag is allowed up and down only; swipe flags are 0, so onSwiped never does anything.
		itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			// Scrolls the outer scroll view by one row when the dragged room leaves its visible area.
			private void autoScroll(RecyclerView recyclerView, int roomPosition, NestedScrollView nestedScrollView) {
				// Worked case: the list top at y=300, rows of 100 and roomPosition 2 give a row
				// span of 500..600 in scroll content. With scrollY 0 and a viewport of 550, 600 >
				// 550, so the view scrolls down by 100.
				int relativeViewPosition = (int)recyclerView.getY();
				int positionBefore = sumHeightBefore(roomPosition);
				int positionThrough = sumHeightThrough(roomPosition);
				int nestedViewPosition = nestedScrollView.getScrollY();
				int nestedViewHeight = nestedScrollView.getMeasuredHeight();

				if (positionBefore + relativeViewPosition < nestedViewPosition) {
					nestedScrollView.smoothScrollBy(0, -getRoomHeight(roomPosition));
				} else if (positionThrough + relativeViewPosition > nestedViewPosition + nestedViewHeight) {
					nestedScrollView.smoothScrollBy(0, getRoomHeight(roomPosition));
				}
			}
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// Both positions are read before any swap, so the home swaps the same two room
				// objects as the local list, and the adapter order stays equal to the home's.
				int roomFrom = viewHolder.getAdapterPosition();
				int roomTo = target.getAdapterPosition();

				home.swapGroups(rooms.get(roomFrom), rooms.get(roomTo));
				Collections.swap(rooms, roomFrom, roomTo);
				roomAdapter.notifyItemMoved(roomFrom, roomTo);
				// One reorder event is posted for each swap, not once per drag.
				EventBus.getInstance().postKey(HomeEvent.ROOMS_REORDERED_IN_HOUSE);
				// The scroll is posted to run after this callback returns, once the moved row has
				// been laid out at its new position.
				new Handler().post(() -> autoScroll(recyclerView, roomTo, nestedScrollView));

				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }
		});
		itemTouchHelper.attachToRecyclerView(recyclerView);
		recyclerView.setItemAnimator(new StaggeredAddAnimator(layoutManager));
		// Add and remove animations both last 250 ms.
		recyclerView.getItemAnimator().setAddDuration(250);
		recyclerView.getItemAnimator().setRemoveDuration(250);
	}

	private void refresh() {
		// home, rooms and a fresh adapter are set before the setup calls, because updateName,
		// updatePhoto and setupRoomsList read them.
		home = DeviceRegistry.getInstance().getCurrentHome();
		rooms = home.groupsOfType(GroupType.Room);
		roomAdapter = new RoomAdapter();

		updatePhoto();
		updateName();
		setupProductImage();
		updateRoomsVisibility();
		setupRoomsList();
		updateLocation();
		updateEnergyRates();
		setupManageUsers();
		setupDeleteHomeButton();
		setupCreateRoomButton();
	}

	@Override
	public boolean onBackPressed() {
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent, and rootView is assigned before refresh() because
		// every section looks up its views through it.
		rootView = inflater.inflate(R.layout.fragment_edit_home, null);
		refresh();
		return rootView;
	}

	@Override
	public boolean accept(Event2 event) {
		// A detached fragment ignores every event.
		if (isDetached()) return false;

		AppEvent appEvent = event.getEnumOfType(AppEvent.class);
		if (appEvent != null) switch (appEvent) {
			case SYNC_DATA_CHANGED:
				refresh();
				return true;
			case GROUP_CREATED_OR_REMOVED:
				// Rooms are reloaded from the field home, not the registry, and the same adapter
				// is told that all its data changed.
				rooms = home.groupsOfType(GroupType.Room);
				roomAdapter.notifyDataSetChanged();
				updateRoomsVisibility();
				return true;
			case LOCATION_SERVICES_CHANGED:
			case LOCATION_PERMISSION_CHANGED:
				updateLocation();
				return true;
			default:
				break;
		}

		HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);
		if (homeEvent != null) switch (homeEvent) {
			case NAME_CHANGED:
				// Identity check against the event's Home, so name or photo changes for other
				// homes are ignored.
				if (home == event.getParamOfType(Home.class)) updateName();
				break;
			case PHOTO_CHANGED:
				if (home == event.getParamOfType(Home.class)) updatePhoto();
				break;
			case ADDRESS_CHANGED:
				updateLocation();
				updateEnergyRates();
				break;
			case ENERGY_RATES_CHANGED:
				updateEnergyRates();
				break;
			case ROOM_DELETED:
			case ROOM_NAME_CHANGED:
				rooms = home.groupsOfType(GroupType.Room);
				roomAdapter.notifyDataSetChanged();
				updateRoomsVisibility();
				break;
			default:
				break;
		}

		// HomeEvent cases break rather than return, so handled home events still return false;
		// only the AppEvent cases above return true.
		return false;
	}
}
