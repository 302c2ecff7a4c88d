/*
 * Shows a progress dialog while a product is asked to identify itself, either directly through a
 * ProductDevice or, for a secondary status, as a peer request sent over the owner's connection.
 * Each result path records a follow-up action under a lock and then dismisses the dialog. The
 * dismiss listener posts that action to the main thread at most once, showing either a
 * confirmation or a failure dialog. A 60-second timer reports failure if nothing has arrived, and
 * the dismissed flag turns any later result into a no-op.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.colors.ProductType;
import app.screen.BaseScreen;

import com.cyritro.gattoip.GoIPTransportType;
import com.cyritro.gattoip.packet.IdentifyListener;
import com.cyritro.gattoip.packet.IdentifyPeerListener;
import com.cyritro.gattoip.packet.IdentifyPeerRequest;
import com.cyritro.gattoip.packet.IdentifyPeerResponse;
import com.cyritro.gattoip.packet.IdentifyResponse;
import com.miraro.connected.R;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.SecondaryStatusFeature.SecondaryStatus;

public class IdentifyProductDialog extends ProgressDialog2
{
	/**
	 * Guards dismissed and pendingAction, which are read and written from the identify callbacks,
	 * the timeout and the dismiss listener.
	 */
	private final    Object                     lock           = new Object();
	private          ProductDevice              device         = null;
	/**
	 * Selects the thermostat wording for both the progress message and the confirmation text.
	 */
	private          boolean                  thermostat     = false;
	private          Runnable                   pendingAction  = null;
	private          boolean                    dismissed     = false;
	private final    Context                    hostContext;
	private final    View.OnClickListener       positiveListener;
	private final    View.OnClickListener       negativeListener;

	public IdentifyProductDialog(ProductDevice device, Context context, View.OnClickListener positiveListener)
	{
		this(device, context, positiveListener, null);
	}

	public IdentifyProductDialog(ProductDevice device, Context context, View.OnClickListener positiveListener, final View.OnClickListener negativeListener)
	{
		super(context, R.string.identifying_product_title, device != null && device.getProductType() == ProductType.Thermostat ? R.string.identifying_product_message_thermo : R.string.identifying_product_message, null, true);
		this.device           = device;
		thermostat            = device != null && device.getProductType() == ProductType.Thermostat;
		this.hostContext      = context;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		setupDismissHandling();
		dismissed = false;
		device.identify(new IdentifyListener()
		{
			@Override
			public void onEvent(IdentifyResponse response)
			{
				// Success is posted to the main thread after one second instead of being handled
				// directly in the callback.
				Handler h = new Handler(Looper.getMainLooper());
				h.postDelayed(()->{ notifySuccess(response); }, 1000L);
			}

			private void notifySuccess(IdentifyResponse response)
			{
				onIdentifySuccess(response, null);
			}

			@Override
			public void onError(IdentifyError identifyError)
			{
				onIdentifyError(identifyError);
			}
		});

	}

	public IdentifyProductDialog(SecondaryStatus secondaryStatus, BaseScreen screen, View.OnClickListener positiveListener)
	{
		this(secondaryStatus, screen, positiveListener, null);
	}

	private IdentifyProductDialog(SecondaryStatus secondaryStatus, BaseScreen screen, View.OnClickListener positiveListener, final View.OnClickListener negativeListener)
	{
		super(screen.getContext(), R.string.identifying_product_title, R.string.identifying_product_message, null, true);
		thermostat            = false;
		hostContext      = screen.getContext();
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		setupDismissHandling();
		dismissed = false;
		final IdentifyPeerRequest         request  = new IdentifyPeerRequest(secondaryStatus.getKey());
		// The request is keyed by the secondary status and sent through the owning device's
		// connection. Because device stays null on this path, failures skip the BLE disconnect and
		// the analytics log.
		secondaryStatus.findOwner().getConnection().getGoIPDevice().send(request, (IdentifyPeerListener)response->{ onPeerResponse(response); });

	}

	private void onPeerResponse(IdentifyPeerResponse response)
	{
		// Any unsuccessful peer reply is reported as UNKNOWN_ERROR, the same error the timeout
		// reports.
		if (response.wasSuccess())
			onIdentifySuccess(null, response);
		else
			onIdentifyError(IdentifyListener.IdentifyError.UNKNOWN_ERROR);
	}

	/**
	 * Runs the pending action on dismiss and fails the identification after a timeout.
	 */
	private void setupDismissHandling()
	{
		setOnDismissListener(this::onDialogDismissed);
		// The no-argument Handler binds to the looper of the thread that builds the dialog. After
		// 60 seconds the timeout fires in every case, but it has no effect if the dialog was
		// already dismissed.
		Handler h = new Handler();
		h.postDelayed(this::onIdentifyTimeout, 60000L);
	}

	private void onIdentifyTimeout()
	{
		onIdentifyError(IdentifyListener.IdentifyError.UNKNOWN_ERROR);
	}

	private void onDialogDismissed(DialogInterface dialog)
	{
		synchronized (lock)
		{
			if (dismissed)
			{
				return;
			}
			// Setting the flag first means later results, including the timeout, return early
			// instead of replacing the action.
			dismissed = true;
			if (pendingAction != null)
			{
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(pendingAction);
			}
		}
	}

	private void onIdentifyError(IdentifyListener.IdentifyError identifyError)
	{
		synchronized (lock)
		{
			if (dismissed)
			{
				return;
			}
			// A device is disconnected and logged to analytics only if it is reachable and
			// connected over BLE; the identify error is converted to an ErrorCode for the log.
			if (device != null && device.isReachable() && device.isConnectedVia(GoIPTransportType.BLE))
			{
				Handler h = new Handler(Looper.getMainLooper());
				h.post(device::disconnect);
				ErrorCode ec = ErrorCode.fromIdentifyError(identifyError);
				AnalyticsLogger.logDeviceTypeFailure(ec, device);
			}
			pendingAction = ()->showIdentifyFailure();
		}
		// Dismissal happens outside the lock: the failure path uses the delayed variant, and the
		// success path uses plain dismiss.
		dismissDelayed();
	}

	private void showIdentifyFailure()
	{
		new OneButtonDialog(hostContext, R.string.identifying_product_title, R.string.identifying_product_error, (v)->{});
	}

	private void onIdentifySuccess(IdentifyResponse response, IdentifyPeerResponse peerResponse)
	{
		synchronized (lock)
		{
			if (dismissed)
			{
				return;
			}
			pendingAction = ()->showConfirmation();
		}
		dismiss();
	}

	private void showConfirmation()
	{
		// A negative listener selects a Yes/No dialog. Without one, a single-button dialog calls
		// the positive listener instead.
		if (negativeListener != null)
		{
			TwoButtonDialog tbd = new TwoButtonDialog(hostContext, R.string.identifying_product_title, thermostat ? R.string.identifying_product_confirmation_thermo : R.string.identifying_product_confirmation, (v)->onPositiveClick(v), (v)->onNegativeClick(v));
			tbd.withOkText(hostContext.getString(R.string.yes));
			tbd.withCancelText(hostContext.getString(R.string.no));
		}
		else
		{
			new OneButtonDialog(hostContext, R.string.identifying_product_title, thermostat ? R.string.identifying_product_confirmation_thermo : R.string.identifying_product_confirmation, (v)->onSingleButtonClick(v));
		}
	}

	private void onPositiveClick(View v)
	{
		if (positiveListener != null)
			positiveListener.onClick(v);
	}

	private void onNegativeClick(View v)
	{
		if (negativeListener != null)
			negativeListener.onClick(v);
	}

	private void onSingleButtonClick(View v)
	{
		if (positiveListener != null)
			positiveListener.onClick(v);
	}

}
