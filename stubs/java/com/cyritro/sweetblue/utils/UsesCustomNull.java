/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: a type with a NULL instance in place of null. */
package com.cyritro.sweetblue.utils;

public interface UsesCustomNull
{
	boolean isNull();
}
