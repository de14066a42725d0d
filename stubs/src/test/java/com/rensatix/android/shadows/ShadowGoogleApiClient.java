// Stands in for the Play services connection of GoogleApiClient (host stand-in, Robolectric shadow of zaaw, the class
// GoogleApiClient.Builder.build() returns): connect() succeeds when Play services are available, else fails with their code.
package com.rensatix.android.shadows;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.GmsClientEventManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
public class ShadowGoogleApiClient {
    @RealObject
    private Object client;
    private boolean connected;

    @Implementation
    public void connect() {
        GmsClientEventManager events = ReflectionHelpers.getField(client, "zags");
        int status = ShadowGoogleApiAvailability.status;
        connected = status == ConnectionResult.SUCCESS;
        events.enableCallbacks();
        // The real manager then calls each ConnectionCallbacks.onConnected / OnConnectionFailedListener.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) events.onConnectionSuccess(null);
            else events.onConnectionFailure(new ConnectionResult(status));
        });
    }

    @Implementation
    public boolean isConnected() {
        return connected;
    }

    @Implementation
    public void disconnect() {
        connected = false;
        ((GmsClientEventManager) ReflectionHelpers.getField(client, "zags")).disableCallbacks();
    }
}
