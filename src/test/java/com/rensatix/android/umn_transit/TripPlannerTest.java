/*
 * Robolectric tests of the trip planner and schedule tabs of MainActivity. Each test launches the
 * activity through AppRun, selects a tab by its text and drives the views: taps, dialogs and the
 * place search activity. It then polls with AppRun.waitUntil until the screen reflects what the
 * running TransitServer answered, and asserts on labels, step rows, toasts, the WebView's URL and
 * the map's polylines. The helpers share the controller and main fields, which launch sets, so
 * each test must call launch or plan before any other helper.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.fragments.TripPlannerFragment;
import com.rensatix.android.shadows.ShadowSupportMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import app.tripplanner.state.TripPlannerPanel;
import app.tripplanner.state.TripPlannerState;
import server.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {

    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();
    /**
     * Null until launch runs; every helper below reads main, so none may be called before launch
     * or plan.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Selects the tab whose text equals tab exactly and waits until that tab's content is in the
     * view tree. If no tab matches, nothing is selected and the wait depends on whichever tab is
     * already shown.
     */
    private void launch(String tab) throws Exception {
        controller = AppRun.launchMain();
        main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence text by content, which works whether
            // or not that text is a String.
            if (tab.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        // swapLocations exists only once the trip tab is inflated, and scheduleWebView only once
        // the schedule tab is, so any name but "TRIP" waits for the schedule page.
        AppRun.waitUntil(() -> main.findViewById(tab.equals("TRIP") ? R.id.swapLocations : R.id.scheduleWebView) != null);
    }

    /** Plans a trip through the search activity and waits until the tab shows its steps. */
    private RecyclerView plan(String from, String to) throws Exception {
        launch("TRIP");
        AppRun.choose(controller, R.id.endDestinationTextView, to);
        AppRun.choose(controller, R.id.startDestinationTextView, from);
        RecyclerView steps = main.findViewById(R.id.tripsDetailRecyclerView);
        // Rows are taken as ready only when there are at least three (start, one step,
        // destination) and the first and last stop names equal the two labels. This keeps a test
        // from reading rows left over from an earlier plan.
        AppRun.waitUntil(() -> steps.getChildCount() > 2
                && text(steps.getChildAt(0), R.id.stop_name).equals(label(R.id.startDestinationTextView))
                && text(steps.getChildAt(steps.getChildCount() - 1), R.id.stop_name).equals(label(R.id.endDestinationTextView)));
        return steps;
    }

    private String label(int id) {
        // Searches the whole decor view, so it finds a label in whichever fragment of the window
        // holds it.
        return text(main.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        // String.valueOf turns a null text into "null" rather than failing; a missing view or one
        // that is not a TextView still throws.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    @Test
    public void scheduleTabLoadsTheChosenRoutesPageAndAllRoutesTheMultiRouteView() throws Exception {
        launch("SCHEDULE");
        // A first start shows every route.
        assertEquals(View.VISIBLE, main.findViewById(R.id.multi_route_view).getVisibility());
        RecyclerView drawer = main.findViewById(R.id.route_list);
        // Row 0 of the drawer is the all-routes entry: tapping it below brings back the
        // multi-route view. Row 1 is a single route.
        drawer.getChildAt(1).performClick();
        WebView page = main.findViewById(R.id.scheduleWebView);
        AppRun.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page that the WebView is handed is served over https by the stub server.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // The trust manager of this context is built from the same keystore as the https server's
        // key, so the connection accepts the server's certificate.
        connection.setSSLSocketFactory(TransitServer.sslContext().getSocketFactory());
        try (InputStream in = connection.getInputStream()) {
            // TransitServer writes "Route " + shortName + " – " right after the title and h1 tags,
            // so the route with short name 10 gives ">Route 10 " in the page.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(">Route 10 "));
        }
        assertEquals(View.GONE, main.findViewById(R.id.multi_route_view).getVisibility());
        drawer.getChildAt(0).performClick();
        AppRun.waitUntil(() -> main.findViewById(R.id.multi_route_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void startAndDestinationFromTheSearchGiveTheTripOnTheTabAndTheMap() throws Exception {
        RecyclerView steps = plan("city hall", "medical");
        assertEquals("Larkfield City Hall", label(R.id.startDestinationTextView));
        assertEquals("Hillcrest Medical Center", label(R.id.endDestinationTextView));
        // The pattern admits only minute counts such as "1 min" or "12 mins", so a trip of an hour
        // or more would fail here.
        assertTrue(label(R.id.estimated_duration).matches("\\d+ mins?"));
        assertTrue(((ViewGroup) main.findViewById(R.id.tripOverViewRelativeContainer)).getChildCount() > 0);
        int last = steps.getChildCount() - 1;
        assertEquals("Larkfield City Hall", text(steps.getChildAt(0), R.id.stop_name));
        assertTrue(text(steps.getChildAt(1), R.id.step_text).startsWith("Walk"));
        assertFalse(countdown(steps).isEmpty());
        assertEquals("Hillcrest Medical Center", text(steps.getChildAt(last), R.id.stop_name));
        // The trip's path must be drawn on the map inside the trip planner fragment, not only
        // listed in the rows.
        assertFalse(ShadowSupportMapFragment.polylines(tripMap()).isEmpty());
    }

    @Test
    public void swapExchangesStartAndDestination() throws Exception {
        // "drive" matches Hillcrest Medical Center (listed first, outside the agency's stops) and Lakeview Beach.
        RecyclerView steps = plan("market", "drive");
        assertEquals("Market Square", label(R.id.startDestinationTextView));
        main.findViewById(R.id.swapLocations).performClick();
        // The swap is complete once the first row names the old destination; the labels are
        // checked only after that.
        AppRun.waitUntil(() -> text(steps.getChildAt(0), R.id.stop_name).equals("Lakeview Beach"));
        assertEquals("Lakeview Beach", label(R.id.startDestinationTextView));
        assertEquals("Market Square", label(R.id.endDestinationTextView));
        assertEquals("Market Square", text(steps.getChildAt(steps.getChildCount() - 1), R.id.stop_name));

        // A request that gets no answer ends its progress bar and says so.
        AppRun.stopServer();
        // Pausing and resuming makes the screen ask again while the server is down.
        controller.pause().resume();
        AppRun.waitUntil(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Could not get directions. Check the connection and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaterDepartureTimeIsSentWithTheRequest() throws Exception {
        // The local clock is put at 8 o'clock, whatever the hour, so that noon is later the same day.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset in hours is ((8 - utcHour + 36) % 24) - 12, which lies in -12..11. With
        // utcHour 3 it is 41 % 24 - 12 = 5, so UTC+5 and a local 8 o'clock; with utcHour 20 it is
        // 24 % 24 - 12 = -12, giving 8 o'clock again. The +36 keeps the dividend positive for
        // every hour from 0 to 23.
        TimeZone.setDefault(new SimpleTimeZone(((8 - utcHour + 36) % 24 - 12) * 3_600_000, "Test"));
        try {
            RecyclerView steps = plan("city hall", "medical");
            main.findViewById(R.id.time_modal_container).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TimePicker picker = dialog.findViewById(R.id.timePicker);
            picker.setHour(12);
            picker.setMinute(0);
            dialog.findViewById(R.id.setTimeButton).performClick();
            // A countdown with an hour part shows that the reply to the noon request has reached
            // the rows.
            AppRun.waitUntil(() -> countdown(steps).contains("h"));
            assertEquals("Depart by: 12:00 PM", label(R.id.desiredTimeField));
            // With a local clock between 8:00 and 8:59, a departure at or after noon is 3 h or
            // more away, so the pattern requires at least 3 hours.
            assertTrue(countdown(steps), countdown(steps).matches("[3-9]h : \\d+min"));
        } finally {
            // Restores the process-wide default zone so that later tests run on the real clock
            // zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theLessWalkingPreferenceGivesTheTripWithTheShortestWalk() throws Exception {
        // The quickest way walks all the way; the one with the least walking rides three routes.
        RecyclerView steps = plan("lakeview", "orchard");
        try {
            main.findViewById(R.id.transitOptionContainer).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((RadioGroup) dialog.findViewById(R.id.transit_selection_groupings)).check(R.id.less_walking_option);
            dialog.findViewById(R.id.transitSelectionDone).performClick();
            // Ride line names in row order: three rides on routes 20, 10 and 30 replace the
            // all-walk trip.
            AppRun.waitUntil(() -> lines(steps).equals(List.of("20", "10", "30")));
        } finally {
            // The preference lives in a singleton that outlasts this test, so it is put back to
            // BEST_ROUTE even if the wait fails.
            TripPlannerState.INSTANCE.setRoutePreference(TripPlannerPanel.TransitOption.BEST_ROUTE);
        }
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftOnlyATapAtTheFieldsEndClearsTheSearch() throws Exception {
        launch("TRIP");
        main.findViewById(R.id.endDestinationTextView).performClick();
        EditText field = AppRun.start(shadowOf(main).getNextStartedActivity()).findViewById(R.id.startAutoComplete);
        field.setText("market");
        // The arguments are down time, event time, action, x, y and meta state: a tap in the
        // middle of the field, at y = 1.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getLeft() + field.getWidth() / 2f, 1, 0));
        assertEquals("market", field.getText().toString());
        // A tap at the field's left edge, which is its end in right-to-left, must clear the text.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getLeft(), 1, 0));
        assertEquals("", field.getText().toString());
    }

    /**
     * Line names of the ride rows, in list order; walking rows have no line_name view and are
     * skipped.
     */
    private List<String> lines(RecyclerView steps) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i).findViewById(R.id.line_name) != null) {
                lines.add(text(steps.getChildAt(i), R.id.line_name));
            }
        }
        return lines;
    }

    @Test
    public void placesTheServerCannotJoinShowNoTrip() throws Exception {
        launch("TRIP");
        AppRun.choose(controller, R.id.endDestinationTextView, "city hall");
        // The same place as both start and destination: TransitServer finds a plan with no steps
        // and answers ZERO_RESULTS, which gives the first toast.
        AppRun.choose(controller, R.id.startDestinationTextView, "city hall");
        AppRun.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        AppRun.choose(controller, R.id.endDestinationTextView, "far meadow");
        // Toasts are counted, so this waits for the toast from the second request and not the
        // first.
        AppRun.waitUntil(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("No trip available. Select a different time.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.section_overview).getVisibility());
    }

    /**
     * Text of the first row that has a countdown view, or "" when no row has one, so callers can
     * test it without a null check.
     */
    private String countdown(RecyclerView steps) {
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i).findViewById(R.id.countdown) != null) {
                return text(steps.getChildAt(i), R.id.countdown);
            }
        }
        return "";
    }

    /**
     * The trip map is the child fragment in tripPlannerContainer of the TripPlannerFragment. Null
     * is returned when that fragment is not attached.
     */
    private GoogleMap tripMap() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TripPlannerFragment) {
                return ShadowSupportMapFragment.mapOf((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.tripPlannerContainer));
            }
        }
        return null;
    }
}
