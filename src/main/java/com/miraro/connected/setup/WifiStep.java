/*
 * Setup screen that requires a Wi-Fi connection. It is entered only when the network monitor says
 * the device is not on Wi-Fi. The allow button opens the system Wi-Fi picker, and the flow moves
 * forward when a network change event finds the device on Wi-Fi.
 */
package com.miraro.connected.setup;

import android.content.Intent;
import android.widget.Toast;

import app.eventbus.Event2;
import app.dialog.OneButtonDialog;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.NetworkMonitor;
import com.miraro.connected.utilities.ToastUtils;

public class WifiStep extends SetupFlow.SetupState<WifiStep.WifiEvent> {
	enum WifiEvent {
		AllowWifi,
		Back
	}

	public WifiStep(SetupFlow flow) {
		super(flow, StateFlags.ALLOW_PERMISSION);
	}

	private void advanceForward() {
		owner.requestMove(SetupFlow.Direction.Forward);
	}

	@Override
	protected void handleState(WifiEvent event, Object parm1, Object parm2) {
		switch (event) {
			case AllowWifi: {
				try {
					// Any failure to start the picker activity is caught and replaced by an
					// informational dialog with no dismiss handler.
					ActivityMain.getCurrentActivity().startActivityForResult(new Intent("android.net.wifi.PICK_WIFI_NETWORK"), 9);
				} catch (Exception e) {
					new OneButtonDialog(ActivityMain.getCurrentContext(), R.string.enable_wifi_title, R.string.enable_chrome_wifi_message, null);
				}
				break;
			}
			case Back: {
				owner.requestMove(SetupFlow.Direction.Backward);
				break;
			}
		}
	}

	@Override
	protected boolean consumesEvent(Event2 event) {
		AppEvent appEvent;
		if ((appEvent = event.getEnumOfType(AppEvent.class)) != null) {
			switch (appEvent) {
				// Both events share one Wi-Fi check. Only WIFI_NETWORK_CHANGED shows the toast
				// while Wi-Fi is still off, so generic network changes stay silent.
				case NETWORK_CHANGE:
				case WIFI_NETWORK_CHANGED: {
					NetworkMonitor networkMonitor = NetworkMonitor.getInstance(ActivityMain.getCurrentContext());
					if (networkMonitor.isOnWifi()) {
						owner.execIfCurrent(this, () -> {
							advanceForward();
						});
					} else {
						if (appEvent == AppEvent.WIFI_NETWORK_CHANGED) {
							ToastUtils.showToastResource(R.string.wifi_not_turned_on, Toast.LENGTH_SHORT);
						}
					}
					break;
				}
			}
		}
		return false;
	}




	@Override
	void onStart() {
		screen = new FragmentSetupGeneric<>(this, R.layout.fragment_allow_wifi, null,
			WifiEvent.Back, R.id.allowTextView, WifiEvent.AllowWifi);
	}

	@Override
	boolean handleEnterState() {
		NetworkMonitor networkMonitor = NetworkMonitor.getInstance(ActivityMain.getCurrentContext());
		if (!networkMonitor.isOnWifi()) {
			return true;
		}

		return false;
	}
}
