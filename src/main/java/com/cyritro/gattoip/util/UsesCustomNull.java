package com.cyritro.gattoip.util;

/**
 * Implemented by types that stand for "nothing" with a NULL instance instead of a null reference.
 */
public interface UsesCustomNull
{
	/**
	 * Whether this instance is the type's NULL instance.
	 */
	boolean isNull();
}
