/*
 * Callback type for responses to BLE scan start requests.
 */
package com.cyritro.gattoip.packet;

public interface StartBleScanListener extends ResponseListener<StartBleScanResponse>
{

}
