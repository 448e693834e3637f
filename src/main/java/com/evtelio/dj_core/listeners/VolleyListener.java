package com.evtelio.dj_core.listeners;

import com.android.volley.Response;

/**
 * The combination of {@link com.android.volley.Response.Listener} and
 * {@link com.android.volley.Response.ErrorListener} for convenience.
 */
public interface VolleyListener<T> extends Response.Listener<T>, Response.ErrorListener {

}
