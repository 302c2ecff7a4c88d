package app.http2;

import android.content.Context;

import c.i.a.async.Strings;
import c.i.a.async.TaskManager;
import app.callback.Callback;
import app.callback.OnCancel;
import app.callback.OnFailure;
import app.callback.OnProgress;
import app.callback.OnResponse;
import app.callback.OnRetry;
import app.callback.OnSuccess;
import app.callback.OnTimeout;
import c.i.a.context.ContextConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Classe utilizada para enviar requisições HTTP/s.
 */
@SuppressWarnings("unused")
public class HttpRequest extends ContextConfig {
    /**
     * Base address only; buildUrl appends the query, and buildQuery always starts it with "?", so
     * this should carry no query of its own when params are added.
     */
    private String baseUrl;
    private String body;
    /**
     * Used only to URL-encode query keys and values; the body is always written as UTF-8 and
     * ignores it.
     */
    private String encoding = "UTF-8";
    /**
     * When true, the listener runs through the main handler; otherwise it runs on the executor
     * thread that sent the request.
     */
    private boolean postToMain = true;
    private boolean allowRedirects = false;

    private HttpMethod method;
    private InputStream bodyStream;
    /**
     * Replaced wholesale by setHeaders; addHeader afterwards adds to that copy.
     */
    private Map<String, String> headers = new HashMap<>(0);
    private Map<String, String> queryParams = new HashMap<>(0);
    private TaskManager executor = TaskManager.getInstanceCompat(true);

    private HttpURLConnection con;
    private URL url;

    public HttpRequest(Context context) {
        super(context);
    }

