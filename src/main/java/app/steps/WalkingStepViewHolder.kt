/*
 * Fills a RecyclerView row for a walking step with a walking icon and a text giving the walk's
 * duration and distance. When the walk leads into a transit ride, the text also gets a leave-by
 * time. The base text is the walking_time string resource filled with the step's duration and
 * distance texts. The leave time is the next ride's departure minus the walk's seconds, formatted
 * by TransitStep.formatLeaveTime in the device zone unless the stop's offset differs.
 */
package app.steps

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.directions.DepartureStep
import app.directions.Step
import app.directions.TransitStep
import app.directions.WalkStep
import com.rensatix.android.umn_transit.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shows one walking step: walking time and distance, and when to leave
 * for the following transit step.
 */
class WalkingStepViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private var walkingStep: WalkStep? = null

    fun bind(previousStep: Step, walkingStep: WalkStep, nextStep: Step) {
        this.walkingStep = walkingStep

        val iconView = view.findViewById<ImageView>(R.id.step_icon)
        iconView.setBackgroundResource(R.drawable.ic_walking)

        // Display walking distance/time
        val defaultText = view.context.resources.getString(R.string.walking_time)
        var displayText = String.format(
            defaultText,
            walkingStep.duration?.getString("text"),
            walkingStep.distance?.getString("text")
        )

        val tripDuration = walkingStep.duration?.getLong("value")

        // No leave-by text is shown after a departure point, before a non-transit step, or when
        // the walk has no duration value.
        if (previousStep is DepartureStep || nextStep !is TransitStep || tripDuration == null) {
            // No leave-by time to show, just show walk info
            view.findViewById<TextView>(R.id.step_text).text = displayText
        } else {
            val departTime = nextStep.formatLeaveTime(
                tripDuration,
                SimpleDateFormat("h:mm a", Locale.US)
            )
            displayText = String.format("$displayText, leave by %s", departTime)
            view.findViewById<TextView>(R.id.step_text).text = displayText
        }
    }
}
