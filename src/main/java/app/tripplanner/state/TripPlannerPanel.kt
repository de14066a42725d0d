/*
 * Keeps the trip planner's sliding panel in step with TripPlannerState and routes every tap on it
 * to an action. The constructor finds each child view, wires click handlers that open search
 * screens, a time dialog, a route-option dialog, a browser or the dialer, and adds a slide
 * listener that swaps the compact trip summary for the full step list as the panel expands. The
 * dialog handlers write the chosen time, time type or route preference into TripPlannerState and
 * then call tripPlannerFragment.onResume() so the trip is planned again. Both dialogs share one
 * timeDialog reference. The saved time moves through savedTime: picker changes, cancel and the
 * label round trip in updateTimeLabels all write it.
 */
package app.tripplanner.state

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.activities.MainActivity
import com.rensatix.android.activities.TripPlannerStartingSearchActivity
import com.rensatix.android.umn_transit.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import extensions.inflate
import com.sothree.slidinguppanel.ScrollableViewHelper
import panel.TripEndpoint
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * The context must be a MainActivity: the constructor and the dial handler cast it to
 * MainActivity, and the dialog handlers cast it to Activity, so any other context fails with a
 * ClassCastException.
 */
class TripPlannerPanel(private val context: Context, val tripPlannerPanel: SlidingUpPanelLayout) {
    private lateinit var startLocationContainer: RelativeLayout
    private lateinit var startDestinationShadow: ImageView
    private lateinit var startDestinationIcon: ImageView
    private lateinit var swapLocations: ImageView
    private lateinit var timeModalContainer: View
    private lateinit var transitOptionContainer: View
    private lateinit var tripsDetailScrollView: NestedScrollView
    private lateinit var agencyName: TextView
    private lateinit var agencyDispatchNumber: TextView
    private lateinit var dotSeparator: TextView
    /**
     * Created at the end of init and attached to each new time picker by setupDepartArriveView, so
     * it exists before any dialog can open.
     */
    private lateinit var timeChangedListener: TimePicker.OnTimeChangedListener
    /**
     * Holds whichever dialog showDialog built last, time or route option; every dismiss call in
     * this class acts on that latest one.
     */
    private var timeDialog: AlertDialog? = null

    lateinit var topDropShadow: View
    lateinit var bottomDropShadow: View
    lateinit var startDestinationTextView: TextView
    lateinit var endDestinationTextView: TextView
    lateinit var destinationIcon: ImageView
    lateinit var tripsDetailRecyclerView: RecyclerView
    lateinit var estimatedDuration: TextView
    lateinit var estimatedArrival: TextView
    lateinit var desiredTimeField: TextView
    lateinit var optionSection: RelativeLayout
    lateinit var topSection: RelativeLayout
    lateinit var totalTripDurationContainer: RelativeLayout
    lateinit var sectionOverview: RelativeLayout
    lateinit var tripOverviewContainer: RelativeLayout
    /**
     * onPanelStateChanged sets panelState to the state being left and previousPanelState to the
     * state just entered, so previousPanelState holds the current state; onPanelSlide relies on
     * that pairing.
     */
    var panelState: SlidingUpPanelLayout.PanelState? = null
    var previousPanelState : SlidingUpPanelLayout.PanelState? = null
    /**
     * Stays null until setOverviewWidth is called; reattachTripsView builds nothing while it is
     * null.
     */
    var overviewWidth: Int? = null

