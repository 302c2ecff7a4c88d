/*
 * Reconnects the product over Bluetooth LE and exposes progress to the screen through two LiveData
 * values. Begin comes from the screen, or from entry when autoStart is set; it forgets the device,
 * allows BLE, starts a scan and marks the flow as connecting. consumesEvent then watches the
 * product's events: a connection failure schedules a retry, and entering the INITIALIZED state
 * moves the owner forward. Running out of retries, or the timeout, shows the error text and stops
 * scanning. onCleanup cancels the retry, stops the scan and withdraws BLE permission.
 */
package com.miraro.connected.setup;

import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.eventbus.Event2;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.GoIPTransportType;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.setup.SetupFlow.Direction;
import com.miraro.connected.setup.SetupFlow.SetupState;
import com.miraro.connected.utilities.AppUtils;

public class WifiConnectFlow extends SetupState<WifiConnectFlow.WifiConnectAction> {
	public enum WifiConnectAction {
		Begin, Back
	}

	/**
	 * Retries used since the last Begin; retryConnection caps them at 3.
	 */
	protected int attempts = 0;
	protected boolean autoStart = false;
	/**
	 * Set with setValue on entry and with postValue elsewhere, so the later updates reach
	 * observers on the main thread asynchronously.
	 */
	protected MutableLiveData<String> statusText = new MutableLiveData<>();
	protected MutableLiveData<Boolean> connecting = new MutableLiveData<>();
	private Handler retryHandler = null;
	/**
	 * A single runnable instance, so cancelRetry can remove it with removeCallbacks.
	 */
	private final Runnable retryRunnable = () -> connectDevice();

	public WifiConnectFlow(final SetupFlow owner, final boolean autoStart) {
		super(owner, StateFlags.Loading);
		this.autoStart = autoStart;
	}

	public WifiConnectFlow(final SetupFlow owner) {
		this(owner, false);
	}

	private void startConnecting() {
		final ProductDevice device = getDevice();

		attempts = 0;
		// The device is forgotten and BLE allowed before the scan starts.
		device.forgetDevice();
		device.setBleAllowed(true);

		final DeviceManager deviceManager = DeviceManager.getInstance();
		deviceManager.startBluetoothScan();

		connecting.postValue(true);
		statusText.postValue(AppUtils.getAppString(R.string.change_wifi_network_connecting));

		resetTimeout();
	}

	private void goForward() {
		owner.requestMove(Direction.Forward);
	}

	private void connectDevice() {
		final ProductDevice device = getDevice();
		device.connect();
	}

	private void cancelRetry() {
		if (retryHandler != null) {
			retryHandler.removeCallbacks(retryRunnable);
		}
	}

	private void showConnectError() {
		cancelRetry();
		connecting.postValue(false);
		statusText.postValue(AppUtils.getAppString(R.string.change_wifi_network_error));

		final DeviceManager deviceManager = DeviceManager.getInstance();
		deviceManager.stopScan();
	}

	private void proceedWhenInitialized() {
		owner.execIfCurrent(this, () -> {
			goForward();
		});
	}

	private void retryConnection() {
		// Allows three delayed retries per Begin. Attempts 0, 1 and 2 each schedule connectDevice
		// after 2000 ms, and the fourth failure shows the error.
		if (attempts >= 3) {
			showConnectError();
			return;
		}

		++attempts;
		retryHandler = new Handler();
		retryHandler.postDelayed(retryRunnable, 2000);
	}

	public LiveData<Boolean> getConnecting() {
		return connecting;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public LiveData<String> getStatusText() {
		return statusText;
	}

	@Override
	protected void handleState(final WifiConnectAction action, final Object param0, final Object param1) {
		switch (action) {
		case Begin:
			// The unboxing relies on handleEnterState having set connecting. Begin is ignored
			// while a connection is in progress.
			final boolean isConnecting = this.connecting.getValue();
			if (isConnecting) {
				return;
			}

			startConnecting();
			break;

		case Back:
			// Back is ignored while connecting as well.
			if (connecting.getValue()) {
				return;
			}
			owner.requestMove(Direction.Backward);
			break;
		}
	}

	@Override
	void onStart() {
		screen = new FragmentRewacConnectBLE(this);
	}

	@Override
	boolean handleEnterState() {
		statusText.setValue(AppUtils.getAppString(R.string.change_wifi_network_description));
		connecting.setValue(false);

		if (autoStart) {
			enter(WifiConnectAction.Begin);
		}
		return true;
	}

	@Override
	void onCleanup() {
		// Cancels a scheduled retry, stops scanning and withdraws BLE permission, reversing
		// startConnecting.
		cancelRetry();
		final DeviceManager deviceManager = DeviceManager.getInstance();
		deviceManager.stopScan();

		final ProductDevice device = getDevice();
		device.setBleAllowed(false);
	}

	@Override
	protected boolean consumesEvent(final Event2 event) {
		final DeviceEvent deviceEvent = event.getEnum(DeviceEvent.class);

		final ProductDevice device = getDevice();

		if (deviceEvent != null) {
			ProductDevice eventDevice = (ProductDevice) event.getParamOfType(ProductDevice.class);
			if (eventDevice == device) {
				switch (deviceEvent) {
				case CONNECTION_FAILED_EVENT:
					final ConnectionFailListener.ConnectionFailEvent connEvent =
							(ConnectionFailListener.ConnectionFailEvent) event.getParamOfType(ConnectionFailListener.ConnectionFailEvent.class);
					// A failure reporting that an attempt is already under way does not use up a
					// retry.
					if (connEvent.status() == ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED) {
						break;
					}
					retryConnection();
					break;

				case BACKGROUND_TRANSPORT_CONNECT_FAILED:
					final ConnectionFailListener.ConnectionFailEvent connFailEvent =
							(ConnectionFailListener.ConnectionFailEvent) event.getParamOfType(ConnectionFailListener.ConnectionFailEvent.class);
					// Background transport failures trigger a retry only for the BLE transport.
					if (connFailEvent.transportType() == GoIPTransportType.BLE) {
						retryConnection();
					}
					break;

				case STATE_EVENT:
					final DeviceStateListener.StateEvent stateEvent =
							(DeviceStateListener.StateEvent) event.getParamOfType(DeviceStateListener.StateEvent.class);
					// Reaching INITIALIZED moves forward through owner.execIfCurrent.
					if (stateEvent.didEnter(GoIPDeviceState.INITIALIZED)) {
						proceedWhenInitialized();
					}
					break;
				}
			}
		}

		// Returns true for every event, whether or not it concerned the product.
		return true;
	}

	@Override
	protected void onTimedOut() {
		showConnectError();
	}
}
