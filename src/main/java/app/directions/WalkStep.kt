package app.directions

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

/**
 * Represents a walking portion of a route.
 */
class WalkStep(private val steps: JSONArray, travelMode: String, points: String, distance: JSONObject, duration: JSONObject, endLocation: LatLng, startLocation: LatLng) : Step(travelMode, points, distance, duration, endLocation, startLocation) {
}
