/*
 * Binds one search-result row from a PlaceInfo: its name, its address, an optional distance in
 * miles taken from the rating field, and a recent-search icon in recent mode.
 */
package app.steps

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.directions.PlaceInfo
import app.transit.ViewIds
import com.rensatix.android.umn_transit.R

class SuggestedPlaceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private var view: View = v
    private var place: PlaceInfo? = null

    companion object {
        private const val TAG = "PLACE"
    }

    fun bind(suggestedPlace: PlaceInfo, recent: Boolean) {
        this.place = suggestedPlace

        view.findViewById<TextView>(ViewIds.resultName).text = place?.name
        view.findViewById<TextView>(ViewIds.resultAddress).text = place?.address

        // A null rating hides the distance with INVISIBLE rather than GONE, so the row keeps its
        // layout space.
        if (suggestedPlace.rating != null) {
            val distance = formatDistance(suggestedPlace.rating!!)
            view.findViewById<TextView>(ViewIds.resultDistance).text = distance
            view.findViewById<TextView>(ViewIds.resultDistance).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(ViewIds.resultDistance).visibility = View.INVISIBLE
        }

        // Non-recent rows leave the icon untouched.
        if (recent) {
            view.findViewById<ImageView>(ViewIds.resultIcon)
                .setImageResource(R.drawable.ic_recently_searched)
        }
    }

    /**
     * Converts at 0.000621371 miles per meter. For example, 3000 meters is 1.86 miles, which
     * "%.0f" prints as "2 mi"; under a mile two decimals are kept, so 760 meters is "0.47 mi".
     */
    fun formatDistance(meters: Int) : String {
        val miles = meters * 0.000621371
        var formattedDistance = ""
        // The one-mile cutoff applies to the unrounded value: 1609 meters is 0.9998 miles and
        // prints "1.00 mi", while 1610 meters is 1.0004 miles and prints "1 mi".
        if (miles < 1) {
            formattedDistance = "%.2f mi".format(miles)
        } else {
            formattedDistance = "%.0f mi".format(miles)
        }
        return formattedDistance
    }
}
