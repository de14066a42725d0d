// Stand-in for Google Places (com.google.android.libraries.places:places): an autocomplete request.
// The stub server's place list is one agency's area, so country and session do not narrow it; the bias box orders it.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

/**
 * setCountry and setSessionToken drop their argument, so a built request carries neither a country
 * filter nor a session, while the Places SDK request keeps both and returns them from getters.
 */
public final class FindAutocompletePredictionsRequest {

    private final String query;
    private final LatLng origin;
    private final RectangularBounds locationBias;

    private FindAutocompletePredictionsRequest(String query, LatLng origin, RectangularBounds locationBias) {
        this.query = query;
        this.origin = origin;
        this.locationBias = locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public LatLng getOrigin() {
        return origin;
    }

    public RectangularBounds getLocationBias() {
        return locationBias;
    }

    public static final class Builder {
        private String query;
        private LatLng origin;
        private RectangularBounds locationBias;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setOrigin(LatLng origin) {
            this.origin = origin;
            return this;
        }

        public Builder setCountry(String country) {
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(query, origin, locationBias);
        }
    }
}
