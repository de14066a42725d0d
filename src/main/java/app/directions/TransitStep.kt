/*
 * Reads one transit ride from a JSON object (line, stops, headsign, stop count, and departure and
 * arrival times in epoch seconds) and formats those times for display. The boolean parameters
 * choose departure (true) or arrival (false) data, and that data's time_zone id drives
 * hasSameOffset. formatTime and formatLeaveTime switch to the stop's zone only when its current
 * offset differs from the device's. The getters read the JSON on every call, so a missing key
 * throws JSONException where it is read.
 */
package app.directions

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Transit step: line, stops and departure and arrival times of one ride.
 */
class TransitStep(
    private val transitDetail: JSONObject,
    travelMode: String,
    points: String,
    distance: JSONObject,
    duration: JSONObject,
    endLocation: LatLng,
    startLocation: LatLng
) : Step(travelMode, points, distance, duration, endLocation, startLocation) {
    /**
     * Converts the API's epoch seconds to the milliseconds that Date expects.
     */
    private val millisPerSecond = 1000L

    /**
     * Both offsets are taken at the current instant rather than at the ride's time; e.g. a stop at
     * UTC-6 and a device at UTC-5 give false.
     */
    fun hasSameOffset(checkDepartTime: Boolean): Boolean {
        // Compare timezone offset at stop to default timezone's offest
        val busStopTimeZone = TimeZone.getTimeZone(getTimeZoneId(checkDepartTime))
        val busOffset: Int = busStopTimeZone.getOffset(
            Calendar.getInstance(busStopTimeZone).timeInMillis
        )
        val systemDefaultTimeZone: Calendar = Calendar.getInstance()
        val tzOffset: Int = systemDefaultTimeZone.timeZone
            .getOffset(systemDefaultTimeZone.timeInMillis)
        return tzOffset == busOffset
    }

    fun getTimeZoneId(checkDepartTime: Boolean): String {
        if (checkDepartTime) {
            return transitDetail.getJSONObject("departure_time").getString("time_zone")
        } else {
            return transitDetail.getJSONObject("arrival_time").getString("time_zone")
        }
    }

    /**
     * Takes milliseconds since the epoch, so callers multiply the API's seconds by millisPerSecond
     * first.
     */
    fun formatTime(timestamp: Long, checkDepartTime: Boolean): String {
        val date = Date(timestamp)
        val formatter = SimpleDateFormat("h:mm a", Locale.US)

        // When offsets differ, the time is shown in the stop's zone with its name, e.g. "5:40
        // PM (CST)". Otherwise it uses the device zone without a name.
        if (!hasSameOffset(checkDepartTime)) {
            val apiTzFormatter = SimpleDateFormat("h:mm a (z)", Locale.US)
            apiTzFormatter.timeZone =
                TimeZone.getTimeZone(getTimeZoneId(checkDepartTime))
            return apiTzFormatter.format(date)
        }

        return formatter.format(date)
    }

    /**
     * tripDuration is in seconds; e.g. a departure of 1,000,000 s and a 300 s walk give a leave
     * instant of 999,700,000 ms. When offsets differ, the passed formatter's zone is changed in
     * place.
     */
    fun formatLeaveTime(tripDuration: Long, formatter: SimpleDateFormat): String {
        val leaveEpochTime: Long = (departureTime - tripDuration) * millisPerSecond
        val leaveBy = Date(leaveEpochTime)

        if (!hasSameOffset(true)) {
            // Bus stop time zone is different from default time zone, set to different timezone
            formatter.timeZone =
                TimeZone.getTimeZone(getTimeZoneId(true))
        }

        return formatter.format(leaveBy)
    }

    fun getDepartureStopName(): String {
        return transitDetail.getJSONObject("departure_stop").getString("name")
    }

    /**
     * Prefers the line's short_name and falls back to its name; a missing line object throws
     * either way.
     */
    val lineName: String
        get() = if (transitDetail.getJSONObject("line").has("short_name"))
            transitDetail.getJSONObject("line").getString("short_name") else
            transitDetail.getJSONObject("line").getString("name")

    /**
     * Returns null instead of throwing when the line has no color key.
     */
    fun getLineColor(): String? {
        var color: String? = null
        if (transitDetail.getJSONObject("line").has("color")) color =
            transitDetail.getJSONObject("line").getString("color")
        return color
    }

    fun getTextColor(): String? {
        var textColor: String? = null
        if (transitDetail.getJSONObject("line").has("text_color")) textColor =
            transitDetail.getJSONObject("line").getString("text_color")
        return textColor
    }

    val departureTime: Long
        get() = transitDetail.getJSONObject("departure_time").getLong("value")

    /**
     * Builds a fresh map on each read. The color keys are left out when absent or empty, while
     * bus_name is always set.
     */
    val lineInfo: HashMap<String, String>
        get() {
            val info = HashMap<String, String>()
            val color = getLineColor()
            val busName = lineName
            val textColor = getTextColor()

            if (!textColor.isNullOrEmpty())
                info["text_color"] = textColor
            if (!color.isNullOrEmpty())
                info["color"] = color

            info["bus_name"] = busName

            return info
        }

    val departureTimeText: String
        get() {
            return formatTime(departureTime * millisPerSecond, true)
        }

    fun getArrivalStopName(): String {
        return transitDetail.getJSONObject("arrival_stop").getString("name")
    }

    val arrivalTime: Long
        get() = transitDetail.getJSONObject("arrival_time").getLong("value")

    val arrivalTimeText: String
        get() {
            return formatTime(arrivalTime * millisPerSecond, false)
        }

    /**
     * Returned as the raw JSON string, not parsed as a number.
     */
    val numStops: String
        get() = transitDetail.getString("num_stops")

    val headsign: String
        get() = transitDetail.getString("headsign")
}
