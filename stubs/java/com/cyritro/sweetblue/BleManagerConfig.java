/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: manager-wide options; devices start from these. */
package com.cyritro.sweetblue;

import com.cyritro.sweetblue.utils.Interval;
import com.cyritro.sweetblue.utils.UpdateThreadType;

public class BleManagerConfig extends BleDeviceConfig
{
	public LogOptions loggingOptions = LogOptions.OFF;
	public ScanFilter defaultScanFilter = null;
	public BleDeviceState[] defaultDeviceStates = BleDeviceState.values();
	public UpdateThreadType updateThreadType = UpdateThreadType.THREAD;
	public boolean autoStripeWrites = true;
	public ReconnectFilter reconnectFilter = null;
	public Interval minTimeToIdle = Interval.DISABLED;
	public boolean autoEnableNotifiesOnReconnect = true;
	public boolean autoNegotiateMtuOnReconnect = true;
	public Interval scanReportDelay = Interval.DISABLED;
	public Boolean connectFailRetryConnectingOverall = null;
	public Interval autoUpdateRate = Interval.millis(20);
	public Interval idleUpdateRate = Interval.millis(500);

	@Override public BleManagerConfig clone()
	{
		return (BleManagerConfig) super.clone();
	}
}
