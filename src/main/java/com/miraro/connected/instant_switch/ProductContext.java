package com.miraro.connected.instant_switch;

import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.SecondaryStatusFeature;

/**
 * Devices and product that an Instant Switch setup route works on.
 */
public class ProductContext {
	public AbstractDevice selectedDevice;
	/**
	 * Device whose name the failure and pairing-mode messages show.
	 */
	public AbstractDevice pairingDevice;
	public SecondaryStatusFeature.SecondaryStatus product;
}
