/*
 * Receives a GetIdResponse, and has a separate callback for connection failure.
 */
package com.cyritro.gattoip.packet;

public interface GetIdListener extends ResponseListener<GetIdResponse> {
	
	void onConnectionFail();
}
