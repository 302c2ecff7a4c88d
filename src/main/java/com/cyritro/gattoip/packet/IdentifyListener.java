/*
 * Listener for IdentifyResponse results that also receives an IdentifyError, CONNECTION_FAIL or
 * UNKNOWN_ERROR.
 */
package com.cyritro.gattoip.packet;

public interface IdentifyListener extends ResponseListener<IdentifyResponse>
{
	void onError(IdentifyError error);


	public static enum IdentifyError
	{
		CONNECTION_FAIL,
		UNKNOWN_ERROR
	}
}
