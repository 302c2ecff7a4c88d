/*
 * Shows the current home as a three-column grid: a home header row, then each room that has
 * devices followed by its device tiles, all built from DeviceRegistry by buildItems. onEvent takes
 * app, home, product and device events and responds by refreshing one row, rebuilding the whole
 * list, filtering out a deleted device, or recomputing the alert button. DashboardAdapter owns the
 * item list and maps each item to a view type, which picks both the view class and the span size.
 * The static initialized flag is shared by every instance, so version info is stored once per
 * process. onCreateView must run before any event is handled, because onEvent uses the adapter and
 * rootView that it sets.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DualProductView;
import app.dashboard.HomeView;
import app.dashboard.ProductTileView;
import app.dashboard.RoomView;
import app.dashboard.ThermostatView;
import app.colors.ProductType;
import app.events.AppEvent;
import app.events.HomeEvent;
import app.events.ProductEvent;
import app.eventbus.Event2;
import app.screen.BaseScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miraro.connected.R;
import com.miraro.connected.dashboard.notifications.FragmentDashboardNotification;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.OutletBottom;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.energy.FragmentMonthlyEnergyReport;
import com.miraro.connected.overflow_menu.OverflowMenuGeneric;
import com.miraro.connected.setup.SetupFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FragmentDashboard extends BaseLifecycleFragment {

	/**
	 * Creating the fragment also runs the one-time initialization, so isInitialized reports true
	 * once any dashboard has been created.
	 */
	public static BaseScreen newInstance() {
		FragmentDashboard fragment = new FragmentDashboard();
		ensureInitialized();
		return fragment;
	}

	private DashboardAdapter adapter;

	/**
	 * Static, so it is shared by all instances for the life of the process; nothing here resets
	 * it.
	 */
	private static boolean initialized;

	/**
	 * The flag is set before storeVersionInfo is called, so the store runs at most once even
	 * though both newInstance and onCreateView call this method.
	 */
	private static void ensureInitialized() {
		if (initialized) {
			return;
		}

		initialized = true;

		OnboardingPreferences.getInstance().storeVersionInfo();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * One event is checked against four enum families in turn, and a match in one does not stop
	 * the later checks. The result is false on every path.
	 */
	@Override
	public boolean onEvent(Event2 event) {
		AppEvent appEvent = event.getEnumOfType(AppEvent.class);
		if (appEvent != null) {
			switch (appEvent) {
				case SYNC_DATA_CHANGED:
				case FORCE_UI_REFRESH:
					// Rebuilds the full list from the registry. replaceItems refills the adapter's
					// existing list and calls notifyDataSetChanged.
					adapter.replaceItems(buildItems());
					break;
				default:
					break;
			}
		}

		HomeEvent homeEvent = event.getEnumOfType(HomeEvent.class);
		if (homeEvent != null) {
			switch (homeEvent) {
				case PHOTO_CHANGED:
					// Position 0 always holds the Home, because buildItems adds it first.
					adapter.notifyItemChanged(0);
					break;
				// Because of the fall-through, a rename also runs the removal search for the same
				// room and then the full rebuild, so the final list always comes from buildItems.
				case ROOM_NAME_CHANGED:
					DeviceGroup changedRoom = event.getParamOfType(DeviceGroup.class);
					for (int i = 0; i < adapter.getItemCount(); i++) {
						// Rows are matched by reference identity, not by equals.
						if (adapter.getItem(i) == changedRoom) {
							adapter.notifyItemChanged(i);
							break;
						}
					}
					// falls through
				case ROOM_DELETED:
					DeviceGroup deletedRoom = event.getParamOfType(DeviceGroup.class);
					for (int i = 0; i < adapter.getItemCount(); i++) {
						if (adapter.getItem(i) == deletedRoom) {
							adapter.removeItem(i);
							break;
						}
					}
					// falls through
				case SELECTED_HOME_CHANGED:
				// Every room case ends here, whether it was reached directly or by falling
				// through. HomeEvent values not listed do nothing.
				case PRODUCT_ADDED_TO_ROOM:
				case PRODUCTS_REORDERED_IN_ROOM:
				case ROOMS_REORDERED_IN_HOUSE:
					adapter.replaceItems(buildItems());
					break;
			}
		}

		ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
		if (productEvent != null) {
			switch (productEvent) {
				case PRODUCT_DELETED:
					// When the home has no devices left, the rebuild leaves only the Home row.
					if (DeviceRegistry.getInstance().getCurrentHome().devicesList().size() == 0) {
						adapter.replaceItems(buildItems());
						break;
					}

					AbstractDevice deletedDevice = event.getParamOfType(AbstractDevice.class);
					// The loop iterates over a copy, so iterator.remove only changes the copy and
					// never the adapter's live list. Items that are kept are collected in
					// newObjects.
					ListIterator iterator = new ArrayList<Object>(adapter.getItems()).listIterator();
					List<Object> newObjects = new ArrayList<>();

					while (iterator.hasNext()) {
						Object object = iterator.next();
						// The getClass comparison matches DeviceGroup itself and not subclasses.
						// For example, if the registry has already removed a room's only device,
						// the room row is dropped along with the device row: [Home, Kitchen, lamp]
						// becomes [Home].
						if (object.getClass() == DeviceGroup.class) {
							DeviceGroup listDeviceGroup = (DeviceGroup) object;
							if (listDeviceGroup.getDevices().isEmpty()) {
								iterator.remove();
								continue;
							}
						}

						if (object == deletedDevice) {
							iterator.remove();
							continue;
						}

						newObjects.add(object);
					}

					adapter.replaceItems(newObjects);
					break;
			}
		}

		// Device events only recompute the alert button. The list is left unchanged.
		DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
		if (deviceEvent != null) {
			switch (deviceEvent) {
				case OTA_DISCONNECTED:
				case OTA_RECONNECTED:
				case OTA_FAILED:
				case OTA_FINISHED:
				case STATE_EVENT:
					updateAlertButton();
					break;
			}
		}

		return false;
	}

	@Override
	public BaseScreen getOverflowMenuFragment() {
		NavigationController navigationController = NavigationController.getInstance();
		// Positions follow the order of overflow_menu_dashboard: 0 edit home, 1 Wi-Fi migration
		// setup, 2 monthly energy report. Reordering the array changes which action runs. Each
		// action hides the overlay first.
		return OverflowMenuGeneric.newInstance(R.array.overflow_menu_dashboard, (position) -> {
			if(position == 0) {
				navigationController.hideOverlay();
				navigationController.showFragmentOverlap(FragmentEditHome.newInstance());
			} else if(position == 1) {
				navigationController.hideOverlay();
				SetupFlow.start(SetupFlow.SetupMode.HomeWifiMigration);
			} else if(position == 2) {
				navigationController.hideOverlay();
				navigationController.showFragmentSlideUp(FragmentMonthlyEnergyReport.newInstance());
			}
		});
	}

	/**
	 * The layout is inflated with a null parent. setupRecyclerView and updateAlertButton both read
	 * rootView, so it has to be assigned first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dashboard, null);
		ensureInitialized();
		setupRecyclerView();
		updateAlertButton();
		return rootView;
	}

	/**
	 * Every call creates a new adapter from a fresh buildItems. With 3 spans, home and room rows
	 * fill a whole row and device tiles take one column each. For example, a room with 4 devices
	 * gives the room row, then a row of 3 tiles and a row of 1.
	 */
	private void setupRecyclerView() {
		final RecyclerView recyclerView = rootView.findViewById(R.id.dashboardRecyclerView);
		adapter = new DashboardAdapter(buildItems());
		recyclerView.setAdapter(adapter);

		GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Home and room cells span the whole row.
				if (adapter.getItemViewType(position) == 0 || adapter.getItemViewType(position) == 1) {
					return 3;
				} else {
					return 1;
				}
			}
		};

		// The span count of 3 must equal the value returned above for full-width rows.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
		gridLayoutManager.setSpanSizeLookup(spanSizeLookup);

		recyclerView.setLayoutManager(gridLayoutManager);
	}

	private void updateAlertButton() {
		FloatingActionButton alertFloatingActionButton = rootView.findViewById(R.id.alertFloatingActionButton);

		// The listener is set again on every call, replacing the previous one.
		alertFloatingActionButton.setOnClickListener((button) -> NavigationController.getInstance().showFragmentOverlap(FragmentDashboardNotification.newInstance()));

		boolean showAlert = false;
		// A device with a firmware update shows the alert. Only devices without one reach the
		// thermostat check, which shows the alert when getComponentS2 is ready.
		for (AbstractDevice device : DeviceRegistry.getInstance().getCurrentHome().devicesList()) {
			if (device.getConnection().isFirmwareUpdateAvailable()) {
				showAlert = true;
				break;
			} else if (device.getModel() == ProductType.Thermostat) {
				if (device.getDiagnostics().isFlagged()) {
					showAlert = true;
					break;
				}
			}
		}

		if (showAlert) {
			alertFloatingActionButton.show();
		} else {
			alertFloatingActionButton.hide();
		}
	}

	/**
	 * Order: the Home first, then each Room group with at least one device, followed by that
	 * room's dimmable devices. A room whose devices are all non-dimmable still gets a header row
	 * with no tiles.
	 */
	private ArrayList<Object> buildItems() {
		ArrayList<Object> newItems = new ArrayList<>();

		newItems.add(DeviceRegistry.getInstance().getCurrentHome());

		for (DeviceGroup deviceGroup : DeviceRegistry.getInstance().getCurrentHome().groupsOfType(GroupType.Room)) {
			if (deviceGroup.getDevices().size() > 0) {
				newItems.add(deviceGroup);

				for (AbstractDevice deviceGroupDevice : deviceGroup.getDimmableDevices()) {
					// This inner loop runs exactly once, so each device is added a single time.
					for (int i = 0; i < 1; i++) {
						newItems.add(deviceGroupDevice);
					}

					// For an outlet half, its related devices follow it directly. For example, a
					// room holding a lamp and an OutletTop whose related list is [OutletBottom]
					// gives [room, lamp, OutletTop, OutletBottom].
					if (deviceGroupDevice instanceof OutletTop || deviceGroupDevice instanceof OutletBottom) {
						newItems.addAll(deviceGroupDevice.getRelatedDevices());
					}
				}
			}
		}

		return newItems;
	}

	/**
	 * replaceItems and removeItem change the item list in place. getItems returns that same live
	 * list, which is why onEvent copies it before filtering.
	 */
	private class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder> {
		private ArrayList<Object> items;
		DashboardAdapter(ArrayList<Object> items) {
			this.items = items;
		}

		Object getItem(int position) {
			return this.items.get(position);
		}

		ArrayList<Object> getItems() {
			return this.items;
		}

		@NonNull
		@Override
		public DashboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// An unknown view type falls back to a ProductTileView, the same as type 2.
			switch (viewType) {
				case 0:
					return new DashboardViewHolder(new HomeView(getContext()));
				case 1:
					return new DashboardViewHolder(new RoomView(getContext()));
				case 2:
					return new DashboardViewHolder(new ProductTileView(getContext()));
				case 3:
					return new DashboardViewHolder(new ThermostatView(getContext()));
				case 4:
					return new DashboardViewHolder(new DualProductView(getContext()));
			}

			return new DashboardViewHolder(new ProductTileView(getContext()));
		}

		@Override
		public void onBindViewHolder(@NonNull DashboardViewHolder holder, int position) {
			// The item is read at getAdapterPosition rather than the position argument. Type 2 and
			// any unlisted type bind through the default ProductTileView branch.
			switch (holder.getItemViewType()) {
				case 0:
					HomeView homeView = (HomeView) holder.getView();
					Home home = (Home) items.get(holder.getAdapterPosition());
					homeView.setHome(home);
					break;
				case 1:
					RoomView roomView = (RoomView) holder.getView();
					DeviceGroup room = (DeviceGroup) items.get(holder.getAdapterPosition());
					roomView.setRoom(room);
					break;
				case 3:
					ThermostatView thermostat = (ThermostatView) holder.getView();
					AbstractDevice thermostatProductDevice = (AbstractDevice) items.get(holder.getAdapterPosition());
					thermostat.bind(thermostatProductDevice, getSelf());
					break;
				case 4:
					DualProductView dualProduct = (DualProductView) holder.getView();
					AbstractDevice dualProductDevice = (AbstractDevice) items.get(holder.getAdapterPosition());
					dualProduct.bindProduct(dualProductDevice, getSelf());
					break;
				default:
					ProductTileView view = (ProductTileView) holder.getView();
					AbstractDevice device = (AbstractDevice) items.get(holder.getAdapterPosition());
					view.bind(device, getSelf());
					break;
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		// View types: 0 home, 1 room, 2 product, 3 thermostat, 4 dual product.
		@Override
		public int getItemViewType(int position) {
			// Home is tested before DeviceGroup. Any other item must be an AbstractDevice, or the
			// cast throws. The tile type comes from the connection's product type.
			Object object = items.get(position);

			if (object instanceof Home) {
				return 0;
			} else if (object instanceof DeviceGroup) {
				return 1;
			} else {
				AbstractDevice device = (AbstractDevice) object;

				if (device.getConnection().getProductType() == ProductType.Thermostat) {
					return 3;
				} else if (device.getConnection().getProductType() == ProductType.FanSwitch) {
					return 4;
				} else {
					return 2;
				}
			}
		}

		/**
		 * The list is cleared before the copy, so newItems must not be the adapter's own list
		 * (getItems()), or it would be emptied first.
		 */
		void replaceItems(List<Object> newItems) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}

		/**
		 * A null entry is left in place. A position outside the list throws from ArrayList.get.
		 * After the removal, RecyclerView is told that the position changed.
		 */
		void removeItem(int position) {
			if (this.items.get(position) == null) {
				return;
			}

			items.remove(position);

			notifyItemChanged(position);
		}

		/**
		 * The holder only keeps its root view, so onBindViewHolder can cast it to the class chosen
		 * for the view type.
		 */
		class DashboardViewHolder extends RecyclerView.ViewHolder {
			private final View view;
			View getView() {
				return this.view;
			}
			private DashboardViewHolder(View view) {
				super(view);
				this.view = view;
			}
		}
	}
}
