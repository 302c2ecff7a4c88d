/*
 * Shows and drives a device's firmware update screen. onCreateView inflates the layout and reads
 * the connection's current FirmwareUpdateState, and showFirmwareState redraws the shared views for
 * that state. After that, DeviceEvents arriving through accept move the screen from Downloading to
 * Installing and then to UpToDate or Error. Pressing the update button in the Error or
 * UpdateAvailable state starts the download via startFirmwareDownload. The device field must be
 * set by newInstance before onCreateView runs, because each method reaches the connection through
 * it.
 */
package com.miraro.connected.product;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.ui.view.IDevProgressBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.FirmwareProgressView;
import app.screen.BaseScreen;
import app.colors.FirmwareUpdateState;
import app.eventbus.Event2;

/**
 * Fragment for managing Firmware actions for a device.
 *
 */

public class FragmentFirmware extends BaseLifecycleFragment {

	/**
	 * Inset used when the check icon is shown. It is converted from 25 dp to pixels once per
	 * instance.
	 */
	private final int checkPadding = AppUtils.dpToPixelsForApp(25);
	/**
	 * Larger inset used around the update icon in the Error, UpdateAvailable and Downloading
	 * states.
	 */
	private final int otaPadding = AppUtils.dpToPixelsForApp(40);
	/**
	 * Assigned only by newInstance. Every other method dereferences it without a null check.
	 */
	private AbstractDevice device;


	/**
	 * Watches the device flag and returns to the home screen when it turns false. A null value is
	 * ignored.
	 */
	private void observeDeviceState()
	{
		device.getFlagLiveData().observe(this, present ->
		{
			if (present != null && !present)
				NavigationController.getInstance().returnToHome();
		});
	}

	/**
	 * Click handler for the update button. It hands the app's AssetManager to the connection and
	 * switches to Downloading straight away, before any progress event arrives.
	 */
	private void startFirmwareDownload(View view)
	{
		AssetManager assetManager = getResources().getAssets();
		device.getConnection().startOtaUpdate(assetManager);
		// The immediate redraw removes the update button, so it cannot be pressed twice while the
		// download starts.
		showFirmwareState(FirmwareUpdateState.Downloading);
	}

