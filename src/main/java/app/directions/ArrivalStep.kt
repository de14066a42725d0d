package app.directions

import com.google.android.gms.maps.model.LatLng

/**
 * Step that ends at a named place with an address.
 */
class ArrivalStep(
    travelMode: String,
    val name: String,
    val address: String,
    endLocation: LatLng,
    val detail: String?
) :
    Step(
        travelMode,
        points = "",
        distance = null,
        duration = null,
        endLocation = endLocation,
        startLocation = null
    )
