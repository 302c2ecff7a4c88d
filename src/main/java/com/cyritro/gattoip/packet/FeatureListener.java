/*
 * Listener interface that adds no methods to ResponseListener.
 */
package com.cyritro.gattoip.packet;

public interface FeatureListener extends ResponseListener
{

}
