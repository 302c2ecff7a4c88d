/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: marks a class whose instances do not change. */
package com.cyritro.sweetblue.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Immutable
{
}
