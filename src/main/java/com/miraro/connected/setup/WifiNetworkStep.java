package com.miraro.connected.setup;

import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.colors.ErrorCode;
import app.dialog.OneButtonDialog;
import app.eventbus.Event2;
import app.events.AppEvent;

import com.cyritro.gattoip.DeviceStateListener;
import com.cyritro.gattoip.GoIPDeviceState;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.WifiScanResultListener;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.setup.FragmentChooseWifiNetwork.NetworkRow;
import com.miraro.connected.setup.FragmentChooseWifiNetwork.RowType;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.NetworkMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lists networks found by a scan on the primary device. The scan callback and the update event
 * share the networks list, so access to it is synchronized. The same list instance, not a copy, is
 * posted to networksLiveData.
 */
public class WifiNetworkStep extends SetupFlow.SetupState<WifiNetworkStep.WifiNetworkAction> {

	private final List<NetworkRow> networks = new ArrayList<>();
	private final MutableLiveData<List<NetworkRow>> networksLiveData = new MutableLiveData<>();
	private final MutableLiveData<Boolean> noNetworksFlag = new MutableLiveData<>();

	public WifiNetworkStep(SetupFlow owner) {
		super(owner, StateFlags.CHOICE);
	}

	enum WifiNetworkAction {
		ChooseWifiNetwork, EnterWifiNetwork, Back
	}

	private void showScanErrorDialog() {

		// The error dialog is shown only while nothing has been found. Once any result has
		// arrived, scan errors are ignored.
		if (networks.size() > 0) {
			return ;
		}

		String msg = AppUtils.getFormattedString(R.string.EC__WifiConfig_SCAN_ERROR,  ErrorCode.WifiConfig_SCAN_ERROR);

		new OneButtonDialog(ActivityMain.getCurrentContext(), R.string.wifi_scan_error_dialog_title, msg, v -> retryScan(v));
	}

	private void retryScan(View v) {
		// The dialog button does not rescan: it passes cancelSetup to owner.execIfCurrent with
		// this step.
		owner.execIfCurrent(this, owner::cancelSetup);
	}

	private void startWifiScan()
	{
		//----- Start a wifi scan
		ProductDevice device = getSetupData().getPrimaryDevice();
		// Without a primary device no scan starts, so the list stays empty and a timeout only
		// raises the no-networks flag.
		if (device == null) {
			//----- No device to start the scan!
			return;
		}

		//----- Stop any scan that was running first
		device.stopWifiScan();

		//----- Start a new scan
		device.startWifiScan(new WifiScanResultListener() {
			@Override
			public void onError(GoIPPacket.Error error) {
				Logger.log("--==err - Got wifi scan error!  Error was :" + error);
				showScanErrorDialog();
			}

			@Override
			public void onNetworkFound(WifiNetworkInfo info) {

				//----- Make sure we got a valid packet (in case connection was lost during previous callbacks)
				if (info == null) {
					return;
				}

				//----- Add a network row entry for this scan item
				NetworkRow network = new NetworkRow(RowType.WifiNetwork);
				network.info = info;

				synchronized (networks) {
					// Newest results go to the front. Duplicates are kept here and removed on the
					// next ON_UPDATE_EVENT.
					networks.add(0, network);
				}
			}
		});
	}

	/**
	 * Updates the networks list in place, and removes any duplicate SSID's, sorting them by rssi
	 * @param networks The networks list to filter and sort
	 */
	private void filterAndSortNetworks(final List<NetworkRow> networks) {

		//----- Traverse networks removing entries which have an invalid SSID, or were already seen
		Set<NetworkKey> seen = new HashSet<>();

		// Because rows are inserted at the front, the row kept for an SSID is the most recently
		// reported one. Later rows with the same SSID are dropped whatever their rssi.
		synchronized (networks) {

			Iterator<NetworkRow> it = networks.iterator();
			while(it.hasNext()) {
				NetworkRow row = it.next();

				//----- Don't process rows that aren't wifi networks, but leave them in place
				if (row.type != RowType.WifiNetwork) {
					continue;
				}

				//----- Get the SSID and the network key
				WifiNetworkInfo network = row.info;
				String ssid = network.getSsid();
				NetworkKey key = new NetworkKey(network);

				//----- If we've seen this network key before, remove it from the list
				if (seen.contains(key)) {
					Logger.log("++-- Removing wifi network " + ssid + " since it already appears in the seen set");
					it.remove();
					continue;
				}

				//----- Add this key to the seen set if it hasn't been seen before
				seen.add(key);

				//----- Remove any null or empty SSID's for viewing in the list
				if (ssid == null || ssid.length() < 1) {
					it.remove();
					continue;
				}

				//----- Check that this SSID represents a visible string, and if not remove it
				boolean foundValidChar = false;
				// An SSID made only of NUL and space characters is dropped. Example: "  " is
				// removed, " a" is kept.
				for(int j = 0; j < ssid.length(); j++) {

					Character ch = ssid.charAt(j);
					if (ch != 0 && !Character.isSpaceChar(ch)) {
						foundValidChar = true;
					}
				}

				if (!foundValidChar) {
					it.remove();
					continue;
				}
			}
		}

		//----- Sort the networks
		NetworkMonitor monitor = NetworkMonitor.getInstance(ActivityMain.getCurrentContext());
		synchronized (networks) {
			Collections.sort(networks, new NetworkComparator(monitor.getSsid()));
		}

	}

	//-------------------------------
	/**
	 * Sorts the currently connected network first, then by rssi
	 */
	private class NetworkComparator implements Comparator<NetworkRow> {