    /**
     * Takes a map of parameters and turns them into an encoded URL query.
     *
     * @param params   the map of query parameters
     * @param encoding encoding to use for encoding query parameters
     * @return the url query parameters
     */
    private static String buildQuery(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        // Pairs come out in HashMap order, not insertion order. Example: {"q": "a b"} gives
        // "?q=a+b". An empty map gives "".
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = params.keySet().iterator();

        if (keys.hasNext()) {
            sb.append("?");
        }

        while (keys.hasNext()) {
            String key = keys.next();
            sb.append(URLEncoder.encode(key, encoding));
            sb.append("=");
            sb.append(URLEncoder.encode(params.get(key), encoding));

            if (keys.hasNext()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    /**
     * Shortcut to getting data out of an error response body.
     *
     * @return data from an error response body
     */
    private String readErrorBody() {
        // Read after the response code; readStream turns a null error stream into "".
        return readStream(con.getErrorStream());
    }

    /**
     * Use the {@link HttpURLConnection#getResponseCode()} to read the response body (if any).
     *
     * @param responseCode the response status code
     * @return response data OR empty string depending
     */
    private String readResponseBody(int responseCode) {
        // A 204 or any status of 400 or above yields "" here; error text comes only from
        // readErrorBody.
        String responseBody = "";

        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            return responseBody;
        }

        if (responseCode >= 400) {
            return responseBody;
        }

        try {
            // A failed read also leaves the body as "".
            responseBody = readStream(con.getInputStream());
        } catch (IOException ignored) {
        }

        return responseBody;
    }

    /**
     * Using the url that the user specified and any query params provided.
     *
     * @see #addQueryParam(String, String)
     * @see #buildQuery(Map, String)
     */
    private String buildUrl() throws UnsupportedEncodingException {
        return Strings.concat(baseUrl, buildQuery(queryParams, encoding));
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". Any IOException yields "",
     * never partial text. Closes the stream when reading succeeds.
     */
    private static String readStream(InputStream is) {
        String text = "";
        if (is != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                text = sb.toString();
            } catch (IOException ignored) {
            }
        }

        return text;
    }

    /**
     * Send a Http Request to the remote server.
     *
     * @param listener optional response listener (will give you additional info about request)
     *                 and callback after request has been sent and response retrieved.
     */
    private void sendRequest(ResponseListener2 listener) {
        // Order matters: body before getResponseCode, both reads before disconnect. method must be
        // set through the two-argument constructor, or prepareConnection fails with an
        // IOException.
        try {
            if (!prepareConnection()) {
                return;
            }

            if (method.hasBody()) {
                // When both a string body and a stream are set, the string goes first.
                writeBody();
                writeBodyStream();
            }

            int responseCode = con.getResponseCode();
            String responseBody = readResponseBody(responseCode);
            String errorBody = readErrorBody();

            ResponseListener2.Response response = new ResponseListener2.Response(responseCode, responseBody, errorBody);

            // Disconnect only after both bodies are read, since the streams belong to this
            // connection.
            con.disconnect();

            if (listener != null) {
                // were we asked to post the result to the main thread?
                if (postToMain) {
                    TaskManager.getMainHandler().post(() -> {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    });
                } else {
                    listener.onResponse(response);
                }
            }
        } catch (IOException ioe) {
            // Any IOException becomes status -1 with an empty body and this text as the error.
            String error = ioe instanceof UnknownHostException ? "Unknown Host" :
                    "Got a(n) " + ioe.getClass().getSimpleName()
                            + " with a message of: " + ioe.getMessage();

            if (con != null) {
                con.disconnect();
            }

            if (listener != null) {
                ResponseListener2.Response failure = new ResponseListener2.Response(-1, "", error);
                if (postToMain) {
                    TaskManager.getMainHandler().post(() -> listener.onResponse(failure));
                } else {
                    listener.onResponse(failure);
                }
            } else {
                // Without a listener the failure is only logged, and the caller learns nothing.
                getLogger().logError(ioe.getMessage());
            }
        }
    }

    /**
     * @return <code>true</code> if the connection was prepared and <code>false</code> if not.
     * @throws IOException thrown when the connection cannot be opened.
     */
    boolean prepareConnection() throws IOException {
        // Returns false, without setting method or headers, when encoding fails or the
        // connection's host differs from the requested host.
        if (method == null) {
            throw new IOException("No request method set");
        }

        try {
            url = new URL(buildUrl());
        } catch (UnsupportedEncodingException e) {
            getLogger().logError("Unsupported Encoding exception when URL Encoding url parameters!");
            return false;
        }

        con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(allowRedirects);

        // if we don't allow redirects, we don't redirect requests
        if (!allowRedirects && !url.getHost().equals(con.getURL().getHost())) {
            getLogger().logError("Got redirected, and allowRedirects=false.");
            return false;
        }

        con.setRequestMethod(method.getName());

        if (method.hasBody()) {
            // Needed before getOutputStream in writeBody and writeBodyStream.
            con.setDoOutput(true);
        }

        for (String key : headers.keySet()) {
            con.setRequestProperty(key, headers.get(key));
        }

        return true;
    }

    //=============================================================================================
    //                              *** :: body/content stuff :: ***
    //=============================================================================================

    public void setContentType(ContentType contentType) {
        // Replaces any Content-Type header set earlier.
        headers.put("Content-Type", contentType.getValue());
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setJsonBody(JSONObject json) {
        this.body = json.toString();
    }

    /**
     * @return reference to self (for caller).
     */
    public HttpRequest setHeaders(Map<String, String> headers) {
        // Copied, so later changes to the caller's map do not reach this request.
        this.headers = new HashMap<>(headers);
        return this;
    }

    /**
     * The URL the request should be sent to.
     *
     * @param url the target URL
     */
    public void setUrl(String url) {
        baseUrl = url;
    }

    /**
     * Add an additional header field/value pair
     *
     * @param field a header field
     * @param value a header value
     * @return reference to self (for caller).
     */
    public HttpRequest addHeader(String field, String value) {
        headers.put(field, value);
        return this;
    }

    void writeBodyStream() throws IOException {
        if (bodyStream != null) {
            // Copies in 2048-byte chunks; the stream is closed after the last read.
            byte[] buffer = new byte[2048];
            OutputStream output = con.getOutputStream();

            while (bodyStream.read(buffer) != -1) {
                output.write(buffer);
            }

            bodyStream.close();
        }
    }

    void writeBody() throws IOException {
        // A null or empty body writes nothing, and the output stream is left unopened.
        if (Strings.isEmpty(body)) {
            return;
        }

        DataOutputStream wr = new DataOutputStream(con.getOutputStream());

        // The body is written as UTF-8 bytes.
        wr.write(body.getBytes("UTF-8"));
        wr.flush();
        wr.close();
    }

    //=============================================================================================
    //                              *** :: getter/setter methods :: ***
    //=============================================================================================

    /**
     * Adds a key/value pair to the http query parameters to be sent URL encoded.
     *
     * @param key   the key
     * @param value the value
     * @return reference to self (for caller).
     */
    public HttpRequest addQueryParam(String key, String value) {
        queryParams.put(key, value);
        return this;
    }

    public void send(ResponseListener2 listener) {
        // Returns at once; the request runs on the executor, and the listener fires later.
        executor.execute(() -> sendRequest(listener));
    }

    /**
     * @return the current request method.
     */
    public HttpMethod getMethod() {
        return method;
    }

    /**
     * @return the target URL.
     */
    public String getUrl() {
        return baseUrl;
    }


    /**
     * All ContextConfig hooks return null here.
     */
    @Override
    protected OnResponse getOnResponse() {
        return null;
    }

    @Override
    protected OnFailure getOnFailure() {
        return null;
    }

    @Override
    protected OnSuccess getOnSuccess() {
        return null;
    }

    @Override
    protected OnProgress getOnProgress() {
        return null;
    }

    @Override
    protected OnRetry getOnRetry() {
        return null;
    }

    @Override
    protected OnCancel getOnCancel() {
        return null;
    }

    @Override
    protected Callback getDispatchCallback() {
        return null;
    }


    @Override
    protected OnTimeout getOnTimeout() {
        return null;
    }

    public HttpRequest(Context context, HttpMethod method) {
        this(context);
        this.method = method;
    }
}
