/*
 * Plain holder of a place's id, name, address, optional location and rating.
 */
package app.directions

import com.google.android.gms.maps.model.LatLng

class PlaceInfo(
    val placeId: String,
    val name: String,
    val address: String,
    var location: LatLng?,
    val rating: Int?
)
