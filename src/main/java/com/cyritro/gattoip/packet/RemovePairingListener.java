package com.cyritro.gattoip.packet;

/**
 * Interface used to listen for the response of 'removePairing' requests
 */
public interface RemovePairingListener extends ResponseListener<RemovePairingResponse>
{
	/**
	 * Called when the device disconnects
	 */
	void onDisconnected();
}
