package com.miraro.connected.utilities;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the bundled firmware properties (the asset "firmware.properties"), with keys such as
 * "dimmer_prodexternal_fwname" and "dimmer_prodexternal_fwversion". The file is read once.
 */
public final class PropertyLoader {

	public static final String ASSET_NAME = "firmware.properties";

	private static Properties properties;

	private PropertyLoader() {
	}

	public static synchronized String load(Context context, String key) {
		if (properties == null) {
			Properties loaded = new Properties();
			try (InputStream in = context.getAssets().open(ASSET_NAME)) {
				loaded.load(in);
			} catch (IOException e) {
				Logger.logError("Could not read " + ASSET_NAME, e);
			}
			properties = loaded;
		}
		return properties.getProperty(key);
	}
}
