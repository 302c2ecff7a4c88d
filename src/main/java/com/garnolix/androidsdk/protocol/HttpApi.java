/*
 * Client for the SDK's REST backend, built on a Volley request queue created from the given
 * context. Most methods send one request with the API key header and turn the reply, or any error,
 * into a callback value such as a boolean, string, list or null. Analysis commands go through a
 * FIFO queue instead: enqueue appends, drainQueue takes a run of commands sharing one analysis id
 * up to batchSize, and sendBulk sends them in one PUT. The bulk listeners and retry tasks in this
 * package share the queue, the busy flag and batchSize, and take this object's lock to change the
 * queue and batch size.
 */
package com.garnolix.androidsdk.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    /**
     * Used to build the Volley queue and, in getAnalysisId, to read the app's package name and
     * version.
     */
    private Context context;
    private final String baseUrl;
    private final String apiKey;
    /**
     * Every request in this class is added to this single queue.
     */
    private RequestQueue requestQueue;

    public HttpApi(Context context, String baseUrl, String apiKey) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * One pending bulk command. The batch headers take clientId and analysisId from the first
     * entry, command and body go into the request body, and callback, if not null, gets the whole
     * bulk reply.
     */
    class QueuedCommand {
        final String command;
        final UUID clientId;
        final String analysisId;
        final JSONObject body;
        final GarnoLixCallback<JSONObject> callback;

        public QueuedCommand(String command, UUID clientId, String analysisId, JSONObject body, GarnoLixCallback<JSONObject> callback) {
            this.command = command;
            this.clientId = clientId;
            this.analysisId = analysisId;
            this.body = body;
            this.callback = callback;
        }
    }

    /**
     * Pending commands in send order; the retry tasks push failed batches back onto the front.
     */
    LinkedList<QueuedCommand> queue = new LinkedList<>();

    /**
     * Called with null each time drainQueue finds the queue empty while no batch is outstanding.
     */
    GarnoLixCallback<Void> drainCallback;
    /**
     * Holds only the latest server-list request, so that cancelServerListRequest can cancel it;
     * each getServerList call replaces it.
     */
    StringRequest serverListRequest;

    /**
     * Set by drainQueue when it takes a batch and cleared by a listener or retry task; while it is
     * true, drainQueue returns without sending.
     */
    boolean busy = false;

    /**
     * Upper bound on commands per bulk request. It grows after successes and halves after
     * failures, e.g. 1, 2, 4, 8, then 4 after a failed batch of 8.
     */
    int batchSize = 1;

    /**
     * Builds a single PUT to the bulk endpoint for the batch. The list must not be empty, because
     * the headers read its first entry. Busy handling and retries are left to the two listeners
     * created here.
     */
    private synchronized void sendBulk(final List<QueuedCommand> list) {
        final String url = baseUrl + "/analysis/handle-bulk";
        final Handler handler = GarnoLixCallback.getHandler();
        StringRequest stringRequest = new StringRequest(Request.Method.PUT,
                url,
                new BulkResponseListener(this, list, handler),
                new BulkErrorListener(this, handler, list))
        {

            @Override
            public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                // Volley's default header map is an empty immutable map, so it is copied before
                // keys are added.
                java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                params.put("X-RT-API-KEY", apiKey);
                // drainQueue groups a batch by analysis id only, so the client id header comes
                // from the first command alone.
                params.put("X-RT-CLIENT-ID", list.get(0).clientId.toString());
                params.put("X-RT-ANALYSIS-ID", list.get(0).analysisId);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                JSONObject body = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    // The body takes the form {commandList:[{command, body}, ...]} in queue order;
                    // per-command ids and callbacks are not sent.
                    for (QueuedCommand queuedCommand : list) {
                        JSONObject queuedCommandObj = new JSONObject();
                        queuedCommandObj.put("command", queuedCommand.command);
                        queuedCommandObj.put("body", queuedCommand.body);
                        jsonArray.put(queuedCommandObj);
                    }
                    // A JSONException here is ignored, which would send an object without
                    // commandList.
                    body.put("commandList", jsonArray);
                } catch (JSONException ignored) {
                }
                return body.toString().getBytes();
            }
        };
        // A 20 s timeout with zero Volley retries; any resend comes from the retry tasks, which
        // also halve the batch.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Takes the next batch from the queue head and sends it, unless one is already outstanding. It
     * is called from enqueue, the success listener and both retry tasks.
     */
    final synchronized void drainQueue()
    {
        if (busy) return;

        // An empty queue with nothing outstanding means all queued commands have been handed off,
        // and the drain callback is told so.
        if (queue.size() == 0)
        {
            if (drainCallback != null)
                drainCallback.onResponse(null);

            return;
        }

        // Set before the batch is built so that a nested or concurrent call cannot start a second
        // batch.
        busy = true;

        final List<QueuedCommand> list = new ArrayList<>();
        String analysisId;
        // Always takes at least one command, then keeps going while below batchSize and while the
        // next command has the same analysis id. Example: with batchSize 3 and a queue of ids
        // a,a,b, the batch is a,a and b stays queued.
        do {
            QueuedCommand command = queue.removeFirst();
            analysisId = command.analysisId;
            list.add(command);
        } while (list.size() < batchSize && queue.size() > 0 && analysisId.equals(queue.peekFirst().analysisId));

        // busy remains true until a bulk listener or retry task resets it.
        sendBulk(list);
    }

    public void setDrainCallback(GarnoLixCallback<Void> callback) {
        this.drainCallback = callback;
    }

    /**
     * Appends at the tail and then drains, so if no batch is outstanding the head of the queue is
     * sent right away.
     */
    public synchronized void enqueue(String command, UUID clientId, String analysisId, JSONObject body, GarnoLixCallback<JSONObject> callback) {
        queue.addLast(new QueuedCommand(command, clientId, analysisId, body, callback));
        drainQueue();
    }

    /**
     * GETs a generated username for the client id. The callback gets the username field, or null
     * when the field is absent, the body is not JSON or the request fails. Each path delivers
     * through postResponse on the GarnoLixCallback handler.
     */
    public void generateUsername(UUID clientId, final GarnoLixCallback<String> callback) {
        final Handler handler = GarnoLixCallback.getHandler();
        final String url = baseUrl + "/generate-username?clientId=" + clientId.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optString with a null fallback turns a missing field into null
                            // instead of an exception.
                            callback.postResponse(handler, jsonObject.optString("username", null));
                        } catch (JSONException e) {
                            callback.postResponse(handler, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.postResponse(handler, null);
                    }
                }
                ){
            @Override
            public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                params.put("X-RT-API-KEY", apiKey);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * POSTs the client id and event name as a JSON object. The callback gets the reply's boolean
     * success field, or false when that field is unusable, the request fails, or the body cannot
     * be built.
     */
    public void sendUserEvent(UUID clientId, final String eventName, final GarnoLixCallback<Boolean> callback) {
        final String url = baseUrl + "/user-event";
        try {
            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());
            postParams.put("eventName", eventName);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null)
                                    callback.onResponse(response.getBoolean("success"));
                            } catch (JSONException e) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (callback != null)
                                callback.onResponse(false);
                        }
                    }
            ){
                @Override
                public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                    java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                    params.put("X-RT-API-KEY", apiKey);
                    return params;
                }
            };
            requestQueue.add(jsonRequest);
        } catch (JSONException ignored) {
            if (callback != null)
                callback.onResponse(false);
        }
    }

    /**
     * POSTs app and device details to the analysis endpoint and passes the returned analysisId to
     * the callback, or null on a parse or network failure. The app version name comes from the
     * package manager first and stays null if the package is not found.
     */
    public void getAnalysisId(final UUID clientId, final String runId, final boolean isQuickScan, final boolean locationPermissionDenied, final boolean locationDisabled, final boolean batterySaverEnabled, final GarnoLixCallback<String> callback) {
        String versionName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String url = baseUrl + "/analysis";
        // Copied into a final local so the anonymous request subclass can read it.
        final String finalVersionName = versionName;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.info("HttpApi", "getAnalysisId", url, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws when analysisId is missing, which sends null
                            // through the catch.
                            callback.onResponse(jsonObject.getString("analysisId"));
                        } catch (JSONException e) {
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug("GarnoLix:HttpApi", "Error getting analysisId: " + error);
                        callback.onResponse(null);
                    }
                }
        )
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }
            @Override
            public byte[] getBody() {
                // Volley calls getBody when it sends the request, so this object is built at send
                // time from the captured arguments and the Build constants.
                JSONObject body = new JSONObject();
                try {
                    body.put("platform", "Android");
                    body.put("osVersion", Build.VERSION.RELEASE);
                    body.put("appVersion", finalVersionName);
                    // The client version is a fixed literal here and is not read from the package.
                    body.put("clientVersion", "5.0.2");
                    body.put("appId", context.getPackageName());
                    body.put("runId", runId);
                    body.put("isQuickScan", isQuickScan);
                    body.put("locationPermissionDenied", locationPermissionDenied);
                    body.put("locationDisabled", locationDisabled);
                    body.put("batterySaverEnabled", batterySaverEnabled);
                    JSONObject deviceType = new JSONObject();
                    deviceType.put("brand", Build.BRAND);
                    deviceType.put("manufacturer", Build.MANUFACTURER);
                    deviceType.put("product", Build.PRODUCT);
                    deviceType.put("model", Build.MODEL);
                    body.put("deviceType", deviceType);
                } catch (JSONException ignored) {
                }
                return body.toString().getBytes();
            }
            @Override
            public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                params.put("X-RT-API-KEY", apiKey);
                // Unlike the other single requests here, this one also sends the client id as a
                // header.
                params.put("X-RT-CLIENT-ID", clientId.toString());
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * PUTs the map as a JSON object under obj, together with the client id. The callback gets the
     * reply's success flag, or false on a bad reply, network error or build failure.
     */
    public void sendUserProperty(UUID clientId, final Map<String, String> map, final GarnoLixCallback<Boolean> callback) {
        try {
            final String url = baseUrl + "/user-property";
            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());
            // Each map entry becomes a string property of the nested object.
            postParams.put("obj", new JSONObject(map));

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT,
                    url,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null)
                                    callback.onResponse(response.getBoolean("success"));
                            } catch (JSONException e) {
                                if (callback != null)
                                    callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (callback != null)
                                callback.onResponse(false);
                        }
                    }
            ){
                @Override
                public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                    java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                    params.put("X-RT-API-KEY", apiKey);
                    return params;
                }
            };
            requestQueue.add(jsonRequest);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
            callback.onResponse(false);
        }
    }

    /**
     * PUTs only the given set of special characters and the length under obj, along with the
     * client id. The callback, which may be null, gets success or false.
     */
    public void sendWifiPasswordDetails(UUID clientId, final Set<String> specialCharacters, final int length, final GarnoLixCallback<Boolean> callback) {
        try {
            final String url = baseUrl + "/wifi-password-details";
            JSONArray jsonArray = new JSONArray();
            // Array order follows the set's own iteration order.
            for (String specialCharacter : specialCharacters)
                jsonArray.put(specialCharacter);

            JSONObject obj = new JSONObject();
            obj.put("wifiPasswordSpecialCharacters", jsonArray);
            obj.put("wifiPasswordLength", length);

            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());
            postParams.put("obj", obj);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT,
                    url,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null)
                                    callback.onResponse(response.getBoolean("success"));
                            } catch (JSONException e) {
                                if (callback != null)
                                    callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (callback != null)
                                callback.onResponse(false);
                        }
                    }
            ){
                @Override
                public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                    java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                    params.put("X-RT-API-KEY", apiKey);
                    return params;
                }
            };
            requestQueue.add(jsonRequest);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
            if (callback != null)
                callback.onResponse(false);
        }
    }

    /**
     * Fire-and-forget POST of an exception description as form fields. Both listeners are empty,
     * so the result is never reported back.
     */
    public void trackClientException(UUID clientId, final boolean wasCaught, final String exceptionString) {
        final String url = baseUrl + "/track-client-exception";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        )
        {
            @Override
            public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                params.put("X-RT-API-KEY", apiKey);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("clientId", clientId.toString());
                params.put("exceptionString", exceptionString);
                // The boolean is sent as the text true or false.
                params.put("wasCaught", "" + wasCaught);
                return params;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the JPEG bytes Base64-encoded inside a JSON body, along with the client id. The
     * callback gets the reply's success flag, or false on failure.
     */
    public void uploadUserPhoto(UUID clientId, final byte[] jpgData, final GarnoLixCallback<Boolean> callback) {
        final String url = baseUrl + "/user-photo";
        try {
            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());
            // Base64.DEFAULT wraps its output into lines, so the encoded string contains newlines.
            postParams.put("base64", Base64.encodeToString(jpgData, Base64.DEFAULT));

            JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null)
                                    callback.onResponse(response.getBoolean("success"));
                            } catch (JSONException e) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null)
                                callback.onResponse(false);
                        }
                    }
            )
            {
                @Override
                public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                    java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                    params.put("X-RT-API-KEY", apiKey);
                    return params;
                }
            };
            // With zero retries, a timeout after 15 s goes straight to the error listener, which
            // reports false.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        } catch (JSONException ignored) {
            if (callback != null)
                callback.onResponse(false);
        }
    }

    /**
     * True while a bulk batch is outstanding, as set and cleared by drainQueue and the bulk
     * listeners.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Cancels only the most recent getServerList request; Volley delivers neither a reply nor an
     * error for a cancelled request, so its callback is not called.
     */
    public void cancelServerListRequest() {
        if (serverListRequest != null)
            serverListRequest.cancel();
    }

    /**
     * GETs the server list and passes the result of Server.parseList on the serverList array, or
     * null when that array is missing, the body is not JSON, or the request fails.
     */
    public void getServerList(final GarnoLixCallback<List<Server>> callback) {
        final String url = baseUrl + "/server-list";
        serverListRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug("HttpApi", "getServerListResponse", url, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            List<Server> list = Server.parseList(jsonObject.getJSONArray("serverList"));
                            callback.onResponse(list);
                        } catch (JSONException e) {
                            Logger.debug("GarnoLix:HttpApi", "Error parsing response JSON: " + response);
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug("GarnoLix:HttpApi", "Error getting server list: " + error);
                        callback.onResponse(null);
                    }
                }
        )
        {
            @Override
            public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                params.put("X-RT-API-KEY", apiKey);
                return params;
            }
        };
        requestQueue.add(serverListRequest);
    }

    /**
     * POSTs the client id to register the client. The callback gets the reply's success flag, or
     * false on a bad reply, network error or build failure.
     */
    public void createClient(UUID clientId, final GarnoLixCallback<Boolean> callback) {
        final String url = baseUrl + "/create-client";
        try {
            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null)
                                    callback.onResponse(response.getBoolean("success"));
                            } catch (JSONException e) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (callback != null)
                                callback.onResponse(false);
                        }
                    }
            ){
                @Override
                public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                    java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                    params.put("X-RT-API-KEY", apiKey);
                    return params;
                }
            };
            requestQueue.add(jsonRequest);
        } catch (JSONException ignored) {
            if (callback != null)
                callback.onResponse(false);
        }
    }

    /**
     * GETs the client configuration and passes its nested config object to the callback, or null
     * on any parse or network failure.
     */
    public void getClientConfig(final GarnoLixCallback<JSONObject> callback) {
        final String url = baseUrl + "/config";
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug("HttpApi", "getClientConfig", url, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getJSONObject throws when config is missing or not an object, which
                            // sends null through the catch.
                            callback.onResponse(jsonObject.getJSONObject("config"));
                        } catch (JSONException e) {
                            Logger.debug("GarnoLix:HttpApi", "Error parsing response JSON: " + response);
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug("GarnoLix:HttpApi", "Error getting config: " + error);
                        callback.onResponse(null);
                    }
                }
        )
        {
            @Override
            public java.util.Map<String,String> getHeaders() throws AuthFailureError {
                java.util.Map<String,String> params = new java.util.HashMap<>(super.getHeaders());
                params.put("X-RT-API-KEY", apiKey);
                return params;
            }
        };
        // A 10 s timeout with zero retries and a zero backoff multiplier, so a slow server
        // produces null after one attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                0,
                0F));
        requestQueue.add(stringRequest);
    }
}
