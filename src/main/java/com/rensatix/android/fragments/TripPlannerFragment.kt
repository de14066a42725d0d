/*
 * Runs the trip planner screen: a map plus a sliding panel that fetch transit directions between
 * the origin and destination held in TripPlannerState and show the result. initFromContext sets
 * mContext, agency and tripPanel, so it must run before onResume or a directions response reads
 * them. The map arrives asynchronously via onViewCreated, and the camera is centred on the agency
 * once, after both the map and its measured layout are ready. onResume decides whether to call
 * requestDirections, which sends a GET through the shared Volley queue. The response path parses
 * the steps, builds a width-limited overview strip and a detail list with departure, transfer and
 * arrival entries, draws the route and reveals the panel. Failures hide the progress bar and show
 * a toast.
 */
package com.rensatix.android.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.rensatix.android.activities.MainActivity
import com.rensatix.android.umn_transit.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import app.steps.StepsAdapter
import app.directions.ArrivalStep
import app.directions.DepartureStep
import app.directions.PlaceInfo
import app.directions.RouteRenderer
import app.directions.Step
import app.directions.TransitStep
import app.directions.WalkStep
import panel.TripEndpoint
import listeners.FragmentCreatedListener
import app.banner.Agency
import app.transit.VolleySingleton
import app.tripplanner.state.TripPlannerPanel
import app.tripplanner.state.TripPlannerState
import app.common.AppUtils

