/* Stand-in for the tiny DNS-SD library (TinyDNSSD) under the name the code uses; that library is not served. What a resolver looks for and how it reports: the service type, the listener, c = the quiet time in ms that gathers changes into one report, a = whether reports are posted to the main thread. */
package c.j.a;

public final class e_2
{
	public final String serviceType;
	public final a.f_2 listener;

	/**
	 * Milliseconds without change before the current set is reported.
	 */
	public int c = 1000;

	/**
	 * Whether the listener is called on the main thread (else on the resolver's own thread).
	 */
	public boolean a = false;

	public e_2(String serviceType, a.f_2 listener)
	{
		this.serviceType = serviceType;
		this.listener = listener;
	}
}
