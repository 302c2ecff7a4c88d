package com.cyritro.gattoip.util;

/**
 * The firmware operation under way; the device sends the ordinal.
 */
public enum OtaOperation
{
	NONE,
	DOWNLOAD,
	COMMIT,
	APPLY
}
