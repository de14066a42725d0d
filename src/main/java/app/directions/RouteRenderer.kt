/*
 * Draws a list of route steps on a GoogleMap as coloured polylines plus clustered step markers,
 * then moves the camera to fit them. showRoute decodes each step's encoded points, queues each
 * line with its step class, adds a marker item for each step, then draws the queued lines and
 * builds the camera bounds. The framed flag pairs the two public methods: showRoute does nothing
 * again until clearRoute resets it, and clearRoute does nothing unless a route was framed. The
 * cluster manager and renderer are created on first use and then reused.
 */
package app.directions

import android.content.Context
import android.graphics.Color
import app.map.ClusterItemRenderer
import app.map.QuadTreeClusterAlgorithm
import com.rensatix.android.umn_transit.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.clustering.ClusterManager
import java.util.ArrayList
import java.util.LinkedList

class RouteRenderer(private val context: Context, private val steps: ArrayList<Step>, private val map: GoogleMap) {
    private var framed = false
    /**
     * Cleared by clearRoute so the next showRoute collects bounds from the newly drawn points.
     */
    private var bounds: LatLngBounds? = null
    private var clusterManager: ClusterManager<StepClusterItem>? = null
    private var clusterRenderer: ClusterItemRenderer? = null
    /**
     * Holds the added marker items so clearRoute can remove exactly these from the cluster
     * manager.
     */
    private var items = ArrayList<StepClusterItem>()

    private val dashLength = 20
    private val gapLength  = 20

    private val dotPattern: PatternItem = Dot()
    private val dashPattern: PatternItem = Dash(dashLength.toFloat())
    private val gapPattern: PatternItem = Gap(gapLength.toFloat())
    /**
     * Walking lines alternate a 20 pixel gap and a 20 pixel dash.
     */
    private val walkPattern = listOf(gapPattern, dashPattern)

    /**
     * Holds the lines added to the map so clearRoute can remove them.
     */
    private var polylines = ArrayList<Polyline>()

    fun showRoute() {
        if (framed) return
        // Created only once, so later showRoute calls reuse the same manager and the same
        // renderer.
        if (clusterManager == null) clusterManager = ClusterManager<StepClusterItem>(context, map)
        if (clusterRenderer == null) {
            clusterRenderer = ClusterItemRenderer(context, map, clusterManager!!)
            clusterManager!!.algorithm = QuadTreeClusterAlgorithm<StepClusterItem>()
            clusterManager!!.renderer = clusterRenderer
        }

        val boundsBuilder  = LatLngBounds.builder()
        val polylineQueue  = ArrayList<Pair<List<LatLng>, Class<*>>>()
        val transitSteps   = LinkedList<Step>()

        steps.forEach {
            // Skips only this step; the loop continues with the next one.
            if (it.travelMode == "TRANSFER") return@forEach //transfer steps are not plotted

            val points = PolyUtil.decode(it.points)
            if (points.isNotEmpty()) {
                // Steps with no decoded points get no line, but they can still get a marker.
                polylineQueue.add(Pair(points, it.javaClass))
            }
            // Relies on travelMode matching the step's class, since each branch casts to that
            // class.
            val name = when(it.travelMode) {
                   "STARTING" -> (it as DepartureStep).name
                "DESTINATION" -> (it as ArrivalStep).name
                    "WALKING" -> "Walk to next stop"
                         else -> (it as TransitStep).getArrivalStopName()
            }
            val address = when(it) {
                is DepartureStep -> it.address
                  is ArrivalStep -> it.address
                            else -> ""
            }

            // Arrival markers sit at the end location and all other markers at the start location;
            // a null location adds no marker.
            if (it is ArrivalStep) {
                val ll = it.endLocation
                if (ll != null) {
                    val citem = StepClusterItem(ll, name, address, R.drawable.ic_destination_marker, it)
                    clusterManager!!.addItem(citem)
                    items.add(citem)
                }
            } else {
                val ll = it.startLocation
                if (ll != null) {
                    val citem = StepClusterItem(ll, name, address, R.drawable.ic_marker, it)
                    clusterManager!!.addItem(citem)
                    items.add(citem)
                }
            }
            if (it is TransitStep && points.isNotEmpty()) {
                // Transit steps with a line are queued in route order and taken in that same
                // order when transit lines are coloured.
                transitSteps.add(it)
            }
        }
        polylineQueue.forEach { pair ->
            val points = pair.first
            val type   = pair.second
            val polyOptions = PolylineOptions()
            polyOptions.addAll(points)
            var color = Color.BLACK
            // Matches the exact class; a walking line is black and dashed.
            if (type == WalkStep::class.java) {
                color = Color.BLACK
                polyOptions.color(color)
                polyOptions.pattern(walkPattern)
            } else if (type == TransitStep::class.java) {
                if (transitSteps.isNotEmpty()) {
                    // Pairs lines with steps by order. For example, the second TransitStep line
                    // queued takes the second TransitStep queued.
                    val transitStep = transitSteps.remove() as TransitStep
                    val colorStr: String? = transitStep.getLineColor()
                    // Takes a colour string such as "#FF0000"; a null or empty string keeps black.
                    if (colorStr != null && colorStr.isNotEmpty()) color = Color.parseColor(colorStr)
                    polyOptions.color(color)
                }
            }
            polylines.add(map.addPolyline(polyOptions))
            if (bounds == null) for (point in points) boundsBuilder.include(point)
        }

        // LatLngBounds.Builder.build throws if no point was included, for example when no step has
        // line points.
        if (bounds == null) bounds = boundsBuilder.build()
        bounds?.let {
            val padding = 200
            // Keeps a 200 pixel margin around the route.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(it, padding))
            // Draws the markers added above; framed is set only after this point.
            clusterManager!!.cluster()
            framed = true
        }
    }

    fun clearRoute() {
        if (!framed) return
        polylines.forEach { polyline -> polyline.remove() }
        polylines.clear()
        items.forEach { item -> clusterManager?.removeItem(item) }
        items.clear()
        // Re-clusters so the removed markers disappear from the map.
        clusterManager?.cluster()
        bounds = null
        framed = false
    }
}
