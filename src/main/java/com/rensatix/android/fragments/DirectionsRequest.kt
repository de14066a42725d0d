/*
 * Declares a Volley string request fixed to HTTP GET, so callers supply only the URL plus the
 * success and error listeners.
 */
package com.rensatix.android.fragments

import android.annotation.SuppressLint

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

@SuppressLint("NewApi")
class DirectionsRequest internal constructor(url: String, listener: Response.Listener<String>,
                                             error: Response.ErrorListener
) : StringRequest(
    Request.Method.GET, url, listener, error)
