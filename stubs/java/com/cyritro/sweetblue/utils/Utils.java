/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: platform helpers. */
package com.cyritro.sweetblue.utils;

import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Method;

public final class Utils
{
	private Utils() {}

	public static boolean isLollipop()
	{
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean isOnMainThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Clears the platform's cache of the gatt's services through its hidden refresh(); false when
	 * there is no gatt or the call fails.
	 */
	public static boolean refreshGatt(BluetoothGatt gatt)
	{
		if (gatt == null)
			return false;
		try
		{
			final Method refresh = gatt.getClass().getMethod("refresh");
			return (Boolean) refresh.invoke(gatt);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
