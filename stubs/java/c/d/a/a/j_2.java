/* Stand-in for the Rx DNS-SD library (RxDNSSD, on RxJava 1) under the name the code uses; that library is not served. The browse / resolve / query-records operations as RxJava 1 streams; l does them with JmDNS. */
package c.d.a.a;

import rx.Observable;

public interface j_2
{
	/**
	 * Browses for services of this type in this domain: each found service, and each lost one
	 * (h_2.s() true).
	 */
	Observable<h_2> a(String serviceType, String domain);

	/**
	 * Resolves found services to address and port; lost ones pass unchanged.
	 */
	Observable.Transformer<h_2, h_2> b();

	/**
	 * Adds the TXT records to found services; lost ones pass unchanged.
	 */
	Observable.Transformer<h_2, h_2> c();
}
