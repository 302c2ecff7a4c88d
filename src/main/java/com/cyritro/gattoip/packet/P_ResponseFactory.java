/*
 * Creates each GoIP response object from the raw bytes of a packet received from a device. There
 * is one static method per response type, and each does nothing but call that type's constructor.
 * The class keeps no state, so its methods can be called in any order. Most methods take only the
 * packet bytes. The discovery, read and write methods also take the GoIPDevice, and three pair
 * setup or verify methods take the P_GoIPPairManager. Two methods build command and identify
 * responses with no packet bytes at all.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.P_GoIPPairManager;

/**
 * Factory used to create GoIP response objects from packets received from a device
 */
public final class P_ResponseFactory
{
	
	/**
	 * Factory.
	 */
	public static AddPairingResponse newAddPairingResponse(byte[] data)
	{
		return new AddPairingResponse(data);
	}

	/**
	 * Factory.
	 */
	public static CliResponse newCliResponse(byte[] data)
	{
		return new CliResponse(data);
	}

	/**
	 * Factory.
	 */
	public static CommandResponse newCommandResponse(byte[] data)
	{
		return new CommandResponse(data);
	}
	
	/**
	 * Factory.
	 */
	public static CommandResponse newCommandResponseFail()
	{
		// Calls the no-argument constructor, so no packet bytes reach the response;
		// newCommandResponse is the one to use when a packet was received.
		return new CommandResponse();
	}

	/**
	 * Factory.
	 */
	public static P_DiscoveryResponse newDiscoveryResponse(GoIPDevice mDevice, byte[] data)
	{
		// Hands the caller's device reference straight to the constructor along with the bytes;
		// the factory does no lookup of its own.
		return new P_DiscoveryResponse(mDevice, data);
	}

	/**
	 * Factory.
	 */
	public static FeatureResponse newFeatureResponse(byte[] data)
	{
		return new FeatureResponse(data);
	}

	/**
	 * Factory.
	 */
	public static GetIdResponse newGetIdResponse(byte[] data)
	{
		return new GetIdResponse(data);
	}

	/**
	 * Factory.
	 */
	public static IdentifyPeerResponse newIdentifyPeerResponse(byte[] data)
	{
		return new IdentifyPeerResponse(data);
	}

	/**
	 * Factory.
	 */
	public static IdentifyResponse newIdentifyResponse(byte[] data)
	{
		return new IdentifyResponse(data);
	}
	
	/**
	 * Factory.
	 */
	public static IdentifyResponse newIdentifyResponseFail()
	{
		// Counterpart of newCommandResponseFail for identify responses: the no-argument
		// constructor runs and no packet bytes are passed.
		return new IdentifyResponse();
	}

	/**
	 * Factory.
	 */
	public static InitiateMasterPairingResponse newInitiateMasterPairingResponse(byte[] data)
	{
		return new InitiateMasterPairingResponse(data);
	}

	/**
	 * Factory.
	 */
	public static ListPairingsResponse newListPairingsResponse(byte[] data)
	{
		return new ListPairingsResponse(data);
	}

	/**
	 * Factory.
	 */
	public static LogGetConfigurationResponse newLogGetConfigurationResponse(byte[] data)
	{
		return new LogGetConfigurationResponse(data);
	}

	/**
	 * Factory.
	 */
	public static LogSetConfigurationResponse newLogSetConfigurationResponse(byte[] data)
	{
		return new LogSetConfigurationResponse(data);
	}

	/**
	 * Factory.
	 */
	public static LogStartMonitorResponse newLogStartMonitorResponse(byte[] data)
	{
		return new LogStartMonitorResponse(data);
	}

	/**
	 * Factory.
	 */
	public static LogStopMonitorResponse newLogStopMonitorResponse(byte[] data)
	{
		return new LogStopMonitorResponse(data);
	}

	/**
	 * Factory.
	 */
	public static NetCommandResponse newNetCommandResponse(byte[] data)
	{
		return new NetCommandResponse(data);
	}

	/**
	 * Factory.
	 */
	public static NetGetConfigResponse newNetGetConfigResponse(byte[] data)
	{
		return new NetGetConfigResponse(data);
	}

	/**
	 * Factory.
	 */
	public static NotificationToggleResponse newNotificationToggleResponse(byte[] data)
	{
		return new NotificationToggleResponse(data);
	}

	/**
	 * Factory.
	 */
	public static OtaCommitResponse newOtaCommitResponse(byte[] data)
	{
		return new OtaCommitResponse(data);
	}

