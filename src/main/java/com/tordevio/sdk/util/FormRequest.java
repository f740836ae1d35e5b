package com.tordevio.sdk.util;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A string request with form parameters and extra headers. For GET the parameters go into the
 * query string; for other methods Volley sends them form-encoded in the body.
 */
public class FormRequest extends StringRequest {
    private final Map<String, String> mParams;
    private final Map<String, String> mHeaders;

    public FormRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, method == Request.Method.GET ? withQuery(url, params) : url, listener, errorListener);
        mParams = params;
        mHeaders = headers;
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
