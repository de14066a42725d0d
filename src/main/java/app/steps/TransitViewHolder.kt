/*
 * Fills a transit step row from a TransitStep with line badge colors, departure and arrival stops
 * and times, headsign, stop count and a countdown to departure. bind stores the step first because
 * bindColors and formatCountdown read it from the field. The countdown comes from the device clock
 * and stays fixed until the row is bound again.
 */
package app.steps

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.directions.TransitStep
import app.transit.ViewIds
import com.rensatix.android.umn_transit.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

class TransitViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private var view: View = v
    private var transit: TransitStep? = null

    fun bind(transit: TransitStep) {
        this.transit = transit

        val departureStopTextView = view.findViewById<TextView>(ViewIds.departureStopName)
        val headsignTextView = view.findViewById<TextView>(ViewIds.headsign)

        departureStopTextView.text = this.transit?.getDepartureStopName()
        headsignTextView.text = this.transit?.headsign

        bindColors()

        this.transit?.departureTime?.let { seconds ->
            val countdown = formatCountdown(seconds)
            // A leading minus marks a past departure, so "-5 min" shows as "5 min ago" under the
            // departed label. A departure less than a minute ago gives "0 min" and counts as
            // upcoming.
            if (countdown[0] == '-') {
                view.findViewById<TextView>(ViewIds.departureLabel)
                    .text = view.resources.getString(R.string.scheduled_departed_place_holder)
                val timeAgo = countdown.removePrefix("-")
                view.findViewById<TextView>(ViewIds.countdown)
                    .text = String.format("$timeAgo ago")
            } else {
                view.findViewById<TextView>(ViewIds.departureLabel)
                    .text = view.resources.getString(R.string.departs_in)
                view.findViewById<TextView>(ViewIds.countdown).text = countdown
            }
        }
        view.findViewById<TextView>(ViewIds.departureTime)
            .text = this.transit?.departureTimeText
        view.findViewById<TextView>(ViewIds.arrivalTime)
            .text = this.transit?.arrivalTimeText

        // numStops must be non-null here, or the !! throws; the count picks the plural form and
        // fills it in.
        val stopCount = this.transit?.numStops!!.toInt()
        val numStops = view.context.resources.getQuantityString(
            R.plurals.ride_number,
            stopCount,
            stopCount
        )
        view.findViewById<TextView>(ViewIds.stopCount).text = numStops

        view.findViewById<TextView>(ViewIds.arrivalStopName)
            .text = this.transit?.getArrivalStopName()
    }

    fun formatCountdown(departureSeconds: Long) : String {
        val now = Calendar.getInstance()
        now.timeZone = TimeZone.getTimeZone(this.transit?.getTimeZoneId(true))

        // timeInMillis counts from the epoch whatever zone is set, so departureSeconds must be
        // epoch seconds.
        var delta = departureSeconds - (now.timeInMillis / 1000)
        val secondsPerHour = (60 * 60).toLong()
        val secondsPerMinute = 60

        // Long division truncates toward zero, so hrs and minutes share delta's sign: 5400 gives 1
        // and 30, and -3700 gives -1 and -1.
        val hrs = delta / secondsPerHour
        val minutes = (delta % secondsPerHour) / secondsPerMinute

        if (hrs == 0L) {
            return "${minutes} min"
        }

        // Only hrs keeps its sign, so -3700 renders as "-1h : 1min".
        return "${hrs}h : ${abs(minutes)}min"
    }

    fun bindColors() {
        val textColor = this.transit?.getTextColor()
        val lineColor = this.transit?.getLineColor()

        val lineNameTextView = view.findViewById<TextView>(ViewIds.lineName)
        lineNameTextView.text = this.transit?.lineName

        // set bg and text colors
        if (lineColor != null) {
            // Color.parseColor throws IllegalArgumentException on strings it can't read, such as
            // hex without a leading '#'. The same tint goes on both the badge and the color bar.
            lineNameTextView.backgroundTintList = ColorStateList.valueOf(Color.parseColor(lineColor))
            view.findViewById<TextView>(ViewIds.lineColorBar)
                .backgroundTintList = ColorStateList.valueOf(Color.parseColor(lineColor))
        }

        if (textColor !=null) {
            lineNameTextView.setTextColor(Color.parseColor(textColor))
        }
    }
}