	/**
	 * Factory.
	 */
	public static OtaDownloadDataResponse newOtaDownloadDataResponse(byte[] data)
	{
		return new OtaDownloadDataResponse(data);
	}

	/**
	 * Factory.
	 */
	public static OtaDownloadEndResponse newOtaDownloadEndResponse(byte[] data)
	{
		return new OtaDownloadEndResponse(data);
	}

	/**
	 * Factory.
	 */
	public static OtaDownloadStartResponse newOtaDownloadStartResponse(byte[] data)
	{
		return new OtaDownloadStartResponse(data);
	}

	/**
	 * Factory.
	 */
	public static OtaGetStatusResponse newOtaGetStatusResponse(byte[] data)
	{
		return new OtaGetStatusResponse(data);
	}

	/**
	 * Factory.
	 */
	public static P_PairSetupExchangeRequest.P_PairSetupExchangeResponse newPairSetupExchangeResponse(P_GoIPPairManager mPairManager, byte[] data)
	{
		// The exchange response is a nested type of its request class, so it is created through
		// P_PairSetupExchangeRequest, with the pair manager passed before the bytes.
		return new P_PairSetupExchangeRequest.P_PairSetupExchangeResponse(mPairManager, data);
	}

	/**
	 * Factory.
	 */
	public static P_PairSetupStartRequest.P_PairSetupStartResponse newPairSetupStartResponse(byte[] data)
	{
		// This response is nested in its request class like the other pair responses. Unlike the
		// exchange, setup-verify and verify-start responses, it takes no pair manager.
		return new P_PairSetupStartRequest.P_PairSetupStartResponse(data);
	}

	/**
	 * Factory.
	 */
	public static P_PairSetupVerifyRequest.P_PairSetupVerifyResponse newPairSetupVerifyResponse(P_GoIPPairManager mPairManager, byte[] data)
	{
		return new P_PairSetupVerifyRequest.P_PairSetupVerifyResponse(mPairManager, data);
	}

	/**
	 * Factory.
	 */
	public static P_PairVerifyFinishRequest.P_PairVerifyFinishResponse newPairVerifyFinishResponse(byte[] data)
	{
		return new P_PairVerifyFinishRequest.P_PairVerifyFinishResponse(data);
	}

	/**
	 * Factory.
	 */
	public static P_PairVerifyStartRequest.P_PairVerifyStartResponse newPairVerifyStartResponse(P_GoIPPairManager mPairManager, byte[] data)
	{
		// Of the two verify responses, only this start one receives the pair manager;
		// newPairVerifyFinishResponse passes bytes alone.
		return new P_PairVerifyStartRequest.P_PairVerifyStartResponse(mPairManager, data);
	}

	/**
	 * Factory.
	 */
	public static QueryPairingsResponse newQueryPairingsResponse(byte[] data)
	{
		return new QueryPairingsResponse(data);
	}

	/**
	 * Factory.
	 */
	public static ReadResponse newReadResponse(GoIPDevice mDevice, byte[] data)
	{
		// ReadResponse keeps this device, and during construction it pushes each successful read
		// value into the device's matching characteristic, so the device given here is the one
		// whose values change.
		return new ReadResponse(mDevice, data);
	}

	/**
	 * Factory.
	 */
	public static RemovePairingResponse newRemovePairingResponse(byte[] data)
	{
		return new RemovePairingResponse(data);
	}

	/**
	 * Factory.
	 */
	public static RemoveSlavePairingResponse newRemoveSlavePairingResponse(byte[] data)
	{
		return new RemoveSlavePairingResponse(data);
	}

	/**
	 * Factory.
	 */
	public static StartBleScanResponse newStartBleScanResponse(byte[] data)
	{
		return new StartBleScanResponse(data);
	}

	/**
	 * Factory.
	 */
	public static StopBleScanResponse newStopBleScanResponse(byte[] data)
	{
		return new StopBleScanResponse(data);
	}

	/**
	 * Factory.
	 */
	public static WifiGetConfigResponse newWifiGetConfigResponse(byte[] data)
	{
		return new WifiGetConfigResponse(data);
	}

	/**
	 * Factory.
	 */
	public static WifiSetConfigResponse newWifiSetConfigResponse(byte[] data)
	{
		return new WifiSetConfigResponse(data);
	}

	/**
	 * Factory.
	 */
	public static WriteResponse newWriteResponse(GoIPDevice mDevice, byte[] data)
	{
		// As with reads, the device reference goes to the WriteResponse constructor together with
		// the packet bytes.
		return new WriteResponse(mDevice, data);
	}
	
}
