/*
 * Collects the generated R.id values of the trip step, movement step, transit step and search
 * result row layouts, grouped by layout, so binding code can refer to them through these names.
 * Each property only forwards an R.id constant.
 */
package app.transit

import com.rensatix.android.umn_transit.R

/**
 * Ids of the views the trip step and search result rows bind.
 */
object ViewIds {
    // row_step
    val stopIcon = R.id.stop_icon
    val stopName = R.id.stop_name
    val stopAddress = R.id.stop_address
    val stopDetail = R.id.stop_detail
    val alternateModeNotice = R.id.alternate_mode_notice
    val alternateModes = R.id.alternate_modes
    val chevron = R.id.chevron
    val timeline = R.id.timeline

    // row_movement_step
    val movementIcon = R.id.step_icon
    /**
     * The property names do not always match the ids. movementText reads step_text and
     * movementIcon reads step_icon, so search the layout by the R.id name.
     */
    val movementText = R.id.step_text

    // row_transit_step
    val departureStopName = R.id.departure_stop_name
    val headsign = R.id.headsign
    val departureLabel = R.id.departure_label
    val countdown = R.id.countdown
    val departureTime = R.id.departure_time
    val arrivalTime = R.id.arrival_time
    val stopCount = R.id.stop_count
    val arrivalStopName = R.id.arrival_stop_name
    val lineName = R.id.line_name
    val lineColorBar = R.id.line_color_bar

    // search_result_row
    val resultName = R.id.result_name
    val resultAddress = R.id.result_address
    val resultDistance = R.id.result_distance
    val resultIcon = R.id.result_icon
}
