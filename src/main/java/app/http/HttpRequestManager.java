/*
 * Limits how many HTTP requests run at once to three, queuing the rest in submission order. submit
 * adds a request that is neither queued nor active and tries to start work. onRequestFinished,
 * called by a request as it completes, drops it from the active list and starts the next queued
 * ones. All list changes happen under one lock.
 */
package app.http;

import com.miraro.connected.utilities.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class HttpRequestManager {
	private static HttpRequestManager instance;

	public static HttpRequestManager getInstance() {
		if (instance == null) {
			instance = new HttpRequestManager();
		}

		return instance;
	}

	private final Queue<HttpRequest> pendingRequests;
	private final List<HttpRequest> activeRequests;
	private final Object lock;

	private HttpRequestManager() {
		this.lock = new Object();
		this.pendingRequests = new LinkedBlockingQueue<>();
		this.activeRequests = new ArrayList<>();
	}

	private void processQueue() {
		synchronized(lock) {
			Logger.logTagged("HRM", "Starting process of HTTP req manager.\nActive list is: " + activeRequests + "\n and queue is" + pendingRequests);
			// With three active, a fourth submitted request waits here until onRequestFinished
			// removes one of them.
			while(activeRequests.size() < 3 && pendingRequests.size() > 0) {
				HttpRequest request = pendingRequests.poll();

				if(request != null) {
					Logger.logTagged("HRM", "Executing HTTP request " + request);
					activeRequests.add(request);

					request.start();
				}
			}
			Logger.logTagged("HRM", "Finishing process of HTTP req manager.\nActive list is: " + activeRequests + "\n and queue is" + pendingRequests);
			Logger.logTagged("HRM", "There are now " + Thread.activeCount() + " threads running");
		}
	}

	void submit(HttpRequest request) {
		synchronized(lock) {
			// Resubmitting the same request object while it is waiting or running is ignored.
			if(!pendingRequests.contains(request) && !activeRequests.contains(request)) {
				Logger.logTagged("HRM", "HTTP request added " + request);
				pendingRequests.add(request);

				processQueue();
			}
		}
	}

	void onRequestFinished(HttpRequest request) {
		synchronized(lock) {
			Logger.logTagged("HRM", "HTTP request finished " + request);
			activeRequests.remove(request);

			processQueue();
		}
	}
}
