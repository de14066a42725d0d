package app.directions

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * One step of a route from one location to another.
 */
open class Step(
    val travelMode: String,
    val points: String,
    val distance: JSONObject?,
    val duration: JSONObject?,
    val endLocation: LatLng?,
    val startLocation: LatLng?
) {
    /**
     * Empty travel mode, with no geometry, distance or timing.
     */
    constructor() : this("", "", null, null, null, null)

    constructor(travelMode: String) : this(travelMode, "", null, null, null, null)

    /**
     * Builds the leave-by text from a transit step's departure time,
     * the walking duration and the stop's time zone.
     *
     * @return string representation of the leave time
     */
    fun formatLeaveBy(previousStep: Step, nextStep: Step): String {
        val now = Calendar.getInstance()
        var timePattern = "h:mm a"
        var timePrefix = ""

        val calendarFull = SimpleDateFormat("h:mm a MM/dd/yyyy", Locale.US)
        val formatter = SimpleDateFormat("h:mm a", Locale.US)

        // Start with the device's default timezone
        var departBusStopTz = now.timeZone

        // Walking into a ride: the leave time is that ride's departure minus this walk, in the
        // departure stop's zone.
        if (previousStep is WalkStep && nextStep is TransitStep) {
            // Walking to the next bus, use its departure time
            val walkingTimeSec: Long? = previousStep.duration?.getLong("value")
            val rightOffset = nextStep.hasSameOffset(true)
            departBusStopTz =
                TimeZone.getTimeZone(nextStep.getTimeZoneId(true))
            if (walkingTimeSec != null) {
                timePrefix = nextStep.formatLeaveTime(walkingTimeSec, calendarFull)
            }

            // Show the zone when the stop's offset differs from the device's
            timePattern += if (!rightOffset) {
                String.format(" %s", "(z)")
            } else
                ""
        } else if (previousStep is TransitStep) {
            // Previous step is transit, use its departure time
            val walkingTimeSec: Long? = previousStep.duration?.getLong("value")
            val rightOffset = previousStep.hasSameOffset(true)
            departBusStopTz =
                TimeZone.getTimeZone(previousStep.getTimeZoneId(true))
            if (walkingTimeSec != null) {
                timePrefix = previousStep.formatLeaveTime(walkingTimeSec, calendarFull)
            }

            // Show the zone when the stop's offset differs from the device's
            timePattern += if (!rightOffset) {
                String.format(" %s", "(z)")
            } else
                ""
        } else {
            // Neither case applies, so the leave time is now.
            timePrefix = calendarFull.format(now.time)
        }

        // formatLeaveTime may have set calendarFull to the stop's zone. Parsing with that same
        // formatter keeps the round trip consistent, to the minute.
        val departTime = calendarFull.parse(timePrefix)
        val departCalendar = Calendar.getInstance()
        departCalendar.time = departTime

        // Add the day of week when leaving on another day than today
        if (now.get(Calendar.DAY_OF_WEEK) != departCalendar.get(Calendar.DAY_OF_WEEK)) {
            timePattern += String.format("%s", " (EEE)")
        }

        // The pattern can grow to "h:mm a (z) (EEE)", giving text such as "5:40 PM (CST) (Tue)".
        formatter.applyPattern(timePattern)
        formatter.timeZone = departBusStopTz
        val leaveBy = formatter.format(departTime)

        return String.format("Leave by %s", leaveBy)
    }
}
