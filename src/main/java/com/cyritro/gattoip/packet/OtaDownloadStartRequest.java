/*
 * Opens an OTA download by sending the image type, the image size and a packed version number, in
 * that order.
 */
package com.cyritro.gattoip.packet;

public final class OtaDownloadStartRequest extends CommandRequest
{
	private final byte mOtaType;
	private final long mImageSize;
	private final long mImageVersion;

	public OtaDownloadStartRequest(byte otaType, long imageSize, byte major, byte minor, byte patch)
	{
		super(CMD_TYPE_OTA_DOWNLOAD_START);

		mOtaType = otaType;
		mImageSize = imageSize;
		// Packs major, minor and patch into one number: 1, 2, 3 gives 65536 + 512 + 3 = 66051.
		mImageVersion = (major * 65536) + (minor * 256) + patch;
	}

	@Override
	/* package */ final void addDataToPacket(final P_RequestPacker p)
	{
		p.write(mOtaType);
		p.write(mImageSize);
		p.write(mImageVersion);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.OTA_DOWNLOAD_START;
	}
}
