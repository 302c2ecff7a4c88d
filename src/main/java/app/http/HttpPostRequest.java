/*
 * Sends a UTF-8 string body with an HTTP POST on a background task and reports the outcome through
 * HttpRequest's completion methods. postData writes the body on each attempt and treats 200 and
 * 201 as success. On a 301 or 302 it re-targets the URL and tries again within a retry budget, and
 * it fails on any other status. Interrupted I/O is reported as success; timeouts and other I/O
 * failures are reported as errors.
 */
package app.http;

import c.i.a.async.TaskManager;

import com.miraro.connected.utilities.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpPostRequest extends HttpRequest {
	private RequestParameter[] parameters;
	private String body;

	public HttpPostRequest(String urlString, String body, HttpRequestCallback callback) {
		super();

		try {
			this.url = new URL(urlString);
			this.body = body;
			this.parameters = new RequestParameter[0];
			this.callback = callback;
		} catch (MalformedURLException e) {
			Logger.logThrowable(e);
		}
	}

	private void postData() {
		// Up to 20 attempts; a redirect on the last one ends with an error.
		int retries = 20;
		HttpURLConnection connection = null;
		BufferedOutputStream out = null;
		try {
			while (retries-- > 0) {
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(10 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				if (parameters.length > 0) {
					parameters[0].getValue();
				} else {
					out = new BufferedOutputStream(connection.getOutputStream());
					// body must not be null, and it is written again on every redirected attempt.
					out.write(body.getBytes("UTF-8"));
					out.flush();
					out.close();

					int responseCode = connection.getResponseCode();

					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
						case HttpURLConnection.HTTP_CREATED: {
							// The result passed on is the status line's message text, not the
							// response body, which is never read.
							String responseString = connection.getResponseMessage();
							completeWithResult(responseString);
							retries = 0;

							break;
						}
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_MOVED_PERM: {
							connection.disconnect();

							String location = connection.getHeaderField("Location");

							url = new URL(url, location);
							if (retries == 0) {
								completeError(new Exception());
							}

							break;
						}
						default: {
							completeError(new Exception());
							retries = 0;

							break;
						}
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException must stay ahead of its superclass InterruptedIOException to
			// count as an error.
			completeError(e);
		} catch (InterruptedIOException e) {
			completeSuccess();
		} catch (IOException e) {
			completeError(e);
		} finally {
			// A failed close skips the disconnect
			try {
				if (out != null) {
					out.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {}
		}
	}

	@Override // app.http.HttpRequest
	void executeInBackground() {
		TaskManager.getInstance().execute(() -> postData());
	}
}
