/*
 * Command response for identify-peer results; it passes the raw bytes straight to CommandResponse.
 */
package com.cyritro.gattoip.packet;

public class IdentifyPeerResponse extends CommandResponse
{

	public IdentifyPeerResponse(byte[] data)
	{
		super(data);
	}

}