    init {
        startLocationContainer = tripPlannerPanel.findViewById(R.id.startLocationContainer)
        startDestinationShadow = tripPlannerPanel.findViewById(R.id.startDestinationShadow)
        destinationIcon = tripPlannerPanel.findViewById(R.id.destinationIcon)
        startDestinationIcon = tripPlannerPanel.findViewById(R.id.startDestinationIcon)
        startDestinationTextView = tripPlannerPanel.findViewById(R.id.startDestinationTextView)
        endDestinationTextView = tripPlannerPanel.findViewById(R.id.endDestinationTextView)
        sectionOverview = tripPlannerPanel.findViewById(R.id.section_overview)
        topDropShadow = tripPlannerPanel.findViewById(R.id.topDropShadow)
        bottomDropShadow = tripPlannerPanel.findViewById(R.id.bottomDropShadow)
        tripOverviewContainer = tripPlannerPanel.findViewById(R.id.tripOverViewRelativeContainer)
        totalTripDurationContainer = tripPlannerPanel.findViewById(R.id.total_trip_duration_container)
        tripsDetailScrollView = tripPlannerPanel.findViewById(R.id.trips_detail_recycler_scroll_view)
        transitOptionContainer = tripPlannerPanel.findViewById(R.id.transitOptionContainer)
        timeModalContainer = tripPlannerPanel.findViewById(R.id.time_modal_container)
        desiredTimeField = tripPlannerPanel.findViewById(R.id.desiredTimeField)
        swapLocations = tripPlannerPanel.findViewById(R.id.swapLocations)
        topSection = tripPlannerPanel.findViewById(R.id.topSection)
        optionSection = tripPlannerPanel.findViewById(R.id.optionSection)
        estimatedArrival = tripPlannerPanel.findViewById(R.id.estimated_arrival)
        estimatedDuration = tripPlannerPanel.findViewById(R.id.estimated_duration)
        tripsDetailRecyclerView = tripPlannerPanel.findViewById(R.id.tripsDetailRecyclerView)
        agencyName = tripPlannerPanel.findViewById(R.id.agency_name)
        agencyDispatchNumber = tripPlannerPanel.findViewById(R.id.agency_dispatch_number)
        dotSeparator = tripPlannerPanel.findViewById(R.id.dot)
        // Each handler takes the tapped view but only the agency and dial handlers use their other
        // arguments.
        startDestinationTextView.setOnClickListener { view -> onStartingPointClicked(view) }
        endDestinationTextView.setOnClickListener { view -> onDestinationClicked(view) }
        timeModalContainer.setOnClickListener { view -> onDepartureTimeClicked(view) }
        swapLocations.setOnClickListener { view -> onSwapClicked(view) }
        transitOptionContainer.setOnClickListener { view -> onTransitOptionClicked(view) }


        // The agency comes from the hosting MainActivity; its name is shown as given, while the
        // URL and phone fields decide which extra views get click handlers.
        val agency = (context as MainActivity).agency
        agencyName.text = agency.agencyName
        val url = agency.url
        // With no URL the agency name gets a fixed text color and no click handler; otherwise a
        // tap opens the parsed URI.
        if (null == url || url.isEmpty()) {
            agencyName.setTextColor(Color.parseColor("#616161"))
        } else {
            val uri = Uri.parse(url)
            agencyName.setOnClickListener { view -> onAgencyClicked(uri, view) }
        }
        val phoneNumber = agency.phoneNumber
        // The dot and the number are made visible only for a non-empty phone number; for an empty
        // one they keep the visibility set in the layout.
        if (phoneNumber.isNotEmpty()) {
            dotSeparator.visibility = View.VISIBLE
            agencyDispatchNumber.visibility = View.VISIBLE
            val formattedPhoneNumber = formatPhoneNumber(phoneNumber)
            agencyDispatchNumber.text = formattedPhoneNumber
            agencyDispatchNumber.setOnClickListener { view -> onDialClicked(formattedPhoneNumber, view) }
        }
        // The helper tells the panel how far the nested scroll view is from its edge, so a drag
        // scrolls the step list until it reaches the top and only then moves the panel.
        tripPlannerPanel.setScrollableView(tripsDetailScrollView)
        tripPlannerPanel.setScrollableViewHelper(ScrollHelper())
        tripPlannerPanel.addPanelSlideListener(object: SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
                // While the current state is DRAGGING and the panel is above its lowest point, the
                // header and option sections and the duration row are hidden; once the offset
                // reaches exactly 1.0, the fully expanded panel gets the rebuilt step list and the
                // bottom shadow.
                if(previousPanelState == SlidingUpPanelLayout.PanelState.DRAGGING && slideOffset > 0) {
                    topSection.visibility = View.GONE
                    optionSection.visibility = View.GONE
                    totalTripDurationContainer.visibility = View.GONE
                    if(slideOffset.toDouble() == 1.0) {
                        reattachTripsView(tripOverviewContainer)
                        setDropShadow(bottomDropShadow, false)
                        setViewVisibility(topDropShadow, false)
                        setViewVisibility(bottomDropShadow, true)
                    }
                }
                // At offset 0 after a drag that started from EXPANDED or COLLAPSED, the compact
                // summary comes back. Example: dragging from collapsed calls
                // onPanelStateChanged(COLLAPSED, DRAGGING), leaving panelState COLLAPSED and
                // previousPanelState DRAGGING, so a slide back to 0 puts
                // TripPlannerState.resultsContainer into the overview container again.
                if(((panelState == SlidingUpPanelLayout.PanelState.EXPANDED && previousPanelState == SlidingUpPanelLayout.PanelState.DRAGGING)
                    || (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED && previousPanelState == SlidingUpPanelLayout.PanelState.DRAGGING))
                    && slideOffset == 0.toFloat()
                ) {
                    totalTripDurationContainer.visibility = View.VISIBLE
                    tripOverviewContainer.removeAllViews()
                    tripOverviewContainer.addView(TripPlannerState.resultsContainer)
                }
            }

            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                // The sections are restored only when a drag ends collapsed and both were hidden
                // by onPanelSlide; a collapse without an earlier expanding slide changes nothing
                // here.
                if(previousState == SlidingUpPanelLayout.PanelState.DRAGGING && newState == SlidingUpPanelLayout.PanelState.COLLAPSED && topSection.visibility == View.GONE && optionSection.visibility == View.GONE) {
                    topSection.visibility = View.VISIBLE
                    optionSection.visibility = View.VISIBLE
                    setDropShadow(topDropShadow, true)
                    setViewVisibility(topDropShadow, true)
                    setViewVisibility(bottomDropShadow, false)
                }
                // The pair is updated after the check above, so the check reads the raw callback
                // arguments and not the stored fields.
                panelState = previousState
                previousPanelState = newState
            }
        })
        timeChangedListener = TimePicker.OnTimeChangedListener { view, hour, minute -> onTimePickerChanged(view, hour, minute) }
    }

    /**
     * Picks the origin label from two fields: a known location with no chosen place shows the
     * "your location" string; neither shows a grey prompt; a chosen place shows its name. In every
     * case the panel then collapses and stops taking touches.
     */
    fun updateStartLabel() {
        startDestinationTextView.setTextColor(Color.parseColor("#121212"))
        val text = when {
            null != TripPlannerState.lastLocation && null == TripPlannerState.originPlace -> context.getText(R.string.your_location)
            null == TripPlannerState.lastLocation && null == TripPlannerState.originPlace -> {
                startDestinationTextView.setTextColor(Color.parseColor("#757575"))
                "Choose starting point"
            }
            else -> TripPlannerState.originPlace?.name
        }
        startDestinationTextView.text = text
        tripPlannerPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
        tripPlannerPanel.setTouchEnabled(false)
    }

    /**
     * Only a string of exactly ten digits is reformatted, e.g. "1234567890" becomes
     * "(123)-456-7890"; anything else, such as text with dashes or eleven digits, is returned
     * unchanged.
     */
    fun formatPhoneNumber(phoneNumber: String): String {
        val pattern = Pattern.compile("(\\d{3})(\\d{3})(\\d{4})")
        val matcher = pattern.matcher(phoneNumber)
        if (matcher.matches()) {
            return "(" + matcher.group(1) + ")-" + matcher.group(2) + "-" + matcher.group(3)
        }
        return phoneNumber
    }

    /**
     * Asks tripPlannerFragment for an overview layout and for the current and alternate step views
     * at the stored width, fills the layout, and only then replaces the container's children, so
     * the container is not emptied when the width is unknown.
     */
    fun reattachTripsView(tripsIconContainer: RelativeLayout) {
        val width = overviewWidth
        // Does nothing until a trip overview has set its width.
        if(width != null) {
            val tripRelativeLayout = TripPlannerState.tripPlannerFragment.inflateOverviewView() as LinearLayout
            val tripPlans = TripPlannerState.tripPlannerFragment.buildStepViews(width)
            val currTripPlans = tripPlans.first
            val alternateTripPlans = tripPlans.second
            TripPlannerState.tripPlannerFragment.addViewsToLayout(tripRelativeLayout, currTripPlans, width, alternateTripPlans)
            tripsIconContainer.removeAllViews()
            tripsIconContainer.addView(tripRelativeLayout)
        }
    }

    /**
     * Used by the panel to decide whether a drag should scroll the step list or move the panel.
     */
    class ScrollHelper : ScrollableViewHelper() {
        // Scroll offset of the nested scroll view from its top or from its bottom
        override fun getScrollableViewScrollPosition(scrollableView: View, isSlidingUp: Boolean): Int {
            if (scrollableView is NestedScrollView) {
                return if (isSlidingUp)
                    scrollableView.scrollY
                else
                    scrollableView.getChildAt(0).bottom - (scrollableView.height + scrollableView.scrollY)
            }
            // Any other view reports 0, which the panel reads as already at its edge.
            return 0
        }
    }

    /**
     * The panel is disabled while its height changes and enabled again before the touch flag is
     * applied, so touchEnabled is the last setting made.
     */
    fun setPanelHeightAndTouch(height: Int, touchEnabled: Boolean) {
        tripPlannerPanel.setEnabled(false)
        tripPlannerPanel.setPanelHeight(height)
        tripPlannerPanel.setEnabled(true)
        tripPlannerPanel.setTouchEnabled(touchEnabled)
    }

    /**
     * Hiding uses GONE, so the three sections also give up their layout space; the top shadow
     * drawable is reset only when showing.
     */
    fun setDetailsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        optionSection.visibility = visibility
        transitOptionContainer.visibility = visibility
        timeModalContainer.visibility = visibility
        if (visible) setDropShadow(topDropShadow, true)
    }

    /**
     * Only an INVISIBLE overview is made visible; a GONE one stays GONE.
     */
    fun showSectionOverview() {
        if (sectionOverview.visibility == View.INVISIBLE) {
            sectionOverview.visibility = View.VISIBLE
        }
    }

    /**
     * Loads a fresh drawable from the context on each call and replaces the view's whole
     * background.
     */
    fun setDropShadow(view: View, isTop: Boolean) {
        if (isTop) view.background = context.getDrawable(R.drawable.top_shadow_effect)
        else view.background = context.getDrawable(R.drawable.bottom_shadow_effect)
    }

    fun setOverviewWidth(width: Int) {
        overviewWidth = width
    }

    fun setSwapVisible(b: Boolean) {
        swapLocations.visibility = if (b) View.VISIBLE else View.GONE
    }

    /**
     * Fills the inflated departure_time layout: it attaches the time listener, loads the saved
     * time into the picker, selects the tab that matches the stored time type, and wires the tabs,
     * Set, Reset and Cancel.
     */
    fun setupDepartArriveView(view: View) {
        val departByText = view.findViewById<TextView>(R.id.departByText)
        val arriveByText = view.findViewById<TextView>(R.id.arriveByText)
        val setTimeButton = view.findViewById<Button>(R.id.setTimeButton)
        val cancelTimeButton = view.findViewById<Button>(R.id.cancelTimeButton)
        val resetTimeContainer = view.findViewById<RelativeLayout>(R.id.resetTimeContainer)
        val timePicker = view.findViewById<TimePicker>(R.id.timePicker)
        // Cancel puts back the time stored when the dialog opened.
        val openedTime = TripPlannerState.savedTime
        timePicker.setOnTimeChangedListener(timeChangedListener)
        initTimePicker(timePicker)
        // Captured by the tab and Set handlers, so a tab tap replaces it and Set reads whatever
        // value it holds at the moment of the tap.
        var selectedTime: TransitTime? = null
        departByText.setOnClickListener {
            selectedTime = onDepartSelected(view)
        }
        arriveByText.setOnClickListener {
            selectedTime = onArriveSelected(view)
        }
        // The starting tab follows TripPlannerState.timeType; NOW, DEPART and any other value all
        // open on the depart tab.
        selectedTime = when(TripPlannerState.timeType) {
            TransitTime.ARRIVE -> {
                updateDepartArriveTabs(view, false)
                TransitTime.ARRIVE
            }
            else -> {
                updateDepartArriveTabs(view, true)
                TransitTime.DEPART
            }
        }
        setTimeButton.setOnClickListener { view ->
            onTimeSetClicked(selectedTime, timePicker, view)
        }
        resetTimeContainer.setOnClickListener { view ->
            onTimeResetClicked(timePicker, view)
        }
        cancelTimeButton.setOnClickListener { view ->
            TripPlannerState.setSavedTime(openedTime.first, openedTime.second)
            onTimeCancelClicked(view)
        }
    }

    /**
     * Loads the hour and minute from savedTime as they are stored, without checking them.
     */
    fun initTimePicker(timePicker: TimePicker) {
        val time = TripPlannerState.savedTime
        timePicker.setHour(time.first)
        timePicker.setMinute(time.second)
    }

    private fun onDepartSelected(view: View): TransitTime {
        updateDepartArriveTabs(view, true)
        return TransitTime.DEPART
    }

    private fun onArriveSelected(view: View): TransitTime {
        updateDepartArriveTabs(view, false)
        return TransitTime.ARRIVE
    }

    /**
     * show = true marks the depart tab and text active and the arrive tab inactive; false does the
     * reverse.
     */
    fun updateDepartArriveTabs(departArriveLayout: View, show: Boolean) {
        val activeColor = Color.parseColor("#005eac")
        val notActiveColor = Color.parseColor("#757575")
        if(show) {
            (departArriveLayout.findViewById(R.id.departByText) as TextView).setTextColor(activeColor)
            (departArriveLayout.findViewById(R.id.arriveByText) as TextView).setTextColor(notActiveColor)
            (departArriveLayout.findViewById(R.id.departure_tab) as ImageView).setImageResource(R.drawable.ic_time_tab_active)
            (departArriveLayout.findViewById(R.id.arrival_tab) as ImageView).setImageResource(R.drawable.ic_time_tab_not_active)
        } else {
            (departArriveLayout.findViewById(R.id.departByText) as TextView).setTextColor(notActiveColor)
            (departArriveLayout.findViewById(R.id.arriveByText) as TextView).setTextColor(activeColor)
            (departArriveLayout.findViewById(R.id.departure_tab) as ImageView).setImageResource(R.drawable.ic_time_tab_not_active)
            (departArriveLayout.findViewById(R.id.arrival_tab) as ImageView).setImageResource(R.drawable.ic_time_tab_active)
        }
    }

    /**
     * Builds a time for today from the picker plus one minute, keeping the current seconds, and
     * compares it with now. Example: at 10:15:30, picking 10:15 gives 10:16:30, which is later, so
     * it is accepted; picking 10:14 gives 10:15:30, which is not later, so a toast is shown.
     */
    private fun onTimeSetClicked(selection: TransitTime?, timePicker: TimePicker, view: View) {
        // Any selection other than ARRIVE, including null, is stored as DEPART.
        TripPlannerState.timeType = if (selection == TransitTime.ARRIVE) TransitTime.ARRIVE else TransitTime.DEPART
        val selectedCal = Calendar.getInstance()
        val nowHour = selectedCal[Calendar.HOUR_OF_DAY]
        val nowMin = selectedCal[Calendar.MINUTE]

        selectedCal[Calendar.HOUR_OF_DAY] = timePicker.hour
        // timeMillis is read after this shift, so the stored departure time carries the extra
        // minute and the current seconds.
        selectedCal[Calendar.MINUTE] = timePicker.minute + 1

        val timeMillis = selectedCal.timeInMillis
        val selectedTime = selectedCal.time

        // Return calendar to previous time
        selectedCal[Calendar.HOUR_OF_DAY] = nowHour
        selectedCal[Calendar.MINUTE] = nowMin
        val currentTime = selectedCal.time
        if (!currentTime.before(selectedTime)) {
            Toast.makeText(context, "Select a future time for today", Toast.LENGTH_SHORT).show()
        } else {
            // Stored in seconds. The fragment then plans again, and the dialog closes only on
            // success, so a rejected time leaves it open for another try.
            TripPlannerState.departureTime = timeMillis / 1000
            TripPlannerState.tripPlannerFragment.onResume()
            timeDialog?.dismiss()
        }
    }

    /**
     * Moves only the picker to the current time; Set must still be pressed for the trip to use it.
     */
    private fun onTimeResetClicked(timePicker: TimePicker, view: View) {
        val cal = Calendar.getInstance()
        timePicker.setHour(cal[Calendar.HOUR_OF_DAY])
        timePicker.setMinute(cal[Calendar.MINUTE])
    }

    /**
     * Only the time type is reset here; the saved time is restored by the cancel button's handler
     * before this runs.
     */
    private fun onTimeCancelClicked(view: View) {
        TripPlannerState.timeType = TripPlannerState.defaultTimeType
        timeDialog?.dismiss()
    }

    /**
     * Replaces timeDialog, so a later dismiss closes this dialog and not an earlier one.
     */
    private fun showDialog(activity: Activity, modal: View) {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(modal)
        timeDialog = dialogBuilder.create()
        timeDialog?.show()
    }

    /**
     * Opens the shared search screen in START mode; the destination handler differs only in its
     * title and TripEndpoint.END.
     */
    private fun onStartingPointClicked(view: View?) {
        val startingPointTitle = context.getString(R.string.starting_point_title)
        val intent = TripPlannerStartingSearchActivity.createIntent(context, startingPointTitle, TripEndpoint.START)
        context.startActivity(intent)
    }

    private fun onDestinationClicked(view: View?) {
        val destinationTitle = context.getString(R.string.destination_title)
        val intent = TripPlannerStartingSearchActivity.createIntent(context, destinationTitle, TripEndpoint.END)
        context.startActivity(intent)
    }

    /**
     * Every picker change is written to savedTime at once, so Cancel must restore the value held
     * when the dialog opened.
     */
    private fun onTimePickerChanged(view: TimePicker, hour: Int, minute: Int) {
        TripPlannerState.setSavedTime(hour, minute)
    }

    /**
     * Inflated against the panel but not attached to it (false), so the dialog can take the layout
     * as its content.
     */
    private fun onDepartureTimeClicked(view: View?) {
        val activity = context as Activity
        val modal = tripPlannerPanel.inflate(R.layout.departure_time, false)
        setupDepartArriveView(modal)
        showDialog(activity, modal)
    }

    /**
     * Swapping is handled entirely by refreshLocations.
     */
    private fun onSwapClicked(view: View?) {
        refreshLocations()
    }

    private fun onTransitOptionClicked(view: View?) {
        val activity = context as Activity
        val modal = tripPlannerPanel.inflate(R.layout.transit_option_modal, false)
        val doneSelection = modal.findViewById<TextView>(R.id.transitSelectionDone)
        val cancelSelection = modal.findViewById<TextView>(R.id.cancel_action)
        val transitSelectionGrouping = modal.findViewById<RadioGroup>(R.id.transit_selection_groupings)
        // Preselects the radio button for the stored preference; setting it here happens before
        // the change listener is attached, so it does not count as a choice.
        val routePreference = TripPlannerState.routePreference
        when(routePreference) {
            TransitOption.BEST_ROUTE -> transitSelectionGrouping.check(R.id.best_option)
            TransitOption.LESS_WALKING -> transitSelectionGrouping.check(R.id.less_walking_option)
            TransitOption.FEWER_TRANSFER -> transitSelectionGrouping.check(R.id.fewer_transfer_option)
        }
        // Stays null until the user picks a button; Done with null leaves the stored preference
        // unchanged.
        var momentSelection: TransitOption? = null
        // checkedId is ignored and the group is read again; an unknown id keeps the earlier
        // choice.
        transitSelectionGrouping.setOnCheckedChangeListener { group, checkedId ->
            momentSelection = onTransitOptionChecked(transitSelectionGrouping) ?: momentSelection
        }
        doneSelection.setOnClickListener { view ->
            onTransitOptionConfirmed(momentSelection, view)
        }
        cancelSelection.setOnClickListener { view -> dismissTransitOptionDialog(view) }
        showDialog(activity, modal)
    }

    private fun onTransitOptionChecked(transitSelectionGrouping: RadioGroup): TransitOption? {
        when (transitSelectionGrouping.checkedRadioButtonId) {
            R.id.best_option -> return TransitOption.BEST_ROUTE
            R.id.fewer_transfer_option -> return TransitOption.FEWER_TRANSFER
            R.id.less_walking_option -> return TransitOption.LESS_WALKING
        }
        return null
    }

    /**
     * Even with no new choice, the dialog closes and the fragment plans the trip again.
     */
    private fun onTransitOptionConfirmed(transitOption: TransitOption?, view: View) {
        if(transitOption != null) TripPlannerState.routePreference = transitOption

        timeDialog?.dismiss()
        TripPlannerState.tripPlannerFragment.onResume()
    }

    private fun dismissTransitOptionDialog(view: View) {
        timeDialog?.dismiss()
    }

    /**
     * Starts the view intent directly, with no check for an app that can handle it.
     */
    private fun onAgencyClicked(uri: Uri, view: View?) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(context, intent, null)
    }

    /**
     * The tel: URI is built from the formatted number, parentheses and dashes included.
     */
    private fun onDialClicked(formattedPhoneNumber: String, view: View?) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$formattedPhoneNumber")
        (context as MainActivity).startActivity(intent)
    }

    /**
     * Shows the saved time, or the current time, in the desired-time label, then writes it back
     * through applyDisplayedTime.
     */
    @Throws(ParseException::class)
    fun updateTimeLabels() {
        val calendar = Calendar.getInstance()
        val timePair = TripPlannerState.savedTime
        val lastHour = timePair.first
        val lastMinute = timePair.second
        // -1 in either part means no time was picked, and the label falls back to the current
        // time. The round trip through applyDisplayedTime then stores that current time as the
        // saved time.
        if (lastHour != -1 && lastMinute != -1) {
            calendar[Calendar.HOUR_OF_DAY] = lastHour
            calendar[Calendar.MINUTE] = lastMinute
        }
        // Label form in 12-hour US style, e.g. 14:05 shows as "2:05 PM".
        val hourFormat = "h:mm a"
        val formatter = SimpleDateFormat(hourFormat, Locale.US)
        val arrivalDepartureLabelText = formatter.format(calendar.time)
        // NOW takes the else branch and reads "Depart by" like DEPART.
        val text = when(TripPlannerState.timeType) {
            TransitTime.ARRIVE -> String.format("Arrive by: %s", arrivalDepartureLabelText)
            TransitTime.DEPART -> String.format("Depart by: %s", arrivalDepartureLabelText)
            else -> String.format("Depart by: %s", arrivalDepartureLabelText)
        }
        // "HH:mm a" yields text such as "14:05 PM". applyDisplayedTime parses only the leading
        // "HH:mm", so the trailing marker is ignored and 14:05 is stored back as the saved time.
        val modalFormat = "HH:mm a"
        val modalFormatter = SimpleDateFormat(modalFormat, Locale.US)
        desiredTimeField.text = text
        val modalDepartArriveTime = modalFormatter.format(calendar.time)
        applyDisplayedTime(modalDepartArriveTime)
    }

    /**
     * The swap happens only when both places are chosen; with a null origin or destination nothing
     * changes and no new plan is requested.
     */
    fun refreshLocations() {
        val startPlace = TripPlannerState.originPlace
        val endPlace = TripPlannerState.destinationPlace
        if (null != startPlace && null != endPlace) {
            TripPlannerState.originPlace = endPlace
            TripPlannerState.destinationPlace = startPlace
            startDestinationTextView.text = TripPlannerState.originPlace?.name
            endDestinationTextView.text = TripPlannerState.destinationPlace?.name
            refreshStartIndicator()
            TripPlannerState.tripPlannerFragment.onResume()
        }
    }

    /**
     * The shadow shows only while the label text equals the "your location" string.
     */
    fun refreshStartIndicator() {
        if (startDestinationTextView.text == context.getText(R.string.your_location)) {
            updateStartShadow(true)
        } else {
            updateStartShadow(false)
        }
    }

    /**
     * The shadow view is looked up again from the panel instead of using the field bound in init.
     */
    private fun updateStartShadow(show: Boolean) {
        val startDestinationShadow = tripPlannerPanel.findViewById<ImageView>(R.id.startDestinationShadow)
        if (show && null != startDestinationShadow) {
            startDestinationShadow.visibility = View.VISIBLE
            startDestinationIcon.setImageResource(R.drawable.ic_oval)
        } else {
            startDestinationShadow.visibility = View.INVISIBLE
            startDestinationIcon.setImageResource(R.drawable.ic_empty_location)
        }
    }

    /**
     * Uses INVISIBLE, so a hidden view keeps its layout space, unlike setDetailsVisible, which
     * uses GONE.
     */
    fun setViewVisibility(view: View, visible: Boolean) {
        view.visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The parsed Date carries only a time of day. Only its hour and minute are read back into
     * savedTime, and a prefix that does not match the pattern throws ParseException.
     */
    @Throws(ParseException::class)
    fun applyDisplayedTime(displayedTime: String) {
        val df: DateFormat = SimpleDateFormat("HH:mm", Locale.US)
        val time = df.parse(displayedTime)
        val calendar = Calendar.getInstance()
        calendar.time = time
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        TripPlannerState.setSavedTime(hour, minute)
    }

    /**
     * Each value matches one radio button in the route-option dialog; onTransitOptionChecked maps
     * button ids back to these values.
     */
    enum class TransitOption {
        BEST_ROUTE, FEWER_TRANSFER, LESS_WALKING
    }

    /**
     * NOW is never chosen in this class: the dialog and the labels treat it as DEPART, and Cancel
     * restores defaultTimeType.
     */
    enum class TransitTime {
        NOW, DEPART, ARRIVE
    }

}
