/*
 * A waiting screen that asks every device in the current home that has a device-info feature for
 * diagnostics. It tracks the devices that have not yet answered, then either mails the encrypted
 * archive or shows an error. Product events update the pending list and the failed and finished
 * flags. App update events act as a poll that checks those flags against the time since the view
 * was created. The outcome is acted on once, guarded by handled, and the screen then returns to
 * the support screen; it stays up more than 2 seconds and stops waiting after 60.
 */
package com.miraro.connected.iotdiagnostics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.eventbus.Event2;
import com.miraro.connected.iotdiagnostics.DiagnosticsReporter;
import app.dialog.OneButtonDialog;
import app.events.AppEvent;
import app.events.ProductEvent;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.CachedFileProvider;
import com.miraro.connected.main.FragmentSupport;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentIoTDiagGatheringInfo extends BaseLifecycleFragment
{
	// =================================================================================================================
	// Public Static Constant Fields
	// =================================================================================================================

	// =================================================================================================================
	// Private Static Constant Fields
	// =================================================================================================================

	// =================================================================================================================
	// Public Instance Fields
	// =================================================================================================================

	// =================================================================================================================
	// Private Instance Fields
	// =================================================================================================================

	private long startTime;
	/**
	 * Free text from the previous screen, set by newInstance and placed escaped in the mail body.
	 */
	private String actionsTaken;

	/**
	 * Devices that were asked for info and have not yet sent a READ event; every access holds a
	 * lock on the list itself.
	 */
	private final List<AbstractDevice> pendingDevices = new ArrayList<>();
	/**
	 * True when a device reported failure or the 60-second limit passed.
	 */
	private boolean failed = false;
	/**
	 * Set once every device has answered, one has failed, or time ran out; after that, product
	 * events are ignored.
	 */
	private boolean finished = false;
	/**
	 * Set when the outcome has been acted on; after that, onEvent ignores every event.
	 */
	private boolean handled = false;

	// =================================================================================================================
	// Public Static Methods
	// =================================================================================================================

	public static FragmentIoTDiagGatheringInfo newInstance(String actionsTaken)
	{
		FragmentIoTDiagGatheringInfo fragment = new FragmentIoTDiagGatheringInfo();
		fragment.actionsTaken = actionsTaken;
		return fragment;
	}

	// =================================================================================================================
	// Private Static Methods
	// =================================================================================================================

	// =================================================================================================================
	// Public Instance Methods
	// =================================================================================================================

	@Override
	public boolean onEvent(Event2 event)
	{
		// An event may carry a product enum, an app enum or neither, and each kind is checked on
		// its own; the method always returns false.
		Object eventType = event.getEnum(ProductEvent.class);

		if (eventType != null && !finished && !handled)
		{
			AbstractDevice eventDevice = (AbstractDevice) event.getParamOfType(AbstractDevice.class);

			switch ((ProductEvent) eventType)
			{
				case IOT_SERVICE_DIAGNOSTIC_INFO_READ:

					synchronized (pendingDevices)
					{
						// Removal matches by equals, so an event for a device that is not pending
						// leaves the list unchanged.
						pendingDevices.remove(eventDevice);
					}
					checkAllDevicesRead();
					break;

				case IOT_SERVICE_DIAGNOSTIC_INFO_FAILED:

					// One failing device ends the whole wait as a failure; later READ events are
					// ignored because finished is now set.
					failed = true;
					finished = true;
					break;
			}
		}

		eventType = event.getEnum(AppEvent.class);

		if (eventType != null && !handled)
		{
			switch ((AppEvent) eventType)
			{
				case ON_UPDATE_EVENT:

					// Results are acted on only after more than 2000 ms: if every device reads by
					// 500 ms, nothing happens until the first update event past 2000 ms.
					long time = System.currentTimeMillis();
					long duration = time - startTime;

					if (finished && duration > 2000)
					{
						handled = true;

						if (failed)
						{
							// On failure the reporter's report is discarded and an error dialog is
							// shown instead of the mail.
							DiagnosticsReporter.discardReport();

							new OneButtonDialog(getHostActivity(), R.string.iot_diag_error_dialog_title, R.string.iot_diag_error_dialog_message, null);
						}
						else
						{
							sendDiagnosticsEmail();
						}

						// Both outcomes return to the screen tagged with FragmentSupport's class
						// name.
						NavigationController.getInstance().popOverlapToTag(FragmentSupport.class.getName());
					}
					else if (duration > 60000)
					{
						// 60 seconds have passed, so stop waiting and report an error.
						finished = true;
						// The next update event then takes the failure branch, since by now the
						// duration is far past 2000 ms.
						failed = true;
					}
					break;
			}
		}

		return false;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.iot_diag_gathering_info, null);

		// The timer starts when the view is created, before any request goes out.
		startTime = System.currentTimeMillis();

		requestDiagnosticInfo();

		return rootView;
	}

	// =================================================================================================================
	// Private Instance Methods
	// =================================================================================================================

	private void checkAllDevicesRead()
	{
		// Marks success once nothing is pending; it is also called right after the requests, so a
		// home with no qualifying device finishes at once.
		synchronized (pendingDevices)
		{
			if (pendingDevices.size() < 1)
			{
				failed = false;
				finished = true;
			}
		}
	}

	private void requestDiagnosticInfo()
	{
		synchronized (pendingDevices)
		{
			// Rebuilds the pending list from the current home, so a repeat call restarts the list
			// but not startTime.
			Home home = DeviceRegistry.getInstance().getCurrentHome();
			pendingDevices.clear();

			// Only devices with an IoT service are added to the pending list and asked for a read.
			// Only a READ event for a device removes it.
			for (AbstractDevice iot : home.devicesList())
			{
				if (iot.getDeviceInfoFeature() != null)
				{
					pendingDevices.add(iot);
					iot.getDeviceInfoFeature().requestInfo();
				}
			}
			// Without this check, an empty list would never be marked finished and the screen
			// would wait out the 60-second limit as a failure.
			checkAllDevicesRead();
		}
	}

	private void sendDiagnosticsEmail()
	{
        final Intent intent = new Intent(Intent.ACTION_SEND);

	    DiagnosticsReporter.prepareReport();
        // The archive is built at send time from the current home, right after prepareReport is
        // called.
        final DiagnosticsArchive diagnosticsArchive = DiagnosticsArchive.fromDevice(DeviceRegistry.getInstance().getCurrentHome());

		try
        {
            // The encrypted bytes go to a cache file; a write failure is ignored and the mail is
            // still composed.
            CachedFileProvider.writeCacheFile(getHostActivity(), "diagnostics.blob", diagnosticsArchive.getEncryptedData());
        }
        catch (IOException ex)
        {

        }

        // The user's text is escaped so that it shows as written inside the HTML body.
        final String escapedActions = actionsTaken == null ? null : TextUtils.htmlEncode(actionsTaken);

        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        // Recipient, subject and the body heading all come from string resources.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppUtils.getAppString(R.string.iot_diag_email_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getAppString(R.string.iot_diag_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format("<p><b>%s:</b><br/><br/><i>%s</i><br/></p>", AppUtils.getAppString(R.string.iot_diag_describe_actions), escapedActions)));
        // The file name must match the one passed to CachedFileProvider.writeCacheFile above.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.miraro.gmailattach.provider/" + "diagnostics.blob"));

        // Lets the user pick the mail app; the chooser title is also a string resource.
        startActivity(Intent.createChooser(intent, AppUtils.getAppString(R.string.iot_diag_send_mail)));
    }

	// =================================================================================================================
	// Static Initializers
	// =================================================================================================================

	// =================================================================================================================
	// Nested  Type Definitions
	// =================================================================================================================

}
