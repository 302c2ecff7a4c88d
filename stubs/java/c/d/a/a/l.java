/* Stand-in for the Rx DNS-SD library (RxDNSSD, on RxJava 1) under the name the code uses; that library is not served. Its browse, resolve and TXT query are handed on to JmDNS (org.jmdns), one JmDNS instance per browse. */
package c.d.a.a;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import rx.Emitter;
import rx.Observable;
import rx.schedulers.Schedulers;

public class l implements j_2
{
	private static final long RESOLVE_TIMEOUT = 3000;

	private final Context m_context;
	private volatile JmDNS m_jmdns;

	public l(Context context)
	{
		m_context = context;
	}

	private static String fullType(String serviceType, String domain)
	{
		String type = serviceType.endsWith(".") ? serviceType : serviceType + ".";
		return type + (domain.endsWith(".") ? domain : domain + ".");
	}

	@Override public Observable<h_2> a(final String serviceType, final String domain)
	{
		return Observable.<h_2>create(emitter ->
		{
			final String type = fullType(serviceType, domain);
			try
			{
				final JmDNS jmdns = JmDNS.create();
				m_jmdns = jmdns;
				final ServiceListener listener = new ServiceListener()
				{
					@Override public void serviceAdded(ServiceEvent event)
					{
						emitter.onNext(new h_2(event.getName(), serviceType, domain, false, null, 0, null));
					}

					@Override public void serviceRemoved(ServiceEvent event)
					{
						emitter.onNext(new h_2(event.getName(), serviceType, domain, true, null, 0, null));
					}

					@Override public void serviceResolved(ServiceEvent event)
					{
					}
				};
				jmdns.addServiceListener(type, listener);
				emitter.setCancellation(() ->
				{
					jmdns.removeServiceListener(type, listener);
					jmdns.close();
				});
			}
			catch (IOException e)
			{
				emitter.onError(e);
			}
		}, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io());
	}

	private h_2 lookUp(h_2 service)
	{
		final JmDNS jmdns = m_jmdns;
		if (service.s() || jmdns == null)
			return service;
		final ServiceInfo info = jmdns.getServiceInfo(fullType(service.type(), service.domain()), service.q(), RESOLVE_TIMEOUT);
		if (info == null)
			return service;
		final Map<String, String> txt = new HashMap<>();
		for (String key : Collections.list(info.getPropertyNames()))
			txt.put(key, info.getPropertyString(key));
		final InetAddress address = info.getInet4Addresses().length > 0 ? info.getInet4Addresses()[0] : info.getInetAddress();
		return new h_2(service.q(), service.type(), service.domain(), false, address, info.getPort(), txt);
	}

	@Override public Observable.Transformer<h_2, h_2> b()
	{
		return services -> services.concatMap(s -> s.s() || s.n() != null ? Observable.just(s) : Observable.fromCallable(() -> lookUp(s)).subscribeOn(Schedulers.io()));
	}

	@Override public Observable.Transformer<h_2, h_2> c()
	{
		return services -> services.concatMap(s -> s.s() || s.r() != null ? Observable.just(s) : Observable.fromCallable(() -> lookUp(s)).subscribeOn(Schedulers.io()));
	}
}
