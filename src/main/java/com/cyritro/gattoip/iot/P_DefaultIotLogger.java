package com.cyritro.gattoip.iot;

import android.util.Log;

import app.conduit.ConduitConfig;

/**
 * Writes the cloud relay's log lines to the Android log.
 */
public final class P_DefaultIotLogger implements ConduitConfig.Logger
{
	@Override
	public void debug(String TAG, String msg)
	{
		Log.d(TAG, msg);
	}

	@Override
	public void error(String TAG, String msg)
	{
		Log.e(TAG, msg);
	}

	@Override
	public void info(String TAG, String msg)
	{
		Log.i(TAG, msg);
	}

	@Override
	public void warn(String TAG, String msg)
	{
		Log.w(TAG, msg);
	}
}
