package com.zalvovan.network;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/** Volley's image request with the SDK's headers. */
public class ZalvovanImageRequest extends ImageRequest {
    private final Map<String, String> headers;

    public ZalvovanImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener,
                                Response.ErrorListener errorListener) {
        // A max width and height of 0 make Volley decode the image at its full size; ARGB_8888
        // keeps alpha.
        super(url, listener, 0, 0, Bitmap.Config.ARGB_8888, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The caller's map is returned as it was given.
        return headers;
    }
}
