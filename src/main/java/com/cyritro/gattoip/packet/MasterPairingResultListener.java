/*
 * Callback that receives a MasterPairingResult for a master pairing attempt.
 */
package com.cyritro.gattoip.packet;

public interface MasterPairingResultListener
{
	void onMasterPairingResult(MasterPairingResult event);
}
