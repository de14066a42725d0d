// Stand-in for Google Places (com.google.android.libraries.places:places): its server can't be had,
// so the client searches the stub server's place list (<api_base_url>/places/list).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.rensatix.android.umn_transit.R;

public final class Places {

    private static String placesListUrl;

    private Places() {
    }

    /** The key is not needed by the stub server; the place list comes from the api_base_url setting. */
    public static void initialize(Context context, String apiKey) {
        placesListUrl = context.getString(R.string.api_base_url) + "/places/list";
    }

    public static PlacesClient createClient(Context context) {
        if (placesListUrl == null) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient(placesListUrl);
    }
}
