/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: marks a parameter or value that may be null, and how often. */
package com.cyritro.sweetblue.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable
{
	enum Prevalence
	{
		NEVER, RARE, NORMAL, OFTEN
	}

	Prevalence value();
}
