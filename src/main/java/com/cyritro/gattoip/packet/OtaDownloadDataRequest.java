/*
 * Sends one chunk of an OTA image. The offset is written before the chunk bytes, and the array is
 * held by reference, not copied.
 */
package com.cyritro.gattoip.packet;

public final class OtaDownloadDataRequest extends CommandRequest
{
	private final long mOffset;
	private final byte[] mData;

	public OtaDownloadDataRequest(long offset, byte[] data)
	{
		super(CMD_TYPE_OTA_DOWNLOAD_DATA);
		mOffset = offset;
		mData = data;
	}

	@Override
	/* package */ final void addDataToPacket(final P_RequestPacker p)
	{
		p.write(mOffset);
		p.write(mData);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.OTA_DOWNLOAD_DATA;
	}
}
