/* Stand-in for the tiny DNS-SD library (TinyDNSSD) under the name the code uses; that library is not served. A resolver that keeps the set of services of one type and reports the whole set after each change; the browsing and resolving are handed on to JmDNS (org.jmdns). s() starts it, u() stops it. */
package c.j.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import c.j.a.b.c_2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public final class a
{
	public interface f_2
	{
		void onServicesChanged(Map<String, c_2> services);
	}

	private final Context m_context;
	private final e_2 m_config;
	private final String m_type;
	private final Map<String, c_2> m_services = new LinkedHashMap<>();
	private final ScheduledExecutorService m_thread = Executors.newSingleThreadScheduledExecutor(r ->
	{
		final Thread t = new Thread(r, "DiscoverResolver");
		t.setDaemon(true);
		return t;
	});
	private JmDNS m_jmdns;
	private ScheduledFuture<?> m_pendingReport;

	private final ServiceListener m_listener = new ServiceListener()
	{
		@Override public void serviceAdded(ServiceEvent event)
		{
			final JmDNS jmdns = m_jmdns;
			if (jmdns != null)
				jmdns.requestServiceInfo(event.getType(), event.getName());
		}

		@Override public void serviceRemoved(ServiceEvent event)
		{
			m_thread.execute(() ->
			{
				if (m_services.remove(event.getName()) != null)
					scheduleReport();
			});
		}

		@Override public void serviceResolved(ServiceEvent event)
		{
			final ServiceInfo info = event.getInfo();
			m_thread.execute(() ->
			{
				m_services.put(event.getName(), toResult(info));
				scheduleReport();
			});
		}
	};

	public a(Context context, e_2 config)
	{
		m_context = context;
		m_config = config;
		final String type = config.serviceType;
		m_type = type.endsWith(".") ? type : type + ".local.";
	}

	private static c_2 toResult(ServiceInfo info)
	{
		final InetAddress address = info.getInet4Addresses().length > 0 ? info.getInet4Addresses()[0] : info.getInetAddress();
		final Map<String, String> txt = new HashMap<>();
		for (String key : Collections.list(info.getPropertyNames()))
			txt.put(key, info.getPropertyString(key));
		String type = info.getType();
		if (type.endsWith("."))
			type = type.substring(0, type.length() - 1);
		return new c_2(new c_2.ARecord(address == null ? null : address.getHostAddress()), new c_2.SrvRecord(info.getName() + "." + type, info.getPort()), new c_2.TxtRecord(txt));
	}

	private void scheduleReport()
	{
		if (m_pendingReport != null)
			m_pendingReport.cancel(false);
		m_pendingReport = m_thread.schedule(this::report, Math.max(0, m_config.c), TimeUnit.MILLISECONDS);
	}

	private void report()
	{
		final Map<String, c_2> copy = Collections.unmodifiableMap(new LinkedHashMap<>(m_services));
		if (m_config.a)
			new Handler(Looper.getMainLooper()).post(() -> m_config.listener.onServicesChanged(copy));
		else
			m_config.listener.onServicesChanged(copy);
	}

	/**
	 * Starts browsing (on the resolver's thread).
	 */
	public void s()
	{
		m_thread.execute(() ->
		{
			if (m_jmdns != null)
				return;
			try
			{
				m_jmdns = JmDNS.create();
				m_jmdns.addServiceListener(m_type, m_listener);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		});
	}

	/**
	 * Stops browsing and forgets the services found.
	 */
	public void u()
	{
		m_thread.execute(() ->
		{
			if (m_jmdns == null)
				return;
			m_jmdns.removeServiceListener(m_type, m_listener);
			try
			{
				m_jmdns.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			m_jmdns = null;
			m_services.clear();
			if (m_pendingReport != null)
				m_pendingReport.cancel(false);
		});
	}
}
