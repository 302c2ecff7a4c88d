/*
 * Callback type for responses to BLE scan stop requests.
 */
package com.cyritro.gattoip.packet;

public interface StopBleScanListener extends ResponseListener<StopBleScanResponse>
{

}
