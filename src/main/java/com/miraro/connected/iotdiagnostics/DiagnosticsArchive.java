/*
 * Collects a diagnostic snapshot of a home and seals it for sending. fromDevice gathers each
 * qualifying device's debug JSON plus phone and app details into one JSON object, turns it into a
 * string and hands it to encryptPayload. That method encrypts the UTF-8 bytes with a fresh AES-128
 * key and encrypts that key with an embedded RSA public key. buildBplist then packs both
 * ciphertexts into a binary property list written by hand. The only shared state is the parsed
 * public key, kept in a static field after the first successful parse and reused by later
 * archives.
 */
package com.miraro.connected.iotdiagnostics;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Base64;

import app.ui.util.MathUtils;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.Home;
import com.miraro.connected.utilities.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"CharsetObjectCanBeUsed", "WeakerAccess"})
public class DiagnosticsArchive
{
	// =================================================================================================================
	// Public Static Constant Fields
	// =================================================================================================================

	// =================================================================================================================
	// Private Static Fields
	// =================================================================================================================

	private static PublicKey cachedPublicKey = null;

	// =================================================================================================================
	// Public Instance Fields
	// =================================================================================================================

	// =================================================================================================================
	// Private Instance Fields
	// =================================================================================================================

	private JSONObject jsonData = new JSONObject();
	// Binary property list holding the encrypted key and payload; stays null when fromDevice's
	// encryption step throws IOException.
	private byte[] encryptedData = null;

	// =================================================================================================================
	// Public Static Methods
	// =================================================================================================================

	public static DiagnosticsArchive fromDevice(Home home)
	{
		// Builds the JSON in two parts, devices under "Accessory Data" and phone and app details
		// under "Application Data", then encrypts its string form; the returned archive always
		// exists, but its encrypted bytes may be null.
		final DiagnosticsArchive archive = new DiagnosticsArchive();
		// Every device in the home is visited, and those without an IoT service are skipped.
		final List<AbstractDevice> deviceList = home.devicesList();

		archive.jsonData = new JSONObject();

		// A JSONException here ends the build early; keys already added stay, and that partial
		// object is still serialised and encrypted below.
		try
		{
			final JSONArray accessoryData = new JSONArray();

			// An exception from a device skips only that device, so the array may lack its entry.
			for (AbstractDevice innerDevice : deviceList)
			{
				try
				{
					if (innerDevice.getDeviceInfoFeature() == null)
					{
						continue;
					}

					// Each entry is the device's own debug JSON, appended in the home's list
					// order.
					accessoryData.put(innerDevice.toDebugJson());
				}
				catch (Exception ex)
				{
					// Things happen, do nothing
				}
			}

			archive.jsonData.put("Accessory Data", accessoryData);

			final JSONObject appData = buildAppData();

			archive.jsonData.put("Application Data", appData);
		}
		catch (JSONException ex)
		{
			// Do nothing
		}

		// The string, not the object, is what gets encrypted; jsonData stays private, so callers
		// only ever see the encrypted form.
		final String jsonStringData = archive.jsonData.toString();
		byte[] encryptedData = null;

		try
		{
			// An IOException from building the plist is swallowed and leaves encryptedData null.
			encryptedData = encryptPayload(jsonStringData);
		}
		catch (IOException ex)
		{

		}

		archive.encryptedData = encryptedData;

		return archive;
	}

	// =================================================================================================================
	// Private Static Methods
	// =================================================================================================================

