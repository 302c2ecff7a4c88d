/*
 * Decodes a msgpack discovery response into a set of GoIPAccessory objects bound to one device.
 * parseResponse reads the top-level int-keyed map and passes the accessory array to
 * unpackAccessories. That method works down through unpackServices, unpackCharacteristics,
 * unpackMetaData and parseObjectType, and each of these reads one nested level from the same
 * unpacker in stream order. At every level, unknown keys are skipped and logged, and absent fields
 * get defaults such as an iid of -1. Each nested helper catches its own exceptions and then logs,
 * returns an empty set or returns null, so only errors outside them fail the response.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPAccessory;
import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPMetaData;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;
import com.cyritro.gattoip.P_GoIPUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessageUnpacker;

public final class P_DiscoveryResponse extends GoIPResponse
{
	private static final String TAG = "DiscoveryResponse";
	private final GoIPDevice m_device;

	P_DiscoveryResponse(GoIPDevice device, byte[] dataIn)
	{
		super(dataIn, false);
		// unpackAccessories passes m_device to every GoIPAccessory, so it is assigned before
		// initParser() runs.
		m_device = device;
		initParser();
	}

	@Override
	protected final void parseResponse(MessageUnpacker unpack)
	{
		try {
			// A fresh set is made on each parse, so getDatabase returns null if parseResponse
			// never ran.
			m_database = new HashSet<GoIPAccessory>(1);
			int size = unpack.unpackMapHeader();
			for (int i = 0; i < size; i++) {
				int key = unpack.unpackInt();
				switch (key) {

					case 1: // AccessoryArray
						unpackAccessories(unpack);
						break;

					default:
						// The unknown value is skipped whole so that the next key read lines up
						// with the stream.
						unpack.skipValue();
						m_logger.e(TAG, String.format("ParseMap: Received an invalid key. [key=%d]", key));
						break;
				}
			}
		} catch (Exception e) {
			// This is reached only by errors outside unpackAccessories, such as a bad header or
			// key, because that method catches its own errors; accessories already added stay in
			// m_database.
			parseException();
			m_logger.e(TAG, "Error parsing database map! Message: " + e.getMessage());
			fail(GoIPPacket.Error.SERVICE_PARSING_FAILED);
		}
	}

	private void unpackAccessories(MessageUnpacker unpack)
	{
		try {
			int size = unpack.unpackArrayHeader();
			for (int i = 0; i < size; i++) {
				int mapSize = unpack.unpackMapHeader();
				// Defaults for a map that lacks a key are iid -1 and an empty service set; the
				// accessory is still added.
				long iid = -1L;
				Set<GoIPService> services = new HashSet<GoIPService>(0);
				for (int a = 0; a < mapSize; a++) {
					// Keys at this level are read as long, while the other levels read them as
					// int; both accept small positive integers.
					long key = unpack.unpackLong();
					if (key == 4) { // IID
						iid = unpack.unpackLong();
					} else if (key == 2) { // ServiceArray
						services = unpackServices(unpack);
					} else {
						unpack.skipValue();
						m_logger.e(TAG, "Value is not an int/uint, or Array. Invalid message format while unpacking Accessory map!");
					}
				}
				m_database.add(new GoIPAccessory(m_device, iid, services));
			}
		} catch (Exception e) {
			// An error ends the loop, and accessories added before it remain in m_database without
			// the response being failed.
			m_logger.e(TAG, "Error parsing accessories! Message: " + e.getMessage());
		}
	}
	private Set<GoIPService> unpackServices(MessageUnpacker unpack)
	{
		try {
			int size = unpack.unpackArrayHeader();
			Set<GoIPService> services = new HashSet<GoIPService>(size);
			for (int i = 0; i < size; i++) {
				int mapSize = unpack.unpackMapHeader();
				long iid = -1L;
				Set<GoIPCharacteristic> characteristics = new HashSet<GoIPCharacteristic>(0);
				// Stays null if the map has no ObjectType key or parseObjectType cannot read it.
				UUID objectType = null;
				for (int a = 0; a < mapSize; a++) {
					int key = unpack.unpackInt();
					switch (key) {

						case 3: // CharacteristicArray
							characteristics = unpackCharacteristics(unpack);
							break;

						case 4: // IID
							iid = unpack.unpackLong();
							break;

						case 5: // ObjectType
							objectType = parseObjectType(unpack);
							break;

						default:
							unpack.skipValue();
							m_logger.e(TAG, "UnpackServices: Invalid key when parsing services!");
							break;
					}
				}
				services.add(new GoIPService(iid, objectType, characteristics));
			}
			return services;
		} catch (Exception e) {
			// Services already read in this array are dropped along with the failing one.
			m_logger.e(TAG, "Error parsing Services! Message: " + e.getMessage());
			return new HashSet<GoIPService>(0);
		}
	}

	private Set<GoIPCharacteristic> unpackCharacteristics(MessageUnpacker unpack)
	{
		try {
			int size = unpack.unpackArrayHeader();
			Set<GoIPCharacteristic> chars = new HashSet<GoIPCharacteristic>(size);
			for (int i = 0; i < size; i++) {
				int mapSize = unpack.unpackMapHeader();
				long iid = -1L;
				UUID objectType = null;
				long writeCount = 0;
				boolean timedWriteEnabled = false;
				long properties = 0;
				Object value = null;
				GoIPMetaData metaData = null;
				for (int a = 0; a < mapSize; a++) {
					int key = unpack.unpackInt();
					switch (key) {

						case 4: // IID
							iid = unpack.unpackLong();
							break;

						case 5: // ObjectType
							objectType = parseObjectType(unpack);
							break;

						case 6: // Properties
							properties = unpack.unpackLong();
							break;

						case 7: // TimedWriteEnabled
							timedWriteEnabled = unpack.unpackBoolean();
							break;

						case 9: // Value
							// The value arrives as a two-element array of write count and value;
							// the header's element count is read but not checked.
							unpack.unpackArrayHeader();
							writeCount = unpack.unpackLong();
							value = unpackObject(unpack);
							break;

						case 10: // MetaData
							metaData = unpackMetaData(unpack);
							break;

						default:
							unpack.skipValue();
							m_logger.e(TAG, "UnpackServices: Unrecognized key!");
							break;
					}
				}
				// Absent keys leave iid -1, properties 0, timed write off, write count 0, and a
				// null type, value and metadata.
				chars.add(new GoIPCharacteristic(iid, properties, timedWriteEnabled, objectType, writeCount, value, metaData));
			}
			return chars;
		} catch (Exception e) {
			m_logger.e(TAG, "Error parsing characteristics! Message: " + e.getMessage());
			return new HashSet<GoIPCharacteristic>(0);
		}
	}

	private GoIPMetaData unpackMetaData(MessageUnpacker unpack)
	{
		try {
			int size = unpack.unpackMapHeader();
			String name = "";
			// Defaults for absent keys are an empty name, a write mask of -1, min, max and step of
			// 0, and a max length of 1.
			long writeMask = -1;
			double min = 0;
			double max = 0;
			double step = 0;
			long maxLength = 1;
			for (int i = 0; i < size; i++) {
				int key = unpack.unpackInt();
				switch (key) {

					case 11: // name
						name = unpack.unpackString();
						break;

					case 12: // WriteMask
						writeMask = unpack.unpackLong();
						break;

					case 13: // min
						min = unpack.unpackDouble();
						break;

					case 14: // max
						max = unpack.unpackDouble();
						break;

					case 15: // step
						step = unpack.unpackDouble();
						break;

					case 16: // MaxLength
						maxLength = unpack.unpackLong();
						break;

					default:
						unpack.skipValue();
						m_logger.e(TAG, "UnpackMetadata: Unrecognized map key!");
						break;
				}
			}
			return new GoIPMetaData(name, writeMask, min, max, step, maxLength);
		} catch (Exception e) {
			m_logger.e(TAG, "Error parsing MetaData! Message: " + e.getMessage());
			// A null result leaves the characteristic without metadata instead of failing it.
			return null;
		}
	}

	/**
	 * BIN8 data is converted from its raw bytes. Unsigned 8-bit and 16- and 32-bit integers go through
	 * GoIPUuids.fromInt with a fixed base UUID string. Any other format, or a parse error, returns
	 * null.
	 */
	private UUID parseObjectType(MessageUnpacker unpack)
	{
		UUID uuid = null;
		try {
			// getNextFormat only peeks, so the chosen branch still reads the whole value.
			MessageFormat fmt = unpack.getNextFormat();
			switch (fmt) {
				// Only BIN8, with a length of up to 255 bytes, is read as raw bytes; BIN16 and
				// BIN32 fall to the default branch.
				case BIN8:
					int bytes = unpack.unpackBinaryHeader();
					byte[] data = new byte[bytes];
					unpack.readPayload(data);
					uuid = P_GoIPUtils.fromBytes(data);
					break;

				case POSFIXINT:
				case UINT8:
				case INT16:
				case UINT16:
				case INT32:
				case UINT32:
					// A UINT32 above 2147483647 makes unpackInt throw, and the catch then returns
					// null; negative fixints, INT8 and 64-bit forms go to the default branch.
					uuid = GoIPUuids.fromInt(unpack.unpackInt(), "00000000-0000-1000-8000-0026BB765291");
					break;

				default:
					unpack.skipValue();
					m_logger.e(TAG, "Service object type not of int/uint16/32, or array. Invalid type!");
					break;
			}
		} catch (Exception e) {
			m_logger.e(TAG, "Unable to parse objectType (UUID). Message: " + e.getMessage());
		}

		return uuid;
	}

	private Set<GoIPAccessory> m_database;

	/**
	 * Returns the set filled by parseResponse itself.
	 */
	public final Set<GoIPAccessory> getDatabase() { return m_database; }
}
