package com.cyritro.gattoip;

/**
 * Callback that reports whether voice control pairing completed or failed.
 */
public interface VoiceControlPairingListener {

	void onPaired();
	void onError();
}
