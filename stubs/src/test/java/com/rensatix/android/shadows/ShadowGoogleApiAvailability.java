// Stands in for Google Play services being installed on the device (host stand-in, Robolectric shadow):
// availability answers SUCCESS unless a test sets another ConnectionResult code with setStatus.
package com.rensatix.android.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    static int status = ConnectionResult.SUCCESS;

    /** The code every availability check answers from now on (static: set it back to SUCCESS after a test). */
    public static void setStatus(int code) {
        status = code;
    }

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
