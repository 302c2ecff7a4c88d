package com.cyritro.gattoip;

/**
 * Callback that receives each OTA status update.
 */
public interface P_OtaStatusListener
{
	void onStatusUpdate(final OtaStatus status);
}
