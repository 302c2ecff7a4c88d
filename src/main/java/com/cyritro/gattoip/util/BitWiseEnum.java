package com.cyritro.gattoip.util;

/**
 * An enum whose constants each own one bit of an int mask.
 */
public interface BitWiseEnum
{
	/**
	 * The constant's bit, 1 &lt;&lt; ordinal for state enums.
	 */
	int bit();

	int or(BitWiseEnum state);

	int or(int bits);

	/**
	 * Whether this constant's bit is set in the mask.
	 */
	boolean overlaps(int mask);

	int ordinal();

	String name();
}
