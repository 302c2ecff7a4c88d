package com.cyritro.gattoip;

import android.util.Log;

import app.conduit.ConduitConfig;

import com.cyritro.gattoip.iot.P_DefaultIotLogger;
import com.cyritro.gattoip.iot.P_DefaultUIHandler;
import com.cyritro.gattoip.util.CustomResponseBuilder;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BleManagerConfig;
import com.cyritro.sweetblue.LogOptions;
import com.cyritro.sweetblue.defaults.DefaultReconnectFilter;
import com.cyritro.sweetblue.utils.UpdateThreadType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The global configuration for a GoIP manager.
 */
public class GoIPManagerConfig
{
	
	/**
	 * Controls whether the library logs anything at all.
	 */
	public boolean loggingEnabled = true;

	/**
	 * Controls whether the library should log encryption information
	 */
	public Boolean encryptionLogging = null;

	/**
	 * Controls whether the library should log information from iot
	 */
	public Boolean iotLogging = null;
	/**
	 * The logger we will be using internally to output log messages.
	 */
	public GoIPLogger.ILogger defaultLogger = new DefaultLogger();
	
	// This is the duration that the library will wait for a response from the
	// device for any request
	public Interval writeTimeout = Interval.secs(12);
	
	// The time used in the update thread for the Android Handler
	public Interval updateLoopInterval = Interval.millis(25);
	
	// Optional filter applied to scanned devices.
	public GoipScanFilter scanFilter = null;

	public CustomResponseBuilder customResponseBuilder = null;
	
	// Set to true if you wish to enable proximity based pairing when pairing with BLE.
	public boolean useBleProximityWhenPairing = true;

	public boolean autoPairIot = true;
	public boolean useIot = true;
	public long iotTestConnectionTimeout = 3000;

	// The firmware chunk size.
	public int firmwareChunkSize = 1024;
	
	// This is the time a device must be in proximity for, in order for pairing to be allowed
	public long maxProximityTime = 30000;
	
	public long proximityUpdateTime = 2000;
	// After get bad data from sendRead, wait this long before retrying
	public long proximityRetryDelay = 500;
	// Number of times to retry a failed WiFi read or write
	public byte wifiFailedReadWriteRetries = 2;
	// Set to true if IPV6 address resolution should be allowed
	public boolean allowIpV6 = false;
	// Set to true if GATT services should be cached instead of discovered on every connection, only applicable to BLE
	public boolean cacheServices = false;

	public PE_DiscoveryType discoveryType = PE_DiscoveryType.JMDNS;

	/**
	 * The default mtu size for a BLE connection in bytes.
	 */
	public int bleMtuSize = DEFAULT_BLE_MTU_SIZE;

	/**
	 * The default BLE mtu size.
	 */
	public static final int DEFAULT_BLE_MTU_SIZE = 512;

	/**
	 * The maximum safe mtu size, in bytes.
	 */
	public static final int SAFE_BLE_MTU_SIZE_MAX = 50;

	/**
	 * The factory to create default Init txns
	 */
	public GoIPManagerConfig.InitFactory defaultInitTxnFactory = null;
	
	public Interval mtuNegotiationDelay = Interval.DISABLED;

	// Timeout for connecting to a WiFi device, in milliseconds.
	public int wifiConnectTimeout = 30000;
	// Timeout for IoT connections, in milliseconds.
	public int iotConnectTimeout = 30000;
	// Timeout for send operations, in milliseconds.
	public int sendTimeout = 60000;
	// Interval to wait in between sending keep alive messages.
	public Interval deviceKeepAliveInterval = Interval.secs(90.0);
	// Interval to wait for an OTA operation to complete.
	public Interval otaPollingTimeout = Interval.mins(5);
	// Interval to wait in between polling the Iot Device for an OTA update.
	public Interval otaPollInterval = Interval.secs(1.0);

	public boolean allowBleDevicesWithoutPairingId = false;

