/*
 * Static decoders for msgpack notification payloads: characteristic notifies, master pairing
 * results, Wi-Fi scan lists, BLE scan results, log lines and OTA status. Every public method first
 * calls parseHeaderAndType to move past the fixed header, then reads its payload in a fixed order.
 * Errors are caught and printed. After an error, getNotifies, getMasterPairingResult and
 * getNetworkInfo return null, getBleScanResults and getLogMessages return the entries read so far,
 * and getOtaStatus returns a status with only the fields set before the error.
 */
package com.cyritro.gattoip.packet;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.BleDeviceInfo;
import com.cyritro.gattoip.NotifyListener;
import com.cyritro.gattoip.OtaStatus;
import com.cyritro.gattoip.P_GoIPUtils;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.WifiNetworkInfo;
import com.cyritro.gattoip.util.OtaOperation;
import com.cyritro.gattoip.util.OtaSource;

import java.io.IOException;
import java.util.ArrayList;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public final class P_NotifyParser
{
	public static NotifyListener.Notify[] getNotifies(byte[] response)
	{
		NotifyListener.Notify[] array = null;
		try {
			MessageUnpacker unpack = parseHeaderAndType(response);
			// If any entry fails, the partly filled array is dropped and null is returned.
			array = getNotifies_private(unpack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	private static NotifyListener.Notify[] getNotifies_private(MessageUnpacker unpack) throws IOException
	{
		int size = unpack.unpackArrayHeader();
		NotifyListener.Notify[] array = new NotifyListener.Notify[size];
		for (int i = 0; i < size; i++) {
			// Each notify is a four-element array of accessory iid, characteristic iid, event
			// counter and value; its length is not checked.
			unpack.unpackArrayHeader();
			long accIid = unpack.unpackLong();
			long charIid = unpack.unpackLong();
			long eventCounter = unpack.unpackLong();
			Object value = GoIPResponse.unpackObject(unpack);
			array[i] = new NotifyListener.Notify(accIid, charIid, eventCounter, value);
		}
		return array;
	}

	public static MasterPairingResult getMasterPairingResult(byte[] response)
	{
		MasterPairingResult result = null;
		try {
			MessageUnpacker unpack = parseHeaderAndType(response);

			// The payload is two bare values, a binary pairing id and then a long event count,
			// with no enclosing array.
			int size = unpack.unpackBinaryHeader();
			byte[] id = new byte[size];
			unpack.readPayload(id);
			String key = P_GoIPUtils.bytesToPairingId(id);
			long eventCount = unpack.unpackLong();
			result = new MasterPairingResult(key, eventCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList<WifiNetworkInfo> getNetworkInfo(byte[] response)
	{
		ArrayList<WifiNetworkInfo> networks = null;
		try {
			MessageUnpacker unpack = parseHeaderAndType(response);
			networks = getNetworkInfos_private(unpack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networks;
	}

	private static ArrayList<WifiNetworkInfo> getNetworkInfos_private(MessageUnpacker unpack) throws IOException
	{
		int size = unpack.unpackArrayHeader();
		ArrayList<WifiNetworkInfo> networks = new ArrayList<WifiNetworkInfo>(size);
		for (int i = 0; i < size; i++) {
			// Each network is an array read in order as iid, ssid, security code, channel and
			// rssi.
			unpack.unpackArrayHeader();
			long iid = unpack.unpackLong();
			String ssid = unpack.unpackString();
			GoIPWifiSecurity security = GoIPWifiSecurity.fromCode((int) unpack.unpackLong());
			long channel = unpack.unpackLong();
			long rssi = unpack.unpackLong();
			WifiNetworkInfo info = new WifiNetworkInfo(iid, ssid, security, channel, rssi);
			networks.add(info);
		}
		return networks;
	}

	public static ArrayList<BleDeviceInfo> getBleScanResults(byte[] response)
	{
		ArrayList<BleDeviceInfo> devices = new ArrayList<BleDeviceInfo>();
		try {
			MessageUnpacker unpack = parseHeaderAndType(response);
			int size = unpack.unpackArrayHeader();
			for (int i = 0; i < size; i++) {
				int mapSize = unpack.unpackMapHeader();
				// Defaults for missing keys are device id -1, rssi -100, and a null name and
				// pairing id.
				long deviceId = -1L;
				long rssi = -100;
				String deviceName = null;
				String pairingId = null;
				for (int a = 0; a < mapSize; a++) {
					int key = unpack.unpackInt();
					switch (key) {

						case 0x01: // DeviceID
							deviceId = unpack.unpackLong();
							break;

						case 0x02: // Device Name
							int length = unpack.unpackBinaryHeader();
							byte[] data = new byte[length];
							unpack.readPayload(data);
							// The name is decoded with the platform default charset.
							deviceName = new String(data);
							break;

						case 0x07: // PairingID
							length = unpack.unpackBinaryHeader();
							data = new byte[length];
							unpack.readPayload(data);
							pairingId = P_GoIPUtils.bytesToPairingId(data);
							break;

						case 0x08: // RSSI
							rssi = unpack.unpackLong();
							break;

						default:
							// Unlisted keys are skipped without logging, so the next key stays
							// aligned.
							unpack.skipValue();
							break;
					}
				}
				BleDeviceInfo info = new BleDeviceInfo(deviceId, pairingId, deviceName, rssi);
				devices.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devices;
	}

	public static ArrayList<String> getLogMessages(byte[] response)
	{
		ArrayList<String> messages = new ArrayList<String>();
		try {
			MessageUnpacker unpack = parseHeaderAndType(response);
			int size = unpack.unpackArrayHeader();
			for (int i = 0; i < size; i++) {
				String message = unpack.unpackString();
				messages.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
	}

	public static OtaStatus getOtaStatus(byte[] response)
	{
		OtaStatus status = new OtaStatus();
		try {
			MessageUnpacker unpack = parseHeaderAndType(response);
			// The signature arrives as one int; its four bytes are reversed and then decoded as a
			// string with the default charset.
			int val = unpack.unpackInt();
			byte[] signature = MathUtils.intToBytes(val);
			MathUtils.reverseBytes(signature);
			status.setOtaSignature(new String(signature));
			status.setOtaState(unpack.unpackLong());
			status.setOtaImageType(unpack.unpackLong());
			status.setOtaImageSize(unpack.unpackLong());
			status.setOtaImageOffset(unpack.unpackLong());
			status.setOtaImageVersion(unpack.unpackLong());
			status.setOtaImageComplete(unpack.unpackBoolean());
			status.setOtaExternalVersion(unpack.unpackLong());
			status.setOtaStep(unpack.unpackLong());
			status.setOtaPercentage(unpack.unpackLong());
			status.setOtaResult(unpack.unpackInt());
			// Source and operation are enum ordinals; an out-of-range index throws, which leaves
			// the earlier fields set and these two unset.
			status.setOtaSource(OtaSource.values()[unpack.unpackInt()]);
			status.setOtaOperation(OtaOperation.values()[unpack.unpackInt()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	private static MessageUnpacker parseHeaderAndType(byte[] data) throws IOException
	{
		// Six values (int, int, byte, long, boolean, long) are read and discarded; a type mismatch
		// throws to the caller's catch.
		MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
		// Skip the header fields that precede the payload
		unpacker.unpackInt();
		unpacker.unpackInt();
		unpacker.unpackByte();
		unpacker.unpackLong();
		unpacker.unpackBoolean();
		unpacker.unpackLong();

		return unpacker;
	}

}
