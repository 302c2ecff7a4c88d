/*
 * Base for queued HTTP requests: enqueue hands the request to HttpRequestManager, which calls
 * start when a slot frees, and start runs the subclass's executeInBackground unless the request is
 * cancelled. Subclasses finish through completeSuccess, completeError or completeWithResult. Each
 * of these releases the manager slot first and then posts the matching callback to the main
 * looper; reportProgress posts without releasing.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public abstract class HttpRequest {
	public static class HttpRequestCallback {
		public void onSuccess() {}
		public void onError(Exception e) {}
		public void onProgress(int current, int total) {}

		public void onResult(String result) {
			throw null;
		}
	}

	/**
	 * start holds this lock while checking cancelled and launching the background work.
	 */
	private final Object lock = new Object();
	URL url;
	private boolean cancelled = false;
	HttpRequestCallback callback;

	private void notifySuccess() {
		if(callback != null) {
			callback.onSuccess();
		}
	}

	private void notifyError(Exception e) {
		if(callback != null) {
			callback.onError(e);
		}
	}

	private void notifyProgress(int current, int total) {
		if(callback != null) {
			callback.onProgress(current, total);
		}
	}

	private void notifyResult(String result) {
		if(callback != null) {
			callback.onResult(result);
		}
	}

	abstract void executeInBackground();

	void start() {
		synchronized(lock) {
			if(cancelled) {
				return;
			}

			executeInBackground();
		}
	}

	public final void enqueue() {
		HttpRequestManager.getInstance().submit(this);
	}

	void completeSuccess() {
		// Releasing the slot before posting lets the next queued request start without waiting for
		// the main thread.
		HttpRequestManager.getInstance().onRequestFinished(this);

		new Handler(Looper.getMainLooper()).post(() -> notifySuccess());
	}

	void completeError(Exception e) {
		HttpRequestManager.getInstance().onRequestFinished(this);

		new Handler(Looper.getMainLooper()).post(() -> notifyError(e));
	}

	void reportProgress(int current, int total) {
		// The request is still running, so it keeps its slot in the manager.
		new Handler(Looper.getMainLooper()).post(() -> notifyProgress(current, total));
	}

	void completeWithResult(String result) {
		HttpRequestManager.getInstance().onRequestFinished(this);

		new Handler(Looper.getMainLooper()).post(() -> notifyResult(result));
	}
}
