/*
 * Edits one custom group: renaming it, listing its devices in a four-column grid, opening the
 * manage screen, and deleting it. The typed name is kept in groupName and applied to the group
 * only on back. It is applied only when it is non-empty, different from the current name, and not
 * already used by a custom group, after which a sync runs. A GROUPS_CHANGED event rebuilds the
 * grid, and the home's changed LiveData closes the screen once the group has no devices. Each grid
 * cell observes its device's image and name and the home's change signal, and these observers are
 * tracked per holder so that rebinding or recycling removes them.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.dialog.TwoButtonDialog;
import app.events.AppEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.product.FragmentEditProduct;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.CustomEditText;

import java.util.ArrayList;
import java.util.List;

public class FragmentEditGroup extends BaseLifecycleFragment {

	/**
	 * group must be non-null because getName is called here. Its current name becomes the starting
	 * value of the edit.
	 */
	public static BaseScreen newInstance(DeviceGroup group) {
		FragmentEditGroup fragment = new FragmentEditGroup();
		fragment.group = group;
		fragment.groupName = group.getName();
		return fragment;
	}

	private DeviceGroup group;
	private String groupName;

	@Override
	public boolean onEvent(Event2 event) {
		// Once the fragment is detached, events are ignored and reported as unhandled.
		if (isDetached()) return false;

		ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
		if (productEvent != null) {
			switch (productEvent) {
				case GROUPS_CHANGED:
					updateEmptyState();
					setupProductList();
					// Only GROUPS_CHANGED is reported as handled; every other event returns false.
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		Home home = DeviceRegistry.getInstance().getCurrentHome();
		// Example: renaming "Lamps" to "Desk" applies the name, closes the screen and syncs if no
		// custom group is already named "Desk". If one is, a toast appears and the screen stays
		// open. An unchanged or empty name just closes the screen.
		if (!group.getName().equals(groupName) && !groupName.isEmpty()) {
			if (home.findGroupByName(groupName, GroupType.CustomGroup) == null) {
				group.setName(groupName);
				NavigationController.getInstance().popOverlapFragment();
				SyncManager.getInstance().sync();
			} else {
				ToastUtils.showToastResource(R.string.group_name_already_exists, Toast.LENGTH_LONG);
			}
		} else {
			NavigationController.getInstance().popOverlapFragment();
		}

		// Returns true in every branch, including when the screen stays open after the
		// duplicate-name toast.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_edit_group, null);

		// The name field is filled before updateClearButton, which reads its text to decide
		// whether the clear button shows.
		setupNameField(group.getName());
		updateClearButton();
		setupManageButton();
		updateEmptyState();
		setupProductList();
		setupDeleteButton();
		observeProducts();

		return rootView;
	}

	private void setupDeleteButton() {
		TextView deleteTextView = rootView.findViewById(R.id.deleteGroupTextView);
		deleteTextView.setOnClickListener(this::onDeleteClicked);
	}

	private void observeProducts() {
		Home home = DeviceRegistry.getInstance().getCurrentHome();
		// The observer is tied to this fragment's lifecycle.
		home.getChanged().observe(this, this::onProductsChanged);
	}

	private void onProductsChanged(Boolean value) {
		// The screen closes itself once the group has no devices, for example after its last
		// device is removed from another screen.
		if (group.getDevices().size() == 0) {
			NavigationController.getInstance().popOverlapFragment();
		}
	}

	private void onDeleteClicked(View view) {
		String title = getString(R.string.delete_group_title);
		// "Lamps" fills the message only when group is null.
		String message = AppUtils.getFormattedString(R.string.delete_group_message, group != null ? group.getName() : "Lamps");
		new TwoButtonDialog(getContext(), title, message, this::onConfirmDelete, null);
	}

	private void onConfirmDelete(View view) {
		// The group is removed, announced on the event bus with the group as argument, counted for
		// analytics, and then navigation returns home instead of only closing this overlay.
		DeviceRegistry.getInstance().getCurrentHome().removeGroup(group);
		EventBus.getInstance().postWithArgs(AppEvent.GROUP_CREATED_OR_REMOVED, group);
		AnalyticsLogger.saveGroupsCountAll();

		NavigationController.getInstance().returnToHome();
	}

	private void setupManageButton() {
		TextView manageTextView = rootView.findViewById(R.id.manageTextView);
		manageTextView.setOnClickListener(this::onManageClicked);
	}

	private void onManageClicked(View view) {
		NavigationController.getInstance().showFragmentOverlap(FragmentManageGroup.newInstance(group));
	}

	private void updateEmptyState() {
		TextView thisGroupIsEmptyTextView = rootView.findViewById(R.id.thisGroupIsEmptyTextView);
		thisGroupIsEmptyTextView.setVisibility(group.getDeviceCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void setupProductList() {
		RecyclerView productListRecyclerView = rootView.findViewById(R.id.productListRecyclerView);
		// Every call installs a new layout manager and a new adapter, so each GROUPS_CHANGED
		// resets the grid.
		productListRecyclerView.setLayoutManager(new GridLayoutManager(ActivityMain.getCurrentActivity(), 4, GridLayoutManager.VERTICAL, false));
		productListRecyclerView.setAdapter(new ProductAdapter());
		productListRecyclerView.setVisibility(group.getDeviceCount() == 0 ? View.GONE : View.VISIBLE);
	}

	private class ProductAdapter extends RecyclerView.Adapter<GroupProductViewHolder> {
		@Override
		public GroupProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_schedule_create_cell, parent, false);
			// Each cell gets a fixed height of 140 dp, converted to pixels.
			view.getLayoutParams().height = AppUtils.dpToPixelsForApp(140);
			return new GroupProductViewHolder(view);
		}

		@Override
		public void onBindViewHolder(GroupProductViewHolder holder, int position) {
			// The position indexes group.getDevices() directly, so this and getItemCount must read
			// the same list.
			AbstractDevice device = group.getDevices().get(position);
			// The previous device's observers are removed before new ones are added, so a reused
			// holder stops updating for its old device.
			holder.clearObservers();

			// These observers are bound to the fragment's lifecycle and removed when the holder is rebound or recycled.
			observeForHolder(holder, device.getRectangleImageLiveData(), holder.iconImageView::setImageBitmap);
			observeForHolder(holder, device.getCustomNameLiveData(), holder.nameTextView::setText);
			Home home = DeviceRegistry.getInstance().getCurrentHome();
			observeForHolder(holder, home.getChanged(), (value) -> {
				// The room label is looked up again on every home change, so moving the device
				// updates the cell. If the device is in no room, the old text stays.
				DeviceGroup deviceGroup = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, device);
				if (deviceGroup != null) {
					holder.groupTextView.setText(deviceGroup.getName());
				}
			});

			holder.cellLinearLayout.setOnClickListener(v -> NavigationController.getInstance().showFragmentOverlap(FragmentEditProduct.newInstance(device)));
		}

		@Override
		public void onViewRecycled(GroupProductViewHolder holder) {
			holder.clearObservers();
		}

		@Override
		public int getItemCount() {
			return group.getDevices().size();
		}
	}

	/**
	 * Each observer is registered with the fragment as lifecycle owner, and a matching remover is
	 * recorded on the holder. clearObservers runs the removers and empties the list.
	 */
	private <T> void observeForHolder(GroupProductViewHolder holder, LiveData<T> liveData, Observer<T> observer) {
		liveData.observe(getSelf(), observer);
		holder.observerRemovers.add(() -> liveData.removeObserver(observer));
	}

	private class GroupProductViewHolder extends RecyclerView.ViewHolder {
		private final ImageView iconImageView;
		private final TextView nameTextView;
		private final TextView groupTextView;
		private final LinearLayout cellLinearLayout;
		private final List<Runnable> observerRemovers = new ArrayList<>();

		void clearObservers() {
			for (Runnable remover : observerRemovers) remover.run();
			observerRemovers.clear();
		}

		GroupProductViewHolder(View itemView) {
			super(itemView);
			iconImageView = itemView.findViewById(R.id.iconImageView);
			nameTextView = itemView.findViewById(R.id.nameTextView);
			groupTextView = itemView.findViewById(R.id.groupTextView);
			cellLinearLayout = itemView.findViewById(R.id.cellLinearLayout);
		}
	}

	private void setupNameField(String name) {
		final CustomEditText nameEdittext = rootView.findViewById(R.id.nameEditText);
		nameEdittext.setText(name);
		// Puts the cursor at the end of the existing name.
		nameEdittext.setSelection(name.length());
		nameEdittext.setOnTextChangedListener(this::onNameChanged);
	}

	/**
	 * Only records the text. The group itself is renamed in onBackPressed.
	 */
	private void onNameChanged(String value, boolean pauseEditing) {
		groupName = value;
		updateClearButton();
	}

	private void updateClearButton() {
		if (isDetached()) return;
		final CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
		final RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
		final ImageView xImageView = rootView.findViewById(R.id.xImageView);
		// The clear button is hidden when the field is empty and shown otherwise. Its click
		// listener is set again on every call.
		xRelativeLayout.setVisibility(nameEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
		xImageView.setOnClickListener(view -> {
			AppUtils.hideKeyboard();
			nameEditText.clearText();
		});
	}
}
