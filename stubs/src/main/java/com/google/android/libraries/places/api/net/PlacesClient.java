// Stand-in for Google Places (com.google.android.libraries.places:places): autocomplete and place
// fetches answered from the stub server's place list, GET <api_base_url>/places/list?query=<text>
// -> [{"id","name","address","lat","lng"}, ...]; distances are computed here from the request origin,
// and places inside the request's location bias come first.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * In the Places SDK, PlacesClient is an interface obtained from Places.createClient; here it is a
 * concrete class built from a list URL, and Google's service is never contacted. Every call from
 * every instance runs on one shared background thread, so lookups wait for each other in the order
 * they were submitted.
 */
public class PlacesClient {

    private static final Executor NETWORK = Executors.newSingleThreadExecutor();
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private final String placesListUrl;

    public PlacesClient(String placesListUrl) {
        this.placesListUrl = placesListUrl;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            final FindAutocompletePredictionsRequest request) {
        return Tasks.call(NETWORK, () -> {
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            List<AutocompletePrediction> predictions = new ArrayList<>();
            if (query.isEmpty()) {
                return new FindAutocompletePredictionsResponse(predictions);
            }
            JSONArray places = loadPlaces(query);
            RectangularBounds bias = request.getLocationBias();
            List<AutocompletePrediction> outside = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                LatLng at = new LatLng(place.getDouble("lat"), place.getDouble("lng"));
                Integer distance = request.getOrigin() == null ? null : (int) Math.round(haversineMeters(request.getOrigin(), at));
                // Places inside the bias box come first; the others follow in the list's order.
                boolean inside = bias == null || new LatLngBounds(bias.getSouthwest(), bias.getNortheast()).contains(at);
                (inside ? predictions : outside).add(new AutocompletePrediction(place.getString("id"),
                        place.getString("name"), place.optString("address", ""), distance, query));
            }
            predictions.addAll(outside);
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    /**
     * Only the place's coordinates are filled in, whatever fields the request names, while the
     * Places SDK returns the requested fields, such as name and address.
     */
    public Task<FetchPlaceResponse> fetchPlace(final FetchPlaceRequest request) {
        return Tasks.call(NETWORK, () -> {
            JSONArray places = loadPlaces("");
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (place.getString("id").equals(request.getPlaceId())) {
                    return new FetchPlaceResponse(new Place(new LatLng(place.getDouble("lat"), place.getDouble("lng"))));
                }
            }
            throw new ApiException(new Status(CommonStatusCodes.ERROR, "No place with id " + request.getPlaceId()));
        });
    }

    private JSONArray loadPlaces(String query) throws Exception {
        URL url = new URL(placesListUrl + "?query=" + URLEncoder.encode(query, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR,
                        "Place list returned HTTP " + connection.getResponseCode()));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static double haversineMeters(LatLng from, LatLng to) {
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
