/*
 * Lists nearby products of the current product type and lets the user pick one to connect.
 * handleEnterState loads the sorted device list. Refresh starts a Bluetooth scan and sets
 * refreshing; a later ON_UPDATE_EVENT that finds a rescan due calls finishRefresh, which reloads
 * the list, stops the scan and sends RefreshedProducts. refreshLock guards refreshing together
 * with the scan start and stop. Choosing a product cancels any refresh and shows an identify
 * dialog, whose confirm path stores the device as primary, queues the connect stage and moves
 * forward.
 */
package com.miraro.connected.setup;

import android.view.View;

import androidx.annotation.Nullable;

import app.dialog.IdentifyProductDialog;
import app.events.AppEvent;
import app.eventbus.Event2;

import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.FragmentSupport;

import java.util.ArrayList;
import java.util.List;

public class ProductsStep extends SetupFlow.SetupState<ProductsStep.ProductsAction>
{

	/**
	 * True from a Refresh until finishRefresh or cancelRefresh; handled under refreshLock except
	 * in handleEnterState.
	 */
	private boolean refreshing;
	/**
	 * Replaced by a new list on each entry and each finished refresh; getProducts hands out this
	 * same reference.
	 */
	private List<ProductDevice> products = new ArrayList<>();
	private final Object refreshLock = new Object();


	enum ProductsRefreshEvent
	{
		RefreshingProducts,
		RefreshedProducts,
		RefreshCancelled
	}


	public enum ProductsAction
	{
		DontSeeYourProduct,
		SelectProduct,
		Refresh,
		Back
	}


	public ProductsStep(SetupFlow owner)
	{
		super(owner, StateFlags.PRODUCT_SELECTION);
	}

	/**
	 * Does nothing when no refresh is running, so Back, DontSeeYourProduct and SelectProduct can
	 * call it unconditionally.
	 */
	private void cancelRefresh()
	{
		synchronized(refreshLock)
		{
			if (refreshing == false)
				return;

			DeviceManager.getInstance().stopScan();
			sendEvent(ProductsRefreshEvent.RefreshCancelled);
			refreshing = false;
		}
	}

	/**
	 * Stores the device as primary, queues the connect stage, then requests a forward move, in
	 * that order.
	 */
	private void connectDevice(ProductDevice device)
	{
		getSetupData().setPrimaryDevice(device);
		owner.queueStage(SetupFlow.StageEvent.ConnectToHardwareDevice);
		owner.requestMove(SetupFlow.Direction.Forward);
	}

	private void onDeviceSelected(ProductDevice product, View v)
	{
		owner.execIfCurrent(this, () -> connectDevice(product));
	}

	private void finishRefresh()
	{
		synchronized(refreshLock)
		{
			refreshing = false;
			products = DeviceManager.getInstance().getSortedDevices(getSetupData().getProductType());
			DeviceManager.getInstance().stopScan();
			sendEvent(ProductsRefreshEvent.RefreshedProducts);
		}
	}

	List<ProductDevice> getProducts()
	{
		return products;
	}

	@Override protected void handleState(ProductsAction action, @Nullable Object data, @Nullable Object extra)
	{
		switch(action)
		{
			case SelectProduct:
				ProductDevice product = (ProductDevice) data;
				if (product == null)
					throw new RuntimeException("Hardware device from FragmentProductsAvailable was null");

				cancelRefresh();

				// The second listener does nothing, so dismissing the dialog leaves the user on
				// this step with the refresh already cancelled.
				new IdentifyProductDialog(product, ActivityMain.getCurrentContext(), v -> onDeviceSelected(product, v), v -> {});
				break;

			case Refresh:
				synchronized(refreshLock)
				{
					// A second Refresh while scanning returns early, so the scan is not restarted
					// and no duplicate RefreshingProducts event is sent.
					if (refreshing)
						return;

					DeviceManager.getInstance().startBluetoothScan();
					refreshing = true;
					sendEvent(ProductsRefreshEvent.RefreshingProducts);
				}
				break;

			case DontSeeYourProduct:
				cancelRefresh();
				owner.requestMoveTo(new SSExternalOverride(owner, FragmentSupport.newInstance()), SetupFlow.Direction.Up);
				break;

			case Back:
				cancelRefresh();
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
		}
	}

	@Override void onStart()
	{
		screen = FragmentProductsAvailable.newInstance(this);
	}

	@Override boolean handleEnterState()
	{
		getSetupData().setBrowsingProducts(true);
		// Reset without the lock, dropping any refresh state left from an earlier visit.
		refreshing = false;
		products = DeviceManager.getInstance().getSortedDevices(getSetupData().getProductType());
		return true;
	}

	@Override void onCleanup()
	{
		// clear empties the current list object itself, including for any caller still holding it
		// from getProducts.
		products.clear();
	}

	@Override protected boolean consumesEvent(Event2 event)
	{
		AppEvent appEvent = event.getEnumOfType(AppEvent.class);
		if (appEvent != null)
		{
			switch(appEvent)
			{
				case ON_UPDATE_EVENT:
					DeviceManager manager = DeviceManager.getInstance();
					synchronized (refreshLock)
					{
						// Taking refreshLock again inside finishRefresh works because Java
						// monitors are reentrant.
						if (refreshing && manager.shouldRescan())
							finishRefresh();
					}
					break;

			}
		}
		// Returns false for every event, including ON_UPDATE_EVENT after acting on it.
		return false;
	}

}
