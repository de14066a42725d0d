/*
 * Runs the app's main screen: a tabbed pager of fragments, a side drawer that lists routes, and a
 * toolbar menu of agency links and dialogs. onCreate loads the cached agency, or hands off to
 * SplashActivity when there is none, then builds a Rider with saved-stop and stop-alert managers
 * and starts a five-second refresh loop. Fragments report their creation, and attachFragments
 * wires each one to those shared objects once onCreate has set fragmentsReady. Route taps in the
 * drawer go through onRouteIdSelected into Rider, which calls back onRouteShown to update the
 * subtitle and the list highlight. Stop or route ids from a launching intent are applied in
 * onCreate or onResume, and the screen reloads through SplashActivity after fifteen minutes,
 * either on a timer or when the window regains focus, while the trip planner is not showing.
 */
package com.rensatix.android.activities;

import listeners.ActivityHost;
import listeners.DataListener;
import listeners.FragmentCreatedListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.steps.RouteAdapter;
import adapters.RouteAdapterListener;
import app.common.AppUpdateChecker;
import app.common.AppUtils;
import app.common.DialogHelper;
import app.common.LicensesDialog;
import app.common.LocationProvider;
import app.common.PeriodicRunner;
import app.common.PrefsCache;
import app.layout.anchor.BusMapFragment;
import app.layout.anchor.ScheduleFragment;
import app.layout.anchor.StopListFragment;
import app.banner.Agency;
import app.banner.AgencyListTask;
import app.banner.BusNotification;
import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.transit.AgencyConfig;
import app.transit.Rider;
import app.transit.SavedStopsManager;
import app.transit.StopAlertManager;
import app.transit.TabManager;
import app.tripplanner.state.TripPlannerState;