import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.round

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TripPlannerFragment : Fragment() {
    /**
     * Set only in initFromContext; as a lateinit, reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Taken from the host context in onAttach and told about this fragment in onCreateView.
     */
    private var fragmentListener: FragmentCreatedListener? = null
    /**
     * Assigned in onMapReady; enableMyLocation, moveCameraToAgency and handleDirectionsResponse
     * all read it, so the map must be ready before any of them runs.
     */
    private lateinit var mMap: GoogleMap
    /**
     * mapReady and layoutReady together gate the one-time camera move: whichever becomes true
     * second triggers it, and cameraMoved stops it from repeating.
     */
    private var mapReady = false
    private var layoutReady = false
    private var cameraMoved = false
    /**
     * Read from MainActivity in initFromContext; its center is the first camera target.
     */
    private lateinit var agency: Agency
    companion object
    {
    }
    // Converts a pixel value to density-independent pixels
    private fun pxToDp(pxValue: Float, context: Context): Float
    {
        // Divides by the density scale, e.g. densityDpi 480 against DENSITY_DEFAULT 160 gives a
        // factor of 3, so 300 px becomes 100 dp.
        return  pxValue / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
    /**
     * Bound in onCreateView; initPanel and renderTripOverview look up their views inside it.
     */
    private lateinit var slidePanelLayout: SlidingUpPanelLayout
    /**
     * Created by initPanel; every use goes through safe calls, so panel updates are skipped while
     * it is null.
     */
    private var tripPanel: TripPlannerPanel? = null
    /**
     * Replaced on each successful response; requestDirections clears the previous route before
     * sending a new request.
     */
    private var routeRenderer: RouteRenderer? = null
    /**
     * Set from the context in onAttach; used to reach the host's progress bar.
     */
    private var activity: Activity? = null

    /**
     * Both endpoint getters read the shared TripPlannerState at call time rather than keeping a
     * copy.
     */
    private fun getStartPlace(): PlaceInfo? = TripPlannerState.originPlace
    private fun getEndPlace():  PlaceInfo? = TripPlannerState.destinationPlace

    private fun directionsBaseUrl(): String
    {
        // requestDirections appends "origin=" directly to this value, so it must already end where
        // the query parameters begin.
        return AppUtils.getDirectionsBaseUrl()
    }

    private fun setEndpointText(endpoint: TripEndpoint, text: String?)
    {
        // Null or empty text leaves the current label and its colour untouched.
        if(text == null || text.length == 0)
            return
        // Setting text also switches the label to the dark #121212 colour; any other endpoint
        // value does nothing.
        when(endpoint)
        {
            TripEndpoint.START -> {
                tripPanel?.startDestinationTextView?.text = text
                tripPanel?.startDestinationTextView?.setTextColor(Color.parseColor("#121212"))
            }
            TripEndpoint.END -> {
                tripPanel?.endDestinationTextView?.text = text
                tripPanel?.endDestinationTextView?.setTextColor(Color.parseColor("#121212"))
            }
            else -> {}
        }
    }

    fun initPanel()
    {
        // Builds the panel controller around slidePanelLayout, so onCreateView must already have
        // run; the context is handed to TripPlannerState before the start label is refreshed.
        tripPanel = TripPlannerPanel(mContext, slidePanelLayout)
        TripPlannerState.setContext(mContext)
        tripPanel!!.updateStartLabel()
    }

    private fun moveCameraToAgency() {
        // Runs at most once per fragment instance, centring on the agency at zoom 13.5.
        if (cameraMoved) return
        cameraMoved = true
        val location = agency.center
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13.5f))
    }

    private fun onMapReady(mapFragment: SupportMapFragment, gMap: GoogleMap) {
        mMap = gMap
        // The map is shared with TripPlannerState, and the location layer is turned on when
        // permissions allow.
        TripPlannerState.attachMap(gMap)
        enableMyLocation()
        mapReady = true
        val view = mapFragment.view
        if (view != null) {
            // The listener waits for a real layout; the check after registering it covers the case
            // where layoutReady was already set.
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val width = view.measuredWidth
                    val height = view.measuredHeight
                    // Zero sizes mean the view is not laid out yet, so the listener stays
                    // registered until both dimensions are positive, then removes itself so it
                    // fires only once.
                    if (width > 0 && height > 0) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        layoutReady = true
                        if (mapReady) moveCameraToAgency()
                    }
                }
            })
        }
        if (layoutReady) moveCameraToAgency()
    }


    fun LinearLayout.addViewsWithinWidth(
        viewsToBeAdded: ArrayList<Pair<View, Int>>,
        maxWidthDp: Int,
        usedWidthDp: Int
    ) {
        // Appends every prepared view in order. A bus-route placeholder gets a freshly inflated
        // name label styled from its TransitStep, inserted only while the running width stays
        // strictly below maxWidthDp. Example: used 180 dp, label 40 dp, max 200 dp gives 220,
        // which is not below 200, so that placeholder keeps only its icon.
        var totalWidth = usedWidthDp

        for (pair in viewsToBeAdded) {
            val view = pair.first
            val indexToCheck = pair.second

            // Remove from current parent (if needed)
            if (view.parent != null) {
                (view.parent as LinearLayout).removeView(view)
            }

            // Special handling for LinearLayout with ID == busRouteContainer
            if (view is LinearLayout && view.id == R.id.busRouteContainer) {
                // A separate bus route layout is inflated only to borrow its name label, which is
                // detached from it before use.
                val modView = inflateBusRouteView() as LinearLayout
                val busRouteName = modView.findViewById<TextView>(R.id.bus_route_name)
                modView.removeView(busRouteName)
                // pair.second is the index into TripPlannerState.modes that the view was built
                // from.
                val trip = TripPlannerState.modes[indexToCheck]
                if (trip is TransitStep) {
                    val lineInfo: HashMap<String, String> =  trip.lineInfo
                    // color and text_color are optional and the layout defaults stay without them;
                    // a missing bus_name leaves the label empty.
                    if (lineInfo.containsKey("color")) {
                        busRouteName.backgroundTintList = ColorStateList.valueOf(Color.parseColor(lineInfo["color"]))
                    }
                    busRouteName.text = lineInfo["bus_name"]
                    if (lineInfo.containsKey("text_color")) {
                        busRouteName.setTextColor(Color.parseColor(lineInfo["text_color"]))
                    }
                }
                // Measured after the text is set, so the width reflects the actual route name.
                val busRouteTextWidth = measureTextWidth(busRouteName)

                if (totalWidth + busRouteTextWidth < maxWidthDp) {
                    view.addView(busRouteName)  // Only add if it fits
                    totalWidth += busRouteTextWidth
                }
            }

            // Appended whether or not its name label fit.
            this.addView(view)
        }
    }

    fun addViewsToLayout(
        view: LinearLayout,
        views: ArrayList<Pair<View, Int>>,
        maxWidthDp: Int,
        usedWidthDp: Int
    )
    {
        // Plain entry point so the extension can be called with an explicit target layout.
        view.addViewsWithinWidth(views, maxWidthDp, usedWidthDp)
    }

    private fun handleDirectionsResponse(result: String) {
        // The top-level parse sits before the try. An empty routes array fails at getJSONObject(0)
        // inside it and takes the no-trip path. Only the first route's first leg is used.
        val routes = JSONObject(result).getJSONArray("routes")
        try{
            val legs = routes.getJSONObject(0).getJSONArray("legs")
            val steps = legs.getJSONObject(0).getJSONArray("steps")
            val stepItems = ArrayList<Step>()
            val count: Int = steps.length()
            // Steps whose travel_mode is neither WALKING nor TRANSIT come back null and are
            // dropped, so stepItems can be shorter than steps.
            for (i in 0 until count) {
                val travelMode: String = steps.getJSONObject(i).getString("travel_mode")
                val step: Step? = parseStep(travelMode, steps, i)
                if (step != null) {
                    stepItems.add(step)
                }
            }
            // Must run before the detail list: it stores stepItems in TripPlannerState.modes,
            // which the width-fitting code reads by index.
            renderTripOverview(legs, stepItems)


            // The arrival estimate becomes the text of the final ArrivalStep.
            val detailItems = buildStepList(stepItems, estimateArrivalTime(legs))

            routeRenderer = RouteRenderer(mContext, detailItems, mMap)

            // Vertical scrolling is turned off on a single-column grid, so the list itself never
            // scrolls.
            val myLayoutManager = object : GridLayoutManager(mContext, 1) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }


            tripPanel?.tripsDetailRecyclerView?.layoutManager = myLayoutManager
            tripPanel?.tripsDetailRecyclerView?.adapter = StepsAdapter(detailItems)
            routeRenderer?.showRoute()

            tripPanel?.updateTimeLabels()

            // The panel grows to the result height with touch enabled.
            tripPanel?.setPanelHeightAndTouch((mContext.resources.getDimension(R.dimen.slide_panel_result_height)).toInt(), true)
            tripPanel?.setSwapVisible(true)
            val state = tripPanel?.tripPlannerPanel?.panelState
            // A panel that is not expanded shows the details section; an expanded one gets the
            // overview container reattached instead.
            if(state != SlidingUpPanelLayout.PanelState.EXPANDED)
            {
                tripPanel?.setDetailsVisible(true)
            }
            else{
                tripPanel?.tripOverviewContainer?.let {
                    tripPanel?.reattachTripsView(
                        it
                    )
                }
            }
            val attributionTextView = tripPanel?.tripPlannerPanel?.findViewById<TextView>(R.id.map_data)
            attributionTextView?.text = routes.getJSONObject(0).getString("copyrights")

            val progressBar = activity?.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.GONE

            tripPanel?.showSectionOverview()
        } catch(e:Exception)
        {
            // Any failure after the routes array is read ends here. The panel shrinks to the error
            // height and dragging is disabled. The overview is hidden but keeps its space
            // (INVISIBLE), and the user is asked to pick another time.
            println("Could not get complete trip with error $e")
            tripPanel?.setPanelHeightAndTouch((mContext.resources.getDimension(R.dimen.slide_panel_error_height)).toInt(), true)
            tripPanel?.tripPlannerPanel?.setTouchEnabled(false)
            tripPanel?.setDetailsVisible(true)
            tripPanel?.sectionOverview?.visibility = View.INVISIBLE
            Toast.makeText(mContext, "No trip available. Select a different time.", Toast.LENGTH_LONG).show()
            val progressBar = activity?.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.GONE
            tripPanel?.updateTimeLabels()
        }

    }

    private fun handleDirectionsError(volleyError: VolleyError) {
        // Volley network or HTTP failures: only the spinner is hidden and a toast is shown,
        // leaving the panel as it was.
        println("Trip Direction error with $volleyError")
        val progressBar = activity?.findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.GONE
        Toast.makeText(mContext, "Could not get directions. Check the connection and try again.", Toast.LENGTH_LONG).show()
    }

    private fun getApiKey() : String {
        val decodedData = Base64.decode("", Base64.DEFAULT)
        return String(decodedData, StandardCharsets.UTF_8)
    }

    fun requestDirections()
    {
        // The old route is removed before the new request, so it is not shown while waiting.
        routeRenderer?.clearRoute()
        // With no origin place the last known device location is used; if that is also null,
        // formatLatLng gives an empty string and origin is sent empty.
        val coordsOrigin = if (TripPlannerState.originPlace == null) {
            val loc = TripPlannerState.lastLocation
            if (loc != null) {
                LatLng(loc.latitude, loc.longitude)
            } else {
                null
            }
        } else {
            TripPlannerState.originPlace?.location
        }
        val origin = formatLatLng(coordsOrigin)
        val destination : String = formatLatLng(TripPlannerState.destinationPlace?.location)
        val timeQueryParameter = TripPlannerState.timeQueryParam
        val routePreferenceParameter = TripPlannerState.routePreferenceParam
        // timeQueryParam follows the key with no separator, so it must bring its own leading &;
        // routePreferenceParam follows "&mode=transit&", so it must not. The result has the shape
        // base + "origin=lat,lng&destination=lat,lng&key=…" + time + "&mode=transit&" +
        // preference.
        val directionsURL = directionsBaseUrl() + "origin=" + origin + "&destination=" + destination +
                "&key=" + getApiKey() + timeQueryParameter + "&mode=transit&" + routePreferenceParameter
        val directionsRequest = DirectionsRequest(directionsURL,
            Response.Listener {
                handleDirectionsResponse(it)
            },
            Response.ErrorListener {
                handleDirectionsError(it)
            })
        // Volley delivers responses on the main thread, so both handlers can touch views directly.
        VolleySingleton.getInstance(mContext).requestQueue.add(directionsRequest)
    }

    private fun createStyledTextView(): TextView {
        // Builds the total-duration label: centred vertically in a RelativeLayout, with its height
        // from textview_size and 23 sp text.
        val relativeLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)

        val textView = TextView(mContext)
        textView.layoutParams = relativeLayoutParams
        textView.layoutParams.height = mContext.resources.getDimension(R.dimen.textview_size).toInt()
        textView.textSize = 23f
        return textView
    }

    fun buildStepList(steps: ArrayList<Step>, endOfTripEstimate: String): ArrayList<Step> {
        // Puts a DepartureStep before the parsed steps and an ArrivalStep after them, and inserts
        // a TRANSFER marker between any two consecutive TransitSteps. Example: [Walk, Transit,
        // Transit, Walk] becomes [Departure, Walk, Transit, TRANSFER, Transit, Walk, Arrival].
        val detailsList = ArrayList<Step>()
        val departureStepName = TripPlannerState.originPlace?.name
        val departureLocationName = TripPlannerState.originPlace?.address
        val departureLatLng = TripPlannerState.originPlace?.location
        // Origin name, address and location must all be non-null; otherwise !! throws
        // NullPointerException, which handleDirectionsResponse catches as a no-trip result.
        val firstStep = DepartureStep("STARTING", departureStepName!!, departureLocationName!!, departureLatLng!!)
        detailsList.add(firstStep)
        for (i in 0 until steps.size) {
            val nextIndex = i + 1
            detailsList.add(steps[i])
            // The last step has no successor, so it gets no transfer check.
            if (i != steps.size - 1) {
                val currentStep = steps[i]
                val nextStep = steps[nextIndex]

                if (currentStep is TransitStep && nextStep is TransitStep) {
                    detailsList.add(Step("TRANSFER"))
                }
            }
        }
        val arrivalStepName = TripPlannerState.destinationPlace?.name
        val arrivalLocationName = TripPlannerState.destinationPlace?.address
        val arrivalLatLng = TripPlannerState.destinationPlace?.location
        // The destination's name, address and location carry the same non-null requirement as the
        // origin's.
        val lastStep = ArrivalStep("DESTINATION", arrivalStepName!!, arrivalLocationName!!, arrivalLatLng!!, endOfTripEstimate)
        detailsList.add(lastStep)

        return detailsList
    }

    fun formatLatLng(latLng: LatLng?): String {
        // A null position gives an empty string. Going through BigDecimal of the Double's text
        // removes scientific notation, e.g. 1.0E-5 becomes 0.000010.
        if (latLng == null) return ""
        return BigDecimal(latLng.latitude.toString()).toPlainString() + "," +
                BigDecimal(latLng.longitude.toString()).toPlainString()
    }

    fun enableMyLocation() {
        // Turns the location layer on only when both fine and coarse permissions are held;
        // otherwise it is left unchanged.
        if (AppUtils.hasPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) && AppUtils.hasPermission(context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mMap.isMyLocationEnabled = true
        }
    }

    fun initFromContext() {
        val mainActivityContext = context
        // Does nothing while the fragment is detached. The cast requires the host to be
        // MainActivity.
        if (mainActivityContext != null) {
            mContext = mainActivityContext
            agency = (mainActivityContext as MainActivity).agency
            initPanel()
        }
    }

    @Throws(JSONException::class)
    fun parseStep(travel_mode: String, steps: JSONArray, i: Int): Step? {
        // Distance, duration, both coordinates and the encoded polyline are read before the mode
        // is checked, so a step missing any of them throws JSONException even if its mode would be
        // skipped.
        val distance = steps.getJSONObject(i).getJSONObject("distance")
        val duration = steps.getJSONObject(i).getJSONObject("duration")
        val endLatLng = LatLng(
            steps.getJSONObject(i).getJSONObject("end_location").getDouble("lat"),
            steps.getJSONObject(i).getJSONObject("end_location").getDouble("lng")
        )
        val startLatLng = LatLng(
            steps.getJSONObject(i).getJSONObject("start_location").getDouble("lat"),
            steps.getJSONObject(i).getJSONObject("start_location").getDouble("lng")
        )
        val polyline = steps.getJSONObject(i).getJSONObject("polyline").getString("points")
        // WALKING keeps its nested sub-steps and TRANSIT keeps transit_details; any other mode
        // returns null.
        return when {
            travel_mode == "WALKING" -> WalkStep(
                steps.getJSONObject(i).getJSONArray("steps"),
                travel_mode,
                polyline, distance, duration, endLatLng, startLatLng
            )
            travel_mode == "TRANSIT" -> TransitStep(
                steps.getJSONObject(i).getJSONObject("transit_details"),
                travel_mode,
                polyline, distance, duration, endLatLng, startLatLng
            )
            else -> null
        }
    }

    fun isSameTimeZoneOffset(originZone: TimeZone, otherZone: TimeZone): Boolean {
        val originCal = Calendar.getInstance(originZone)
        val destinationCal = Calendar.getInstance(otherZone)

        // Compares the UTC offsets of both zones at the current instant, so differently named
        // zones with the same offset right now, DST included, count as equal.
        val originOffset = originZone.getOffset(originCal.timeInMillis)
        val destinationOffset = otherZone.getOffset(destinationCal.timeInMillis)

        return originOffset == destinationOffset
    }

    fun estimateArrivalTime(legs: JSONArray): String {
        try {
            var arrivalTimeString = ""
            val legDuration = legs.getJSONObject(0).getJSONObject("duration")
            // Without arrival_time, the leg duration is added to the chosen or current time. Any
            // exception gives "N/A".
            if (legs.getJSONObject(0).has("arrival_time")) {
                val arrivalTimestamp = legs.getJSONObject(0).getJSONObject("arrival_time").getLong("value")
                val arrivalTimeZone = legs.getJSONObject(0).getJSONObject("arrival_time").getString("time_zone")
                val timeFormatPattern = "h:mm a"
                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat(timeFormatPattern, Locale.US)
                val currentTimeZone: TimeZone = cal.getTimeZone()
                val destinationTimeZone = TimeZone.getTimeZone(arrivalTimeZone)
                val arrivalDate: Date
                if (isSameTimeZoneOffset(currentTimeZone, destinationTimeZone)) {
                    // Seconds times 1000 gives the milliseconds Date expects.
                    arrivalDate = Date(arrivalTimestamp * 1000)
                } else {
                    // Appending (z) prints the zone's short name, and switching the formatter to
                    // the destination zone shows the time as local there, e.g. "5:40 PM (CST)".
                    sdf.applyPattern(String.format("$timeFormatPattern (z)"))
                    sdf.timeZone = TimeZone.getTimeZone(arrivalTimeZone)
                    arrivalDate = Date(arrivalTimestamp * 1000)
                }

                // This formatter uses the device zone for both dates, so the weekday check is
                // against the device's calendar; a different day appends it, e.g. "12:15 AM
                // (Sat)".
                val simpleDateFormatDayOfWeek = SimpleDateFormat("(EEE)", Locale.US)
                val arrivalDayOfWeek = simpleDateFormatDayOfWeek.format(arrivalDate)
                val currentDayOfWeek = simpleDateFormatDayOfWeek.format(cal.time)

                arrivalTimeString = if (currentDayOfWeek != arrivalDayOfWeek) {
                    String.format(sdf.format(arrivalDate) + " " + arrivalDayOfWeek)
                } else {
                    sdf.format(arrivalDate)
                }
            } else {
                val legDurationInSeconds = legDuration.getLong("value")
                arrivalTimeString = formatArrivalTime(legDurationInSeconds)
            }
            return arrivalTimeString
        }
        catch (e:Exception)
        {
            println("Exception in estimatedArrivalTime with error: $e")
            return "N/A"
        }
    }


    fun formatArrivalTime(travelTimeInSeconds: Long): String {
        val calendar = Calendar.getInstance()
        val (savedHour, savedMinute) = TripPlannerState.savedTime
        var currentTimeMillis = calendar.timeInMillis
        if(savedHour != -1 && savedMinute != -1)
        {
            // Only hour and minute are replaced, so a picked time earlier than now still refers to
            // today rather than tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, savedHour)
            calendar.set(Calendar.MINUTE, savedMinute)
            currentTimeMillis = calendar.timeInMillis
        }
        val dateFormat: DateFormat = SimpleDateFormat("h:mm a", Locale.US)

        // A saved time of (-1, -1) means none was picked, so "now" is used. Otherwise today's date
        // gets the saved hour and minute, with seconds kept from now. Example: saved 8:30, 1500 s
        // of travel gives "8:55 AM".
        val arrivalTimeSeconds = currentTimeMillis / 1000 + travelTimeInSeconds // Arrival time in seconds
        return dateFormat.format(Date(arrivalTimeSeconds * 1000))
    }

    /**
     * Intrinsic drawable width converted to dp; the ImageView must have a drawable.
     */
    private fun measureIconWidth(view: ImageView): Int =
        pxToDp(view.drawable.intrinsicWidth.toFloat(), mContext).toInt()


    private fun measureTextWidth(view: TextView): Int {
        val bounds = Rect()
        // Measures the pixel bounds of the text with the view's own paint rather than its laid-out
        // width, so padding is not included.
        view.paint.getTextBounds(
            view.text.toString(),
            0,
            view.text.length,
            bounds
        )
        return pxToDp(bounds.width().toFloat(), mContext).toInt()
    }



    /**
     * Each inflater builds a fresh view with no parent, ready to be added anywhere.
     */
    fun inflateMoreView(): View =
        layoutInflater.inflate(R.layout.trip_overview_more_container, null) as LinearLayout

    fun inflateNextArrowView(): View =
        layoutInflater.inflate(R.layout.trip_overview_next_arrow_container, null) as LinearLayout

    fun inflateWalkingView(): View =
        layoutInflater.inflate(R.layout.trip_overview_walking_container, null) as LinearLayout

    fun inflateBusRouteView(): View =
        layoutInflater.inflate(R.layout.trip_overview_bus_route_container, null) as LinearLayout

    fun inflateOverviewView(): View =
        layoutInflater.inflate(R.layout.trip_overview_container, null) as LinearLayout


    fun buildStepViews(totalWidthDp: Int): Pair<ArrayList<Pair<View, Int>>, Int> {
        // Keeps a running dp total of icon and text widths. A step whose total is not below
        // totalWidthDp is replaced by a 'more' view. The total keeps growing after that, so every
        // later step also becomes 'more'. Returns each view paired with its step index, plus the
        // width used, which addViewsWithinWidth continues from.
        val trips = TripPlannerState.modes
        val viewsToAdd = ArrayList<Pair<View, Int>>()
        var usedWidthDp = 0

        for (index in 0 until trips.size) {
            val trip = trips[index]
            if (trip is WalkStep) {
                val walkingView = inflateWalkingView()
                usedWidthDp += measureIconWidth(walkingView.findViewById<ImageView>(R.id.walkingIcon))

                // Seconds are rounded to whole minutes with half-to-even rounding: 90 s gives 1.5,
                // which rounds to 2; 150 s gives 2.5, which also rounds to 2.
                val walkingDuration =
                    round(trips[index].duration!!.getLong("value") / 60.0).toInt()
                walkingView.findViewById<TextView>(R.id.walkingCount).text =
                    walkingDuration.toString()

                usedWidthDp += measureTextWidth(walkingView.findViewById<TextView>(R.id.walkingCount))

                // The width is counted whether the walking view or the 'more' view is queued.
                if (usedWidthDp < totalWidthDp) {
                    viewsToAdd.add(Pair(walkingView, index))
                } else {
                    viewsToAdd.add(Pair(inflateMoreView(), index))
                }
            } else if (trip is TransitStep) {
                // The name label is stripped so only the icon counts here; addViewsWithinWidth may
                // add a name back if space remains.
                val modView = (inflateBusRouteView() as LinearLayout).apply {
                    removeView(findViewById<TextView>(R.id.bus_route_name))
                }
                val iconView = modView.findViewById<ImageView>(R.id.left_bus_icon)
                usedWidthDp += measureIconWidth(iconView)

                if (usedWidthDp < totalWidthDp) {
                    viewsToAdd.add(Pair(modView, index))
                } else {
                    viewsToAdd.add(Pair(inflateMoreView(), index))
                }
            }

            // No arrow follows the last step.
            if (index != trips.size - 1) {
                val arrowView = inflateNextArrowView()
                val arrowIcon = arrowView.findViewById<ImageView>(R.id.nextRouteArrow)
                // The arrow's width is counted even when the arrow is not queued.
                usedWidthDp += measureIconWidth(arrowIcon)

                if (usedWidthDp < totalWidthDp) {
                    viewsToAdd.add(Pair(arrowView, index))
                } else if (viewsToAdd.size > 3) {
                    // If the arrow can't fit, and we have more than 3 items, remove one item
                    viewsToAdd.removeAt(viewsToAdd.size - 1)
                }
            }
        }

        return Pair(viewsToAdd, usedWidthDp)
    }



    @Throws(JSONException::class)
    fun renderTripOverview(legs: JSONArray, modes: ArrayList<Step>) {
        // Stored first because buildStepViews and addViewsWithinWidth read the steps from
        // TripPlannerState.
        TripPlannerState.modes = modes
        val resultsContainer = inflateOverviewView() as LinearLayout
        val totalDurationContainer = slidePanelLayout.findViewById<RelativeLayout>(R.id.total_trip_duration_container)
        val tripOverViewRelativeContainer = slidePanelLayout.findViewById<RelativeLayout>(R.id.tripOverViewRelativeContainer)
        val defaultSelectedTripWidth = tripOverViewRelativeContainer.width
        tripPanel?.setOverviewWidth(defaultSelectedTripWidth)
        val totalDurationContainerWidth = totalDurationContainer.width
        val stringBuilder = java.lang.StringBuilder()
        val estimatedArrival = estimateArrivalTime(legs)
        // The estimated_arrival string serves as the format pattern and receives the arrival time
        // as its argument, followed by a middle dot.
        stringBuilder.append(mContext.resources.getString(R.string.estimated_arrival)).append(" \u00b7 ")
        val estimatedArrivalString = String.format(stringBuilder.toString(), estimatedArrival)
        tripPanel?.estimatedArrival?.text = estimatedArrivalString
        // Cleared first so repeated searches do not stack duration labels.
        totalDurationContainer.removeAllViews()
        val firstJSON = legs.getJSONObject(0)
        val estimatedDuration = firstJSON.getJSONObject("duration").getString("text")
        val totalTripDurationTextView = createStyledTextView()
        totalTripDurationTextView.typeface = Typeface.DEFAULT_BOLD
        totalTripDurationTextView.setTextColor(Color.parseColor("#121212"))
        totalTripDurationTextView.text = estimatedDuration

        tripPanel?.estimatedDuration?.text = estimatedDuration
        val totalTripDurationTextViewWidth: Int = measureTextWidth(totalTripDurationTextView)


        totalDurationContainer.addView(totalTripDurationTextView)


        val sectionOverview = slidePanelLayout.findViewById<RelativeLayout>(R.id.section_overview)
        val sectionOverviewWidth = sectionOverview.measuredWidth
        val sectionOverviewWidthDp = pxToDp(sectionOverviewWidth.toFloat(), mContext)
        // The section must already be measured; a width of 0 makes the step budget negative, so
        // every step becomes a 'more' view.
        val totalWidthDp = sectionOverviewWidthDp.toInt()
        val moreIcon = inflateMoreView().findViewById<ImageView>(R.id.moreIcon)
        val moreIconWidth = measureIconWidth(moreIcon)
        val sidePadding = mContext.resources.getDimension(R.dimen.trip_overview_sides).toInt()

        val contentWidth = totalWidthDp - (sidePadding * 2)
        // Step budget is content minus the duration text and one 'more' icon. Example: section
        // 360, padding 16, duration 60, icon 24 gives content 328 and a step budget of 244.
        val maxStepWidth = contentWidth - totalTripDurationTextViewWidth - moreIconWidth

        tripPanel?.setOverviewWidth(contentWidth - moreIconWidth)
        val stepResult = buildStepViews(maxStepWidth)
        addViewsToLayout(resultsContainer, stepResult.first, maxStepWidth, stepResult.second)

        // The old overview is replaced, and the new container is also kept in TripPlannerState.
        tripOverViewRelativeContainer.removeAllViews()
        tripOverViewRelativeContainer.addView(resultsContainer)
        TripPlannerState.resultsContainer = resultsContainer
    }

    @SuppressLint("NewApi")
    override fun onResume() {
        // Logs the screen, updates labels for whichever endpoint flags are set, then requests
        // directions if both endpoints exist.
        super.onResume()
        FirebaseAnalytics.getInstance(context!!).setCurrentScreen(getActivity()!!, TripPlannerFragment::class.java.simpleName, TripPlannerFragment::class.java.simpleName)
        val locationResolved = TripPlannerState.isLocationResolved
        // isLocationResolved is reset after use, so the start label is refreshed once per
        // resolution.
        if(locationResolved && getStartPlace() != null) {
            setEndpointText(TripEndpoint.START, getStartPlace()?.name)
            tripPanel?.refreshStartIndicator()
            TripPlannerState.isLocationResolved = false
        }
        val isRouteDirty = TripPlannerState.isRouteDirty
        if(isRouteDirty && getEndPlace() != null) {
            setEndpointText(TripEndpoint.END, getEndPlace()?.name)
            tripPanel?.destinationIcon?.setColorFilter(Color.parseColor("#005eac"))
            TripPlannerState.isLocationResolved = false
        }
        if (getStartPlace() != null && getEndPlace() != null) {
            val progressBar = activity?.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
            tripPanel?.refreshStartIndicator()
            requestDirections()
        }
        else if(!TripPlannerState.isLocationResolved && TripPlannerState.isRouteDirty && getEndPlace() != null)
        {
            TripPlannerState.reverseGeocodeCurrentLocation(mContext)
            if(TripPlannerState.isLocationResolved)
            {
                val progressBar = activity?.findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.VISIBLE
                tripPanel?.refreshStartIndicator()
                requestDirections()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_trip_planner, container, false)
        // Bound before the listener is notified, so anything the listener triggers can already use
        // it.
        slidePanelLayout = view.findViewById(R.id.sliding_trip_planner_layout)

        fragmentListener?.onFragmentCreated(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires tripPlannerContainer to hold a SupportMapFragment.
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.tripPlannerContainer) as SupportMapFragment

        mapFragment.getMapAsync { googleMap ->
            onMapReady(mapFragment, googleMap)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be an Activity that also implements FragmentCreatedListener; otherwise
        // attaching fails with a ClassCastException.
        activity = context as Activity

        try {
            fragmentListener = context as FragmentCreatedListener
        } catch (e: ClassCastException)
        {
            // Rethrown with the context in the message to show which host failed the cast.
            throw ClassCastException("$context could not cast to FragmentCreatedListener")
        }
    }


}