	@Deprecated
	public boolean allowPairingWithMismatchedPairingId = false;

	public MismatchedPairingIdCallback mismatchedCallback = new MismatchedPairingIdCallback.DefaultMismatchedPairingIdCallback();

    // If a keepalive timesout the controller will disconnect automatically
	// this can be turned off, note if you do turn this off, handle a KEEP_ALIVE_TIMED_OUT error.
    public boolean disconnectOnKeepAliveTimeOut = true;

	// Optional filter on discovered credentials, return true if the device
	// is allowed.
	public CredentialFilter credentialFilter = null;

	// If true, then device names will update as packets arrive
	public boolean updateDeviceNames = true;

	// The number of times a fw update should attempt to reconnect to a device.
	public int firmwareReconnectRetries = DEFAULT_FW_RECONNECT_RETRIES;

	public static final int DEFAULT_FW_RECONNECT_RETRIES = 3;

	// The interval in between FW reconnects.
	public Interval firmwareReconnectPause = Interval.secs(10.0);

	public boolean unitTest = false;

	/**
	 * The {@link BleManagerConfig} used by SweetBlue.
	 */
	public BleManagerConfig bleManagerConfig = new DefaultBleConfig();

	/**
	 * The {@link ConduitConfig} used by the iot library.
	 */
	public ConduitConfig iotConfig = new DefaultIotConfig();

	/**
	 * This is an inner class, so it needs an enclosing GoIPManagerConfig and reads that instance's
	 * fields.
	 */
	public final class DefaultBleConfig extends BleManagerConfig
	{
		{
			// Runs while the enclosing config's bleManagerConfig field is being initialized.
			// loggingEnabled is declared earlier, so it is already set, but later changes to it do
			// not update loggingOptions.
			loggingOptions = GoIPManagerConfig.this.loggingEnabled ? LogOptions.ON : LogOptions.OFF;

			defaultScanFilter = P_GoIPBleScanManager.BLE_SCAN_FILTER;

			defaultDeviceStates = new BleDeviceState[] { BleDeviceState.DISCONNECTED, BleDeviceState.RECONNECTING_SHORT_TERM, BleDeviceState.RECONNECTING_LONG_TERM, BleDeviceState.CONNECTED, BleDeviceState.CONNECTING_OVERALL };
			updateThreadType = UpdateThreadType.THREAD;
			autoStripeWrites = false;
			// sbInterval(3.0, null) gives 3 seconds, and sbInterval(null, null) gives DISABLED.
			reconnectFilter = new DefaultReconnectFilter(sbInterval(3.0, null), sbInterval(null, null), sbInterval(5.0, null), sbInterval(null, null));
			minTimeToIdle = sbInterval(null, 500L);
			autoEnableNotifiesOnReconnect = false;
			autoNegotiateMtuOnReconnect = false;
			scanReportDelay = com.cyritro.sweetblue.utils.Interval.DISABLED;
		}
	}
	
	/**
	 * Seconds take priority over milliseconds. For example, sbInterval(null, 500L) gives 500 ms,
	 * and two nulls give DISABLED.
	 */
	private static com.cyritro.sweetblue.utils.Interval sbInterval(Double secs, Long millis)
	{
		if (secs != null)
			return com.cyritro.sweetblue.utils.Interval.secs(secs);
		else if (millis != null)
			return com.cyritro.sweetblue.utils.Interval.millis(millis);
		else
			return com.cyritro.sweetblue.utils.Interval.DISABLED;
	}
	
	/**
	 * Also an inner class; its initializer runs when the enclosing config's iotConfig field is
	 * set.
	 */
	public final class DefaultIotConfig extends ConduitConfig
	{
		{
			defaultUIHandler = new P_DefaultUIHandler();
			defaultLogger = new P_DefaultIotLogger();
		}
	}

