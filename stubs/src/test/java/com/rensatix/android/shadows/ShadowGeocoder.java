// Stands in for the host's geocoding service (host stand-in, Robolectric shadow of Geocoder): with no address
// database here, a reverse lookup names the place by its coordinates.
package com.rensatix.android.shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
        return Collections.singletonList(address);
    }
}
