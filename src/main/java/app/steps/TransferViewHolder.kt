/*
 * Fills a movement row marking a transfer: it sets the transfer icon and uses R.string.transfer as
 * the text, with no step data needed.
 */
package app.steps

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.transit.ViewIds
import com.rensatix.android.umn_transit.R

class TransferViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private var view: View = v

    fun bind() {
        view.findViewById<ImageView>(ViewIds.movementIcon).setBackgroundResource(R.drawable.ic_transfer)
        val movementText = view.context.resources.getString(R.string.transfer)
        view.findViewById<TextView>(ViewIds.movementText).text = movementText
    }
}
