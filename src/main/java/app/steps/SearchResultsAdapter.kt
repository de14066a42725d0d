/*
 * RecyclerView adapter for a list of PlaceInfo search results, with one search_result_row per
 * entry bound by SuggestedPlaceViewHolder. A single recentMode flag, fixed at construction,
 * decides both the row icon and which of the two registered click listeners hears a tap. Listeners
 * are set after construction and are read when a row is clicked, not when it is bound.
 */
package app.steps

import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.directions.PlaceInfo
import extensions.inflate
import com.rensatix.android.umn_transit.R

class SearchResultsAdapter(
    suggestedPlaces: ArrayList<PlaceInfo>,
    recentMode: Boolean
) : RecyclerView.Adapter<SuggestedPlaceViewHolder>() {
    private var places = suggestedPlaces
    private var displayedPlaces = suggestedPlaces
    private var placeListener: OnPlaceClickListener? = null
    private var recentListener: OnRecentClickListener? = null
    private var recentMode = recentMode

    /**
     * Swaps in the caller's list by reference, without copying it, and redraws every row.
     */
    fun updatePlaces(suggestions: ArrayList<PlaceInfo>) {
        places = suggestions
        displayedPlaces = suggestions
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = places.size

    fun getPlace(position: Int): PlaceInfo {
        return places[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SuggestedPlaceViewHolder {
        val view = parent.inflate(R.layout.search_result_row, false)
        return SuggestedPlaceViewHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestedPlaceViewHolder, position: Int) {
        val place: PlaceInfo = places[position]
        holder.bind(place, recentMode)
        // Clicks report holder.adapterPosition at tap time rather than the position captured at
        // bind time.
        holder.itemView.findViewById<RelativeLayout>(R.id.search_result_container)
            .setOnClickListener { view ->
                // notify the listener that matches the current mode
                if (placeListener != null) {
                    // Only one listener fires per tap: the place listener outside recent mode and
                    // the recent listener inside it. If the matching listener is unset, the tap
                    // does nothing.
                    if (!recentMode) {
                        placeListener?.onPlaceClick(holder.adapterPosition)
                    }
                }

                if (recentListener != null) {
                    if (recentMode) {
                        recentListener?.onRecentClick(holder.adapterPosition)
                    }
                }
            }
    }

    fun setPlaceListener(callback: OnPlaceClickListener) {
        placeListener = callback
    }

    fun setRecentListener(callback: OnRecentClickListener) {
        recentListener = callback
    }

    /*
      Receives the adapter position of a clicked place
    * */
    interface OnPlaceClickListener {
        fun onPlaceClick(position: Int)
    }

    fun interface OnRecentClickListener {
        fun onRecentClick(position: Int)
    }
}
