/*
 * Wraps Volley's StringRequest so callers can send GET, POST, PUT or DELETE with an optional JSON
 * body and an optional bearer token, and receive the answer through one OnResponse listener. Each
 * public verb calls send, which builds the request and adds it to the queue it was given. A
 * handler holds only one listener, so if a handler is reused, every pending answer goes to
 * whichever listener was set last.
 */
package com.dortazo.dravyaapp.core;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dortazo.dravyaapp.databases.UserDataSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request through the given queue. The listener may be set after the call; it is read
 * when the answer arrives on the main thread.
 */
public class ApiHandler {
    private final Context context;
    private final RequestQueue requestQueue;
    private OnResponse onResponse;

    public ApiHandler(Context context, RequestQueue requestQueue) {
        this.context = context;
        this.requestQueue = requestQueue;
    }

    public void get(String url, boolean isAuthorised) {
        send(Request.Method.GET, url, null, isAuthorised);
    }

    public void post(String url, JSONObject body, boolean isAuthorised) {
        send(Request.Method.POST, url, body, isAuthorised);
    }

    public void put(String url, JSONObject body, boolean isAuthorised) {
        send(Request.Method.PUT, url, body, isAuthorised);
    }

    public void delete(String url, boolean isAuthorised) {
        send(Request.Method.DELETE, url, null, isAuthorised);
    }

    public void setOnResponseListener(OnResponse onResponse) {
        this.onResponse = onResponse;
    }

    /**
     * body is null for GET and DELETE, and in that case Volley's own body and content type are
     * used.
     */
    private void send(int method, String url, JSONObject body, boolean isAuthorised) {
        // The token is read when the request is made, so a retry after a refresh sends the new one.
        String accessToken = isAuthorised ? UserDataSource.sharedInstance(context).getAccessToken() : null;
        // Both callbacks check for a listener; if none was ever set, the answer is dropped without
        // notice.
        StringRequest request = new StringRequest(method, url, response -> {
            if (onResponse != null) onResponse.onSuccess(response);
        }, error -> {
            if (onResponse != null) onResponse.onFailure(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The parent headers are copied into a new map because Volley's default is an
                // empty map that cannot be modified.
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                if (accessToken != null) headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON is encoded as UTF-8 bytes to match the charset named in the content
                // type.
                return body == null ? super.getBody() : body.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return body == null ? super.getBodyContentType() : "application/json; charset=utf-8";
            }
        };
        requestQueue.add(request);
    }

    /**
     * onSuccess receives the raw response string. onFailure receives the VolleyError, whose
     * networkResponse is null when no HTTP answer arrived.
     */
    public interface OnResponse {
        void onSuccess(String response);

        void onFailure(VolleyError error);
    }
}
