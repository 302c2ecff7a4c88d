/*
 * Keeps one process-wide view of connectivity: whether a network is connected, whether it is
 * Wi-Fi, and which SSID. The constructor takes an initial reading and registers
 * ConnectivityReceiver for connectivity broadcasts. Each broadcast runs onNetworkChanged, which
 * compares the new reading with the stored state and posts AppEvent.NETWORK_CHANGE on the EventBus
 * when the connection flips or the Wi-Fi SSID changes. checkConnectivity goes further and probes
 * the Internet with an HTTP request off the calling thread, reporting the result through
 * TaskManager's scheduler. unregister and register toggle the receiver around a weakly held
 * context.
 */
package com.miraro.connected.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.analytics.AnalyticsLogger;
import app.events.AppEvent;
import c.i.a.async.TaskManager;
import app.eventbus.EventBus;
import app.http2.HttpMethod;
import app.http2.HttpRequest;
import app.http2.ResponseListener2;

import com.miraro.connected.main.ActivityMain;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class NetworkMonitor {
	
	/**
	 * Created lazily by getInstance from the first caller's context and never replaced afterwards.
	 */
	private static NetworkMonitor instance = null;

	private final class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			onNetworkChanged();
		}
	}
	
	public static interface NetworkCallback {
		void onResult(boolean success);
	}
	
	private final ConnectivityManager connectivityManager;
	private final ConnectivityReceiver receiver;
	private boolean connected = false;
	private WeakReference<Context> contextRef = null;
	private boolean receiverRegistered = false;
	
	private WifiManager wifiManager;
	private String ssid;
	private boolean onWifi;
	
	private NetworkMonitor(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only connected and ssid are set here; onWifi stays false until the first broadcast
		// arrives.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		connected = isNetworkConnected(networkInfo);
		if (connected) {
			ssid = getWifiManager().getConnectionInfo().getSSID();
			if (ssid != null) {
				// Wi-Fi SSIDs come back wrapped in double quotes, which are stripped here and in
				// onNetworkChanged so that stored and fresh values compare equal.
				ssid = ssid.replace("\"", "");
			}
		}
		if (ssid == null) {
			ssid = "";
		}
		receiver = new ConnectivityReceiver();
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		receiverRegistered = true;
		// Held weakly so the singleton does not keep the registering context alive.
		contextRef = new WeakReference<>(context);
	}
	
	public static NetworkMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkMonitor(context);
		}
		return instance;
	}
	
	/**
	 * Created on first use from the current activity's application context, so ActivityMain must
	 * have a current activity by then.
	 */
	private WifiManager getWifiManager() {
		if (wifiManager == null) {
			Activity activity = ActivityMain.getCurrentActivity();
			Context appContext = activity.getApplicationContext();
			wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		}
		return wifiManager;
	}
	
	private static boolean isNetworkConnected(NetworkInfo networkInfo) {
		boolean connected = false;
		if (networkInfo == null) {
			return false;
		}
		// Both checks must pass, and a null NetworkInfo means there is no active network.
		connected = networkInfo.isConnected() && (networkInfo.getState() == NetworkInfo.State.CONNECTED);
		return connected;
	}
	
	/**
	 * A disconnect posts one argument (false), while a connect posts connected, onWifi and ssid.
	 * The ssid is refreshed only when on Wi-Fi, so a mobile connection keeps the last known SSID.
	 */
	private void dispatchChange(final boolean isConnected, String wifiSSID) {
		connected = isConnected;
		if (!connected) {
			EventBus.getInstance().postWithArgs(AppEvent.NETWORK_CHANGE, connected);
		} else {
			if (onWifi) {
				ssid = wifiSSID;
				if (ssid == null) {
					ssid = "";
				}
			}
			EventBus.getInstance().postWithArgs(AppEvent.NETWORK_CHANGE, connected, onWifi, ssid);
		}
	}
	
	private void onConnectionResult(NetworkCallback callback, ResponseListener2.Response response) {
		final boolean result = response.isSuccess();
		callbackOnMainThread(callback, result);
	}
	
	private void checkInternetAccess(NetworkCallback callback) {
		String appVersion = "Android";
		// Sends a plain GET with the connection closed, and success is judged only by
		// response.isSuccess().
		String url = System.getProperty("cloud.base.url", "https://clients3.google.com") + "/generate_204";
		HashMap<String, String> headers = new HashMap<>();
		headers.put("User-Agent", appVersion);
		headers.put("Connection", "close");
		HttpRequest request = new HttpRequest(ActivityMain.getCurrentContext(), HttpMethod.GET);
		request.setUrl(url);
		request.setHeaders(headers);
		request.send(response -> onConnectionResult(callback, response));
	}
	
	private void callbackOnMainThread(NetworkCallback callback, boolean result) {
		TaskManager.getScheduler().post(() -> {
			callback.onResult(result);
		});
	}
	
	// queries the device for Internet access
	public synchronized void checkConnectivity(NetworkCallback callback) {
		boolean result = false;
		// With no network known, the probe is skipped and the callback gets false.
		if (!connected) {
			callbackOnMainThread(callback, result);
			return;
		}
		try {
			TaskManager.runOnBackground(() -> {
				checkInternetAccess(callback);
			});
		} catch (Exception e) {
			e.printStackTrace();
			callbackOnMainThread(callback, false);
		}
	}
	
	public final void unregister() {
		if (!receiverRegistered) {
			return;
		}
		// The flag is cleared before unregistering and any exception from unregisterReceiver is
		// swallowed, so a second call returns at once.
		receiverRegistered = false;
		try {
			Context context = contextRef.get();
			if (context != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		
		}
	}
	
	public final String getSsid() {
		return ssid;
	}
	
	public final boolean isOnWifi() {
		return onWifi;
	}
	
	public final void onNetworkChanged() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		final boolean isConnected = isNetworkConnected(networkInfo);
		// onWifi is recomputed on every broadcast, before deciding whether anything changed.
		onWifi = isConnected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
		String wifiSSID = "";
		if (wifiInfo != null) {
			wifiSSID = wifiInfo.getSSID();
			if (wifiSSID == null) {
				wifiSSID = "";
			}
		}
		wifiSSID = wifiSSID.replace("\"", "");
		Logger.log("Got Network change broadcast. isConnected = " + isConnected + ". Wifi SSID: " + wifiSSID);
		// A flip in connected state is dispatched; otherwise an SSID change while still on Wi-Fi
		// is posted and tracked as a refresh. Any other broadcast posts nothing.
		if (isConnected != connected) {
			dispatchChange(isConnected, wifiSSID);
		} else if (onWifi && connected && !ssid.equals(wifiSSID)) {
			ssid = wifiSSID;
			if (ssid == null) {
				ssid = "";
			}
			AnalyticsLogger.trackRefresh();
			EventBus.getInstance().postWithArgs(AppEvent.NETWORK_CHANGE, connected, onWifi, ssid);
		}
	}
	
	public void register() {
		if (receiverRegistered) {
			return;
		}
		// The flag is set only once the receiver is registered. If the context has been collected,
		// the current activity's application context is used instead.
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		Context context = contextRef.get();
		if (context == null) {
			Activity activity = ActivityMain.getCurrentActivity();
			if (activity != null) {
				context = activity.getApplicationContext();
				contextRef = new WeakReference<>(context);
			}
		}
		if (context != null) {
			context.registerReceiver(receiver, intentFilter);
			receiverRegistered = true;
		}
	}
}
