/*
 * Robolectric tests of how the main screen reacts to things outside its own UI: location fixes,
 * missing location permission, the agency announcement, trips to the background and long absences.
 * Each test launches the main activity through AppRun and drives it with shadowed system services,
 * namely the LocationManager, the main Looper and the system clock. It then polls the UI or
 * TripPlannerState until the expected state shows. TripPlannerState.INSTANCE is a shared
 * singleton, so tests that read it first clear the fields they depend on.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import app.tripplanner.state.TripPlannerState;
import server.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * JUnit applies this rule around each test method of the class.
     */
    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();

    /** The next activity of the given type that an activity started (permission requests and others skipped). */
    private static Intent started(Activity activity, Class<?> type) {
        // Each call removes one intent from the shadow's queue, so non-matching intents read here
        // are gone for later callers. The result is null once the queue empties without a match,
        // e.g. before any splash restart.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without an explicit component, such as implicit actions, are skipped rather
            // than dereferenced.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Builds a GPS fix that carries the current time in both the wall-clock and the
     * elapsed-realtime bases.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Returns the name in the first row the stop list has laid out, or null while it has no rows.
     * With the distance sort selected, the test expects this to be the nearest stop.
     */
    private static String firstStop(Activity main) {
        RecyclerView list = main.findViewById(R.id.stop_rv);
        View row = list.getChildAt(0);
        return row == null ? null : ((TextView) row.findViewById(R.id.stop_row_name)).getText().toString();
    }

    /**
     * Returns the Material snackbar's text if a snackbar is in the view hierarchy, otherwise null.
     */
    private static String snackbar(Activity main) {
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void setLocationSortsStopsByDistanceAndIsYourLocationInTripPlanner() throws Exception {
        // Clears any origin left in the singleton by an earlier test, so the start field's text
        // depends only on this test.
        TripPlannerState.INSTANCE.setOriginPlace(null);
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions before launch, so the activity already holds them when
        // it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The last known fix is set before launch, so it is available at the first query; the list
        // then expects North Gate first.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.1378, -94.4102));
        ActivityController<MainActivity> controller = AppRun.launchMain();
        Activity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab 1 is STOPS. Its sort spinner exists only once the tab's view is built, hence the
        // wait before selecting position 1, the distance order.
        tabs.getTabAt(1).select();
        AppRun.waitUntil(() -> main.findViewById(R.id.sort_spinner) != null);
        ((Spinner) main.findViewById(R.id.sort_spinner)).setSelection(1);
        AppRun.waitUntil(() -> "North Gate".equals(firstStop(main)));

        // A later fix (10 s on, far from the first) reaches the list at its next refresh and the trip planner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The looper was advanced 11 s just before, so nothing can reject this fix for arriving
        // too soon after the first one.
        shadowOf(locationManager).simulateLocation(at(45.1021, -94.4099));
        AppRun.waitUntil(() -> "Riverside Park".equals(firstStop(main)));
        // The same fix reaches TripPlannerState as well; the 1e-9 tolerance only absorbs
        // floating-point storage.
        assertEquals(45.1021, TripPlannerState.INSTANCE.getLastLocation().getLatitude(), 1e-9);
        // Tab 3 is TRIP. With a last location known and no origin chosen, the start field reads
        // Your Location.
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your Location", ((TextView) main.findViewById(R.id.startDestinationTextView)).getText().toString());

        // "My location" chosen as the start after a destination: the trip starts there, marked as the rider's own place.
        AppRun.choose(controller, R.id.endDestinationTextView, "medical");
        // The click starts the search screen; its intent is taken from the shadow and brought up
        // with AppRun.start.
        main.findViewById(R.id.startDestinationTextView).performClick();
        Activity search = AppRun.start(shadowOf(main).getNextStartedActivity());
        // A place a few hundred metres away is suggested with its distance in hundredths of a mile.
        EditText query = search.findViewById(R.id.startAutoComplete);
        query.setText("riverside");
        RecyclerView results = search.findViewById(R.id.search_result_recycler_view);
        AppRun.waitUntil(() -> results.getChildCount() > 0);
        String distance = ((TextView) results.getChildAt(0).findViewById(R.id.result_distance)).getText().toString();
        // The pattern needs exactly two decimals, e.g. 0.37 mi; the distance string doubles as the
        // failure message.
        assertTrue(distance, distance.matches("0\\.\\d\\d mi"));
        query.setText("");
        search.findViewById(R.id.myLocationContainer).performClick();
        // Cycles the main activity through pause and resume, as on a return from the search
        // screen.
        controller.pause().resume();
        RecyclerView steps = main.findViewById(R.id.tripsDetailRecyclerView);
        // More than two step rows shows that a trip was planned from the chosen start to the
        // medical destination.
        AppRun.waitUntil(() -> steps.getChildCount() > 2);
        assertEquals("Your Location", ((TextView) main.findViewById(R.id.startDestinationTextView)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startDestinationShadow).getVisibility());

        // Once the main screen is gone, a new fix no longer reaches the app.
        controller.pause().stop().destroy();
        // The clock again moves past the 10 s gap, so a refused fix can only be due to the
        // destroyed activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(locationManager).simulateLocation(at(45.1378, -94.4102));
        shadowOf(Looper.getMainLooper()).idle();
        // Still the earlier latitude: the fix at 45.1378 was never recorded.
        assertEquals(45.1021, TripPlannerState.INSTANCE.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withoutLocationPermissionNoFixIsTaken() throws Exception {
        // Both singleton fields are cleared, so a null last location later proves that no fix was
        // taken during this test.
        TripPlannerState.INSTANCE.setOriginPlace(null);
        TripPlannerState.INSTANCE.setLastLocation(null);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both a last known fix and a live fix are offered, but this test grants no permission.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.1378, -94.4102));
        Activity main = AppRun.launchMain().get();
        shadowOf(locationManager).simulateLocation(at(45.1021, -94.4099));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // One second of looper time lets pending location work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(TripPlannerState.INSTANCE.getLastLocation());
        assertEquals("Choose starting point", ((TextView) main.findViewById(R.id.startDestinationTextView)).getText().toString());
    }

    @Test
    public void announcementShowsInTheSnackbarAndNoneWithoutOne() throws Exception {
        // The agency without its announcement and with one bus in service, which hides the second ETA row.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/transit-data.json"))));
        JSONObject agency = data.getJSONArray("agencies").getJSONObject(0);
        agency.remove("announcement");
        JSONArray routes = agency.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            // Removes buses from the front until route 0 keeps one and every other route keeps
            // none. For example, a later route with 3 buses loses index 0 three times. The update
            // clause does the removal, so the body is empty.
            for (JSONArray buses = routes.getJSONObject(i).getJSONArray("buses"); buses.length() > (i == 0 ? 1 : 0); buses.remove(0)) { }
        }
        try {
            // Serves the edited data from a temp file; the finally block stops this server before
            // the second launch, which expects the announcement again.
            AppRun.server(Files.write(Files.createTempFile("transit-data", ".json"), data.toString().getBytes()));
            Activity main = AppRun.launchMain().get();
            // With one bus, the second ETA row goes GONE while the first stays visible, which
            // shows the edited data has loaded before the snackbar check.
            AppRun.waitUntil(() -> main.findViewById(R.id.second_bus_view).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, main.findViewById(R.id.next_bus_view).getVisibility());
            // Two more seconds give a snackbar time to appear before asserting that none did.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(snackbar(main));
        } finally {
            AppRun.stopServer();
        }

        Activity main = AppRun.launchMain().get();
        AppRun.waitUntil(() -> snackbar(main) != null);
        // Only the start of the text is checked, since the announcement goes on past it.
        assertTrue(snackbar(main).startsWith("Old Mill stop is closed"));
    }

    @Test
    public void sinceActiveTimestampReachesTheServerAfterAReturnToTheForeground() throws Exception {
        // Keeps the server handle so the test can read the since-active time the app reported for
        // this package.
        TransitServer server = AppRun.server();
        ActivityController<MainActivity> main = AppRun.launchMain();
        long before = 0;
        // The first trip to the background after install records nothing; the second one is reported on return.
        for (int i = 0; i < 2; i++) {
            // Recorded in epoch seconds before each trip to the background, so after the loop it
            // holds the second trip's start, the lower bound for the reported value.
            before = System.currentTimeMillis() / 1000;
            main.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.restart().resume();
        }
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Copied to an effectively final local so the lambda can use it.
        long since = before;
        AppRun.waitUntil(() -> server.lastSinceActive(app) != null && server.lastSinceActive(app) >= since);
        // Upper bound: the reported time, in seconds, cannot be later than now.
        assertTrue(server.lastSinceActive(app) <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void afterFifteenMinutesTheAppRestartsThroughSplash() throws Exception {
        ActivityController<MainActivity> main = AppRun.launchMain();
        // The window has focus on launch, and no splash restart is expected yet.
        main.windowFocusChanged(true);
        assertNull(started(main.get(), SplashActivity.class));

        main.pause().stop();
        // Moves the system clock 16 minutes ahead while the activity is stopped, one minute past
        // the fifteen-minute limit.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        main.restart().resume().windowFocusChanged(true);
        Intent restart = started(main.get(), SplashActivity.class);
        // The restart carries agency id 1, and the main screen finishes itself.
        assertEquals(1, restart.getIntExtra("agencyID", -1));
        assertTrue(main.get().isFinishing());
    }
}
