/*
 * Gets device locations through Google Play services and passes each one to TripPlannerState and
 * then to every registered listener. connect() starts the GoogleApiClient. When the client reports
 * it is connected, and only if both fine and coarse location permissions are granted, the last
 * known location is forwarded and periodic updates are requested through locationCallback.
 * Connection failures are resolved through the activity when possible; otherwise an error dialog
 * is shown. disconnect() stops the updates and the client.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.tripplanner.state.TripPlannerState;

import java.util.LinkedList;
import java.util.List;

public class LocationProvider implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in the constructor with this object as its connection and failure callback; calling
     * its connect is what leads to onConnected.
     */
    GoogleApiClient apiClient;
    Activity activity;
    /**
     * Access is guarded by synchronizing on the list itself, both when adding and when iterating.
     */
    List<LocationListener> listeners;
    private FusedLocationProviderClient fusedClient;

    /**
     * Adapts batched fused-provider results to the single-location path by passing on only the
     * newest location in each result.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            LocationProvider.this.onLocationChanged(locationResult.getLastLocation());
        }
    };

    /**
     * The activity is held for the provider's lifetime because it is needed for permission checks,
     * toasts and resolution dialogs.
     */
    public LocationProvider(Activity activity) {
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        this.activity = activity;
        this.fusedClient = LocationServices.getFusedLocationProviderClient(this.activity);

        this.listeners = new LinkedList<LocationListener>();
    }

    public void addListener(LocationListener listener) {
        synchronized ( this.listeners ) {
            this.listeners.add(listener);
        }
    }

    public void connect() {
        this.apiClient.connect();
    }

    /**
     * Stops the location updates and disconnects, for when the activity is destroyed.
     */
    public void disconnect() {
        // Removal is keyed by locationCallback, the same object that onConnected passes when it
        // requests updates.
        this.fusedClient.removeLocationUpdates(this.locationCallback);
        this.apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Both fine and coarse permissions must be granted; if either is missing, the method
        // returns with no last location and no updates, and nothing here retries.
        if (!AppUtils.hasPermission(this.activity, "android.permission.ACCESS_FINE_LOCATION")) {
            return;
        }
        if (!AppUtils.hasPermission(this.activity, "android.permission.ACCESS_COARSE_LOCATION")) {
            return;
        }
        // The last known location is null when the device has none, and then nothing is forwarded.
        this.fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            LocationProvider.this.onLocationChanged(location);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(activity, "Error trying to get last GPS location",
                                Toast.LENGTH_SHORT).show();
                        Log.d("LocationHelper", "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });

        // Asks for balanced power accuracy and an update about every 10000 ms, sent only after the
        // device has moved at least 20 meters.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(10000)
                .setSmallestDisplacement(20);

        // Updates are delivered on the looper of the thread that runs onConnected.
        LocationServices.getFusedLocationProviderClient(this.activity).requestLocationUpdates(request, this.locationCallback, Looper.myLooper());
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // When a resolution is available, the user is sent through Play services' resolution flow
        // with request code 0, and the outcome returns to the activity's onActivityResult.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this.activity, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e("LocationHelper", e.getMessage());
            }
        } else {
            // With no resolution, an error dialog with request code 1 is shown, and cancelling it
            // does nothing.
            GooglePlayServicesUtil.showErrorDialogFragment(result.getErrorCode(), this.activity, null, 1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The shared trip-planner state is updated before any listener runs, so listeners already
        // see the new location there.
        TripPlannerState.INSTANCE.updateLocation(location);
        // Listeners run under the list lock on the delivering thread; a listener that calls
        // addListener from its own callback would change the list during iteration and fail.
        synchronized (this.listeners) {
            for (LocationListener listener : this.listeners) {
                listener.onLocationChanged(location);
            }
        }
    }
}
