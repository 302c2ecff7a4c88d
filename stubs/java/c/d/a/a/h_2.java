/* Stand-in for the Rx DNS-SD library (RxDNSSD, on RxJava 1) under the name the code uses; that library is not served. One DNS-SD service as browsed, resolved or lost; the work is done by JmDNS (see l). */
package c.d.a.a;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class h_2
{
	private final String m_name;
	private final String m_type;
	private final String m_domain;
	private final boolean m_lost;
	private final InetAddress m_address;
	private final int m_port;
	private final Map<String, String> m_txt;

	public h_2(String name, String type, String domain, boolean lost, InetAddress address, int port, Map<String, String> txt)
	{
		m_name = name;
		m_type = type;
		m_domain = domain;
		m_lost = lost;
		m_address = address;
		m_port = port;
		m_txt = txt == null ? null : Collections.unmodifiableMap(new HashMap<>(txt));
	}

	/**
	 * The IPv4 address, once resolved; null before.
	 */
	public InetAddress n()
	{
		return m_address;
	}

	/**
	 * The port, once resolved; 0 before.
	 */
	public int o()
	{
		return m_port;
	}

	/**
	 * The service's name, e.g. "Lamp".
	 */
	public String q()
	{
		return m_name;
	}

	/**
	 * The TXT records, once queried; null before.
	 */
	public Map<String, String> r()
	{
		return m_txt;
	}

	/**
	 * Whether the service went away.
	 */
	public boolean s()
	{
		return m_lost;
	}

	public String type()
	{
		return m_type;
	}

	public String domain()
	{
		return m_domain;
	}
}
