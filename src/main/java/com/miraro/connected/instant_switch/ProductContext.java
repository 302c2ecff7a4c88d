package com.miraro.connected.instant_switch;

import com.miraro.connected.device.OutletDevice;
import com.miraro.connected.device.SecondaryStatusFeature;

/**
 * Devices and product that an Instant Switch setup route works on.
 */
public class ProductContext {
	public OutletDevice selectedDevice;
	/**
	 * Device whose name the failure and pairing-mode messages show.
	 */
	public OutletDevice pairingDevice;
	public SecondaryStatusFeature.SecondaryStatus product;
}
