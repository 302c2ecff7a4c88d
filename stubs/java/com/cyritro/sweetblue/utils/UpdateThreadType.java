/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: which thread runs the library's update loop and callbacks. */
package com.cyritro.sweetblue.utils;

public enum UpdateThreadType
{
	MAIN, THREAD, USER_CUSTOM
}
