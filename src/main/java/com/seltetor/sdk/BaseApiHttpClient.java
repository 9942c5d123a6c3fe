/*
 * Sends HTTP requests through Volley and reports each result to a GDHttpResponseHandler, as a
 * string on success or as a status code and body on failure. Each verb builds one request, reads
 * the shared headers through getRequestHeaders when Volley sends it, and routes errors through
 * errorListener. GET and DELETE put params in the URL via mapToQueryString, POST, PUT and PATCH
 * send them as a form body, and postJson sends a JSON object. Calls return at once, and results
 * arrive later through Volley's delivery, which by default runs on the main thread.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Thin wrapper over one Volley queue per instance; every verb shares the same headers and a 25
 * second timeout. GET, PUT and DELETE are retried up to five times with a backoff multiplier of 1;
 * POST and PATCH, which may change data on each arrival, are sent once.
 */
public class BaseApiHttpClient {

    /**
     * Volley.newRequestQueue builds and starts a queue with its own worker threads, so each client
     * instance holds its own threads; create one instance and reuse it.
     */
    public BaseApiHttpClient(Context context){
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Synchronized with getRequestHeaders, which Volley calls from its network thread; a repeated
     * key overwrites the earlier value, and a request still waiting to be sent picks up headers
     * added after it was queued.
     */
    public synchronized void addHeader(String key, String value) {
        clientHeaderMap.put(key, value);
    }

    public void get(String url, final Map<String, String> params, final GDHttpResponseHandler handler) {
        String fullUrl = url;
        // Null params leave the URL as given and an empty map adds nothing; otherwise the appended
        // part begins with '?', so url should not already carry a query string.
        if(params != null)
            fullUrl += mapToQueryString(params);

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, fullUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onSuccess(response);
            }
        }, errorListener(handler)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }
        };
        // With multiplier 1 Volley doubles the timeout on each retry, so the six attempts wait 25,
        // 50, 100, 200, 400 and 800 seconds, about 26 minutes in total before the handler hears of
        // a timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 5, 1));
        queue.add(stringRequest);
    }

    public void post(String url, final Map<String, String> params, final GDHttpResponseHandler handler) {
        // Volley form-encodes the map from getParams as the body; a null or empty map sends no
        // body.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onSuccess(response);
            }
        }, errorListener(handler)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Zero retries, so a slow POST fails after one 25 second wait instead of being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1));
        queue.add(stringRequest);
    }

    public void postJson(String url, final HashMap params, final GDHttpResponseHandler handler){
        // The HashMap is turned into a JSONObject at call time, so later changes to the map do not
        // reach the body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that is not a JSON object, an empty body included, fails parsing in
                // Volley and reaches errorListener as a ParseError with no network response, so
                // the handler gets onFailure(0, null) even for a 2xx status.
                handler.onSuccess(response.toString());
            }
        }, errorListener(handler)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1));
        queue.add(jsonRequest);
    }

    public void put(String url, final Map<String, String> params, final GDHttpResponseHandler handler) {
        // Params travel in the form body as in post, but the request is retried as in get.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onSuccess(response);
            }
        }, errorListener(handler)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 5, 1));
        queue.add(stringRequest);
    }

    public void patch(String url, final Map<String, String> params, final GDHttpResponseHandler handler) {
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.PATCH, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onSuccess(response);
            }
        }, errorListener(handler)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, 1));
        queue.add(stringRequest);
    }

    public void delete(String url, final Map<String, String> params, final GDHttpResponseHandler handler) {
        String fullUrl = url;
        if(params != null)
            fullUrl += mapToQueryString(params);

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.DELETE, fullUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onSuccess(response);
            }
        }, errorListener(handler)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getRequestHeaders();
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 5, 1));
        queue.add(stringRequest);
    }

    /**
     * Hands an error to the handler: its HTTP status and body, or status 0 and no body for errors
     * with no HTTP response, such as timeouts or lost connections.
     */
    private Response.ErrorListener errorListener(final GDHttpResponseHandler handler) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null)
                    handler.onFailure(error.networkResponse.statusCode, error.networkResponse.data);
                else
                    handler.onFailure(0, null);
            }
        };
    }

    RequestQueue queue;
    /**
     * Shared by every request from this client; all access goes through synchronized methods, so
     * addHeader and the network thread never touch it at once.
     */
    private final Map<String, String> clientHeaderMap = new HashMap<>();

    private synchronized Map<String, String> getRequestHeaders() {
        // Builds a new map on each call, so a request keeps a snapshot that later addHeader calls
        // cannot change while it is being sent.
        Map<String, String> headers = new HashMap<>();
        for (String key : clientHeaderMap.keySet()) {
            if (!headers.containsKey(key))
                headers.put(key, clientHeaderMap.get(key));
        }
        return headers;
    }

    /**
     * Example: {a="1 2", b=null} becomes "?a=1+2&b=", because URLEncoder writes a space as '+';
     * pairs follow the map's iteration order, which a HashMap does not fix.
     */
    private String mapToQueryString(Map<String, String> map)
    {
        StringBuilder string = new StringBuilder();

        if (map.size() == 0)
        {
            return "";
        }

        for(Map.Entry<String,String> entry : map.entrySet()){
            if (string.length() > 0)
            {
                string.append("&");
            }
            else
            {
                string.append("?");
            }

            try
            {
                // null values are written back into the caller's map as empty strings
                if (entry.getValue() == null){
                    entry.setValue("");
                }
                string.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                ex.printStackTrace();
            }
        }
        return string.toString();
    }
}
