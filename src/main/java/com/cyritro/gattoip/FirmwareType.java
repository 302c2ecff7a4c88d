package com.cyritro.gattoip;

/**
 * Type of firmware saved to the target device.
 */
public enum FirmwareType
{
	INTERNAL,
	
	EXTERNAL,
	
	EXTERNAL_AND_APPLY;
	
	/**
	 * Returns true if not {@link #INTERNAL}
	 */
	public boolean isExternal()
	{
		// EXTERNAL_AND_APPLY counts as external, so only INTERNAL returns false.
		return this == EXTERNAL || this == EXTERNAL_AND_APPLY;
	}
}