	private static JSONObject buildAppData() throws JSONException
	{
		// Fills a flat JSON object with phone, OS and app details and the export time in three
		// forms. Only the Bluetooth name read is guarded; a JSONException from any put propagates
		// to fromDevice.
		final JSONObject appData = new JSONObject();
		String deviceName = null;

		try
		{
			// Throws when getDefaultAdapter returns null on a phone without Bluetooth; deviceName
			// then stays null, and because JSONObject.put with a null value removes the key,
			// AppDeviceName is left out.
			deviceName = BluetoothAdapter.getDefaultAdapter().getName();
		}
		catch (Exception ex)
		{
			// Do nothing
		}

		appData.put("AppDeviceManufacturer", Build.MANUFACTURER);
		appData.put("AppDeviceModel", Build.MODEL);
		appData.put("AppDeviceFriendlyModel", friendlyDeviceModel());
		// Library versions come from string resources via AppUtils, so they follow the built
		// resources.
		appData.put("IoTLibVersion", AppUtils.getAppString(R.string.iotVersion));
		appData.put("GoIPLibVersion", AppUtils.getAppString(R.string.gattoip_version));
		appData.put("AppDeviceSystemAPILevel", Build.VERSION.SDK_INT);
		appData.put("AppDeviceSystemVersion", Build.VERSION.RELEASE); // Report the Operating System Version.
		appData.put("AppVersion", "1.9.57");
		appData.put("AppVersionCode", 1257);
		appData.put("AppDeviceSystemName", "Android");
		appData.put("AppDeviceName", deviceName);

		final long dateNow = System.currentTimeMillis();
		// Uses the phone's default time zone and locale, for a person to read.
		final SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm:ss a zzzz");
		final SimpleDateFormat iso8601time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		// Only this stamp is pinned to GMT, so the two date strings can differ by the zone offset;
		// it has minute precision.
		iso8601time.setTimeZone(TimeZone.getTimeZone("GMT"));
		final Date displayDate = new Date(dateNow);

		// Milliseconds become seconds with six decimals: for example, dateNow 1500 gives
		// "1.500000".
		appData.put("DataExportEpochDate", String.format("%f", ((double) dateNow) / 1000D));
		appData.put("DataExportUserLocalDate", displayDateFormat.format(displayDate));
		appData.put("DataExportGMTDate", iso8601time.format(displayDate));

		// Also prints the app details, indented four spaces, to standard output.
		System.out.println(appData.toString(4));

		return appData;
	}

	private static String capitalizeWords(String value)
	{
		// Upper-cases the first letter of each whitespace-separated word and leaves every other
		// character as it is; null and empty input come back unchanged.
		if (value == null || value.length() < 1)
		{
			return value;
		}

		final char[] chars = value.toCharArray();
		final StringBuilder builder = new StringBuilder();
		boolean newWord = true;

		for (char c : chars)
		{
			// A word start waits for its first letter, so leading digits or symbols don't use it
			// up: "a 2b" becomes "A 2B".
			if (newWord && Character.isLetter(c))
			{
				c = Character.toUpperCase(c);
				newWord = false;
			}
			else if (Character.isWhitespace(c))
			{
				newWord = true;
			}

			builder.append(c);
		}

		return builder.toString();
	}

