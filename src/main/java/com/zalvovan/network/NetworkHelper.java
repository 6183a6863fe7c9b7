package com.zalvovan.network;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The HTTP client of the Kotlin-side calls (constants, sign-in, OTP, channels, terms): one request
 * whose answer is handed back on the main thread as a Result and the body made into T by the
 * converter (CONVERTER_JSON_OBJECT: a JSONObject, empty when the body is none, as on a failure without one). 2xx is
 * success (0). An HTTP error whose body was read is 65538, with that body, so callers can read the
 * server's own errorCode; a timeout is 65540 and any other failure 65539, as HttpAsyncTask answers.
 */
public class NetworkHelper<T> {
    /**
     * Any body that is not a JSON object gives an empty JSONObject, never null. This includes the
     * empty text convert passes when there is no body.
     */
    public static final Function1<byte[], JSONObject> CONVERTER_JSON_OBJECT = bytes -> {
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    };

    private final String url;
    private final String method;
    private final Function1<byte[], T> converter;
    private final Map<String, String> headers = new HashMap<>();

    public NetworkHelper(String url, String method, Function1<byte[], T> converter) {
        this.url = url;
        this.method = method;
        this.converter = converter;
    }

    public void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Null keys or values are skipped; a repeated key keeps the last value.
            if (header.getKey() != null && header.getValue() != null) {
                this.headers.put(header.getKey(), header.getValue());
            }
        }
    }

    public void execute(Function2<Result, T, Unit> listener) {
        send(null, null, listener);
    }

    /** Parameters go into the query string of a GET and form-encoded into the body otherwise. */
    public void execute(Map<String, String> params, final Function2<Result, T, Unit> listener) {
        send(params, null, listener);
    }

    /** The JSON object is the body of the request. */
    public void execute(JSONObject json, final Function2<Result, T, Unit> listener) {
        send(null, json, listener);
    }

    private void send(Map<String, String> params, JSONObject json, final Function2<Result, T, Unit> listener) {
        // Only these four names match, case-sensitively; anything else is -1.
        int requestMethod = "GET".equals(method) ? Request.Method.GET : "PUT".equals(method) ? Request.Method.PUT
                : "POST".equals(method) ? Request.Method.POST : "DELETE".equals(method) ? Request.Method.DELETE : -1;
        if (TextUtils.isEmpty(url) || requestMethod < 0) {
            // This answer comes at once on the caller's thread, not posted, with no HTTP status.
            listener.invoke(new Result(65538, "wrong url or method : " + method + " " + url), convert(null));
            return;
        }

        // Used only to percent-encode the params: getEncodedQuery gives "a=1&b=2", or null when
        // none were added.
        Uri.Builder form = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    form.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        String encoded = form.build().getEncodedQuery();
        String requestUrl = url;
        byte[] body = null;
        if (requestMethod == Request.Method.GET) {
            if (!TextUtils.isEmpty(encoded)) {
                // A URL that already has a query gets "&", so "path?x=1" with {a=1} becomes
                // "path?x=1&a=1".
                requestUrl += (url.contains("?") ? "&" : "?") + encoded;
            }
        } else if (json != null) {
            // For a body method the JSON wins over params; a GET never sends the JSON.
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } else if (!TextUtils.isEmpty(encoded)) {
            body = encoded.getBytes(StandardCharsets.UTF_8);
        }

        ZalvovanRequest request = new ZalvovanRequest(requestMethod, requestUrl, Request.Priority.IMMEDIATE, headers,
                response -> listener.invoke(new Result(0, "Success", 200), convert(response)),
                error -> {
                    // 0 when no response came back at all, as on a timeout or no connection.
                    int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                    String message = error.getClass().getSimpleName()
                            + (TextUtils.isEmpty(error.getMessage()) ? "" : " [Error Message] " + error.getMessage());
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        // Decoded as UTF-8 whatever charset the response declared.
                        String data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        listener.invoke(new Result(65538, message, status), convert(data));
                    } else {
                        listener.invoke(new Result(error instanceof TimeoutError ? 65540 : 65539, message, status), convert(null));
                    }
                });
        request.setShouldCache(false);
        // The timeout is multiplied by 1000 because Volley takes milliseconds.
        request.setRetryPolicy(new DefaultRetryPolicy(HttpAsyncTask.TIMEOUT_DEFAULT * 1000, HttpAsyncTask.MAX_RETRIES_DEFAULT, HttpAsyncTask.MAX_MULT_DEFAULT));
        // The type follows whether JSON was given, even when no body is sent.
        request.setBodyContentType(json != null ? "application/json" : "application/x-www-form-urlencoded", "utf-8");
        request.setBody(body);
        ZalvovanRequestQueue.getInstance().add(request);
    }

    private T convert(String body) {
        // A null body becomes empty bytes, so the converter always gets an array.
        return converter.invoke((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
    }
}
