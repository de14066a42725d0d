/*
 * Shows a trip as a list of Step rows, choosing a row type from each step's travelMode string.
 * Each type pairs a layout with a view holder, and binding casts the step to the matching
 * subclass, so travelMode and the concrete Step class must agree. Start and walking rows also read
 * neighbouring steps, which limits where they may appear in the list.
 */
package app.steps

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.directions.ArrivalStep
import app.directions.DepartureStep
import app.directions.Step
import app.directions.TransitStep
import app.directions.WalkStep
import extensions.inflate
import com.rensatix.android.umn_transit.R

class StepsAdapter(private var steps: ArrayList<Step>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val ROW_STARTING_TRAVEL = 0
        private const val ROW_WALKING = 1
        private const val ROW_TRANSIT = 2
        private const val ROW_DESTINATION = 3
        private const val ROW_TRANSFER = 4
    }

    override fun getItemCount(): Int {
        return steps.size
    }

    /**
     * Any travelMode other than the four listed, including a misspelling, becomes a transfer row.
     */
    override fun getItemViewType(position: Int): Int {
        return when(steps[position].travelMode) {
            "STARTING" -> ROW_STARTING_TRAVEL
            "WALKING" -> ROW_WALKING
            "TRANSIT" -> ROW_TRANSIT
            "DESTINATION" -> ROW_DESTINATION
            else -> ROW_TRANSFER
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Start and destination share row_step, while walking and transfer share
        // row_movement_step; the holder class, not the layout, tells them apart at bind time.
        return when(viewType) {
            ROW_STARTING_TRAVEL -> StartStepViewHolder(parent.inflate(R.layout.row_step, false))
            ROW_WALKING -> WalkingStepViewHolder(parent.inflate(R.layout.row_movement_step, false))
            ROW_TRANSIT -> TransitViewHolder(parent.inflate(R.layout.row_transit_step, false))
            ROW_DESTINATION -> DestinationViewHolder(parent.inflate(R.layout.row_step, false))
            else -> {
                TransferViewHolder(parent.inflate(R.layout.row_movement_step, false))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is StartStepViewHolder -> {
                // A start row needs two steps after it, or the indexing throws.
                val nextStep = steps[position + 1]
                val afterNext = steps[position + 2]
                val startingStep = steps[position] as DepartureStep
                holder.bind(startingStep, nextStep, afterNext)
            }
            is WalkingStepViewHolder -> {
                // A walking row must have a step before and after it, so it can't be first or
                // last.
                val previousStep = steps[position - 1]
                val nextStep = steps[position + 1]
                val movementStep = steps[position] as WalkStep
                holder.bind(previousStep, movementStep, nextStep)
            }
            is TransitViewHolder -> {
                val transitInfo = steps[position] as TransitStep
                holder.bind(transitInfo)
            }
            is DestinationViewHolder -> {
                val destination = steps[position] as ArrivalStep
                holder.bind(destination)
            }
            else -> {
                // Transfer rows carry no step data.
                holder as TransferViewHolder

                holder.bind()
            }
        }
    }
}