import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.fragments.TripPlannerFragment;
import com.rensatix.android.umn_transit.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements DataListener, FragmentCreatedListener, ActivityHost,
        StopAlertManager.AlertListener, SavedStopsManager.SavedStopsListener, RouteAdapterListener.Callbacks
                ,TabManager.FragmentSwitchListener, AppUpdateChecker.UpdateListener {

    /**
     * Request code sent with the location permission request; onRequestPermissionsResult acts only
     * on this code, so the notification request made with code 1 gets no handling there.
     */
    public final int permissionRequestCode = 22;
    public Rider transitManager;
    public Agency agency;
    public TabManager pagerHelper;

    /**
     * Preference key for the tutorial; while it is missing or true, onCreateOptionsMenu stores
     * false and shows the tutorial.
     */
    public final String firstRunKey = "firstRunMain";
    /**
     * True while the drawer lists only favourite routes; DrawerToggle.onDrawerOpened reloads the
     * favourites when it is set. It is boxed and stays null until onCreate sets it false.
     */
    Boolean starredMode;
    /**
     * Holds only the synthetic All Routes entry built in onCreate; routes.get(0) is what Rider
     * shows when All Routes or id 0 is chosen.
     */
    List <Route> routes;
    RouteAdapter routeAdapter;
    SharedPreferences preferences;
    TextView emptyRouteView;
    LinearLayout poweredByLogoView;
    /**
     * Starts as the first configured agency; restartSplash reloads it from the agencyID preference
     * before passing it on.
     */
    int agencyId = AgencyConfig.agencyIds[0];
    private Button leftButton, rightButton;
    private boolean subtitleSuppressed = false;
    /**
     * Elapsed-realtime stamp, reset in onCreate once an agency is loaded; onWindowFocusChanged
     * measures the fifteen-minute limit from it.
     */
    private long creationTime = SystemClock.elapsedRealtime();
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Stop and route ids taken from a notification intent or from saved state, with -1 meaning
     * none. onCreate or onResume use them and reset them to -1, and restartSplash forwards them.
     */
    private int pendingStopId = -1;
    private int pendingRouteId = -1;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private RecyclerView routeList;
    private View leftDrawer;
    private DrawerToggle drawerToggle;
    private PeriodicRunner refresher;
    private LocationProvider locationHelper;
    /**
     * Every fragment that has reported creation. attachedFragments holds the ones attachFragments
     * has already wired, so each is wired once per view creation.
     */
    private HashSet<Fragment> visibleFragments = new HashSet<>();
    private HashSet<Fragment> attachedFragments = new HashSet<>();
    private StopAlertManager stopAlertManager;
    private SavedStopsManager savedStopsManager;
    /**
     * Holds the route subtitle saved while the trip planner owns the toolbar. It survives
     * recreation through onSaveInstanceState under stateChangeForTripPlanner.
     */
    private Bundle tripPlannerState = null;
    /**
     * Update dialog built by the first onOutdated call and reused after that.
     */
    private Dialog dialog = null;
    /**
     * Set only at the end of onCreate. Until then attachFragments just collects fragments, because
     * the managers it hands them do not exist yet.
     */
    private boolean fragmentsReady = false;
    /**
     * A cancelled Timer cannot schedule again, so every cancel is followed by a new Timer.
     */
    private Timer timer = new Timer();
    /**
     * Ids tagged onto tutorial targets so onSequenceStep can tell which step ended; as switch case
     * labels they must be compile-time constants.
     */
    private final int drawerTargetId = 2;
    private final int routeTargetId = 3;




    /**
     * Starts the tap-target walkthrough on the first tab with the drawer closed. When the map step
     * (id 2) ends, the drawer opens for the route step. When the route step (id 3) ends, the
     * drawer closes and the first stop of the selected route is shown before the stop-info step.
     * If there is no selected route, or it has no stops, nothing is shown.
     */
    private void showTutorial() {
        pagerHelper.setCurrentItem(0);
        drawerLayout.closeDrawer(Gravity.START);
        TapTargetSequence sequence = new TapTargetSequence(this).targets(buildTutorialTargets());
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }

            @Override
            public void onSequenceFinish() {

            }

            @Override
            public void onSequenceStep(TapTarget finishedTarget, boolean userCompleted) {
                int id = finishedTarget.id();
                switch (id) {
                    case drawerTargetId:
                        drawerLayout.openDrawer(Gravity.START);
                        break;
                    case routeTargetId:
                        drawerLayout.closeDrawer(Gravity.START);
                        Route currentRoute = transitManager.getSelectedRoute();
                        if (currentRoute != null) {
                            List <Stop> stops = currentRoute.getStops();
                            if (stops.size() > 0) {
                                transitManager.showStop(stops.get(0));
                            }
                        }
                        break;
                }
            }
        });
        sequence.start();
    }

    /**
     * Reads back the subtitle stored by saveRouteName. onCreate always creates tripPlannerState,
     * and the result is null if nothing has been saved yet.
     */
    private String getStoredRouteName() {
        return tripPlannerState.getString("routeNameBeforeTripPlanner");
    }

    /**
     * Builds the ordered walkthrough: pager intro, map, toolbar navigation icon, stop info and
     * tabs, plus the about menu item when it can be found. Every target takes the agency accent
     * colour as its outer circle, with its text colour chosen by AppUtils.isDarkColor on that
     * accent, and is left untinted.
     */
    private List<TapTarget> buildTutorialTargets() {
        int accentColor = transitManager.getAccentColor();
        List <TapTarget> targets = new LinkedList<>();
        targets.add(TapTarget.forView(findViewById(R.id.pager),
                getString(R.string.welcome_home_title), getString(R.string.welcome_home_description)));
        targets.add(TapTarget.forView(findViewById(R.id.pager),
                getString(R.string.welcome_map_title), getString(R.string.welcome_map_description))
                .targetRadius(120).transparentTarget(true).id(drawerTargetId));
        targets.add(TapTarget.forToolbarNavigationIcon(toolbar,
                getString(R.string.welcome_route_title), getString(R.string.welcome_route_description))
                .transparentTarget(true).id(routeTargetId));
        targets.add(TapTarget.forView(findViewById(R.id.pager),
                getString(R.string.welcome_stop_info_title), getString(R.string.welcome_stop_info_description))
                .targetRadius(200).transparentTarget(true));
        targets.add(TapTarget.forView(findViewById(R.id.tab_layout),
                getString(R.string.welcome_tabs_title), getString(R.string.welcome_tabs_description))
                .transparentTarget(true).targetRadius(200));
        // The about item's view may not be in the toolbar, and forToolbarMenuItem needs it, so it
        // is looked up first and the step is left out when it is missing.
        if (toolbar != null && toolbar.findViewById(R.id.action_about_menu) != null) {
            targets.add(TapTarget.forToolbarMenuItem(toolbar, R.id.action_about_menu,
                    getString(R.string.welcome_about_menu_title), getString(R.string.welcome_about_menu_description))
                    .transparentTarget(true));
        }
        for (TapTarget target : targets) {
            target.outerCircleColorInt(accentColor);
            if (AppUtils.isDarkColor(accentColor)) {
                target.textColor(R.color.black);
            }
            else {
                target.textColor(R.color.white);
            }
            target.tintTarget(false);
        }
        return targets;
    }

    /**
     * Does nothing until onCreate finishes. Each call wires the fragments seen so far that are not
     * wired yet, so it runs again for each newly created fragment and once at the end of onCreate.
     */
    private void attachFragments() {
        if (fragmentsReady) {
            for (Fragment fragment : visibleFragments) {
                // Membership in attachedFragments stops repeat calls from registering the same
                // fragment with the location provider or Rider twice.
                if (!attachedFragments.contains(fragment)) {
                    attachedFragments.add(fragment);
                    // Each fragment type gets the shared objects it needs. The map also receives
                    // location updates, the schedule registers as a Rider listener, and the trip
                    // planner is published through a static field on TripPlannerState.
                    if (fragment instanceof BusMapFragment) {
                        BusMapFragment map = (BusMapFragment) fragment;
                        map.attachControllers(transitManager, savedStopsManager, stopAlertManager);
                        locationHelper.addListener(map);
                        // A stop selected before the panel existed (a notification tap in onCreate) is shown now.
                        if (transitManager.getActiveStop() != null) {
                            transitManager.selectStop(transitManager.getActiveStop());
                        }
                    }
                    else if (fragment instanceof StopListFragment) {
                        StopListFragment stopList = (StopListFragment) fragment;
                        stopList.setup(this, transitManager, savedStopsManager, stopAlertManager);
                    }
                    else if (fragment instanceof ScheduleFragment) {
                        ScheduleFragment scheduleFragment = (ScheduleFragment) fragment;
                        transitManager.addListener(scheduleFragment);
                        // With several routes shown, a route of them brings up the multi-route view ("All Routes" has no page).
                        scheduleFragment.loadSchedule(transitManager.hasMultipleRoutes()
                                ? transitManager.getRoutes().get(0) : transitManager.getSelectedRoute());
                    }
                    else if (fragment instanceof TripPlannerFragment) {
                        TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) fragment;
                        tripPlannerFragment.initFromContext();
                        TripPlannerState.tripPlannerFragment = tripPlannerFragment;
                    }
                }
            }
        }
    }

    /**
     * Callback for the Firebase token lookup started in onCreate. The token is logged, and a
     * non-null token is passed to a new FcmService through onNewToken.
     */
    private void sendFcmToken(String token) {
        Log.e("MainActivity", "FCM Token " + token);
        if (token != null) {
            FcmService fcmService = new FcmService(getBaseContext());
            fcmService.onNewToken(token);
        }
    }

    @Override
    public void onAlertCreated() {
        Toast.makeText(this, R.string.notification_created, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAlertFailed(StopAlertManager.AlertResult result) {
        DialogHelper.showCreateResultDialog(this, result);
    }

    @Override
    public void onAlertDeleted(boolean success) {
        // A successful delete gets a toast and a failed one gets an error dialog.
        if (success) {
            Toast.makeText(this, R.string.notification_canceled, Toast.LENGTH_SHORT).show();
        }
        else {
            DialogHelper.showDeleteErrorDialog(this);
        }
    }

    @Override
    public void onBusesUpdated(List<Vehicle> buses) {
    }

    /**
     * Switches the drawer to the full list: the left segment turns white, the list becomes a new
     * All Routes entry followed by every agency route, and the row whose id is saved under
     * lastSelectedRouteID is selected.
     */
    private void showAllRoutes(View view) {

        starredMode = false;

        // Set colors
        setSegmentColors(R.id.segmentedLeftButton, R.id.segmentedRightButton, "#ffffff", "#eaeaea");

        // A fresh All Routes entry with id -2 goes first, as in onCreate, so position 0 of this
        // list is All Routes.
        List<Route> routeList = concatLists(
                                                  Arrays.asList(new
                                                                        Route(this, RouteId.ALLROUTES_ID.getId(),
                                                                                "All Routes",
                                                                                "All Routes",
                                                                                RouteId.ALLROUTES_ID.getId(),
                                                                                null,
                                                                                Color.parseColor("#d4d4d4"),
                                                                                null,
                                                                                null,
                                                                                RouteId.ALLROUTES_ID.getId()))    ,
                                          agency.getRoutes());


        RouteAdapter adapter = (RouteAdapter) this.routeList.getAdapter();
        // Defaults to 0, the NOTFOUND id in RouteId.
        final int selectedId = preferences.getInt("lastSelectedRouteID", 0);
        adapter.setStarredMode(starredMode);
        updateRoutes(adapter, routeList);
        int newPosition = adapter.findPosition(selectedId);
        adapter.selectPosition(newPosition);

    }

    /**
     * Switches the drawer to favourites: the right segment turns white, and Rider.filterRoutes
     * keeps the agency routes whose ids are stored as favourites. Unlike the full list, no All
     * Routes entry is added.
     */
    private void showStarredRoutes(View view) {

        // Set colors
        starredMode = true;
        setSegmentColors(R.id.segmentedLeftButton, R.id.segmentedRightButton, "#eaeaea", "#ffffff");

        RouteAdapter adapter = (RouteAdapter) this.routeList.getAdapter();
        adapter.setStarredMode(starredMode);

        AppUtils utils = new AppUtils().setContext(this);
        List<Route> starredRoutes = transitManager.filterRoutes(utils.getFavoriteRoutes());
        int selectedRoutePosition = preferences.getInt("lastSelectedRouteID",0);
        // With no favourites the list is hidden and a message is shown. The adapter keeps its
        // previous items, and only visibility changes.
        if(starredRoutes.size()==0) {

            routeList.setVisibility(View.GONE);

            emptyRouteView.setVisibility(View.VISIBLE);
            emptyRouteView.setText(getString(R.string.no_starred_routes_message));

        }else {

            updateRoutes(adapter, starredRoutes);

            int newPosition = adapter.findPosition(selectedRoutePosition);

            // The last selected route is highlighted only if it is among the favourites;
            // findPosition gives -1 otherwise.
            if(newPosition != -1){
                adapter.selectPosition(newPosition);
            }
        }
    }

    /**
     * Finds the fragment of the current tab by its tag and checks its type. It returns false when
     * no fragment has that tag yet, and also when a null along the way throws, as when pagerHelper
     * has not been built.
     */
    public Boolean isTripPlannerShown() {
        try {
            int position = pagerHelper.getCurrentItem();
            String tag = pagerHelper.getFragmentTag(position);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                return false;
            }
            return fragment instanceof TripPlannerFragment;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Pausing cancels the pending restart and stops the refresh loop. Resuming schedules the
     * fifteen-minute restart, then starts the refresh loop and connects location updates.
     */
    public void setRefreshPaused(Boolean paused) {
        if (paused) {
            // cancel drops every scheduled task, and a new Timer is needed before the next
            // schedule call.
            timer.cancel();
            timer = new Timer();
            if (refresher != null) {
                refresher.stop();
            }
        }
        else {
            // Fires on the Timer's own thread 900000 ms (15 minutes) after scheduling; the restart
            // itself is posted to the UI thread.
            TimerTask restarter = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(MainActivity.this::restartSplash);
                }
            };
            timer.schedule(restarter, 900000L);
            if (refresher != null || locationHelper != null) {
                refresher.start();
                locationHelper.connect();
            }
        }
    }

    /**
     * Copies the lists in argument order into one new ArrayList, so the result can grow even when
     * an input is a fixed-size Arrays.asList list. For example, ([a], [b, c]) gives [a, b, c], and
     * no arguments give an empty list.
     */
    public static <T> List<T> concatLists(List<T>... lists) {
        List<T> result = new ArrayList<>();
        for (List<T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Hands control back to SplashActivity with the agency id read from the agencyID preference,
     * falling back to the first configured agency.
     */
    public void restartSplash() {
        Bundle bundle = new Bundle();
        agencyId = preferences.getInt("agencyID", AgencyConfig.agencyIds[0]);
        // With window focus, any pending stop and route from a notification are forwarded, the
        // transition animation is suppressed and this activity finishes. Without focus (a start
        // from a notification tap with no agency loaded), the agency id and the stop are sent and
        // this activity stays.
        if(hasWindowFocus()) {
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            if(pendingStopId != -1){
                Log.d("MainActivity", "Stop selected from notification. StopId: " + pendingStopId + "routeID: "+ pendingRouteId);
                intent.putExtra("stopID", pendingStopId);
                intent.putExtra("routeId", pendingRouteId);
            }

            bundle.putInt("agencyID", agencyId);

            intent.putExtras(bundle);
            startActivity(intent);
            // Passing zero for both animations makes the switch to the splash screen instant, and
            // finish removes this activity from the back stack.
            overridePendingTransition(0, 0);
            finish();
        }else{
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            if(pendingStopId != -1){
                intent.putExtra("stopID", pendingStopId);
            }
            bundle.putInt("agencyID", agencyId);
            intent.putExtras(bundle);
            startActivity(intent);

        }

    }

    /**
     * Copies the stopID and routeId extras into the pending fields, using -1 for a missing extra.
     * An intent with no extras at all leaves the pending values as they were, including a routeId
     * restored from saved state.
     */
    private void readIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            pendingStopId = extras.getInt("stopID", -1);
            pendingRouteId = extras.getInt("routeId", -1);
        }
    }

    /**
     * Saves the current route subtitle so setRouteMode can put it back when the trip planner
     * closes. A null name becomes an empty string, and the bundle is created if needed.
     */
    private void saveRouteName(String routeName) {
        routeName = routeName == null ? "" : routeName;
        if (tripPlannerState == null) {
            tripPlannerState = new Bundle();
        }
        tripPlannerState.putCharSequence("routeNameBeforeTripPlanner", routeName);
    }

    /**
     * Loads the rounded drawable once for each button, recolours the layer with id shape_rounded
     * in each, and sets it as that button's background. The resource must be a layer list holding
     * a GradientDrawable with that id, or the casts throw. Colours are parsed by Color.parseColor,
     * for example #ffffff for the active segment and #eaeaea for the other.
     */
    private void setSegmentColors(int buttonLeftId, int buttonRightId, String leftColor, String rightColor) {
        View buttonLeft = findViewById(buttonLeftId);
        View buttonRight = findViewById(buttonRightId);

        // Retrieves the styling drawable so that the background color can be
        // changed dynamically.
        Drawable drawableLeft = getResources().getDrawable(R.drawable.rounded);
        LayerDrawable layerDrawableLeft = (LayerDrawable)drawableLeft;
        GradientDrawable shapeLeft = (GradientDrawable) layerDrawableLeft.
                                                                findDrawableByLayerId(R.id.shape_rounded);

        Drawable drawableRight = getResources().getDrawable(R.drawable.rounded);
        LayerDrawable layerDrawableRight = (LayerDrawable)drawableRight;
        GradientDrawable shapeRight = (GradientDrawable) layerDrawableRight.
                findDrawableByLayerId(R.id.shape_rounded);


        shapeLeft.setColor(Color.parseColor(leftColor));
        buttonLeft.setBackground(drawableLeft);

        shapeRight.setColor(Color.parseColor(rightColor));
        buttonRight.setBackground(drawableRight);

    }

    /**
     * Single-button form of setSegmentColors with the same drawable requirements; onCreate uses it
     * to grey the right segment at start.
     */
    private void setButtonColor(int buttonId, String color) {
        View button = findViewById(buttonId);

        Drawable buttonDrawable = getResources().getDrawable(R.drawable.rounded);
        LayerDrawable layerDrawableLeft = (LayerDrawable)buttonDrawable;
        GradientDrawable buttonShape = (GradientDrawable) layerDrawableLeft.findDrawableByLayerId(R.id.shape_rounded);

        buttonShape.setColor(Color.parseColor(color));
        button.setBackground(buttonDrawable);

    }

    /**
     * Switches the toolbar and drawer between the route view and the trip planner. Route mode
     * unlocks the drawer, shows the toggle and home-as-up, and restores the saved subtitle.
     * Trip-planner mode locks the drawer closed, hides the toggle, saves the current subtitle and
     * shows the trip planner title. Nothing changes until the action bar, toggle and toolbar all
     * exist.
     */
    private void setRouteMode(boolean routeMode) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && drawerToggle != null && toolbar != null) {
            if (routeMode) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerToggle.setDrawerIndicatorEnabled(true);
                // syncState redraws the navigation icon after the indicator is turned on or off.
                drawerToggle.syncState();
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(getStoredRouteName());
            }
            else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
                actionBar.setDisplayHomeAsUpEnabled(false);
                saveRouteName(actionBar.getSubtitle().toString());
                actionBar.setSubtitle(getString(R.string.trip_planner_title));
            }
        }
    }

    /**
     * Replaces the adapter's own items with the given list instead of handing the list over. It
     * shows the list, hides the empty message, redraws, and then reapplies the selection.
     */
    private void updateRoutes(RouteAdapter adapter, List<Route> routesList) {
        emptyRouteView.setVisibility(View.GONE);
        routeList.setVisibility(View.VISIBLE);
        adapter.items.clear();
        adapter.items.addAll(routesList);
        adapter.notifyDataSetChanged();
        adapter.updateSelection();

    }

    /**
     * The map is taken to be the fragment of tab 0. When the location request returns, it turns on
     * its my-location display and the location provider connects.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == permissionRequestCode) {
            String mapTag = pagerHelper.getFragmentTag(0);
            BusMapFragment map = (BusMapFragment) getSupportFragmentManager().findFragmentByTag(mapTag);
            if (map != null) {
                map.enableMyLocation();
            }
            if (locationHelper != null) {
                locationHelper.connect();
            }
        }
    }

    @Override
    public void onDataRefreshed() {
    }

    @Override
    public void onRouteHidden(Route route, int position) {

    }

    /**
     * Keeps the drawer highlight in step with the pager: the adapter recomputes its selection,
     * then pagerIndex is selected as the list position.
     */
    @Override
    public void onRoutePositionChanged(int pagerIndex) {
        routeAdapter.updateSelection();
        routeAdapter.selectPosition(pagerIndex);
    }

    /**
     * Handles a route tap in the drawer, saving the id as lastSelectedRouteID. All Routes (-2) and
     * NOTFOUND (0) show the All Routes entry and hide the favourite button. Any other id shows the
     * button, marked selected when the route is a favourite, and asks Rider to select that route.
     */
    @Override
    public void onRouteIdSelected(int routeId) {
        // If trip planner is open, automatically close it on route select
        if (isTripPlannerShown()) {
            pagerHelper.setCurrentItem(0);
        }

        ImageButton favoriteButton = findViewById(R.id.favorite_toggle_button);
        FrameLayout favoriteButtonContainer = findViewById(R.id.favoriteButtonContainer);

        AppUtils appUtils = new AppUtils().setContext(getApplicationContext());

        preferences.edit().putInt("lastSelectedRouteID", routeId).apply();
        if(routeId == RouteId.ALLROUTES_ID.getId() || routeId == RouteId.NOTFOUND.getId()) {
            // loads the fragment with the default route
            transitManager.showRoute(routes.get(0), 0);

            if(favoriteButtonContainer!=null)
                favoriteButtonContainer.setVisibility(ImageButton.INVISIBLE);
        }else{
            if(favoriteButtonContainer!=null) {

                favoriteButtonContainer.setVisibility(ImageButton.VISIBLE);

                if(appUtils.isFavoriteRoute(routeId)) {
                    favoriteButton.setSelected(true);
                }else{
                    favoriteButton.setSelected(false);
                }
            }

            transitManager.selectRoute(routeId);
        }



    }

    /**
     * Moves to the first tab before Rider selects the stop on its route, so the result is seen
     * there.
     */
    @Override
    public void onStopSelected(Stop stop) {
        pagerHelper.setCurrentItem(0);
        transitManager.selectStop(stop.getStopId(),stop.routeId);
    }

    @Override
    public void onStopSelected(Stop stop, boolean expand) {
    }

    @Override
    public void onStopsRestored() {
    }

    @Override
    public void onBusesCleared() {

    }

    /**
     * Forwarding lets the drawer toggle adjust its icon to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Saved state is read before the intent extras, so extras present in the intent take
        // priority over the restored route id.
        if (savedInstanceState != null) {
            pendingRouteId = savedInstanceState.getInt("routeId", -1);
            tripPlannerState = savedInstanceState.getBundle("stateChangeForTripPlanner");
        }

        // getBundle returns null when the key is absent; after this check the bundle always
        // exists.
        if (tripPlannerState == null) {
            tripPlannerState = new Bundle();
        }

        readIntentExtras(getIntent());
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Messaging setup and the token request run before the agency check, so they happen even
        // when control passes to the splash screen.
        FcmService.initManagers(getApplicationContext());

        // The token arrives asynchronously. Registering with the activity ties the listener to
        // this activity's lifecycle, so it is removed when the activity stops.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> sendFcmToken(token));

        // If the app is out of date, the checker calls onOutdated.
        AppUpdateChecker.builder(this).setListener(this).checkNow();

        // Without cached agency data nothing below can run, so the splash screen starts and
        // onCreate returns. The fields set below stay null, which is why later callbacks check
        // transitManager, refresher, locationHelper and agency for null.
        agency = AppUtils.getAgency();
        if (agency == null) {

            Log.d("MainActivity","No agency data cached. Running SplashActivity.");
            restartSplash();
            return;
        }

        agency.setActivity(this);

        // Reset here so the fifteen-minute check in onWindowFocusChanged counts from a successful
        // start.
        creationTime = SystemClock.elapsedRealtime();

        // Rider holds the shared route and stop state. The managers built next and every fragment
        // wired in attachFragments work through it.
        transitManager = new Rider(agency, this);
        PrefsCache prefsCache = new PrefsCache(this, agency.getAgencyId());

        savedStopsManager = new SavedStopsManager(prefsCache, transitManager);
        savedStopsManager.addListener(this);

        stopAlertManager = new StopAlertManager(this);
        stopAlertManager.addListener(this);

        // A theme applies only to views inflated after it is set, so the layout is set again once
        // the agency theme is chosen.
        setTheme(AppUtils.getTheme());
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(transitManager.getPrimaryColor());
        AppUtils.savePrimaryColor(this, transitManager.getPrimaryColor());
        // Indicator height is 8 dp converted to pixels; for example, at density 3.0 it is 24 px.
        tabLayout.setSelectedTabIndicatorHeight((int) (getResources().getDisplayMetrics().density * 8.0F));
        // TabManager drives the pager tabs and reports tab switches back to this activity as its
        // listener.
        pagerHelper = new TabManager(tabLayout, findViewById(R.id.pager),
                                            getSupportFragmentManager(),
                                            this);
        pagerHelper.setListener(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        leftDrawer = findViewById(R.id.left_drawer);

        // The toggle ties the toolbar's navigation icon to the drawer and reloads starred routes
        // whenever the drawer opens.
        drawerToggle = new DrawerToggle(drawerLayout);
        drawerLayout.addDrawerListener(drawerToggle);
        emptyRouteView = findViewById(R.id.empty_route_view);
        routeList = findViewById(R.id.route_list);
        routeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        routeList.setLayoutManager(layoutManager);
        // A fixed-size one-item list holding the All Routes entry (id -2, grey #d4d4d4).
        // concatLists copies it, so the adapter gets a list that can change.
        routes = Arrays.asList(new Route(this, RouteId.ALLROUTES_ID.getId(),
                                                "All Routes",
                                                "All Routes",
                                                RouteId.ALLROUTES_ID.getId(),
                                                null,
                                                Color.parseColor("#d4d4d4"),
                                                null,
                                                null,
                                                RouteId.ALLROUTES_ID.getId()));

        // concat the created list with the agency's routes
        List<Route> allRoutes = concatLists(routes,
                agency.getRoutes());
        routeAdapter = new RouteAdapter(this, transitManager, R.layout.route_list_item, allRoutes, false, this);
        routeList.setAdapter(routeAdapter);

        // The right (starred) segment starts grey because the full route list is shown first.
        setButtonColor(R.id.segmentedRightButton, "#eaeaea" );
        starredMode = false;

        //button listeners to switch between starred and all routes
        leftButton = findViewById(R.id.segmentedLeftButton);
        leftButton.setOnClickListener(v -> {
            showAllRoutes(v);
        });

        rightButton = findViewById(R.id.segmentedRightButton);
        rightButton.setOnClickListener(v -> {
            showStarredRoutes(v);

        });

        // This activity receives route and stop events from Rider, and Rider receives location
        // updates from the provider.
        transitManager.addListener(this);

        locationHelper = new LocationProvider(this);
        locationHelper.addListener(transitManager);

        // Location connects now only when both location permissions are already granted. Otherwise
        // onRequestPermissionsResult connects after the prompt.
        if (AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && AppUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationHelper.connect();
        }

        // request location permissions
        String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION,  Manifest.permission.ACCESS_FINE_LOCATION };
        AppUtils.requestPermissionsIfNeeded(this, permissions, permissionRequestCode);

        // request notification permissions for SDK 33+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!AppUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar was just installed as the action bar, so getSupportActionBar returns it
        // here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(agency.getAgencyName());
        actionBar.setBackgroundDrawable(new ColorDrawable(transitManager.getPrimaryColor()));

        // Every 5000 ms the loop refreshes Rider data, fetches arrival times for the open stop if
        // there is one, and refreshes alerts. onPause stops it, and setRefreshPaused starts it
        // again.
        refresher = new PeriodicRunner(5000);
        refresher.addTask(new Runnable() {
            @Override
            public void run() {
                transitManager.refreshData();
                Stop activeStop = transitManager.getActiveStop();
                if (activeStop != null) {
                    activeStop.fetchEta();
                }
                stopAlertManager.refreshAlerts();
            }
        });

        refresher.start();

        // Priority order: a pending stop with its route, then a pending route from the intent or
        // saved state, then the last route saved in preferences. Pending ids are cleared once used
        // so onResume does not apply them again.
        if(pendingStopId > -1){
            transitManager.selectStop(pendingStopId,pendingRouteId);
            pendingStopId = -1;
            pendingRouteId = -1;
        }else if(pendingRouteId > -1){
            transitManager.selectRoute(pendingRouteId);
            pendingRouteId = -1;
        } else {

            RouteAdapter adapter = (RouteAdapter)routeList.getAdapter();
            final int selectedId = preferences.getInt("lastSelectedRouteID", 0);

            // A saved 0 means no route was ever chosen; it and -2 both show the All Routes entry
            // at position 0.
            if(selectedId == RouteId.ALLROUTES_ID.getId() || selectedId == 0){
                // If there is no route data or the all routes running
                transitManager.showRoute(routes.get(0), 0);
                adapter.selectPosition(0);
            }else{
                // last selected route
                transitManager.selectRoute(selectedId);
                int newPosition = adapter.findPosition(selectedId);
                adapter.selectPosition(newPosition);

            }
        }

        Log.d("MainActivity", "Created");
        // The managers now exist, so fragments that reported creation during onCreate are all
        // wired in this one pass.
        fragmentsReady = true;
        attachFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a Rider (onCreate returned early) the menu cannot be filled, so the splash
        // screen restarts and no menu is shown.
        if (transitManager == null || menu == null || getMenuInflater() == null) {
            Log.d("MainActivity", "Data lost, restarting app");
            restartSplash();
            return false;
        }
        getMenuInflater().inflate(R.menu.main, menu);

        // Link items appear only when Rider has a non-empty value for them. Fares need fare JSON
        // or fare text longer than 5 characters, and hours need non-null text longer than 5
        // characters.
        menu.findItem(R.id.action_news).setVisible(!transitManager.getNewsUser().equals(""));
        menu.findItem(R.id.action_website).setVisible(!transitManager.getWebsiteUrl().equals(""));
        menu.findItem(R.id.action_faq).setVisible(!transitManager.getFaqUrl().equals(""));
        menu.findItem(R.id.action_riding).setVisible(!transitManager.getRidingUrl().equals(""));
        menu.findItem(R.id.action_code).setVisible(!transitManager.getCodeUrl().equals(""));
        menu.findItem(R.id.action_fares).setVisible(transitManager.getFaresJson().length() > 5 ||
                transitManager.getFareText().length() > 5);
        menu.findItem(R.id.action_hours).setVisible(transitManager.getHoursText() != null &&
                transitManager.getHoursText().length() > 5);

        MenuItem agencyswitcher = menu.findItem(R.id.action_agencyswitcher);

        menu.findItem(R.id.action_digital_payment).setVisible(!transitManager.getDigitalPaymentUrl().equals(""));

        // remove agency switcher if there is only one agency
        agencyswitcher.setVisible(AgencyConfig.agencyIds.length == 1 ? false : true);

        // Pop up tutorial on first run
        if (preferences.getBoolean(firstRunKey, true)) {
            // The flag is stored before the tutorial is shown, so leaving it partway through does
            // not bring it back on the next start.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(firstRunKey, false);
            editor.apply();
            showTutorial();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "Destroying");
        // locationHelper is null when onCreate went straight to the splash screen.
        if (locationHelper != null) {
            locationHelper.disconnect();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // Only the ids are stored here; onResume follows a new intent and shows the pending stop
        // there.
        readIntentExtras(intent);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the toggle claims the home icon, the drawer is opened or closed by hand and the
        // click is consumed.
        if (drawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
            else {
                drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            case R.id.action_agencyswitcher:

                // The agency list lets the user pick an agency. The chosen id is saved under
                // agencyID, and restartSplash reloads the app with it.
                new AgencyListTask(MainActivity.this, -1, null, agencyId -> {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("agencyID", agencyId);
                    editor.apply();

                    restartSplash();


                }).execute();
                break;
            case R.id.action_about:
                DialogHelper.showAboutDialog(this);
                break;
            case R.id.action_open_source_licenses:
                LicensesDialog.show(this);
                break;
            case R.id.action_news: {
                Intent newsIntent = new Intent(MainActivity.this, NewsActivity.class);
                newsIntent.putExtra("user", transitManager.getNewsUser());
                newsIntent.putExtra("primaryColor", transitManager.getPrimaryColor());
                startActivity(newsIntent);
                break;
            }
            case R.id.action_website:
                try {

                    // URLUtil.isValidUrl rejects empty or malformed addresses before an
                    // ACTION_VIEW intent is built. When no app can open it,
                    // ActivityNotFoundException is caught below and a toast is shown.
                    if(!URLUtil.isValidUrl(transitManager.getWebsiteUrl())) {

                        Toast.makeText(MainActivity.this, "Website is not valid." , Toast.LENGTH_LONG).show();

                    }else{
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);

                        websiteIntent.setData(Uri.parse(transitManager.getWebsiteUrl()));
                        startActivity(websiteIntent);

                    }

                } catch (ActivityNotFoundException anfe) {

                    Toast.makeText(MainActivity.this, " You don't have any browser to open web page", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_faq: {
                // The FAQ, riding and code pages open in the in-app WebViewActivity with the
                // agency colour, unlike the website and payment links.
                Intent webViewIntent = new Intent(MainActivity.this, WebViewActivity.class);
                webViewIntent.putExtra("url", transitManager.getFaqUrl());
                webViewIntent.putExtra("primaryColor", transitManager.getPrimaryColor());
                startActivity(webViewIntent);
                break;
            }
            case R.id.action_riding: {
                Intent webViewIntent = new Intent(MainActivity.this, WebViewActivity.class);
                webViewIntent.putExtra("url", transitManager.getRidingUrl());
                webViewIntent.putExtra("primaryColor", transitManager.getPrimaryColor());
                startActivity(webViewIntent);
                break;
            }
            case R.id.action_code: {
                Intent webViewIntent = new Intent(MainActivity.this, WebViewActivity.class);
                webViewIntent.putExtra("url", transitManager.getCodeUrl());
                webViewIntent.putExtra("primaryColor", transitManager.getPrimaryColor());

                startActivity(webViewIntent);
                break;
            }
            case R.id.action_digital_payment: {

                try {

                    if(!URLUtil.isValidUrl(transitManager.getDigitalPaymentUrl())) {

                        Toast.makeText(MainActivity.this, " This is not a valid link", Toast.LENGTH_LONG).show();

                    }else{
                        Intent paymentIntent = new Intent(Intent.ACTION_VIEW);
                        paymentIntent.setData(Uri.parse(transitManager.getDigitalPaymentUrl()));
                        startActivity(paymentIntent);

                    }

                } catch (ActivityNotFoundException anfe) {

                    Toast.makeText(MainActivity.this, " You don't have any browser to open web page", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.action_fares: {
                Intent faresIntent = new Intent(MainActivity.this, FaresActivity.class);
                faresIntent.putExtra("faresJson", transitManager.getFaresJson());
                faresIntent.putExtra("fareText", transitManager.getFareText());
                faresIntent.putExtra("primaryColor", transitManager.getPrimaryColor());
                startActivity(faresIntent);
                break;
            }
            case R.id.action_hours: {
                Intent hoursIntent = new Intent(MainActivity.this, HoursActivity.class);
                hoursIntent.putExtra("primaryColor", transitManager.getPrimaryColor());
                hoursIntent.putExtra("hours",transitManager.getHoursText());
                startActivity(hoursIntent);
                break;
            }
            case R.id.action_changelog:
                DialogHelper.showChangeLogDialog(this);
                break;
            case R.id.action_notification_settings:
                // Opens the system notification settings page for this app's package.
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                break;
            case R.id.action_notification_feed:
                Intent feedIntent = new Intent(this, NotificationFeedActivity.class);
                feedIntent.putExtra("primaryColor", transitManager.getPrimaryColor());
                startActivity(feedIntent);
                break;
            case R.id.action_tutorial:
                showTutorial();
                break;
            case R.id.action_feedback:
                DialogHelper.showFeedbackDialog(this, transitManager);
                break;
            default:
                break;
        }

        // Every item not claimed by the toggle also reaches the superclass, and its result is
        // returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "Pausing");
        // Cancels the pending restart and stops the refresh loop while the screen is hidden;
        // onResume starts them again through setRefreshPaused.
        timer.cancel();
        timer = new Timer();
        if (refresher != null) {
            refresher.stop();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState after state restore makes the navigation icon match whether the drawer is open
        // or closed.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        poweredByLogoView = findViewById(R.id.powered_by_logo_view);
        // The powered-by logo is shown only for agency id 132. agency is null when onCreate went
        // to the splash screen.
        if(agency != null && agency.getAgencyId()==132)
            poweredByLogoView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "Resuming");

        // A stop delivered through onNewIntent is shown here on the first tab and then cleared.
        // One from onCreate was already cleared there.
        if (pendingStopId > -1) {
            pagerHelper.setCurrentItem(0);
            transitManager.selectStop(pendingStopId, pendingRouteId);
            pendingStopId = -1;
            pendingRouteId = -1;
        }

        // Refresh stays paused while the trip planner tab is showing, because showFragment paused
        // it.
        if (!isTripPlannerShown()) {
            setRefreshPaused(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (transitManager != null) {
            // The selected route id is saved so onCreate can select it again after recreation.
            // Without a Rider only the trip planner bundle is saved.
            outState.putInt("routeId", transitManager.getSelectedRoute().getRouteId());
        }
        outState.putBundle("stateChangeForTripPlanner", tripPlannerState);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int position = pagerHelper.getCurrentItem();
            // Regaining focus more than 900000 ms (15 minutes) after creation reloads everything
            // through the splash screen, unless the trip planner is open.
            if (SystemClock.elapsedRealtime() - creationTime > 900000 && !isTripPlannerShown()) {
                restartSplash();
            }
        }
    }

    @Override
    public void hideFragment(Fragment fragment) {
        // Leaving the trip planner gives the toolbar back to routes and resumes refreshing;
        // showFragment does the reverse on entering it. For agency id 132 the powered-by logo is
        // hidden here and shown again in showFragment.
        if (fragment instanceof TripPlannerFragment) {
            setRouteMode(true);
            setRefreshPaused(false);
        }

        if(agency.getAgencyId() == 132){
            poweredByLogoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        if (fragment instanceof TripPlannerFragment) {
            setRouteMode(false);
            setRefreshPaused(true);
        }

        if(agency.getAgencyId() == 132){
            poweredByLogoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefreshStarted() {

    }

    @Override
    public void onFragmentCreated(Fragment fragment) {
        // A fragment whose view is created again (its tab back in the pager) is wired to that view.
        attachedFragments.remove(fragment);
        visibleFragments.add(fragment);
        attachFragments();
    }

    @Override
    public void onStopAdded(Stop stop) {
        // The toast shows the stop name, a space, then the saved string; onStopRemoved does the
        // same with the removed string.
        Toast.makeText(this, stop.getStopName() + " " + getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStopRemoved(Stop stop) {
        Toast.makeText(this, stop.getStopName() + " " + getString(R.string.removed), Toast.LENGTH_SHORT).show();
    }


    /**
     * Called when Rider shows a route. The subtitle becomes the route's short name, or a
     * multi-route label in multi-select mode. Then the drawer closes and the list highlight is
     * refreshed.
     */
    @Override
    public void onRouteShown(Route route, int position) {
        ActionBar actionBar = getSupportActionBar();

        if (!transitManager.isMultiSelectMode()) {
            actionBar.setSubtitle(route.getShortName());
        }
        else {
            actionBar.setSubtitle(R.string.selecting_multiple_routes_subtitle);
        }

        drawerLayout.closeDrawer(leftDrawer);
        routeAdapter.updateSelection();
        subtitleSuppressed = false;
    }

    @Override
    public void onLoadEvent(Rider.RouteEvent routeEvent) {

    }

    @Override
    public void onErrorEvent(Rider.RouteEvent event) {

    }

    @Override
    public void onAlertsLoaded(List<BusNotification> notifications) {

    }

    @Override
    public void onOutdated() {
        // The dialog is built on the first call only, and every call dismisses it and shows it
        // again.
        if (dialog == null) {
            dialog = DialogHelper.createUpdateDialog(this, this);
        }

        dialog.dismiss();
        dialog.show();
    }

    /**
     * Connects the drawer to the toolbar's navigation icon with open and close descriptions. On
     * open in starred mode it filters favourites again, since they may have changed, and either
     * shows the empty message or replaces the adapter's items. In the full-list mode the list is
     * left as it is.
     */
    public class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(DrawerLayout drawerLayout) {
            super(MainActivity.this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        }

        @Override
        public void onDrawerOpened(View view) {

            RouteAdapter adapter = (RouteAdapter) routeList.getAdapter();

            if(starredMode){
                AppUtils utils = new AppUtils().setContext(getApplicationContext());

                List<Route> starredRoutes = transitManager.filterRoutes(utils.getFavoriteRoutes());
                if(starredRoutes.size() == 0){
                    routeList.setVisibility(View.GONE);
                    emptyRouteView.setVisibility(View.VISIBLE);
                    emptyRouteView.setText(getString(R.string.no_starred_routes_message));

                }else{

                    emptyRouteView.setVisibility(View.GONE);
                    routeList.setVisibility(View.VISIBLE);
                    adapter.items.clear();
                    adapter.items.addAll(starredRoutes);

                    adapter.notifyDataSetChanged();
                }
            }


        }


        @Override
        public void onDrawerClosed(View view) {
            Log.d("MainActivity", "drawer closed");
        }
    }

    /**
     * Special route ids: -2 for the All Routes entry and 0 when no route is saved.
     * onRouteIdSelected sends both to the All Routes view, and onCreate treats both as no saved
     * choice.
     */
    public enum RouteId {

        ALLROUTES_ID(-2), NOTFOUND(0);

        private int id;

        RouteId(int id){
            this.id = id;
        }


        /**
         * Maps each id to its constant; the static block below fills it once when the enum loads.
         */
        private static Map routesById = new HashMap<>();

        static{
            for(RouteId route : RouteId.values()) {
                routesById.put(route.getId(), route);
            }
        }

        public int getId() {
            return id;
        }
    }
}
