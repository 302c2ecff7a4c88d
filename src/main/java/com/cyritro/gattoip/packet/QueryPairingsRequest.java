/*
 * Builds the pairing-query packet: the header fields, then the options marker, then the option
 * flags only when some were supplied.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

/**
 * Queries the device for what pairings exist
 */
public final class QueryPairingsRequest extends GoIPRequest
{
	private final Long mQueryOptions;


	public QueryPairingsRequest()
	{
		this(null);
	}


	public QueryPairingsRequest(Long flags)
	{
		mQueryOptions = flags;
	}


	@Override
	public byte[] buildPacket(GoIPDevice mDevice)
	{
		P_RequestPacker packer = new P_RequestPacker();
		packer.write(TYPE_PAIRING_REQUEST);
		packer.write(getSequence());
		packer.write(multiPart);
		packer.write((byte)17); // query options
		// The no-argument constructor leaves mQueryOptions null, so the packet then ends right
		// after the options marker.
		if (mQueryOptions != null)
			packer.write(mQueryOptions);
		return packer.toByteArray();
	}
	
	@Override
	public RequestType getType()
	{
		return RequestType.QUERY_PAIRINGS;
	}

}
