/* Stand-in product (simulated device), start: starts the stand-in products a setting names, each on the BLE stand-in's simulated radio (and on Wi-Fi once provisioned). Settings (system properties, or the environment variables in brackets):
   standin.products [STANDIN_PRODUCTS]          comma list of product types: switch, socket, outdoor, dimmer, outlet, wallswitch, thermostat, instantswitch, fan
   standin.products.address [STANDIN_PRODUCTS_ADDRESS]  comma list, the Wi-Fi address of each product in order; "host" = this machine's first non-loopback address
                                                (the app's provisioning takes no loopback address); missing entries: 127.0.0.<n>
   standin.products.setupCode                   the setup code (default 000-99-000, the one the app pairs with)
   standin.products.firmware                    the firmware revision reported (default 1.9.1)
   standin.products.networks                    the Wi-Fi networks the products' scans report (default StandInNet,StandInNet-Guest) */
package standin.product;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StandInProducts
{
	private static final List<ProductFirmware> s_running = new ArrayList<>();
	private static int s_nextNumber = 1;

	private StandInProducts() {}

	private static String setting(String name, String fallback)
	{
		String value = System.getProperty(name);
		if (value == null)
			value = System.getenv(name.toUpperCase(Locale.US).replace('.', '_'));
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}

	/**
	 * Starts the products the settings name; nothing when standin.products is not set.
	 */
	public static synchronized List<ProductFirmware> startFromSettings()
	{
		final String types = setting("standin.products", "");
		final List<ProductFirmware> started = new ArrayList<>();
		if (types.isEmpty())
			return started;
		final String[] addresses = setting("standin.products.address", "").split(",");
		final String[] names = types.split(",");
		for (int i = 0; i < names.length; i++)
		{
			final String address = i < addresses.length ? addresses[i].trim() : "";
			final int number = s_nextNumber;
			started.add(start(ProductCatalog.Type.fromSetting(names[i]), number, address.isEmpty() ? "127.0.0." + number : address));
		}
		return started;
	}

	/**
	 * Starts one product: number (1..255) makes its pairing id and name unique (within a run, the
	 * products started from the settings take the numbers after it).
	 *
	 * @param address - its Wi-Fi address, or "host"
	 */
	public static synchronized ProductFirmware start(ProductCatalog.Type type, int number, String address)
	{
		s_nextNumber = Math.max(s_nextNumber, number + 1);
		final String pairingId = String.format(Locale.US, "5A:17:%02X:00:00:%02X", type.ordinal(), number & 0xFF);
		final StandInProduct product = ProductCatalog.create(type, pairingId, setting("standin.products.setupCode", "000-99-000"), setting("standin.products.firmware", "1.9.1"));
		// The first manufacturer data byte is the product's role: 1, a primary unit.
		final ProductFirmware firmware = new ProductFirmware(product, new byte[] { 1 }, resolve(address), setting("standin.products.networks", "StandInNet,StandInNet-Guest").split(","));
		s_running.add(firmware.start());
		return firmware;
	}

	public static synchronized List<ProductFirmware> running()
	{
		return Collections.unmodifiableList(new ArrayList<>(s_running));
	}

	public static synchronized void stopAll()
	{
		for (ProductFirmware f : s_running)
			f.stop();
		s_running.clear();
	}

	static InetAddress resolve(String address)
	{
		try
		{
			if (!"host".equalsIgnoreCase(address))
				return InetAddress.getByName(address);
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
				{
					if (a instanceof Inet4Address && !a.isLinkLocalAddress())
						return a;
				}
			}
			return InetAddress.getLoopbackAddress();
		}
		catch (UnknownHostException | SocketException e)
		{
			throw new IllegalArgumentException("standin.products.address: " + address, e);
		}
	}
}
