package com.cyritro.gattoip;

public interface VoiceControlRemovePairingListener {

	/**
	 * Receives one boolean result, whose meaning is given by the name attemptToPair.
	 */
	void onResult(boolean attemptToPair);
}
