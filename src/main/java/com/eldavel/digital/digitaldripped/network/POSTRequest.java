/*
 * StringRequest that carries a caller-built map of form fields, which Volley reads through
 * getParams to encode the body of a POST.
 */
package com.eldavel.digital.digitaldripped.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class POSTRequest extends StringRequest {

    private final HashMap<String, String> mParams;
    public POSTRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, listener, errorListener);
        mParams = params;
    }

    public POSTRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(url, listener, errorListener);
        mParams = params;
    }

    /**
     * Returns the map given to the constructor itself, not a copy.
     */
    @Override
    public Map<String, String> getParams() {
        return mParams;
    }
}
