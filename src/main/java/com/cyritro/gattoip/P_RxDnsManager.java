/*
 * Provides discovery through a reactive DNS-SD client held in mRxDnssd, with one subscription per
 * scan. startScan cancels any earlier subscription and subscribes dispatchService, which reports
 * each item as removed or resolved. autoResolves returns true and requestServiceInfo ignores its
 * argument.
 */
package com.cyritro.gattoip;

import android.content.Context;

import c.d.a.a.h_2;
import c.d.a.a.j_2;
import c.d.a.a.l;

import rx.Subscription;

public final class P_RxDnsManager implements P_GoIPDiscoveryManager.IDiscoveryManager
{
	/**
	 * Holds the current scan's subscription, which stopScan unsubscribes.
	 */
	private Subscription scanSub;
	private final P_GoIPDiscoveryManager.ScanServiceListener scanListener;
	private j_2 mRxDnssd;

	P_RxDnsManager(final Context context, P_GoIPDiscoveryManager.ScanServiceListener listener)
	{
		scanListener = listener;
		context.getSystemService(Context.NSD_SERVICE);
		mRxDnssd = new l(context);
	}

	@Override public boolean autoResolves()
	{
		return true;
	}

	@Override public void shutdown(boolean shutdownThread)
	{
		//do nothing here
	}

	@Override public final void requestServiceInfo(P_ServiceInfo info)
	{
		// Do nothing here
	}

	@Override public final void stopScan()
	{
		if (scanSub != null && !scanSub.isUnsubscribed())
		{
			scanSub.unsubscribe();
		}
	}

	@Override public final void startScan(String serviceType)
	{
		// Stopping first means scanSub only ever holds the newest subscription.
		stopScan();
		GoIPManager.get().getApplicationContext().getSystemService(Context.NSD_SERVICE);
		scanSub = mRxDnssd.a(serviceType, "local.")
			.compose(mRxDnssd.b())
			.compose(mRxDnssd.c())
			.subscribe(this::dispatchService);
	}

	private void dispatchService(h_2 bs)
	{
		// Items for which s() is true are reported as removals, and all others as resolved
		// services.
		if (bs.s())
		{
			if (scanListener != null)
			{
				scanListener.onServiceRemoved(new P_ServiceInfo(bs));
			}
		}
		else
		{
			if (scanListener != null)
			{
				scanListener.onServiceResolved(new P_ServiceInfo(bs));
			}
		}
	}

}