	/**
	 * An interface to allow bluetooth gatt fobs to be filtered out in the
	 * device picker scanning screen, returning true results in device not
	 * filtered.
	 */
	public static interface GoipScanFilter
	{
		boolean doFilter(GoIPScanEvent e);
	}
	public static interface InitFactory <T extends Init>
	{
		T newInitTxn();
	}

	/**
	 * An filter that matches BLE or Wifi device to a specific paring id
	 */
	public static class PairingIdFilter implements GoipScanFilter
	{
		List<String> mPairingIdFilterList;

		/**
		 * Filter IDs are upper-cased once here, but doFilter compares them with equals against the
		 * event's pairing ID unchanged. A null filter string leaves the list null, so every device
		 * passes.
		 */
		PairingIdFilter(String pairingIDFilter)
		{
			mPairingIdFilterList = pairingIDFilter != null ? Collections.singletonList(pairingIDFilter.toUpperCase()) : null;
		}

		/**
		 * A null list or a null entry throws NullPointerException.
		 */
		PairingIdFilter(List<String> pairingIDFilterList)
		{
			mPairingIdFilterList = new ArrayList<String>(pairingIDFilterList.size());
			for (String pairingID : pairingIDFilterList)
			{
				mPairingIdFilterList.add(pairingID.toUpperCase());
			}
		}

		@Override public boolean doFilter(GoIPScanEvent e)
		{
			// With no filter IDs, every device passes. Otherwise a null pairing ID on the event
			// never matches.
			if (mPairingIdFilterList == null || mPairingIdFilterList.size() == 0)
			{
				return true;
			}
			// We have a filter. If we match, then we return true
			String pairingId = e.getPairingId();
			for (String pairingFilter : mPairingIdFilterList)
			{
				if (pairingFilter.equals(pairingId))
				{
					return true;
				}
			}

			return false;
		}
	}

	public enum TextFilterType
	{
		CONTAINS_IGNORE_CASE, CONTAINS, STARTS_WITH_IGNORE_CASE, STARTS_WITH, ENDS_WITH_IGNORE_CASE, ENDS_WITH, EQUALS_IGNORE_CASE, EQUALS;

		/**
		 * The *_IGNORE_CASE types tell constructors to lowercase their name filters once, so that
		 * doTextCheck only needs to lowercase the device name.
		 */
		boolean ignoreCase()
		{
			switch (this)
			{
				case CONTAINS_IGNORE_CASE:
				case STARTS_WITH_IGNORE_CASE:
				case ENDS_WITH_IGNORE_CASE:
				case EQUALS_IGNORE_CASE:
					return true;

				case CONTAINS:
				case STARTS_WITH:
				case ENDS_WITH:
				case EQUALS:
				default:
					return false;
			}
		}
	}

	/**
	 * A convenience class provided to allow filtering of bluetooth gatt fobs in
	 * the device picker scanning screen for matching service UUIDs and/or
     * names lists.
	 *
     * This Filter can optionally have one or more incompatible devices specified by name and a
     * matching type; devices matching that list are let through as well.
	 *
	 * By default, each entry of the name filter list will look for the supplied name case-insensitively anywhere within the advertised device name.
	 * You can change that behavior by using either of the provided constructors that accept a {@link TextFilterType}.
	 * If both the UUID filter and the name filter are null, every device is let through.
	 */
	public static class DefaultFilter implements GoipScanFilter
	{
		private final List<String> mNameFilterList;
		private final List<UUID> mUUIDFilterList;
		private final List<String> mIncompatibleList;
		private final TextFilterType filterType;

		public DefaultFilter(UUID uuidFilter, String deviceFilter)
		{
			this(uuidFilter, deviceFilter, TextFilterType.CONTAINS_IGNORE_CASE);
		}

