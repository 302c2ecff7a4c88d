/*
 * Command that ends an OTA download; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class OtaDownloadEndRequest extends CommandRequest
{
	public OtaDownloadEndRequest()
	{
		super(CMD_TYPE_OTA_DOWNLOAD_END);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.OTA_DOWNLOAD_END;
	}
}
