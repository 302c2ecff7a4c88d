package com.cyritro.gattoip.util;

/**
 * Where a firmware update comes from; the device sends the ordinal.
 */
public enum OtaSource
{
	NONE,
	BLE,
	WIFI,
	IOT
}
