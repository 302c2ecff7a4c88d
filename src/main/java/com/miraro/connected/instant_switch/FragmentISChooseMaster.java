/*
 * Lists candidate master devices from ChooseMasterSetup.getMasters in a four-column grid and sends
 * the tapped device to the setup with SelectMaster. The master-list LiveData drives a full adapter
 * refresh and the grid's visibility. Each cell observes its device's image and name, plus the
 * current home's change signal to show the device's room. Before a cell is bound again it runs a
 * stored Runnable that removes its earlier observers, so a recycled cell stops following its
 * previous device. The Don't see your product link and the back press send their own
 * ChooseMasterAction values.
 */
package com.miraro.connected.instant_switch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyritro.ui.view.Toolbar;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.setup.ChooseMasterSetup;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.utilities.AppUtils;

import java.util.List;

public class FragmentISChooseMaster extends FragmentSetup<ChooseMasterSetup> {
	
	/**
	 * Assigned in setupRecycler before the masters observer is registered, since onProductsChanged
	 * dereferences it.
	 */
	private ProductAdapter adapter = null;

	public FragmentISChooseMaster(ChooseMasterSetup viewModel) {
		this.viewModel = viewModel;
	}
	
	private void onDontSeeProductClick(View view) {
		viewModel.enter(ChooseMasterSetup.ChooseMasterAction.DontSeeYourProduct);
	}
	
	/**
	 * The list argument is ignored because the adapter re-reads getMasters().getValue() for its
	 * count and rows, so any change triggers a full rebind.
	 */
	private void onProductsChanged(List<AbstractDevice> masters) {
		adapter.notifyDataSetChanged();
		updateListVisibility();
	}
	
	private void bindDontSeeProduct() {
		TextView tv = rootView.findViewById(R.id.dontSeeYourProductTextView);
		tv.setOnClickListener(this::onDontSeeProductClick);
	}
	
	private void setupRecycler() {
		RecyclerView rv = rootView.findViewById(R.id.productListRecyclerView);
		rv.setLayoutManager(new GridLayoutManager(ActivityMain.getCurrentActivity(), 4, RecyclerView.VERTICAL, false));
		rv.setAdapter(adapter = new ProductAdapter());
		// Visibility is set once before observing, so an empty list starts hidden. getMasters must
		// already hold a non-null list here, because updateListVisibility calls size on it.
		updateListVisibility();
		viewModel.getMasters().observe(this, this::onProductsChanged);
	}
	
	private void setupToolbar() {
		// The back button is enabled only when a master has already been chosen; otherwise the
		// toolbar keeps its inflated setup.
		if(!viewModel.hasSelectedMaster()) {
			return;
		}
		Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
		toolbar.setHasBackButton(true);
		toolbar.setLeftToolbarOptionTextEnabled(false);
	}
	
	private void updateListVisibility() {
		RecyclerView rv = rootView.findViewById(R.id.productListRecyclerView);
		int size = viewModel.getMasters().getValue().size();
		// An empty list hides the grid entirely: size 0 gives GONE and size 3 gives VISIBLE.
		rv.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public boolean onBackPressed() {
		return handleBack();
	}
	
	@Override
	public boolean handleBack() {
		viewModel.enter(ChooseMasterSetup.ChooseMasterAction.Back);
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_is_choose_master, null);
		
		setupToolbar();
		setupRecycler();
		bindDontSeeProduct();
		
		return rootView;
	}
	
	private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {
		
		private void onCellClick(AbstractDevice device, View view) {
			viewModel.enterWith(ChooseMasterSetup.ChooseMasterAction.SelectMaster, device);
		}
		
		/**
		 * Registers the observer against the fragment's lifecycle and returns a Runnable that
		 * removes that same observer, so a cell can later detach exactly what it attached.
		 */
		private <T> Runnable observeCell(LiveData<T> data, Observer<T> observer) {
			data.observe(getSelf(), observer);
			return () -> data.removeObserver(observer);
		}
		
		@Override
		public void onBindViewHolder(ProductViewHolder holder, int position) {
			AbstractDevice device = viewModel.getMasters().getValue().get(position);
			// A recycled holder still carries the observers of the device it showed before.
			// Running unbind first stops them from writing the old device's image, name or room
			// into this cell.
			if(holder.unbind != null) {
				holder.unbind.run();
			}
			Runnable imageUnbind = observeCell(device.getRectangleImageLiveData(), holder.icon::setImageBitmap);
			Runnable nameUnbind = observeCell(device.getCustomNameLiveData(), holder.nameView::setText);
			// Refresh the room name whenever the current home changes
			Runnable homeUnbind = observeCell(DeviceRegistry.getInstance().getCurrentHome().getChanged(), (changed) -> {
				DeviceGroup group = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, device);
				// The room label is written only when some room group contains the device;
				// otherwise setText is skipped.
				if(group != null) {
					holder.groupView.setText(group.getName());
				}
			});
			// A single Runnable tears down all three observers, and it runs on this holder's next
			// bind.
			holder.unbind = () -> {
				imageUnbind.run();
				nameUnbind.run();
				homeUnbind.run();
			};
			holder.cellLayout.setOnClickListener((v) -> onCellClick(device, v));
		}
		
		@Override
		public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_schedule_create_cell, parent, false);
			// Each cell's height is fixed at 140 dp converted to pixels, overriding the inflated
			// height.
			v.getLayoutParams().height = AppUtils.dpToPixelsForApp(140);
			return new ProductViewHolder(v);
		}
		
		@Override
		public int getItemCount() {
			return viewModel.getMasters().getValue().size();
		}
	}
	
	private class ProductViewHolder extends RecyclerView.ViewHolder {
		
		private final ImageView icon;
		private final TextView nameView;
		private final TextView groupView;
		private final LinearLayout cellLayout;
		/**
		 * Null until the first bind; after that it removes the observers that bind registered.
		 */
		private Runnable unbind;
		
		ProductViewHolder(View v) {
			super(v);
			icon = v.findViewById(R.id.iconImageView);
			nameView = v.findViewById(R.id.nameTextView);
			groupView = v.findViewById(R.id.groupTextView);
			cellLayout = v.findViewById(R.id.cellLinearLayout);
		}
	}
	
}
