/*
 * Fills a step row for the departure point. It sets an empty-circle icon, the stop's name and
 * address, and a leave-by line. It then hides the alternate-mode notice and the timeline.
 */
package app.steps

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.directions.DepartureStep
import app.directions.Step
import app.transit.ViewIds
import com.rensatix.android.umn_transit.R

class StartStepViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private var view: View = v
    private var step: DepartureStep? = null

    fun bind(start: DepartureStep, next: Step, afterNext: Step){
        this.step = start

        // Set stop icon
        view.findViewById<ImageView>(ViewIds.stopIcon).setBackgroundResource(R.drawable.ic_empty_circle)

        val stopNameView = view.findViewById<TextView>(ViewIds.stopName)
        val stopAddressView = view.findViewById<TextView>(ViewIds.stopAddress)

        stopNameView.text = this.step?.name
        stopAddressView.text = this.step?.address

        // Leave by time
        val formattedEndTime = start.formatLeaveBy(next, afterNext)
        view.findViewById<TextView>(ViewIds.stopDetail).text = formattedEndTime

        // Hide notice of alternate mode
        view.findViewById<ImageView>(ViewIds.alternateModeNotice).visibility = View.GONE

        // Hide timeline section
        view.findViewById<ImageView>(ViewIds.timeline).visibility = View.GONE
    }
}