	// Encrypts with AES in CBC mode and PKCS7 padding under the given key and IV; any failure is
	// printed and gives null. Padding always adds 1 to 16 bytes, so both 96 and 100 input bytes
	// give 112.
	private static byte[] aesEncrypt(byte[] iv, SecretKey aesKey, byte[] data)
	{
		try
		{
			IvParameterSpec ips;
			Cipher cipher;

			ips = new IvParameterSpec(iv);

			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, ips);

			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	// RSA with PKCS#1 v1.5 padding: update buffers the input and doFinal returns the whole
	// ciphertext. Input may be at most the modulus size minus 11 bytes, which the 16-byte AES key
	// meets for any usual key size. A failure is printed and gives null.
	private static byte[] rsaEncrypt(PublicKey publicKey, byte[] data)
	{
		try
		{
			final Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			cipher.update(data);
			return cipher.doFinal();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	// Hybrid encryption: the payload goes under a fresh AES key, and only that short key goes
	// under RSA, which can take just a few bytes. Each call makes a new AES key, so no two
	// archives share one.
	private static byte[] encryptPayload(String payload) throws IOException
	{
		final PublicKey publicKey = loadPublicKey();
		final SecretKey aesKey = generateAesKey();
		// A 16-byte IV to match the AES block size; it is not written into the plist, so the
		// decrypting side must use the same IV.
		final byte[] iv = new byte[16];
		final byte[] payload_data = payload.getBytes(Charset.forName("UTF-8"));
		// eiv holds the AES ciphertext of the payload and ends up under the cipherData key.
		final byte[] eiv = aesEncrypt(iv, aesKey, payload_data);
		// cik is the RSA-encrypted raw key bytes (16 for AES-128) and ends up under cipherKey.
		final byte[] cik = rsaEncrypt(publicKey, aesKey.getEncoded());

		return buildBplist(cik, eiv);
	}

	// Builds a display name without repeating the maker: maker "maker" with model "maker tab"
	// gives "Maker Tab", and with model "Tab 2" gives "Maker Tab 2". The prefix test is
	// case-sensitive, and in the second branch only the maker is capitalized.
	private static String friendlyDeviceModel()
	{
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;

		if (model.startsWith(manufacturer))
		{
			return capitalizeWords(model);
		}

		return capitalizeWords(manufacturer) + " " + model;
	}

	private static SecretKey generateAesKey()
	{
		try
		{
			final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			// 128 bits gives a 16-byte key from getEncoded.
			keyGen.init(128);
			return keyGen.generateKey();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	// Parses the embedded PEM key on first use and caches it; if parsing fails, the field stays
	// null, null is returned, and the next call tries again.
	private static PublicKey loadPublicKey()
	{
		if (cachedPublicKey == null)
		{
			try
			{
				String publicKey = "-----BEGIN PUBLIC KEY-----\n" +
						"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1Hu7sWtClK+Jey2zz1QU\n" +
						"/az2wqGT2QYnIHiPivc1wxtRniZqLvvRUXPj7s5kiZYpaNpAOa43KNjUCy+M5JES\n" +
						"ZKTzIR1xCBhk3rNMLO/jdzKnAhXA+nEyg4HEl1Rg+smQ0qQJ1ctWBlB6EXgDR7ru\n" +
						"NVkGjARDPgiqbYKsa2JcaLgowiPSls2ukV//63qYHEGEKhvi6outXunWNDPxXjQe\n" +
						"7kKDBtHiej2kdfzI92OJluOT0HRQkDDYF7vlxgDR3NrdEhmMizml9aOhb0S9kAP2\n" +
						"/BmM7y49PEzDSBd7vnfd3C2houwceLlV0EfnBQWYskG8hYvtvCmjONqetG39xZmf\n" +
						"CQIDAQAB\n" +
						"-----END PUBLIC KEY-----";
				// Strips newlines and the PEM header and footer, leaving only the Base64 body.
				publicKey = publicKey.replaceAll("\\n", "").replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
				publicKey = publicKey.replace(" ", "");
				byte[] cleanBytes = publicKey.getBytes();
				// Flag 0 is Base64.DEFAULT; the decoded bytes form the X.509 SubjectPublicKeyInfo
				// structure that X509EncodedKeySpec expects.
				byte[] decodedBytes = Base64.decode(cleanBytes, 0);
				final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				final X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(decodedBytes);
				cachedPublicKey = keyFactory.generatePublic(encodedKeySpec);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return cachedPublicKey;
	}

	// Writes a binary plist: a dictionary (object 0), two ASCII-string keys (objects 1 and 2), two
	// data values (objects 3 and 4), then the offset table and the 32-byte trailer. offsets maps
	// each object number to its byte position, and LinkedHashMap keeps them in numbered order for
	// the table.
	private static byte[] buildBplist(byte[] ciphered_payload_key, byte[] encrypted_payload) throws IOException
	{
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final Map<Integer, Integer> offsets = new LinkedHashMap<>();

		// Eight-byte magic header that marks the binary plist format and its version.
		stream.write("bplist00".getBytes());

		offsets.put(0, stream.size());

		// 0xD2 is a dictionary of two entries; the four one-byte refs that follow are its keys (1,
		// 2) and then its values (3, 4), so cipherKey pairs with object 3 and cipherData with
		// object 4.
		stream.write(0xD2);
		stream.write(0x01);
		stream.write(0x02);
		stream.write(0x03);
		stream.write(0x04);

		offsets.put(1, stream.size());

		// High nibble 0x5 marks an ASCII string and the low nibble gives its length: 9 for
		// "cipherKey".
		stream.write(0x59);
		stream.write("cipherKey".getBytes());

		offsets.put(2, stream.size());

		// Same string marker with length 10 for "cipherData".
		stream.write(0x5a);
		stream.write("cipherData".getBytes());

		offsets.put(3, stream.size());

		// The write order must match the refs after 0xD2: the RSA-encrypted key is object 3 and
		// the AES payload is object 4.
		writeDataBlock(stream, ciphered_payload_key);

		offsets.put(4, stream.size());

		writeDataBlock(stream, encrypted_payload);
		// The table comes last because its start, and so the width of its entries, is known only
		// once every object is written.
		writeOffsetTable(stream, offsets);

		return stream.toByteArray();
	}

	// Writes a plist data object. Lengths under 15 fit in the marker's low nibble (10 bytes gives
	// 0x4A); 0xF there is reserved for the long form, so 15 and up write 0x4F and then an int
	// object holding the length.
	private static void writeDataBlock(OutputStream stream, byte[] data) throws IOException
	{
		final int length = data.length;

		if (length < 0xF)
		{
			final int marker = 0x40 + length;
			stream.write((byte) marker);
			stream.write(data);
		}
		else
		{
			stream.write(0x4F);

			if (length < 0x100)
			{
				// 0x10 is a one-byte int object; 0x11 and 0x12 below are two- and four-byte ints,
				// so 256 bytes of data give 0x4F, 0x11 and the shortToBytes length.
				stream.write(0x10);
				stream.write((byte) length);
			}
			else if (length < 0x10000)
			{
				stream.write(0x11);
				stream.write(MathUtils.shortToBytes((short) length));
			}
			else
			{
				stream.write(0x12);
				stream.write(MathUtils.intToBytes(length));
			}

			stream.write(data);
		}
	}

	// Appends one offset per object, each as wide as needed to reach the table's own start, then
	// the trailer. For example, a table starting at byte 300 is at least 0x100 but under 0x10000,
	// so every offset is written in two bytes.
	private static void writeOffsetTable(ByteArrayOutputStream stream, Map<Integer, Integer> offsets) throws IOException
	{
		final int bindex = stream.size();
		final int offset_int_size;

		if (bindex < 0x0100)
		{
			offset_int_size = 1;
		}
		else if (bindex < 0x010000)
		{
			offset_int_size = 2;
		}
		else if (bindex < 0x01000000)
		{
			offset_int_size = 3;
		}
		else
		{
			offset_int_size = 4;
		}

		// values() follows insertion order, so table entry n is object n's position.
		for (int value : offsets.values())
		{
			switch (offset_int_size)
			{
				case 1:

					stream.write(value);
					break;

				case 2:

					stream.write(MathUtils.shortToBytes((short) value));
					break;

				case 3:

					// The three-byte width takes the last three of the four bytes from intToBytes.
					byte[] temp = MathUtils.intToBytes(value);
					stream.write(temp, 1, 3);
					break;

				case 4:

					stream.write(MathUtils.intToBytes(value));
					break;
			}
		}

		// The object count of 5 and root index 0 must match the objects buildBplist writes;
		// one-byte refs suffice for 5 objects. The table start is an 8-byte big-endian field whose
		// low four bytes come from bindex.
		final byte[] trailer = new byte[]
				{
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                // unused
						(byte) offset_int_size,                            // offset table int byte size
						0x01,                                              // object reference int byte size
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05,    // num objects
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,    // root object ref index
						0x00, 0x00, 0x00, 0x00,                            // offset table start
						(byte) ((bindex >> 24) & 0xFF),
						(byte) ((bindex >> 16) & 0xFF),
						(byte) ((bindex >> 8) & 0xFF),
						(byte) (bindex & 0xFF)
				};

		stream.write(trailer);
	}

	// =================================================================================================================
	// Public Instance Methods
	// =================================================================================================================

	public byte[] getEncryptedData()
	{
		// The plist bytes as built, ready to be written to a file; null when encryption threw
		// IOException.
		return encryptedData;
	}

	// =================================================================================================================
	// Private Instance Methods
	// =================================================================================================================

	// =================================================================================================================
	// Static Initializers
	// =================================================================================================================

	// =================================================================================================================
	// Nested  Type Definitions
	// =================================================================================================================
}
