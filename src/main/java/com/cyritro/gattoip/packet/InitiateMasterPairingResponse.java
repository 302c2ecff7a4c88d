/*
 * Reply to the master pairing command, parsed entirely by CommandResponse.
 */
package com.cyritro.gattoip.packet;

public class InitiateMasterPairingResponse extends CommandResponse
{
	public InitiateMasterPairingResponse(byte[] rawData)
	{
		super(rawData);
	}
}
