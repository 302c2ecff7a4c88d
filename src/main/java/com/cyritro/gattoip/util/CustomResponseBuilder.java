package com.cyritro.gattoip.util;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.packet.GoIPResponse;

/**
 * Builds the response of a custom request from the raw packet bytes.
 */
public interface CustomResponseBuilder
{
	GoIPResponse buildResponse(GoIPDevice device, byte[] data);
}
