package com.zalvovan.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

/** A Volley request with the SDK's headers, priority and a raw body; the answer is the body text. */
public class ZalvovanRequest extends Request<String> {
    private final Priority priority;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;
    /**
     * Used when setBodyContentType is never called.
     */
    private String bodyContentType = "application/x-www-form-urlencoded; charset=utf-8";
    private byte[] body;

    public ZalvovanRequest(int method, String url, Priority priority, Map<String, String> headers,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    public void setBodyContentType(String contentType, String encoding) {
        // ("application/json", "utf-8") gives "application/json; charset=utf-8".
        bodyContentType = contentType + "; charset=" + encoding;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return bodyContentType;
    }

    @Override
    public byte[] getBody() {
        // A null body makes Volley send none.
        return body;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the Content-Type header, with UTF-8 when the header names none.
        String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
        return Response.success(new String(response.data, Charset.forName(charset)),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // With this queue's default delivery, Volley calls this on the main thread, which is where
        // NetworkHelper's listeners run.
        listener.onResponse(response);
    }
}
