/*
 * Command that sets the device's Wi-Fi network: it appends the SSID, the security code and the
 * passphrase after the command header.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.config.GoIPWifiSecurity;

public final class WifiSetConfigRequest extends CommandRequest
{
	private String mSsid;
	private String mPassphrase;
	private GoIPWifiSecurity mSecurity;
	
	
	public WifiSetConfigRequest(String ssid, GoIPWifiSecurity security, String passphrase)
	{
		super(CMD_TYPE_WIFI_SET_CONFIGURATION);
		mSecurity = security;
		mSsid = ssid;
		mPassphrase = passphrase;
	}
	
	
	/**
	 * A null security throws NullPointerException before the passphrase is written.
	 */
	@Override
	final void addDataToPacket(P_RequestPacker packer)
	{
		packer.write(mSsid);									//	new ssid.
		packer.write(mSecurity.getCode());									//	new security.
		packer.write(mPassphrase);				//	new passphrase
	}

	@Override
	public final RequestType getType()
	{
		return RequestType.CMD_WIFI_SET_CONFIG;
	}
}
