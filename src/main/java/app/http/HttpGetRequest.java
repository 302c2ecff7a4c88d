/*
 * Performs an HTTP GET on a background task and reports the outcome through HttpRequest's
 * completion methods. fetchData handles redirects itself, following Location headers within a
 * retry budget, streams a 200 body into memory while posting progress, and turns any other status
 * into an error. Exceptions end the request as well, with a read interruption counted as success
 * rather than failure. The connection and stream are released in the finally block.
 */
package app.http;

import c.i.a.async.TaskManager;

import com.miraro.connected.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpGetRequest extends HttpRequest {
	private RequestParameter[] parameters;

	public HttpGetRequest(String urlString, HttpRequestCallback callback) {
		super();

		try {
			// A malformed URL is only logged; the fields stay unset.
			this.url = new URL(urlString);
			this.parameters = new RequestParameter[0];
			this.callback = callback;
		} catch (MalformedURLException e) {
			Logger.logThrowable(e);
		}
	}

	private void fetchData() {
		BufferedInputStream in = null;

		HttpURLConnection connection = null;

		try {
			int retries  = 20;

			// Each pass opens one connection, so the loop runs at most 20 times; a redirect on the
			// last pass leaves retries at 0 and ends with a too-many-redirects error.
			while (retries-- > 0) {
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(10 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setUseCaches(false);
				// Redirects are followed by hand below so each hop counts against the retry
				// budget.
				connection.setInstanceFollowRedirects(false);

				if (parameters.length > 0) {
					parameters[0].getValue();
				} else {
					int responseCode = connection.getResponseCode();

					switch(responseCode) {
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_MOVED_PERM: {
							connection.disconnect();

							String location = connection.getHeaderField("Location");

							// Resolving against the current URL lets a relative Location replace
							// just the path.
							url = new URL(url, location);

							if (retries == 0) {
								completeError(new Exception("Too many redirects"));
							}

							break;
						}
						case HttpURLConnection.HTTP_OK: {
							ByteArrayOutputStream content = new ByteArrayOutputStream();
							byte[] data = new byte[4096];

							int totalNumOfBytes = connection.getContentLength();

							in = new BufferedInputStream(connection.getInputStream());

							int numOfBytes;
							int accumBytes = 0;
							int totalBytes = 0;
							while((numOfBytes = in.read(data)) > 0) {
								content.write(data, 0, numOfBytes);
								totalBytes += numOfBytes;
								accumBytes += numOfBytes;

								// With 4096-byte reads, progress fires about every 38 full
								// buffers, since 38 × 4096 = 155648 is the first multiple over
								// 153600; totalNumOfBytes is -1 when the server sends no length.
								if(accumBytes > 150 * 1024) {
									// Reset
									accumBytes = 0;
									reportProgress(totalBytes,totalNumOfBytes);
								}
							}

							completeWithResult(content.toString("UTF-8"));

							// Zeroing retries ends the while loop once a result has been
							// delivered.
							retries = 0;

							break;
						}
						default: {
							int status = -1;
							if (connection != null) {
								status = connection.getResponseCode();
							}
							completeError(new Exception("Illegal status code returned " + status));

							retries = 0;

							break;
						}
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of InterruptedIOException, so it must be caught
			// first to be reported as an error rather than a success.
			completeError(e);
		} catch (InterruptedIOException e) {
			completeSuccess();
		} catch (Exception e) {
			completeError(e);
		} finally {
			// A failed close skips the disconnect
			try {
				if(in != null) {
					in.close();
				}
				if(connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {}
		}
	}

	@Override // app.http.HttpRequest
	void executeInBackground() {
		TaskManager.getInstance().execute(() -> fetchData());
	}
}
