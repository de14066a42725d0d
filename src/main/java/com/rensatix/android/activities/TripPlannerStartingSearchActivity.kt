/*
 * Lets the user choose a trip's starting point or destination by typing a query, picking a Places
 * autocomplete suggestion or a recent entry, or, on the start panel only, tapping the
 * current-location row. Each text change sends an autocomplete request, biased toward the agency's
 * configured bounds, and the answer refills the results list. Picking a row fetches that place's
 * coordinates, writes the place into the shared TripPlannerState, updates the per-endpoint history
 * in SharedPreferences when it came from search, and closes the screen. The PANEL_STATE extra
 * decides which endpoint is edited and is read throughout, so it must be present.
 */
package com.rensatix.android.activities

import app.steps.SearchResultsAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatix.android.umn_transit.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.common.AppUtils
import app.transit.AgencyConfig
import app.directions.PlaceInfo
import panel.TripEndpoint
import app.tripplanner.state.TripPlannerState
import java.nio.charset.StandardCharsets

class TripPlannerStartingSearchActivity : AppCompatActivity(),
    SearchResultsAdapter.OnPlaceClickListener,
    SearchResultsAdapter.OnRecentClickListener {

    /**
     * Captured at the start of onCreate; later methods read PANEL_STATE and ACTIVITY_TITLE from
     * it.
     */
    private var extras: Bundle? = null
    private lateinit var searchAdapter: SearchResultsAdapter
    private lateinit var historyAdapter: SearchResultsAdapter
    private lateinit var placesClient: PlacesClient
    private lateinit var preferences: SharedPreferences
    /**
     * Created once per activity instance and reused for every prediction request made while
     * typing.
     */
    private lateinit var sessionToken: AutocompleteSessionToken
    private var locationManager: LocationManager? = null

    /**
     * Latest autocomplete answer; buildSearchItems turns it into rows.
     */
    private var predictions = listOf<AutocompletePrediction>()
    private var searchItems = arrayListOf<PlaceInfo>()
    /**
     * Recent places for the current endpoint, up to five after loading; saveHistory inserts into
     * it and serializes the whole list.
     */
    private var historyItems = arrayListOf<PlaceInfo>()

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and theme are set before super.onCreate, since a theme must be applied
        // before the content view is inflated.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        extras = intent.extras
        if (extras == null) {
            // super.onCreate still runs before finishing, because the framework requires it even
            // when the activity closes at once.
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        var colorPrimary = 0
        var overrideTheme = false
        // A dark primary colour selects ScheduleLight, any other selects ScheduleDark; the colour
        // is later painted on the action bar.
        if (extras!!.containsKey("primaryColor")) {
            colorPrimary = extras!!.getInt("primaryColor")
            if (AppUtils.isDarkColor(colorPrimary)) {
                setTheme(R.style.ScheduleLight)
            } else {
                setTheme(R.style.ScheduleDark)
            }
            overrideTheme = true
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_planner_starting_search)

        if (overrideTheme) {
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(ColorDrawable(colorPrimary))
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.title = activityTitle()
            }
        }

        val autocompleteTextView = findViewById<EditText>(R.id.startAutoComplete)
        val resultsList = findViewById<RecyclerView>(R.id.search_result_recycler_view)
        val historyList = findViewById<RecyclerView>(R.id.search_history_recycler_view)

        // The cast needs PANEL_STATE to hold a TripEndpoint; a missing value fails here.
        if ((extras!!.getSerializable("PANEL_STATE") as TripEndpoint) == TripEndpoint.END) {
            // Prefills the field with the destination already chosen, if any.
            if (TripPlannerState.destinationPlace != null) {
                autocompleteTextView.setText(
                    TripPlannerState.destinationPlace?.name
                )
            }
            autocompleteTextView.hint = String.format(
                applicationContext.resources.getString(R.string.choose_location_placeholder),
                applicationContext.resources.getString(R.string.destination)
            )

            // The end panel offers no current-location row, so that container and the searchBase
            // label are hidden and the icon is swapped for a fixed-size black location icon.
            setLocationContainerVisible(false)
            findViewById<TextView>(R.id.searchBase).visibility = View.GONE
            val icon = findViewById<ImageView>(R.id.startlocationIcon)
            icon.setImageResource(R.drawable.ic_location)
            icon.setColorFilter(Color.BLACK)
            icon.layoutParams.height =
                applicationContext.resources.getDimension(R.dimen.location_icon_size).toInt()
            icon.layoutParams.width =
                applicationContext.resources.getDimension(R.dimen.location_icon_size).toInt()
            // Sets the history list's top margin from a dimension resource.
            val params = historyList?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.topMargin =
                applicationContext.resources.getDimension(R.dimen.default_history_recyler_top_margn).toInt()
            historyList.layoutParams = params
        } else {
            // Start panel: prefills the current origin and wires the current-location row.
            if (TripPlannerState.originPlace != null) {
                autocompleteTextView.setText(
                    TripPlannerState.originPlace?.name
                )
            }
            autocompleteTextView.hint = String.format(
                applicationContext.resources.getString(R.string.choose_location_placeholder),
                applicationContext.resources.getString(R.string.starting_point)
            )
            val locationContainer = findViewById<RelativeLayout>(R.id.myLocationContainer)
            locationContainer.setOnClickListener { view ->
                onMyLocationClicked(
                    view
                )
            }
        }

        // Tapping the clear icon empties the field and brings the keyboard back so typing can
        // resume.
        autocompleteTextView.setClearTouchListener {
            with(autocompleteTextView) {
                setText("")
                showSoftKeyboard(this)
            }
        }

        // Needs TripPlannerState.appContext set before this screen opens.
        preferences = PreferenceManager.getDefaultSharedPreferences(
            TripPlannerState.appContext!!
        )

        resultsList.layoutManager =
            GridLayoutManager(
                applicationContext,
                1
            )

        searchAdapter = SearchResultsAdapter(
            searchItems,
            false
        )
        searchAdapter.setPlaceListener(this)
        resultsList.adapter = searchAdapter

        historyList.layoutManager =
            GridLayoutManager(applicationContext, 1)

        // History is loaded before its adapter is built, and the recent-click listener goes only
        // to this adapter.
        historyItems = loadHistory(preferences)
        with(historyItems) {
            historyAdapter = SearchResultsAdapter(
                this,
                true
            )
            historyAdapter.setRecentListener(this@TripPlannerStartingSearchActivity)
            historyList.adapter = historyAdapter
        }

        sessionToken = initPlacesClient(applicationContext)

        // The watcher is attached after the prefilled setText calls above, so filling the field on
        // open sends no search.
        autocompleteTextView.addTextChangedListener(createSearchTextWatcher())
    }

    private fun activityTitle(): String? {
        return extras?.getString("ACTIVITY_TITLE")
    }

    /**
     * Initializes the Places SDK, keeps the client in placesClient, and returns a new session
     * token for the autocomplete requests.
     */
    private fun initPlacesClient(context: Context): AutocompleteSessionToken {
        val decodedData = Base64.decode("", Base64.DEFAULT)
        Places.initialize(context, String(decodedData, StandardCharsets.UTF_8))
        placesClient = Places.createClient(context)

        return AutocompleteSessionToken.newInstance()
    }

    /**
     * The view argument is unused; the screen closes right after the location lookup is started.
     */
    private fun onMyLocationClicked(view: View?) {
        fetchLastKnownLocation()
        finish()
    }

    /**
     * Only ACTION_UP counts, so a press or drag that ends elsewhere never clears. A lift within
     * compoundPaddingEnd of the trailing edge counts as a tap on the clear icon. For example,
     * with right = 1000 and padding 120, any rawX ≥ 880 clears; right to left, with left = 0,
     * any rawX ≤ 120. Returning true consumes the event; any other touch returns false so the
     * EditText handles it normally.
     */
    private fun handleClearTouch(action: () -> Unit, view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val textInput = view as EditText

            // The clear button edge depends on the layout direction.
            val onClearButton =
                if (textInput.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    event.rawX <= textInput.left + textInput.compoundPaddingEnd
                } else {
                    event.rawX >= textInput.right - textInput.compoundPaddingEnd
                }
            if (onClearButton) {
                // Run the action once the user touches the clear button.
                action()
                return true
            }
        }
        return false
    }

    /**
     * Routes every touch on the EditText through handleClearTouch with the given action.
     */
    fun EditText.setClearTouchListener(action: () -> Unit) {
        setOnTouchListener { v, event ->
            handleClearTouch(action, v, event)
        }
    }

    private fun setLocationContainerVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        val locationContainer = findViewById<RelativeLayout>(R.id.location_container_view)
        locationContainer.visibility = visibility
    }

    /**
     * Shows results and hides history, or the reverse; history goes INVISIBLE rather than GONE, so
     * its space stays reserved.
     */
    private fun setSearchResultsContainerVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        val searchResultsContainer =
            findViewById<RelativeLayout>(R.id.search_result_container)
        searchResultsContainer.visibility = visibility

        val searchHistoryRecycler = findViewById<RecyclerView>(R.id.search_history_recycler_view)
        searchHistoryRecycler.visibility = if (visible) View.INVISIBLE else View.VISIBLE

        // The end panel hid searchBase in onCreate, so only the start panel toggles it.
        if (!isEndPanel) {
            findViewById<TextView>(R.id.searchBase).visibility = if (!visible) View.VISIBLE else View.GONE
        }
    }

    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Evaluated on each read from the intent extras; a missing PANEL_STATE fails the cast.
     */
    val isEndPanel: Boolean get() = (extras?.getSerializable("PANEL_STATE") as TripEndpoint) == TripEndpoint.END

    /**
     * Matches by placeId only, case-sensitively, so a place with the same name but a different id
     * counts as new.
     */
    fun isInHistory(
        historyList: ArrayList<PlaceInfo>,
        place: PlaceInfo
    ): Boolean {
        for (placeInfo: PlaceInfo in historyList) {
            if (place.placeId.equals(placeInfo.placeId, ignoreCase = false)) {
                return true
            }
        }

        return false
    }

    /**
     * Maps predictions into rows with a null location; coordinates are filled only after a row is
     * picked, in onPlaceFetched. A null style returns the texts unstyled, and distanceMeters may
     * be null.
     */
    private fun buildSearchItems(): ArrayList<PlaceInfo> {
        val searchItems = arrayListOf<PlaceInfo>()

        for (prediction in predictions) {
            val placeId = prediction.placeId
            val mainText = prediction.getPrimaryText(null).toString()
            val secondaryText = prediction.getSecondaryText(null).toString()
            val distanceMeters: Int? = prediction.distanceMeters

            searchItems.add(
                PlaceInfo(
                    placeId,
                    mainText,
                    secondaryText,
                    null,
                    distanceMeters
                )
            )
            println(
                prediction.getPrimaryText(null).toString()
            )
        }

        return searchItems
    }

    /**
     * Returns null when no location is known, which leaves the prediction request without an
     * origin.
     */
    private fun getCurrentLatLng(): LatLng? {
        val location = TripPlannerState.lastLocation
        return if (location != null) {
            LatLng(
                location.latitude,
                location.longitude
            )
        } else {
            null
        }
    }

    /**
     * Restricts results to the US, uses the last known location as origin for distances, and adds
     * a location bias when agency bounds exist.
     */
    fun buildPredictionRequest(
        query: String,
        token: AutocompleteSessionToken
    ): FindAutocompletePredictionsRequest {
        val predictReqBuilder = FindAutocompletePredictionsRequest.builder()
            .setCountry("US")
            .setSessionToken(token)
            .setQuery(query)
            .setOrigin(getCurrentLatLng())

        val serverConfig = AgencyConfig.config
        if (serverConfig.isNotEmpty()) {
            val northEast = serverConfig["north_east"]
            val southWest = serverConfig["south_west"]
            if (northEast != null && !northEast.isEmpty() && southWest != null && !southWest.isBlank()) {
                val northEastList = northEast.split(",")
                val northEastLatLng =
                    LatLng(northEastList.first().toDouble(), northEastList.last().toDouble())
                val southWestList = southWest.split(",")
                val southWestLatLng =
                    LatLng(southWestList.first().toDouble(), southWestList.last().toDouble())
                // RectangularBounds takes the south-west corner first, then the north-east one.
                val bounds = RectangularBounds.newInstance(southWestLatLng, northEastLatLng)
                predictReqBuilder.setLocationBias(bounds)
            }
        }

        return predictReqBuilder.build()
    }

    /**
     * Acts only when the fetched place has coordinates; otherwise nothing is stored and the screen
     * stays open.
     */
    private fun onPlaceFetched(
        suggestedItem: PlaceInfo,
        historyUpdate: Boolean,
        response: FetchPlaceResponse
    ) {
        val place = response.place
        place.latLng?.let { latLng ->
            suggestedItem.location = latLng
            when (extras?.getSerializable("PANEL_STATE") as TripEndpoint) {
                // Choosing an origin marks the location resolved; choosing a destination marks the
                // route dirty.
                TripEndpoint.START -> {
                    TripPlannerState.originPlace = suggestedItem
                    TripPlannerState.isLocationResolved = true
                }
                TripEndpoint.END   -> {
                    TripPlannerState.destinationPlace = suggestedItem
                    TripPlannerState.isRouteDirty = true
                }
                else  -> {
                }
            }
            // Only search picks reach history; recent picks pass false and leave the order
            // unchanged.
            if (historyUpdate) {
                with(preferences.edit()) {
                    saveHistory(this, suggestedItem)
                }
            }
            finish()
        }
    }

    fun fetchPlace(
        task: Task<FetchPlaceResponse>,
        suggestedItem: PlaceInfo,
        historyUpdate: Boolean
    ) {
        // Success hands the response to onPlaceFetched; failure is only logged, so the user stays
        // on this screen.
        task.addOnSuccessListener { response ->
            onPlaceFetched(suggestedItem, historyUpdate, response)
        }
            .addOnFailureListener { exception -> logPlacesError(exception) }
    }

    /**
     * Exceptions other than ApiException are dropped without output.
     */
    private fun logPlacesError(exception: Exception) {
        if (exception is ApiException) {
            val statusCode = exception.statusCode
            println(
                "PlacesAPI Exception: " + exception.message + " with status code: " + statusCode
            )
        }
    }

    /**
     * Reads HISTORY_START for the start panel and HISTORY_END otherwise, including when
     * PANEL_STATE is missing, since the nullable cast here does not fail.
     */
    fun loadHistory(preferences: SharedPreferences): ArrayList<PlaceInfo> {
        val recentsJson =
            if (extras?.getSerializable("PANEL_STATE") as TripEndpoint? == TripEndpoint.START) preferences.getString(
                "HISTORY_START",
                ""
            ) else preferences.getString("HISTORY_END", "")

        var history = Gson().fromJson<ArrayList<PlaceInfo>>(
            recentsJson,
            object : TypeToken<ArrayList<PlaceInfo>>() {}.type
        )
        // No saved list, or one that parses to null, gives empty history.
        if (history == null) {
            history = arrayListOf<PlaceInfo>()
        }

        // Only the five most recent entries are shown
        val recentAddressesItems = arrayListOf<PlaceInfo>()
        // Keeps indices 0 to 4; a stored list of eight places yields its first five.
        for (i in history.indices) {
            if (i < 5) {
                recentAddressesItems.add(history[i])
            }
        }

        return recentAddressesItems
    }

    /**
     * Inserts the place at the top of historyItems unless its placeId is already there, then
     * stores the whole list under the endpoint's key. With [A, B], picking C stores [C, A, B];
     * picking A stores [A, B] unchanged. As historyItems held at most five after loading, one new
     * pick stores at most six.
     */
    fun saveHistory(editor: SharedPreferences.Editor, place: PlaceInfo) {
        val history = Gson().toJson(
            historyItems.apply {
                if (!isInHistory(historyItems, place)) {
                    // Put the place at the top unless it is already in the history list,
                    // as each address appears only once there
                    historyItems.add(0, place)
                }
            }
        )

        when (extras?.getSerializable("PANEL_STATE") as TripEndpoint) {
            TripEndpoint.START -> editor.putString("HISTORY_START", history)
            TripEndpoint.END   -> editor.putString("HISTORY_END", history)
            else  -> {
            }
        }

        // apply writes asynchronously, so finish may run before the write completes.
        editor.apply()
    }

    private fun createSearchTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            /**
             * Each text change sends its own request with the shared session token.
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val input = s.toString()
                val request = buildPredictionRequest(input, sessionToken)
                val predRequest = placesClient.findAutocompletePredictions(request)
                predRequest.addOnSuccessListener { response ->
                    // An answer to an older query is dropped, so it cannot replace the current one's.
                    if (response != null && input == findViewById<EditText>(R.id.startAutoComplete).text.toString()) {
                        predictions = response.autocompletePredictions
                        searchAdapter.updatePlaces(buildSearchItems())
                    }
                }
                    .addOnFailureListener { exception ->
                        exception.printStackTrace()
                        println(exception.message)
                    }.addOnCompleteListener {

                        // Runs after success or failure: non-empty text shows results and hides
                        // the location row; empty text restores history, plus the location row on
                        // the start panel.
                        if (s.toString().isNotEmpty()) {
                            setSearchResultsContainerVisible(true)
                            setLocationContainerVisible(false)
                        } else {
                            if (!isEndPanel) {
                                setLocationContainerVisible(true)
                            }
                            setSearchResultsContainerVisible(false)
                        }
                    }
            }

            /**
             * Keeps the location container hidden on the end panel after every edit.
             */
            override fun afterTextChanged(s: Editable?) {
                if (isEndPanel) {
                    setLocationContainerVisible(false)
                }
            }
        }
    }

    /**
     * Fetches ID, NAME and LAT_LNG for the tapped suggestion, then adds it to history; the row
     * must carry a non-null placeId.
     */
    override fun onPlaceClick(position: Int) {
        val placeInfo = searchAdapter.getPlace(position)
        println("Place name: ${placeInfo.name} Address: ${placeInfo.address}")
        // Specify the fields to return.
        val placeFields =
            listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )

        // Construct a request object, passing the place ID and fields array.
        val request =
            FetchPlaceRequest.newInstance(placeInfo.placeId!!, placeFields)
        val futurePlace =
            placesClient.fetchPlace(request)
        fetchPlace(futurePlace, placeInfo, true)
    }

    /**
     * Same lookup for a recent entry, but with history left as it is.
     */
    override fun onRecentClick(position: Int) {
        val placeInfo = historyAdapter.getPlace(position)
        println("Place name: ${placeInfo.name} Address: ${placeInfo.address}")
        // Specify the fields to return.
        val placeFields =
            listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )

        // Construct a request object, passing the place ID and fields array.
        val request =
            FetchPlaceRequest.newInstance(placeInfo.placeId!!, placeFields)
        val futurePlace =
            placesClient.fetchPlace(request)
        fetchPlace(futurePlace, placeInfo, false)
    }

    /**
     * Stores the GPS provider's last fix, which may be null, in TripPlannerState and starts
     * reverse geocoding; without location permission the SecurityException is caught and only
     * printed.
     */
    fun fetchLastKnownLocation() {
        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val lastKnownLocation = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            TripPlannerState.lastLocation = lastKnownLocation

            TripPlannerState.reverseGeocodeCurrentLocation(applicationContext)
        } catch (e: SecurityException) {
            println("My location couldn't be found")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        finish()
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Packs the three extras onCreate reads; primaryColor is always included, so screens
         * opened this way always take the themed action-bar path.
         */
        fun createIntent(
            context: Context,
            title: String,
            state: TripEndpoint
        ): Intent {
            return Intent(
                context,
                TripPlannerStartingSearchActivity::class.java
            ).apply {
                putExtra("primaryColor", AppUtils.getAgency().primaryColor)
                putExtra("ACTIVITY_TITLE", title)
                putExtra("PANEL_STATE", state)
            }
        }
    }
}