		public DefaultFilter(UUID uuidFilter, String deviceFilter, GoIPManagerConfig.TextFilterType type)
		{
			filterType = type;
			mUUIDFilterList = uuidFilter != null ? Collections.singletonList(uuidFilter) : null;
			// Lowercased with the default locale, matching the deviceName.toLowerCase() call in
			// doTextCheck.
			mNameFilterList = deviceFilter != null ? Collections.singletonList(type.ignoreCase() ? deviceFilter.toLowerCase() : deviceFilter) : null;
			mIncompatibleList = null;
		}
		public DefaultFilter(List<UUID> uuidFilterList, String deviceFilter)
		{
			this(uuidFilterList, deviceFilter, TextFilterType.CONTAINS_IGNORE_CASE);
		}

		public DefaultFilter(List<UUID> uuidFilterList, String deviceFilter, GoIPManagerConfig.TextFilterType type)
		{
			filterType = type;
			mUUIDFilterList = uuidFilterList;
			mNameFilterList = deviceFilter != null ? Collections.singletonList(type.ignoreCase() ? deviceFilter.toLowerCase() : deviceFilter) : null;
			mIncompatibleList = null;
		}

		public DefaultFilter(UUID uuidFilter, List<String> deviceFilterList)
		{
			this(uuidFilter, deviceFilterList, TextFilterType.CONTAINS_IGNORE_CASE);
		}

		public DefaultFilter(UUID uuidFilter, List<String> deviceFilterList, GoIPManagerConfig.TextFilterType type)
		{
			filterType = type;
			mUUIDFilterList = uuidFilter != null ? Collections.singletonList(uuidFilter) : null;

			mNameFilterList = deviceFilterList != null ? new ArrayList<String>(deviceFilterList.size()) : null;
			if (deviceFilterList != null)
			{
				for (String deviceFilter : deviceFilterList)
				{
					mNameFilterList.add(type.ignoreCase() ? deviceFilter.toLowerCase() : deviceFilter);
				}
			}
			mIncompatibleList = null;
		}
		public DefaultFilter(List<UUID> uuidFilterList, List<String> deviceFilterList)
		{
			this(uuidFilterList, deviceFilterList, TextFilterType.CONTAINS_IGNORE_CASE);
		}

		public DefaultFilter(List<UUID> uuidFilterList, List<String> deviceFilterList, GoIPManagerConfig.TextFilterType type)
		{
			filterType = type;
			mUUIDFilterList = uuidFilterList;

			mNameFilterList = deviceFilterList != null ? new ArrayList<String>(deviceFilterList.size()) : null;
			if (deviceFilterList != null)
			{
				for (String deviceFilter : deviceFilterList)
				{
					mNameFilterList.add(type.ignoreCase() ? deviceFilter.toLowerCase() : deviceFilter);
				}
			}
            mIncompatibleList = null;
		}

		public DefaultFilter(UUID uuidFilter, List<String> deviceFilterList, List<String> incompatibleList, GoIPManagerConfig.TextFilterType type)
		{
			// Wraps the single UUID in a list, or passes null so the UUID check is skipped.
			this( uuidFilter != null ? Collections.singletonList(uuidFilter) : null, deviceFilterList, incompatibleList, type );
		}

		public DefaultFilter(List<UUID> uuidFilterList, List<String> deviceFilterList, List<String> incompatibleList, GoIPManagerConfig.TextFilterType type)
		{
			filterType = type;
			mUUIDFilterList = uuidFilterList;

			mNameFilterList = deviceFilterList != null ? new ArrayList<String>(deviceFilterList.size()) : null;
			if (deviceFilterList != null)
			{
				for (String deviceFilter : deviceFilterList)
				{
					mNameFilterList.add(type.ignoreCase() ? deviceFilter.toLowerCase() : deviceFilter);
				}
			}

			// Lowercased once under an *_IGNORE_CASE type, matching the name filters.
			mIncompatibleList = incompatibleList != null ? new ArrayList<String>(incompatibleList.size()) : null;
			if (incompatibleList != null)
			{
				for (String incompatible : incompatibleList)
				{
					mIncompatibleList.add(type.ignoreCase() ? incompatible.toLowerCase() : incompatible);
				}
			}
		}