		private final String ssid;

		NetworkComparator(final String currSsid) {
			this.ssid = currSsid;
		}

		/**
		 * Connected SSID first, then stronger signal first. Example: rssi -40 sorts before -70.
		 * Rows with equal rssi keep their current order, since Collections.sort is stable.
		 */
		public int compare(NetworkRow r1, NetworkRow r2) {

			//----- Sort the currently connected network to the top
			if (r1.info.getSsid().equals(ssid)) {
				return -1;
			} else if (r2.info.getSsid().equals(ssid)) {
				return 1;
			}

			//----- Sort by rssi highest number first
			if (r1.info.getRssi() > r2.info.getRssi()) {
				return -1;
			} else if (r1.info.getRssi() < r2.info.getRssi()) {
				return 1;
			}

			return 0;
		}

	}

	@Override
	void onEnter() {
		startWifiScan();
	}

	public LiveData<List<NetworkRow>> getWifiNetworks() {
		return networksLiveData;
	}

	public LiveData<Boolean> getNoNetworksFound() {
		return noNetworksFlag;
	}

	@Override
	protected void handleState(WifiNetworkAction state, Object param1, Object param2) {
		switch (state) {
			case ChooseWifiNetwork:
				// param1 must be a NetworkRow; its info becomes the setup's wifi info.
				WifiNetworkInfo network = ((NetworkRow)param1).info;

				SetupFlow.SetupContext ctx = getSetupData();
				ctx.setWifiInfo(network);
				// Open networks clear the stored wifi password and skip the password step.
				if (network.getSecurity() == GoIPWifiSecurity.OPEN) {
					ctx.setWifiPassword("");
					owner.requestMoveTo(new WifiSetupStep(owner), SetupFlow.Direction.Forward);
				} else {
					owner.requestMoveTo(new WifiPasswordStep(owner), SetupFlow.Direction.Forward);
				}
				break;
			case EnterWifiNetwork:
				ctx = getSetupData();
				if (ctx.getPrimaryDevice() != null) {
					ctx.getPrimaryDevice().stopWifiScan();
				}
				owner.requestMoveTo(new ManualWifiEntryStep(owner), SetupFlow.Direction.Forward);
				break;
			case Back:
				owner.showCancelDialog();
				break;
		}
	}

	@Override
	void onStart() {
		screen = FragmentChooseWifiNetwork.newInstance(this);
	}

	@Override
	boolean handleEnterState() {
		// Each entry starts from an empty list and a cleared no-networks flag. postValue delivers
		// both later on the main thread.
		networks.clear();
		networksLiveData.postValue(networks);
		noNetworksFlag.postValue(false);

		return true;
	}

	@Override
	void onCleanup() {
		//----- Stop any scan that was initiated
		ProductDevice device = getSetupData().getPrimaryDevice();
		if (device != null) {
			device.stopWifiScan();
		}
	}

	@Override
	protected boolean consumesEvent(Event2 event) {
		AppEvent appEvent = event.getEnumOfType(AppEvent.class);
		if (appEvent != null) {
			switch (appEvent) {
				// This event is what deduplicates, sorts and republishes the rows gathered by the
				// scan callback.
				case ON_UPDATE_EVENT:
					filterAndSortNetworks(networks);
					networksLiveData.postValue(networks);
					break;
			}
		}

		DeviceEvent deviceEvent = event.getEnumOfType(DeviceEvent.class);
		ProductDevice productDevice = (ProductDevice) event.getParamOfType(ProductDevice.class);
		// Only state events for this step's device count. Leaving SCANNING_WIFI with nothing found
		// shows the error dialog.
		if (deviceEvent != null && (productDevice == getDevice())) {
			switch (deviceEvent) {
				case STATE_EVENT:
					DeviceStateListener.StateEvent stateEvent = (DeviceStateListener.StateEvent) event.getParamOfType(DeviceStateListener.StateEvent.class);
					if (stateEvent.didExit(GoIPDeviceState.SCANNING_WIFI)) {
						showScanErrorDialog();
					}
					break;
			}
		}
		// Always returns false, so events are never consumed here.
		return false;
	}

	@Override
	public void onTimedOut() {
		// A timeout acts only when nothing was found: the scan is stopped and the no-networks flag
		// raised. With results it does nothing.
		if (networks.size() == 0) {
			ProductDevice device = getSetupData().getPrimaryDevice();
			if (device != null) {
				device.stopWifiScan();
			}
			noNetworksFlag.postValue(true);
		}
	}

	//-------------------------------
	/**
	 * Our unique key representing an SSID
	 */
	@SuppressWarnings({"NonExactComparison", "BooleanMethodIsAlwaysInverted"})
	private static class NetworkKey {

		private final String ssid;

		// Only the SSID forms the key, so rows with the same SSID count as one network.
		NetworkKey(final WifiNetworkInfo info) {
			ssid = info.getSsid();
			info.getScanId();
		}

		//-------------------------------
		@SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "ObjectEquality", "EqualsReplaceableByObjectsCall"})
		@Override
		public boolean equals(Object o) {

			if (o == null || !(o instanceof NetworkKey)) {
				return false;
			}

			NetworkKey other = (NetworkKey)o;
			// Two null SSIDs are equal, which matches hashCode returning 0 for null.
			if (ssid == null) {
				return (other.ssid == null);
			} else {
				return ssid.equals(other.ssid);
			}
		}

		//-------------------------------
		@Override
		public int hashCode() {
			return ((ssid != null) ? ssid.hashCode() : 0);
		}
	}


}
