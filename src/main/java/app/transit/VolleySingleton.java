/*
 * Holds one Volley RequestQueue for the process, created lazily from the first Context passed to
 * getInstance. getInstance is synchronized, so later calls return the same instance and their
 * context is not used.
 */
package app.transit;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    private static volatile RequestQueue requestQueue;
    private static VolleySingleton instance;
    private static Context appContext;

    private VolleySingleton(Context c) {
        appContext = c;
        requestQueue = getRequestQueue();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            synchronized (VolleySingleton.class) {
                instance = new VolleySingleton(context);
            }
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is built on the application context rather than on the context that was
            // passed in.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
