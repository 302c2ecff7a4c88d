/* Stand-in for the tiny DNS-SD library (TinyDNSSD) under the name the code uses; that library is not served. One resolved service: its A record (a.c = address), SRV record (b.a = full name, b.c = port) and TXT record (c.c = key/value map). */
package c.j.a.b;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class c_2
{
	public static final class ARecord
	{
		/**
		 * The address as text, e.g. "127.0.0.1".
		 */
		public final String c;

		public ARecord(String ipaddr)
		{
			c = ipaddr;
		}
	}

	public static final class SrvRecord
	{
		/**
		 * The service's full name, e.g. "Lamp._hap._tcp.local".
		 */
		public final String a;
		public final int c;

		public SrvRecord(String fqdn, int port)
		{
			a = fqdn;
			c = port;
		}
	}

	public static final class TxtRecord
	{
		public final Map<String, String> c;

		public TxtRecord(Map<String, String> dict)
		{
			c = Collections.unmodifiableMap(new HashMap<>(dict));
		}
	}

	public final ARecord a;
	public final SrvRecord b;
	public final TxtRecord c;

	public c_2(ARecord a, SrvRecord b, TxtRecord c)
	{
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
