/* Stand-in for the maker's BLE library (SweetBlue), which is not to be had: per-device options. */
package com.cyritro.sweetblue;

public class BleDeviceConfig implements Cloneable
{
	public interface InitTransactionFactory<T extends BleTransaction.Init>
	{
		T newInitTxn();
	}

	public InitTransactionFactory<?> defaultInitFactory;

	@Override public BleDeviceConfig clone()
	{
		try
		{
			return (BleDeviceConfig) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
