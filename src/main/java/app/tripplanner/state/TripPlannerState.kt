/*
 * Process-wide singleton holding the trip planner's current inputs: origin and destination, time
 * choice, route preference and last known location. It also holds references to the map, the
 * fragment and the results container. Some of these inputs are turned into query-string fragments
 * for a directions request. The lateinit properties throw if read before they are assigned.
 * reverseGeocodeCurrentLocation depends on updateLocation having been called first. Because an
 * object lives as long as the process, any Context or View stored here is held for that long. The
 * SuppressLint annotation silences the lint warning about this.
 */
package app.tripplanner.state

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.widget.LinearLayout
import app.directions.PlaceInfo
import app.directions.Step
import app.util.ValuePair
import app.tripplanner.state.TripPlannerPanel.TransitOption
import app.tripplanner.state.TripPlannerPanel.TransitTime
import com.rensatix.android.fragments.TripPlannerFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object TripPlannerState {

    lateinit var modes : ArrayList<Step>
    /**
     * Can be assigned only through setContext.
     */
    var appContext : Context? = null
        private set
    lateinit var tripPlannerFragment : TripPlannerFragment

    val defaultTimeType: TransitTime = TransitTime.NOW
    private val defaultRoutePreference: TransitOption = TransitOption.BEST_ROUTE

    var originPlace : PlaceInfo? = null
    var destinationPlace : PlaceInfo? = null
    var lastLocation : Location? = null
    /**
     * Set to true only after a successful reverse geocode; nothing in this object sets it back to
     * false.
     */
    var isLocationResolved = false

    var resultsContainer: LinearLayout? = null
    /**
     * -1 means no time has been stored yet.
     */
    private var savedHour = -1
    private var savedMinute = -1

    /**
     * Inserted as-is into timeQueryParam; it counts as an arrival or a departure value depending
     * on timeType.
     */
    var departureTime: Long = 0L
    var timeType = defaultTimeType

    var routePreference = defaultRoutePreference

    var isRouteDirty = false

    lateinit var map: GoogleMap

    fun setContext(context: Context) {
        appContext = context
    }

    fun selectOrigin(suggestedPlace: PlaceInfo) {
        originPlace = suggestedPlace
    }

    fun selectDestination(suggestedPlace: PlaceInfo) {
        destinationPlace = suggestedPlace
    }

    fun attachMap(googleMap: GoogleMap) {
        map = googleMap
    }

    val timeQueryParam: String
        get() {
            return when {
                // For example, ARRIVE with departureTime 1234 yields "&arrival_time=1234". Any
                // other time type, NOW included, falls to the else branch and adds no time
                // parameter.
                timeType === TransitTime.ARRIVE -> "&arrival_time=$departureTime"
                timeType === TransitTime.DEPART -> "&departure_time=$departureTime"
                else -> ""
            }
        }

    /**
     * Returns a new pair holding the stored hour and minute.
     */
    val savedTime: ValuePair<Int, Int>
        get() = ValuePair(savedHour, savedMinute)

    fun setSavedTime(hour: Int, minute: Int) {
        savedHour = hour
        savedMinute = minute
    }


    val routePreferenceParam: String
        get() {
            // The when covers all three options without an else, so adding a TransitOption
            // constant requires a new branch here. BEST_ROUTE yields the key with an empty value.
            // Unlike timeQueryParam, the result has no leading "&".
            return when (routePreference) {
                TransitOption.BEST_ROUTE -> "transit_routing_preference="
                TransitOption.FEWER_TRANSFER -> "transit_routing_preference=fewer_transfers"
                TransitOption.LESS_WALKING -> "transit_routing_preference=less_walking"
            }
        }

    fun updateLocation(location: Location) {
        lastLocation = location
    }

    fun reverseGeocodeCurrentLocation (ctx: Context) {
        val geocoder = Geocoder(ctx, Locale.getDefault())
        val location = lastLocation

        // With no stored location the method does nothing, and isLocationResolved keeps its
        // previous value.
        if(location != null) {
            val lat = location.latitude
            val lng = location.longitude
            // Asks for at most one result. This is a blocking call, and an IOException from the
            // geocoder propagates to the caller.
            val addresses = geocoder.getFromLocation(lat, lng, 1)

            if(!addresses.isNullOrEmpty()) {
                val address: Address = addresses[0]
                val addressText = address.getAddressLine(0)
                // Replaces any previously chosen origin with the current position, using the first
                // address line as its text.
                selectOrigin(PlaceInfo("", "Your Location", addressText, LatLng(lat, lng), null))
                isLocationResolved = true
            }
        }

    }


}
