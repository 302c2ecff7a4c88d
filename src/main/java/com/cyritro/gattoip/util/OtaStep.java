package com.cyritro.gattoip.util;

import com.cyritro.gattoip.packet.GoIPPacket;

/**
 * Step of a firmware update as the device reports it in its OTA status.
 */
public enum OtaStep
{
	IDLEING(GoIPPacket.OTA_STEP_IDLE),
	DOWNLOADING(GoIPPacket.OTA_STEP_DOWNLOAD),
	ERASING(GoIPPacket.OTA_STEP_ERASE),
	WRITING(GoIPPacket.OTA_STEP_WRITE),
	VERIFYING(GoIPPacket.OTA_STEP_VERIFY),
	APPLYING(GoIPPacket.OTA_STEP_APPLY);

	private final int m_code;

	OtaStep(final int code)
	{
		m_code = code;
	}

	/**
	 * The step's code on the wire.
	 */
	public int code()
	{
		return m_code;
	}

	/**
	 * The step with the given wire code, or null for an unknown code.
	 */
	public static OtaStep fromBit(final int code)
	{
		for (OtaStep step : values())
		{
			if (step.m_code == code)
			{
				return step;
			}
		}
		return null;
	}
}
