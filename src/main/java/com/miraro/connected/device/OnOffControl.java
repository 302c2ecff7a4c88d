/*
 * Caches one on/off value for a device. setOn writes a change to the device and notifies
 * listeners, while subscribe registers for device notifications that update the cache.
 * characteristicId must be set before either call, because both use it to address the device.
 */
package com.miraro.connected.device;

import app.analytics.AnalyticsLogger;

public abstract class OnOffControl extends DeviceFeature
{
    private Enum attribute;	// the attribute for this specific control

    Long extraArg = null;
    boolean on;
    long serviceIid;
    long characteristicId;

	public OnOffControl(ProductDevice device)
	{
		super(device);
	}

	/**
	 * Returns without writing when there is no device or the value is unchanged. The cache updates
	 * before the write.
	 */
	public void setOn(boolean on)
	{
		if(!device.hasDevice())
			return;


		if(this.on == on)
			return;
		this.on = on;

		AnalyticsLogger.logOnOff(on);

		// update on device
		device.writeValueWithLong(this, device.getGoIPDevice().getAid(), characteristicId, on, extraArg);

		notifyEvent(attribute);
	}

	public boolean isOn()
	{
		return on;
	}

	public long getServiceIid() 
	{
		return serviceIid;
	}

	/**
	 * The stored attribute is the one setOn later reports in its events.
	 */
	void subscribe(Enum attribute)
	{
		this.attribute = attribute;
		device.registerNotifyCallback(device.getGoIPDevice().getAid(), characteristicId, data -> onValueRead(attribute, data));
	}
	
	private void onValueRead(Enum attribute, Object data) 
	{
		this.on = (boolean) data;
		notifyEvent(attribute);
	}
}
