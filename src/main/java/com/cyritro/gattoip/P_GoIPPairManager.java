package com.cyritro.gattoip;

import app.conduit.CcidListener;
import app.conduit.ConduitConfig;
import app.conduit.IotService;
import app.crypto.DerivedCoin;

import com.cyritro.gattoip.config.GoIPPermissions;
import com.cyritro.gattoip.packet.AddPairingListener;
import com.cyritro.gattoip.packet.AddPairingRequest;
import com.cyritro.gattoip.packet.AddPairingResponse;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.P_PairSetupExchangeRequest;
import com.cyritro.gattoip.packet.P_PairSetupStartRequest;
import com.cyritro.gattoip.packet.P_PairSetupVerifyRequest;
import com.cyritro.gattoip.packet.P_PairVerifyFinishRequest;
import com.cyritro.gattoip.packet.P_PairVerifyStartRequest;
import com.cyritro.gattoip.packet.QueryPairingsListener;
import com.cyritro.gattoip.packet.QueryPairingsRequest;
import com.cyritro.gattoip.packet.QueryPairingsResponse;
import com.cyritro.gattoip.packet.RemovePairingListener;
import com.cyritro.gattoip.packet.RemovePairingRequest;
import com.cyritro.gattoip.packet.RemovePairingResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Pairs one transport with its device. Pair-setup is SRP-6a (3072-bit group, g = 5, SHA-512,
 * user "Pair-Setup", the device's setup code as password) followed by an Ed25519-signed exchange
 * of long-term keys; pair-verify is an X25519 exchange signed with those keys. The X25519 shared
 * secret of pair-verify is the session secret handed to the transport. Pairing messages travel in
 * clear packets; their inner parts are sealed with ChaCha20-Poly1305 under keys derived by HKDF.
 */
public final class P_GoIPPairManager
{
	private static final String TAG = "GoIPPairing";

	private static final String SRP_USERNAME = "Pair-Setup";
	private static final int SRP_BITS = 3072;
	private static final byte[] SRP_GENERATOR = { 5 };

	private static final byte[] PS_ENCRYPT_SALT = ascii("Pair-Setup-Encrypt-Salt");
	private static final byte[] PS_ENCRYPT_INFO = ascii("Pair-Setup-Encrypt-Info");
	private static final byte[] PS_CONTROLLER_SIGN_SALT = ascii("Pair-Setup-Controller-Sign-Salt");
	private static final byte[] PS_CONTROLLER_SIGN_INFO = ascii("Pair-Setup-Controller-Sign-Info");
	private static final byte[] PS_ACCESSORY_SIGN_SALT = ascii("Pair-Setup-Accessory-Sign-Salt");
	private static final byte[] PS_ACCESSORY_SIGN_INFO = ascii("Pair-Setup-Accessory-Sign-Info");
	private static final byte[] PV_ENCRYPT_SALT = ascii("Pair-Verify-Encrypt-Salt");
	private static final byte[] PV_ENCRYPT_INFO = ascii("Pair-Verify-Encrypt-Info");
	private static final byte[] NONCE_PS_MSG05 = ascii("PS-Msg05");
	private static final byte[] NONCE_PS_MSG06 = ascii("PS-Msg06");
	private static final byte[] NONCE_PV_MSG02 = ascii("PV-Msg02");
	private static final byte[] NONCE_PV_MSG03 = ascii("PV-Msg03");

	private final PA_GoIPTransport m_transport;

	private P_GoIPSrpClient m_srpClient;
	private byte[] m_srpSessionKey;
	private byte[] m_setupEncryptKey;
	private boolean m_proofFailed;

	private P_GoIPKeyStore.KeyPair m_ephemeralKeys;
	private byte[] m_accessoryEphemeralKey;
	private byte[] m_verifyEncryptKey;
	private byte[] m_secret;

	private long m_proximityStartTime;
	private boolean m_iotPairing;

	P_GoIPPairManager(PA_GoIPTransport transport)
	{
		m_transport = transport;
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private GoIPDevice device()
	{
		return m_transport.getDevice();
	}

	private P_GoIPKeyStore keyStore()
	{
		return m_transport.getManager().keyStore();
	}

	private GoIPManagerConfig config()
	{
		return m_transport.getManager().getConfig();
	}

	private GoIPLogger log()
	{
		return m_transport.getManager().getLogger();
	}

	private String localPairingId()
	{
		return keyStore().getOrCreateThenSavePairingId_local();
	}

	private P_GoIPKeyStore.KeyPair localLongTermKeys()
	{
		return keyStore().getOrCreateThenSaveKeyPair(P_GoIPKeyStore.E_Algorithm.ED25519, localPairingId());
	}

	/**
	 * The pairing id an accessory sends: six raw bytes give "AA:BB:CC:DD:EE:FF", anything else is
	 * read as text.
	 */
	private static String accessoryPairingId(byte[] id)
	{
		return id.length == 6 ? P_GoIPUtils.bytesToPairingId(id) : new String(id, StandardCharsets.UTF_8);
	}

	private String setupCode()
	{
		return device().getSetupCode();
	}

	/**
	 * Sends a pairing request and starts its send timeout.
	 */
	private MethodResult send(com.cyritro.gattoip.packet.GoIPRequest request, com.cyritro.gattoip.packet.ResponseListener listener)
	{
		final MethodResult result = m_transport.pairingSend(request, listener);
		final GoIPDevice.Send send = m_transport.getCurrentSend();
		if (send != null)
		{
			send.timeStamp(System.currentTimeMillis());
		}
		return result;
	}

	private void fail(GoIPPacket.Error error)
	{
		log().e(TAG, "Pairing failed with " + error);
		m_transport.clearCurrentSend();
		onTransportDisconnect();
		m_transport.onPairingFailed(error);
	}

	/**
	 * Chooses pair-verify when the device's long-term key is stored and the credential filter lets
	 * it be used, pair-setup otherwise.
	 */
	public void startPairing()
	{
		final GoIPDevice device = device();
		final String pairingId = device.getPairingId();
		boolean paired = m_transport.hasPaired(pairingId);

		if (config().credentialFilter != null)
		{
			final CredentialFilter.Please please = config().credentialFilter.onEvent(new CredentialFilter.CredentialEvent(device, paired));
			if (please != null)
			{
				if (please.deleteCurrent())
				{
					keyStore().removePairingKeys(pairingId);
				}
				if (!please.isUsingCurrent())
				{
					paired = false;
				}
			}
		}

		if (paired)
		{
			startPairVerify();
		}
		else if (device.usesProximity() && config().useBleProximityWhenPairing && m_transport.getTransportType() == GoIPTransportType.BLE)
		{
			m_proximityStartTime = System.currentTimeMillis();
			startPairSetup(GoIPPacket.PAIRING_METHOD_PROXIMITY);
		}
		else
		{
			startPairSetup(GoIPPacket.PAIRING_METHOD_HAP_SRP);
		}
	}

	/**
	 * Forgets everything of the pairing under way and the session secret, and with it the
	 * transport's session keys: pairing on the next connection starts in clear.
	 */
	public void onTransportDisconnect()
	{
		m_transport.getEncryptionLayer().onTransportDisconnected();
		m_srpClient = null;
		m_srpSessionKey = null;
		m_setupEncryptKey = null;
		m_proofFailed = false;
		m_ephemeralKeys = null;
		m_accessoryEphemeralKey = null;
		m_verifyEncryptKey = null;
		m_secret = null;
	}

	public byte[] getSecret()
	{
		return m_secret;
	}

	// ---- pair-setup

	private void startPairSetup(final byte method)
	{
		send(new P_PairSetupStartRequest(method), new P_PairSetupStartRequest.P_PairSetupStartListener()
		{
			@Override
			public void onEvent(P_PairSetupStartRequest.P_PairSetupStartResponse e)
			{
				if (!e.wasSuccess())
				{
					if (method == GoIPPacket.PAIRING_METHOD_PROXIMITY && e.getError() == GoIPPacket.Error.PAIRING_NOT_IN_PROXIMITY)
					{
						retryProximity(e.getError());
					}
					else
					{
						fail(e.getError());
					}
					return;
				}
				if (P_GoIPUtils.isEmpty(e.getSalt()))
				{
					fail(GoIPPacket.Error.NULL_SALT);
					return;
				}
				if (method == GoIPPacket.PAIRING_METHOD_PROXIMITY)
				{
					m_transport.onPairing();
				}
				sendSetupVerify(e.getPublicKey(), e.getSalt());
			}
		});
	}

	/**
	 * The device wants the phone closer: asks again every proximityUpdateTime ms until
	 * maxProximityTime ms have passed, then reports the device out of range.
	 */
	private void retryProximity(final GoIPPacket.Error error)
	{
		if (System.currentTimeMillis() - m_proximityStartTime >= config().maxProximityTime)
		{
			m_transport.clearCurrentSend();
			m_transport.onProximityOutOfRange(GoIPPacket.Error.PAIRING_OUT_OF_RANGE);
			return;
		}
		log().d(TAG, "Device not in proximity (" + error + "), asking again.");
		m_transport.getManager().postToUpdateDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_transport.getCurrentSend() != null)
				{
					startPairSetup(GoIPPacket.PAIRING_METHOD_PROXIMITY);
				}
			}
		}, Math.max(config().proximityUpdateTime, config().proximityRetryDelay));
	}

	private void sendSetupVerify(byte[] accessorySrpPublicKey, byte[] salt)
	{
		m_srpClient = new P_GoIPSrpClient();
		m_srpClient.setUsername(SRP_USERNAME);
		m_srpClient.setAuthPassword(setupCode());
		m_srpClient.setParams(SRP_BITS, SRP_GENERATOR);
		m_srpClient.setServerPublicKey(accessorySrpPublicKey);

		final byte[] publicKey = m_srpClient.genPub();
		m_srpSessionKey = m_srpClient.computeKey(salt);
		final byte[] proof = m_srpClient.respond();
		if (m_srpSessionKey == null || proof == null)
		{
			fail(GoIPPacket.Error.PAIRING_AUTHENTICATION);
			return;
		}

		send(new P_PairSetupVerifyRequest(publicKey, proof), new P_PairSetupVerifyRequest.P_PairSetupVerifyListener()
		{
			@Override
			public void onEvent(P_PairSetupVerifyRequest.P_PairSetupVerifyResponse e)
			{
				if (!e.wasSuccess())
				{
					fail(m_proofFailed ? GoIPPacket.Error.PAIRING_AUTHENTICATION : e.getError());
					return;
				}
				sendSetupExchange();
			}
		});
	}

	/**
	 * Checks the accessory's SRP proof M2 and derives the key that seals the exchange step. Throws
	 * when the proof does not match.
	 */
	public void verifyProofAndGeneratePairSetupSessionKey(byte[] proof)
	{
		if (m_srpClient == null || !m_srpClient.verify(proof))
		{
			m_proofFailed = true;
			throw new IllegalStateException("Accessory SRP proof did not verify");
		}
		m_setupEncryptKey = P_GoIPPairUtils.generateXBuf(m_srpSessionKey, PS_ENCRYPT_SALT, PS_ENCRYPT_INFO);
	}

	private void sendSetupExchange()
	{
		final byte[] localId = localPairingId().getBytes(StandardCharsets.UTF_8);
		final P_GoIPKeyStore.KeyPair keys = localLongTermKeys();
		final byte[] controllerX = P_GoIPPairUtils.generateXBuf(m_srpSessionKey, PS_CONTROLLER_SIGN_SALT, PS_CONTROLLER_SIGN_INFO);
		final byte[] signature = P_GoIPPairUtils.ed25519Sign(P_GoIPPairUtils.generateABCXYZ(controllerX, localId, keys.publicKey), keys.privateKey, keys.publicKey);

		send(new P_PairSetupExchangeRequest(localId, keys.publicKey, signature, this), new P_PairSetupExchangeRequest.P_PairSetupExchangeListener()
		{
			@Override
			public void onEvent(P_PairSetupExchangeRequest.P_PairSetupExchangeResponse e)
			{
				if (!e.wasSuccess())
				{
					fail(e.getError());
					return;
				}
				if (!m_transport.hasPaired(device().getPairingId()))
				{
					// The accessory's key was not kept (its pairing id was refused).
					fail(GoIPPacket.Error.MISMATCHED_PAIRING_IDS);
					return;
				}
				keyStore().putPassword(device().getPairingId(), setupCode());
				m_srpClient = null;
				startPairVerify();
			}
		});
	}

	public byte[] encryptXYZForSetupExchange(byte[] data)
	{
		return P_GoIPPairUtils.aeadEncrypt(m_setupEncryptKey, data, NONCE_PS_MSG05, new byte[0]);
	}

	public byte[] decryptExchangeEData(byte[] encrypted)
	{
		final byte[] data = P_GoIPPairUtils.aeadChacha20Poly1305Open(m_setupEncryptKey, encrypted, encrypted.length, NONCE_PS_MSG06, new byte[0]);
		if (data == null)
		{
			throw new IllegalStateException("Pair setup exchange data did not open");
		}
		return data;
	}

	public boolean verifyAccessorySignature(byte[] accessoryPairingId, byte[] accessoryLtpk, byte[] signature)
	{
		final byte[] accessoryX = P_GoIPPairUtils.generateXBuf(m_srpSessionKey, PS_ACCESSORY_SIGN_SALT, PS_ACCESSORY_SIGN_INFO);
		final byte[] info = P_GoIPPairUtils.generateABCXYZ(accessoryX, accessoryPairingId, accessoryLtpk);
		return P_GoIPPairUtils.ed25519SignOpen(info, signature, accessoryLtpk) == 0;
	}

	/**
	 * Keeps the accessory's long-term key under the device's pairing id. An accessory that names
	 * another pairing id than the device has goes to the config's mismatchedCallback.
	 */
	public void storeAccessoryPairingIdAndPubKey(byte[] accessoryPairingId, byte[] accessoryLtpk)
	{
		final String newId = accessoryPairingId(accessoryPairingId);
		if (!checkPairingId(newId))
		{
			return;
		}
		keyStore().putPublicKey(device().getPairingId(), accessoryLtpk);
		keyStore().putPairingId(device().getPairingId(), newId);
	}

	/**
	 * Whether pairing may go on with the accessory that names itself newId.
	 */
	private boolean checkPairingId(String newId)
	{
		final GoIPDevice device = device();
		final String oldId = device.getPairingId();
		if (oldId.equalsIgnoreCase(newId))
		{
			return true;
		}
		final MismatchedPairingIdCallback callback = config().mismatchedCallback;
		final MismatchedPairingIdCallback.Please please = callback == null ? MismatchedPairingIdCallback.Please.DISCONNECT
				: callback.onMismatch(new MismatchedPairingIdCallback.PairingIdEvent(device, oldId, newId));
		switch (please == null ? MismatchedPairingIdCallback.Please.DISCONNECT : please)
		{
			case RE_ASSIGN_AND_DELETE_OLD:
				keyStore().removePairingKeys(oldId);
				device.correctPairingId(newId);
				return true;
			case RE_ASSIGN_PAIRING_ID:
				device.correctPairingId(newId);
				return true;
			default:
				log().e(TAG, "Device pairing id " + oldId + " does not match the accessory's " + newId);
				return false;
		}
	}

	// ---- pair-verify

	private void startPairVerify()
	{
		m_ephemeralKeys = keyStore().createKeyPair(P_GoIPKeyStore.E_Algorithm.CURVE25519_DONNA);

		send(new P_PairVerifyStartRequest(m_ephemeralKeys.publicKey), new P_PairVerifyStartRequest.P_PairVerifyStartListener()
		{
			@Override
			public void onEvent(P_PairVerifyStartRequest.P_PairVerifyStartResponse e)
			{
				if (!e.wasSuccess())
				{
					fail(e.getError());
					return;
				}
				sendVerifyFinish();
			}
		});
	}

	/**
	 * Makes the session secret from the accessory's ephemeral key and opens the accessory's part of
	 * pair-verify with the key derived from it.
	 */
	public byte[] decryptVerifyStartEData(byte[] accessoryEphemeralKey, byte[] encrypted)
	{
		m_accessoryEphemeralKey = accessoryEphemeralKey;
		m_secret = P_GoIPPairUtils.curveDonna(m_ephemeralKeys.privateKey, accessoryEphemeralKey);
		m_verifyEncryptKey = P_GoIPPairUtils.generateXBuf(m_secret, PV_ENCRYPT_SALT, PV_ENCRYPT_INFO);
		final byte[] data = P_GoIPPairUtils.aeadChacha20Poly1305Open(m_verifyEncryptKey, encrypted, encrypted.length, NONCE_PV_MSG02, new byte[0]);
		if (data == null)
		{
			throw new IllegalStateException("Pair verify start data did not open");
		}
		return data;
	}

	/**
	 * Checks the accessory's signature of (its ephemeral key, its pairing id, our ephemeral key)
	 * with the long-term key kept from pair-setup.
	 */
	public boolean verifyPairVerifySignature(byte[] accessoryPairingId, byte[] accessoryEphemeralKey, byte[] signature)
	{
		if (!checkPairingId(accessoryPairingId(accessoryPairingId)))
		{
			return false;
		}
		final byte[] ltpk = keyStore().getPublicKey(device().getPairingId());
		if (P_GoIPKeyStore.isNull(ltpk))
		{
			return false;
		}
		final byte[] info = P_GoIPPairUtils.generateABCXYZ(accessoryEphemeralKey, accessoryPairingId, m_ephemeralKeys.publicKey);
		return P_GoIPPairUtils.ed25519SignOpen(info, signature, ltpk) == 0;
	}

	private void sendVerifyFinish()
	{
		final byte[] localId = localPairingId().getBytes(StandardCharsets.UTF_8);
		final P_GoIPKeyStore.KeyPair keys = localLongTermKeys();
		final byte[] info = P_GoIPPairUtils.generateABCXYZ(m_ephemeralKeys.publicKey, localId, m_accessoryEphemeralKey);
		final byte[] signature = P_GoIPPairUtils.ed25519Sign(info, keys.privateKey, keys.publicKey);

		send(new P_PairVerifyFinishRequest(localId, signature, this), new P_PairVerifyFinishRequest.P_PairVerifyFinishListener()
		{
			@Override
			public void onEvent(P_PairVerifyFinishRequest.P_PairVerifyFinishResponse e)
			{
				if (!e.wasSuccess())
				{
					fail(e.getError());
					return;
				}
				final byte[] secret = m_secret;
				m_ephemeralKeys = null;
				m_verifyEncryptKey = null;
				m_transport.onPairingComplete(secret);
			}
		});
	}

	public byte[] encryptVerifyFinishEData(byte[] data)
	{
		final byte[] sealed = P_GoIPPairUtils.aeadEncrypt(m_verifyEncryptKey, data, NONCE_PV_MSG03, new byte[0]);
		if (sealed == null)
		{
			throw new IllegalStateException("Pair verify finish data could not be sealed");
		}
		return sealed;
	}

	// ---- removing pairings

	/**
	 * Asks the device to forget this phone; on success the device's keys are dropped here too.
	 */
	public MethodResult removePairing(final RemovePairingListener listener)
	{
		final String pairingId = device().getPairingId();
		return send(new RemovePairingRequest(localPairingId()), new RemovePairingListener()
		{
			@Override
			public void onDisconnected()
			{
				if (listener != null)
				{
					listener.onDisconnected();
				}
			}

			@Override
			public void onEvent(RemovePairingResponse e)
			{
				m_transport.clearCurrentSend();
				if (e.wasSuccess())
				{
					keyStore().removePairingKeys(pairingId);
				}
				if (listener != null)
				{
					listener.onEvent(e);
				}
			}
		});
	}

	// ---- cloud (IoT) pairings

	/**
	 * Whether the cloud relay has no session stored for this device yet.
	 */
	public boolean needsIotPairing()
	{
		return !m_transport.getManager().hasIotPaired(device().getPairingId());
	}

	/**
	 * Adds the phone's cloud controller id and key to the device's pairings, then reads back the
	 * device's pairings; a CCID and its proof of work from the pool are stored for the device, and
	 * the device is told the IoT pairing finished.
	 */
	public void doIoTPairing()
	{
		if (m_iotPairing)
		{
			return;
		}
		m_iotPairing = true;
		final String iotId = keyStore().getOrCreateThenSaveIoTPairingId_local();
		final P_GoIPKeyStore.KeyPair keys = keyStore().getOrCreateThenSaveKeyPair(P_GoIPKeyStore.E_Algorithm.ED25519, iotId);
		device().addPairing(iotId, keys.publicKey, GoIPPermissions.ALL.bit(), new AddPairingListener()
		{
			@Override
			public void onEvent(AddPairingResponse e)
			{
				if (!e.wasSuccess())
				{
					m_iotPairing = false;
					log().e(TAG, "IoT pairing add failed with " + e.getError());
					return;
				}
				device().send(new QueryPairingsRequest(2L), new QueryPairingsListener()
				{
					@Override
					public void onEvent(QueryPairingsResponse response)
					{
						if (!response.wasSuccess())
						{
							m_iotPairing = false;
							log().e(TAG, "IoT pairing query failed with " + response.getError());
							return;
						}
						// The relay reaches the device with a CCID and its proof of work.
						final IotService iot = m_transport.getManager().getIotManager();
						final String pairingId = device().getPairingId();
						iot.requestPow(ConduitConfig.WORLD_US, slot -> {
							iot.storeEntry(pairingId, slot);
							m_transport.getManager().postToUpdate(() -> {
								m_iotPairing = false;
								finishIotPairing();
							});
						});
					}
				});
			}
		});
	}

	private void finishIotPairing()
	{
		final IotService iot = m_transport.getManager().getIotManager();
		final String pairingId = device().getPairingId();
		final UUID uuid = iot.findUuid(pairingId);
		final CcidListener.PairSlot slot = iot.loadEntry(uuid, pairingId);
		final DerivedCoin coin = iot.newSession(uuid, pairingId);
		if (slot.isEmpty())
		{
			log().w(TAG, "No CCID is stored for " + pairingId + ".");
			return;
		}
		device().onIoTPairingFinished(slot.ccid.getFirstByte(), coin);
	}

	/**
	 * Adds a voice assistant's pairing: its id and the key it signed with.
	 */
	public void doVoiceControlIotPairing(String id, byte[] signature, final VoiceControlPairingListener listener)
	{
		final MethodResult result = device().addPairing(id, signature, GoIPPermissions.ALL.bit(), new AddPairingListener()
		{
			@Override
			public void onEvent(AddPairingResponse e)
			{
				if (listener == null)
				{
					return;
				}
				if (e.wasSuccess())
				{
					// The voice cloud reaches the device through the relay with a CCID and its proof of work.
					final IotService iot = m_transport.getManager().getIotManager();
					final String pairingId = device().getPairingId();
					iot.requestPow(IotService.VOICE_CCID_TYPE, slot -> {
						iot.storeCredentials(pairingId, slot);
						m_transport.getManager().postToUpdate(listener::onPaired);
					});
				}
				else
				{
					listener.onError();
				}
			}
		});
		if (result != MethodResult.SUCCESS)
		{
			log().e(TAG, "Voice control pairing not sent: " + result);
		}
	}

	/**
	 * Removes a voice assistant's pairing; the listener learns whether the device removed it.
	 */
	public void removeVoiceControlPairing(String clientId, final VoiceControlRemovePairingListener listener)
	{
		final MethodResult result = device().send(new RemovePairingRequest(clientId), new RemovePairingListener()
		{
			@Override
			public void onDisconnected()
			{
				if (listener != null)
				{
					listener.onResult(false);
				}
			}

			@Override
			public void onEvent(RemovePairingResponse e)
			{
				if (listener != null)
				{
					listener.onResult(e.wasSuccess());
				}
			}
		});
		if (result != MethodResult.SUCCESS && listener != null)
		{
			listener.onResult(false);
		}
	}

	@Override
	public String toString()
	{
		return "P_GoIPPairManager{" + m_transport.getTransportType() + ", secret " + (P_GoIPUtils.isEmpty(m_secret) ? "empty" : "set") + "}";
	}
}
