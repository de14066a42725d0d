/*
 * Fills a step row for the final arrival stop. It sets the location icon and writes the
 * ArrivalStep's name, address and detail. It then hides the alternate-mode notice, the alternate
 * modes and the chevron. Every view is looked up through ViewIds on each bind.
 */
package app.steps

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.directions.ArrivalStep
import app.transit.ViewIds
import com.rensatix.android.umn_transit.R

class DestinationViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private var view: View = v
    private var destination: ArrivalStep? = null

    fun bind(destination: ArrivalStep) {
        // The stored step is read back through safe calls, and a null name, address or detail
        // leaves that TextView empty.
        this.destination = destination

        // Set stop icon
        view.findViewById<ImageView>(ViewIds.stopIcon).setBackgroundResource(R.drawable.ic_location)

        val stopNameView = view.findViewById<TextView>(ViewIds.stopName)
        val stopAddressView = view.findViewById<TextView>(ViewIds.stopAddress)

        stopNameView.text = this.destination?.name
        stopAddressView.text = this.destination?.address

        // Detail
        view.findViewById<TextView>(ViewIds.stopDetail).text = this.destination?.detail

        // Hide notice of alternate mode
        view.findViewById<ImageView>(ViewIds.alternateModeNotice).visibility = View.GONE

        // hide alternate modes
        view.findViewById<ImageView>(ViewIds.alternateModes).visibility = View.GONE

        // hide chevron
        view.findViewById<ImageView>(ViewIds.chevron).visibility = View.GONE
    }

}
