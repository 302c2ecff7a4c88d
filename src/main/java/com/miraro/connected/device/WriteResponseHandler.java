package com.miraro.connected.device;

import com.cyritro.gattoip.packet.WriteListener;
import com.cyritro.gattoip.packet.WriteResponse;
import com.cyritro.gattoip.util.Event;

/**
 * Carries the context of a single write, so the response reaches owner.writeResponseCallback with
 * the same arguments it was sent with.
 */
public final class WriteResponseHandler implements WriteListener {

	public final ProductDevice owner;
	public final ProductDevice.CharacteristicKey callback;
	public final Object value;
	public final DeviceFeature target;
	public final Enum category;
	public final Enum kind;
	public final Long tag;

	public WriteResponseHandler(ProductDevice owner, ProductDevice.CharacteristicKey callback, Object value, DeviceFeature target, Enum category, Enum kind, Long tag) {
		this.owner = owner;
		this.callback = callback;
		this.value = value;
		this.target = target;
		this.category = category;
		this.kind = kind;
		this.tag = tag;
	}

	@Override
	public final void onEvent(WriteResponse response) {
		// The event must be a WriteResponse. Any other type throws ClassCastException.
		owner.writeResponseCallback(callback, value, target, category, kind, tag, response);
	}
}
