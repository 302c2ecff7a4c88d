/*
 * Holds the fixed identifiers of the Bluetooth LE services and characteristics used by this
 * package. All of them are static constants built once, when the class loads.
 */
package com.miraro.connected.device;

import com.cyritro.sweetblue.utils.Uuids;

import java.util.UUID;

class BleUuids
{
	/**
	 * The six numbered characteristics share one base string and differ only in the short value
	 * passed to Uuids.fromInt. The secondary pair, the tertiary pair and the last identifier are
	 * each parsed whole with UUID.fromString.
	 */
	public static final UUID SERVICE_UUID = Uuids.fromString("24E5FF1D-93DA-4F25-8498-E4E2DA2F01A6"),
								CHARACTERISTIC_1_UUID = Uuids.fromInt("6747C101", "00000000-FAC9-4D62-ADF4-E764D0A8B39D"),
								CHARACTERISTIC_2_UUID = Uuids.fromInt("6747C102", "00000000-FAC9-4D62-ADF4-E764D0A8B39D"),
								CHARACTERISTIC_3_UUID = Uuids.fromInt("6747C103", "00000000-FAC9-4D62-ADF4-E764D0A8B39D"),
								CHARACTERISTIC_4_UUID = Uuids.fromInt("6747C104", "00000000-FAC9-4D62-ADF4-E764D0A8B39D"),
								CHARACTERISTIC_5_UUID = Uuids.fromInt("6747C105", "00000000-FAC9-4D62-ADF4-E764D0A8B39D"),
								CHARACTERISTIC_6_UUID = Uuids.fromInt("6747C106", "00000000-FAC9-4D62-ADF4-E764D0A8B39D"),

	SECONDARY_SERVICE_UUID = UUID.fromString("221EEE01-AE7E-49D5-B66D-1FDF3887D491"),
								SECONDARY_CHARACTERISTIC_UUID = UUID.fromString("221EEE02-AE7E-49D5-B66D-1FDF3887D491"),

	TERTIARY_SERVICE_UUID = UUID.fromString("DA0BAD01-8F1E-4E75-AC36-819310881B12"),
								TERTIARY_CHARACTERISTIC_UUID = UUID.fromString("DA0BAD02-8F1E-4E75-AC36-819310881B12"),

	QUATERNARY_UUID = UUID.fromString("fed76a00-cefb-2ebb-b144-d9d012e20f6d");
}
