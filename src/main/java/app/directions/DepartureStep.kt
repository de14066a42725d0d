package app.directions

import com.google.android.gms.maps.model.LatLng

/**
 * Step that starts at a named place with an address.
 */
class DepartureStep(
    travelMode: String,
    val name: String,
    val address: String,
    startLocation: LatLng
) : Step(
    travelMode, points = "",
    distance = null, duration = null,
    endLocation = null,
    startLocation = startLocation
)