		/**
		 * For ignore-case types, filterName must already be lowercase. A null deviceName throws
		 * NullPointerException.
		 */
		private static boolean doTextCheck(String deviceName, String filterName, GoIPManagerConfig.TextFilterType type)
		{
			switch (type)
			{
				case CONTAINS_IGNORE_CASE:
					return deviceName.toLowerCase().contains(filterName);
				case CONTAINS:
					return deviceName.contains(filterName);
				case STARTS_WITH_IGNORE_CASE:
					return deviceName.toLowerCase().startsWith(filterName);
				case STARTS_WITH:
					return deviceName.startsWith(filterName);
				case ENDS_WITH_IGNORE_CASE:
					return deviceName.toLowerCase().endsWith(filterName);
				case ENDS_WITH:
					return deviceName.endsWith(filterName);
				case EQUALS_IGNORE_CASE:
					return deviceName.toLowerCase().equals(filterName);
				case EQUALS:
					return deviceName.equals(filterName);
			}

			// Reached only by a TextFilterType constant that has no case above; it then behaves
			// like CONTAINS_IGNORE_CASE.
			return deviceName.toLowerCase().contains(filterName);
		}

        private boolean isIncompatibleDevice(final String deviceName, GoIPManagerConfig.TextFilterType type)
        {
            if( mIncompatibleList != null)
            {
                for( String incompatible : mIncompatibleList )
                {
                    if( doTextCheck(deviceName, incompatible, type) )
                    {
                        return true;
                    }
                }
            }

            return false;
        }

		/**
		 * For BLE events with a UUID list, only the UUIDs and the incompatible list decide; name
		 * filters are ignored. Other cases fall through to the name filters. A non-null but empty
		 * name list lets through only incompatible names.
		 */
		@Override public boolean doFilter(GoIPScanEvent e)
		{
			if (e.getTransportType() == GoIPTransportType.BLE && mUUIDFilterList != null)
			{
				UUID[] adUUIDs = e.getUuids();

				// An advertisement with no UUIDs is rejected before the incompatible list is
				// checked.
				if( adUUIDs.length < 1 )
				{
					return false;
				}

				// retainAll mutates its target, so the advertised UUIDs are copied into a list
				// first.
				List<UUID> localUUIDs = new ArrayList<UUID>(adUUIDs.length);

				for( UUID uuid : adUUIDs )
				{
					localUUIDs.add(uuid);
				}

				// For example, advertised {A, B} with filter {B, C} leaves {B}, so the device is
				// allowed.
				localUUIDs.retainAll(mUUIDFilterList);

				boolean isIncompatible = isIncompatibleDevice( e.getName(), filterType );

				boolean allowed = localUUIDs.size() > 0;

				// A device whose UUIDs match nothing is still let through if its name matches the
				// incompatible list.
				allowed = allowed || isIncompatible;

				return allowed;
			}

			if (mNameFilterList != null)
			{
				String name = e.getName();
				
				for (String filter : mNameFilterList)
				{
					if (doTextCheck(name, filter, filterType))
					{
						return true;
					}
				}
				
				// A name that fails every filter can still pass via the incompatible list.
				return isIncompatibleDevice( name, filterType );
			}
			
			// Name and UUID filter list are null let anything through for BLE advertisement filter
			return true;
		}
	}
	
	/**
	 * For normal cases, use {@link DefaultLogger}
	 */
	public static final class DefaultLogger implements GoIPLogger.ILogger
	{
		@Override
		public void logD(String tag, String message)
		{
			Log.d(tag, message);
		}
		
		@Override
		public void logE(String tag, String message)
		{
			Log.e(tag, message);
		}
		
		@Override
		public void logI(String tag, String message)
		{
			Log.i(tag, message);
		}
		
		@Override
		public void logW(String tag, String message)
		{
			Log.w(tag, message);
		}
	}
	
}
