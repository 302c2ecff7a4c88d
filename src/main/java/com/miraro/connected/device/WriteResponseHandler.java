/*
 * Captures the arguments of one characteristic write so that, when the write's response arrives,
 * it can pass them together with the response to the owner's writeResponseCallback. All fields are
 * final and set once in the constructor, and the handler adds no logic of its own.
 */
package com.miraro.connected.device;

import com.cyritro.gattoip.packet.WriteListener;
import com.cyritro.gattoip.packet.WriteResponse;
import com.cyritro.gattoip.util.Event;

public final class WriteResponseHandler implements WriteListener {

	public final ProductDevice owner;
	public final ProductDevice.CharacteristicKey key;
	public final Object value;
	public final DeviceFeature feature;
	public final Enum successEvent;
	public final Enum failureEvent;
	public final Long secondIid;

	public WriteResponseHandler(ProductDevice owner, ProductDevice.CharacteristicKey key, Object value, DeviceFeature feature, Enum successEvent, Enum failureEvent, Long secondIid) {
		this.owner = owner;
		this.key = key;
		this.value = value;
		this.feature = feature;
		this.successEvent = successEvent;
		this.failureEvent = failureEvent;
		this.secondIid = secondIid;
	}

	@Override
	public final void onEvent(WriteResponse response) {
		owner.writeResponseCallback(key, value, feature, successEvent, failureEvent, secondIid, response);
	}
}
