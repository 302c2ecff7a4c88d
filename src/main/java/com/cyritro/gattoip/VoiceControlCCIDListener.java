package com.cyritro.gattoip;

import app.conduit.CcidListener;

/**
 * Callback for a voice control lookup: the matching slot, or an error.
 */
public interface VoiceControlCCIDListener {

	void voiceControlPaired(CcidListener.PairSlot foundSlot);
	void onError();
}
