/*
 * Binds a listener to one GoIPResponse subtype by narrowing GoIPListener's type parameter.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.util.GoIPListener;

public interface ResponseListener<T extends GoIPResponse> extends GoIPListener<T>
{

}
