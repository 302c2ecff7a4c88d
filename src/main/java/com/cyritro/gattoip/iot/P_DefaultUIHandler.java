package com.cyritro.gattoip.iot;

import android.os.Handler;
import android.os.Looper;

import app.bytes.Poster;

/**
 * Posts the cloud relay's callbacks to the main thread.
 */
public final class P_DefaultUIHandler implements Poster
{
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	@Override
	public void post(Runnable run)
	{
		m_handler.post(run);
	}
}
