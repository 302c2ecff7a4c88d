/*
 * Listener type bound to NotificationToggleResponse, used for notification registration changes.
 */
package com.cyritro.gattoip.packet;

public interface NotificationToggleListener extends ResponseListener<NotificationToggleResponse>
{

}