	/**
	 * Looks up all five views on each call and sets visibility, image and text for every one in
	 * the branch taken. A later state therefore fully replaces an earlier one, with no need to
	 * know what came before.
	 */
	private void showFirmwareState(FirmwareUpdateState toState)
	{
		FirmwareProgressView firmwareProgressView = rootView.findViewById(R.id.firmwareProgressView);
		IDevProgressBar progressBar = rootView.findViewById(R.id.progressBar);
		TextView titleTextView = rootView.findViewById(R.id.titleTextView);
		TextView messageTextView = rootView.findViewById(R.id.messageTextView);
		LinearLayout updateFirmwareLinearLayout = rootView.findViewById(R.id.updateFirmwareLinearLayout);

		// A null state makes the switch throw NullPointerException. Any enum value without a case
		// leaves the views as they were.
		switch (toState)
		{
			case UpToDate:
				firmwareProgressView.setImageResource(R.drawable.check);
				firmwareProgressView.setPadding(checkPadding, checkPadding, checkPadding, checkPadding);
				firmwareProgressView.setVisibility(View.VISIBLE);
				// The progress ring is reset to zero so no stale download progress shows behind
				// the check icon.
				firmwareProgressView.setProgressRatio(0);
				firmwareProgressView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				progressBar.setVisibility(View.GONE);
				titleTextView.setText(R.string.firmware_up_to_date_title);
				messageTextView.setText(R.string.firmware_up_to_date_message);
				messageTextView.setVisibility(View.VISIBLE);
				updateFirmwareLinearLayout.setVisibility(View.GONE);
				break;

			// Error and UpdateAvailable share one layout and differ only in title and message.
			// Both show the update button, so a failed update can be started again from here.
			case Error:
			case UpdateAvailable:
				firmwareProgressView.setImageResource(R.drawable.icon_ota);
				firmwareProgressView.setPadding(otaPadding, otaPadding, otaPadding, otaPadding);
				firmwareProgressView.setVisibility(View.VISIBLE);
				firmwareProgressView.setProgressRatio(0);
				progressBar.setVisibility(View.GONE);
				// Example: Error picks firmware_update_error_title and
				// firmware_update_error_message, and UpdateAvailable picks the two
				// firmware_update_available strings.
				titleTextView.setText(toState == FirmwareUpdateState.Error ? R.string.firmware_update_error_title : R.string.firmware_update_available_title);
				messageTextView.setText(toState == FirmwareUpdateState.Error ? R.string.firmware_update_error_message : R.string.firmware_update_available_message);
				messageTextView.setVisibility(View.VISIBLE);
				updateFirmwareLinearLayout.setVisibility(View.VISIBLE);
				// The listener is set again on every redraw. setOnClickListener replaces the
				// previous one, so it never stacks.
				updateFirmwareLinearLayout.setOnClickListener(this::startFirmwareDownload);
				break;

			case Downloading:
				firmwareProgressView.setImageResource(R.drawable.icon_ota);
				firmwareProgressView.setPadding(otaPadding, otaPadding, otaPadding, otaPadding);
				firmwareProgressView.setVisibility(View.VISIBLE);
				// Starts from the progress the connection already holds, so entering Downloading
				// from onCreateView mid-download shows the real ratio rather than zero.
				firmwareProgressView.setProgressRatio((float) device.getConnection().getOtaProgress());
				progressBar.setVisibility(View.GONE);
				titleTextView.setText(R.string.downloading_update);
				messageTextView.setVisibility(View.GONE);
				updateFirmwareLinearLayout.setVisibility(View.GONE);
				break;

			// The ring is hidden and the indeterminate progressBar takes its place, because the
			// installing step has no progress ratio to show.
			case Installing:
				firmwareProgressView.setImageResource(R.drawable.check);
				firmwareProgressView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				titleTextView.setText(R.string.installing_update);
				messageTextView.setVisibility(View.GONE);
				updateFirmwareLinearLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Reads the version from the connection on each call. It runs again after OTA_FINISHED so the
	 * newly installed version replaces the old text.
	 */
	private void showFirmwareVersion()
	{
		TextView firmwareVersionTextView = rootView.findViewById(R.id.firmwareVersionTextView);
		final String firmwareVersion = device.getConnection().getFirmwareVersion();
		firmwareVersionTextView.setText(firmwareVersion);
	}

	private void onUpdateComplete()
	{

	}


	/**
	 * The device is kept only in a field, not in the fragment's arguments, so the fragment has to
	 * be created through this factory.
	 */
	public static BaseScreen newInstance(AbstractDevice device)
	{
		FragmentFirmware fragment = new FragmentFirmware();
		fragment.device = device;
		return fragment;
	}


//----------------------------------------------------------------------------------------------------------------------
// BaseLifecycleFragment implementation
//----------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean accept(Event2 event)
	{
		// A detached fragment ignores events so nothing touches views that belong to no screen.
		if (isDetached())
			return false;

		DeviceEvent eventType = event.getEnumOfType(DeviceEvent.class);
		ProductDevice eventConnection = (ProductDevice) event.getParamOfType(ProductDevice.class);
		// Events are matched by reference against this device's connection. Events for other
		// devices, and events with no DeviceEvent, fall through untouched.
		if (eventType != null && eventConnection == device.getConnection())
		{
			switch (eventType)
			{
				case OTA_PROGRESS_CHANGED:
					// Switching state first sets the ring from getOtaProgress(). The event's own
					// Double value is applied after it and wins.
					showFirmwareState(FirmwareUpdateState.Downloading);
					// The event must carry a Double parameter, because the cast result is unboxed
					// to a primitive double.
					double progress = (Double) event.getParamOfType(Double.class);
					FirmwareProgressView firmwareProgressView = rootView.findViewById(R.id.firmwareProgressView);
					firmwareProgressView.setProgressRatio((float) progress);
					break;

				// The connection dropping during the update is shown as the device installing the
				// new firmware.
				case OTA_DISCONNECTED:
					showFirmwareState(FirmwareUpdateState.Installing);
					break;

				case OTA_FINISHED:
					showFirmwareState(FirmwareUpdateState.UpToDate);
					// The version is re-read only after a finished update, because that is the
					// only event here that can change it.
					showFirmwareVersion();
					onUpdateComplete();
					break;

				case OTA_FAILED:
					showFirmwareState(FirmwareUpdateState.Error);
					break;
			}
		}

		// Returns false on every path, including handled events.
		return false;
	}

	@Override
	public boolean onBackPressed()
	{
		// Back closes this overlay through NavigationController and reports the press as handled.
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so layout parameters on the layout's root element are not
		// applied.
		rootView = inflater.inflate(R.layout.fragment_firmware, null);
		observeDeviceState();

		// The first state comes from the connection rather than a fixed default. Events then keep
		// the screen current from that point on.
		FirmwareUpdateState currentFirmwareDownloadStatus = device.getConnection().getFirmwareStatus();
		showFirmwareState(currentFirmwareDownloadStatus);
		showFirmwareVersion();
		onUpdateComplete();

		return rootView;
	}
}
