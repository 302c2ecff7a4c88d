/*
 * Recognises GoIP devices during a BLE scan and forwards their discovery life cycle to the owning
 * P_GoIPScanManager. During scanning, GoIPBleScanFilter acknowledges a device when a configured
 * GoipScanFilter accepts it, or, with none configured, when one of its advertised service UUIDs
 * carries the GoIP bits. Acknowledged devices reach BleDiscoveryListener, which hands each event
 * to onBleDeviceDiscovered. That method reads the pairing id from the advertised service data and
 * routes the event to onDiscovered, onRediscovered or onUndiscovered. startScan must run for
 * events to be routed, because it is what installs the listener.
 */
package com.cyritro.gattoip;

import android.os.Build;
import android.os.ParcelUuid;

import com.cyritro.gattoip.util.Utils_String;
import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.DiscoveryListener;
import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.utils.Uuids;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class P_GoIPBleScanManager
{
	static final UUID ADVERTISING_ID = Uuids.fromString("0xFF1D");
	private static final String GOIP_ADV_BITS = "FF1D";
	static final ScanFilter BLE_SCAN_FILTER = new GoIPBleScanFilter();

	private boolean m_scanning;
	private final DiscoveryListener m_discoveryListener_ble = new BleDiscoveryListener();
	private final P_GoIPScanManager m_scanMngr;


	public static final String getPairingId(BleDevice device)
	{
		final byte[] data = device.getAdvertisedServiceData().get(ADVERTISING_ID);

		// The first six bytes of the advertised service data hold the pairing id as a MAC address.
		if( data != null && data.length >= 6 )
		{
			final byte[] mac = Arrays.copyOfRange(data, 0, 6);

			return Utils_String.bytesToMacAddress(mac);
		}

		// Reached when the device has no service data under ADVERTISING_ID or it holds fewer than
		// six bytes; any bytes after the sixth are ignored.
		return null;
	}

	public P_GoIPBleScanManager(P_GoIPScanManager scanMngr)
	{
		m_scanMngr = scanMngr;
	}


	/**
	 * Checks characters 4 to 8 of the canonical UUID string, which hold the 16-bit short id of a
	 * base-form UUID: "0000ff1d-0000-1000-8000-00805f9b34fb" yields "ff1d". The comparison ignores
	 * case because UUID.toString produces lowercase while GOIP_ADV_BITS is uppercase.
	 */
	private static boolean matchesGoIPUuid(final UUID uuid)
	{
		final String uuid_str = uuid.toString();
		final String bits = uuid_str.substring(4, 8);

		return bits.equalsIgnoreCase(GOIP_ADV_BITS);
	}

	private void onBleDeviceDiscovered(DiscoveryListener.DiscoveryEvent e)
	{
		final String pairingId = getPairingId(e.device());

		// When the config forbids it, devices without a pairing id are dropped silently for every
		// life cycle, including undiscovery.
		if (!m_scanMngr.m_mngr.getConfig().allowBleDevicesWithoutPairingId)
		{
			if (pairingId == null || pairingId.length() == 0)
			{
				return;
			}
		}

		// Only reached for an empty id when the config allows such devices. Discovery and
		// rediscovery are then reported as incompatible, while undiscovery still passes through
		// with the empty id.
		if( e.lifeCycle() != DiscoveryListener.LifeCycle.UNDISCOVERED && P_GoIPUtils.isEmpty(pairingId) )
		{
			m_scanMngr.m_mngr.postIncompatibleDevice();
			return;
		}

		switch (e.lifeCycle())
		{
			case DISCOVERED:
				m_scanMngr.onDiscovered(e.device().getName_native(), e.device(), pairingId, GoIPTransportType.BLE);

				break;
			case REDISCOVERED:
				m_scanMngr.onRediscovered(e.device().getName_native(), e.device(), pairingId, GoIPTransportType.BLE);

				break;
			case UNDISCOVERED:
				m_scanMngr.onUndiscovered(pairingId, e.device(), GoIPTransportType.BLE);

				break;
		}
	}

	public final boolean isScanning()
	{
		return m_scanning;
	}

	/**
	 * The discovery listener is installed before scanning starts, so the first results are already
	 * routed to onBleDeviceDiscovered; m_scanning only records the calls made here.
	 */
	public final void startScan()
	{
		m_scanning = true;
		m_scanMngr.m_mngr.mngr_ble().setListener_Discovery(m_discoveryListener_ble);
		m_scanMngr.m_mngr.mngr_ble().startScan();
	}

	public final void stopScan()
	{
		m_scanning = false;
		m_scanMngr.m_mngr.mngr_ble().stopScan();
	}


		private final class BleDiscoveryListener implements DiscoveryListener
		{
			@Override public void onEvent(DiscoveryEvent e)
			{
				onBleDeviceDiscovered(e);
			}
		}

		private static final class GoIPBleScanFilter implements ScanFilter
		{
			public final List<android.bluetooth.le.ScanFilter> makeNativeScanFilters()
			{
				// android.bluetooth.le.ScanFilter exists only from API level 21.
				if (Build.VERSION.SDK_INT < 21)
				{
					return null;
				}

				final GoIPManagerConfig.GoipScanFilter goipFilter = GoIPManager.get().getScanFilter();
				if ( goipFilter != null)
				{
					return null;
				}

				final ParcelUuid uuid = ParcelUuid.fromString("0000" + GOIP_ADV_BITS + "-0000-0000-0000-000000000000");
				final ParcelUuid uuidMask = ParcelUuid.fromString("0000FFFF-0000-0000-0000-000000000000");
				final android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder();
				builder.setServiceUuid(uuid, uuidMask);
				final List<android.bluetooth.le.ScanFilter> filters = Collections.singletonList(builder.build());

				return null;
			}

			@Override public final Please onEvent(ScanEvent e)
			{
				// A custom scan filter from the manager takes precedence and decides alone, with
				// the event wrapped as a GoIPScanEvent.
				final GoIPManagerConfig.GoipScanFilter goipFilter = GoIPManager.get().getScanFilter();
				if ( goipFilter != null)
				{
					return Please.acknowledgeIf(goipFilter.doFilter(new GoIPScanEvent(e)));
				}

				// Without a custom filter, a device is acknowledged if any advertised service
				// matches the GoIP bits; an empty service list leaves it unacknowledged.
				boolean acknowledge = false;

				for (UUID uuid : e.advertisedServices())
				{
					if( matchesGoIPUuid(uuid) )
					{
						acknowledge = true;
						break;
					}
				}

				return Please.acknowledgeIf(acknowledge);
			}


		}

}
