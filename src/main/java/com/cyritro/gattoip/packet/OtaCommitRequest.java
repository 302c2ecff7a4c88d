/*
 * OTA commit command; it writes no body data of its own.
 */
package com.cyritro.gattoip.packet;

public final class OtaCommitRequest extends CommandRequest
{
	public OtaCommitRequest()
	{
		super(CMD_TYPE_OTA_COMMIT);
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.OTA_COMMIT;
	}
}
