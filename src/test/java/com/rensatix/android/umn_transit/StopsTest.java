/*
 * Exercises the main screen's stop list and bottom panel against the stub server: selecting stops,
 * saving them, setting and cancelling arrival alerts, searching and sorting. Stops are picked as a
 * user would, through their rows in the stop list. Results are read back from the panel header,
 * toasts, dialogs and the stub server's alert list, fetched over HTTP with the app's FCM token.
 * Helpers idle the main looper before reading views, since tab changes and dialog clicks are
 * handled there. The tall screen qualifier lets every stop row be laid out, so rows can read each
 * position without scrolling.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.fcm.FcmService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The stop list is tall enough here to lay out every stop of the agency. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StopsTest {

    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();

    @Test
    public void savingAStopFromThePanelKeepsItAndTheStarFilterListsIt() throws Exception {
        // Saving from the panel must toast the stop name followed by the saved string.
        MainActivity main = launch();
        select(main, "Market Square");
        main.findViewById(R.id.star_button).performClick();
        assertEquals("Market Square " + main.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // A second launch checks that the saved stop outlives the first main instance. The star
        // filter must then list only it, and the panel's star must be selected.
        MainActivity again = launch();
        stopsTab(again);
        again.findViewById(R.id.star_filter_button).performClick();
        assertEquals(List.of("Market Square"), rows(again));
        select(again, "Market Square");
        assertTrue(again.findViewById(R.id.star_button).isSelected());
    }

    @Test
    public void anAlertReachesTheServerIsListedByTheAlertFilterAndCancellingDeletesIt() throws Exception {
        MainActivity main = launch();
        select(main, "Science Park");
        // The next-bus view opens the alert dialog, and its positive button creates the alert. The
        // server must then list stop 3 for this token.
        main.findViewById(R.id.next_bus_view).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil(() -> toast(main, R.string.notification_created));
        assertEquals(List.of(3), serverAlertStops());

        stopsTab(main);
        main.findViewById(R.id.notification_filter_button).performClick();
        // Polled because the filtered list fills only after the server's reply is handled.
        AppRun.waitUntil(() -> List.of("Science Park").equals(rows(main)));

        // Back on the map by its tab, the panel still offers the stop's alert.
        tab(main, 0);
        // The stop's dialog now describes the existing alert, and its negative button cancels it.
        main.findViewById(R.id.next_bus_view).performClick();
        assertEquals("An alert is set for 5 minutes before arrival.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        AppRun.waitUntil(() -> toast(main, R.string.notification_canceled));
        assertEquals(List.of(), serverAlertStops());
        stopsTab(main);
        // Once cancelled, the alert filter lists nothing and the empty view shows the no-alert
        // message.
        AppRun.waitUntil(() -> rows(main).isEmpty());
        assertEquals(main.getString(R.string.no_notification_stops_message), ((TextView) main.findViewById(R.id.empty_view)).getText().toString());
    }

    @Test
    public void aCreateOrCancelTheServerRefusesShowsItsErrorDialog() throws Exception {
        MainActivity main = launch();
        select(main, "University Hall");
        // Create tapped again before the first reply: the server refuses a second alert for the stop.
        for (int i = 0; i < 2; i++) {
            // Clicking without idling between rounds sends both create requests before either
            // reply is handled.
            main.findViewById(R.id.next_bus_view).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The refused second create must surface as the create-error dialog, while the server
        // keeps one alert for stop 7.
        AppRun.waitUntil(() -> title(main, R.string.error_creating_notification_msg));
        assertEquals(List.of(7), serverAlertStops());
        // After the error dialog is dismissed, the first alert icon must end selected, because the
        // first create succeeded.
        click(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil(() -> main.findViewById(R.id.notification_1_image).isSelected());
        // Another stop shows its own alert state, and so does this one again.
        select(main, "Science Park");
        assertFalse(main.findViewById(R.id.notification_1_image).isSelected());
        select(main, "University Hall");
        assertTrue(main.findViewById(R.id.notification_1_image).isSelected());

        // Cancel tapped again before the first reply: the server no longer knows the alert.
        for (int i = 0; i < 2; i++) {
            // Both cancels are sent before either reply, so the second finds no alert left.
            main.findViewById(R.id.next_bus_view).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // The second cancel yields the delete-error dialog, and the first has already removed stop
        // 7's alert.
        AppRun.waitUntil(() -> title(main, R.string.error_deleting_notification_title));
        assertEquals(List.of(), serverAlertStops());
    }

    @Test
    public void aStopOnTwoRoutesTakesAnAlertForEach() throws Exception {
        MainActivity main = launch();
        try {
            select(main, "Hillcrest Junction");
            // The first route's header is kept so the second route's header can be told apart from
            // it.
            String first = ((TextView) main.findViewById(R.id.bottom_panel_header)).getText().toString();
            main.findViewById(R.id.next_bus_view).performClick();
            click(DialogInterface.BUTTON_POSITIVE);
            AppRun.waitUntil(() -> main.findViewById(R.id.notification_1_image).isSelected());

            // The stop's row of the other route.
            stopsTab(main);
            ((RecyclerView) main.findViewById(R.id.stop_rv)).findViewHolderForAdapterPosition(rows(main).lastIndexOf("Hillcrest Junction")).itemView.performClick();
            // lastIndexOf picked the stop's other row, so the header must name the same stop but
            // differ from the first.
            TextView header = main.findViewById(R.id.bottom_panel_header);
            AppRun.waitUntil(() -> header.getText().toString().endsWith(": Hillcrest Junction") && !header.getText().toString().equals(first));
            // The count taken before the second create lets the wait see a new toast even though
            // its text equals the last one.
            int toasts = ShadowToast.shownToastCount();
            main.findViewById(R.id.next_bus_view).performClick();
            click(DialogInterface.BUTTON_POSITIVE);
            AppRun.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(main.getString(R.string.notification_created), ShadowToast.getTextOfLatestToast());
            // Two alerts for stop 4, one per route, show the server accepts a second alert for a
            // stop when the route differs.
            assertEquals(List.of(4, 4), serverAlertStops());
        } finally {
            // The next test starts a fresh server: these alerts stay on this one.
            AppRun.stopServer();
        }
    }

    @Test
    public void searchNarrowsTheListAndShowsTheEmptyMessageForNoMatch() throws Exception {
        MainActivity main = launch();
        stopsTab(main);
        // The tall screen lays out all 18 stop rows.
        assertEquals(18, rows(main).size());
        SearchView search = searchView(main);
        // " HILL" must match the Hillcrest names despite case and the leading space. Hillcrest
        // Junction appears twice, once per route.
        search.setQuery(" HILL", false);
        assertEquals(List.of("Hillcrest Heights", "Hillcrest Junction", "Hillcrest Junction"), rows(main));
        search.setQuery("zoo", false);
        assertTrue(rows(main).isEmpty());
        // With no match the list is hidden, and the empty view shows the no-match message followed
        // by the query in quotes.
        assertEquals(main.getString(R.string.no_stops_query_match_message) + " \"zoo\".",
                ((TextView) main.findViewById(R.id.empty_view)).getText().toString());
        search.setQuery("", false);
        assertEquals(18, rows(main).size());

        // Back from the TRIP tab, whose neighbours do not keep the stop list's view, the sort offers its two orders.
        tab(main, 3);
        // Frames are drawn while tab 3 is shown so the switch to it completes before going back.
        AppRun.drawFrames(main);
        stopsTab(main);
        // The sort spinner, shown again after its view was rebuilt, must still offer exactly two
        // orders.
        assertEquals(2, ((Spinner) main.findViewById(R.id.sort_spinner)).getAdapter().getCount());
    }

    private static MainActivity launch() throws Exception {
        MainActivity main = AppRun.launchMain().get();
        // Waits for the FCM token, since creating alerts and serverAlertStops both send it to the
        // server.
        AppRun.waitUntil(() -> FcmService.getFcmToken() != null);
        return main;
    }

    private static void stopsTab(MainActivity main) throws Exception {
        tab(main, 1);
        // The stop list exists only once the stops tab has created it and set its adapter, so both
        // are polled.
        AppRun.waitUntil(() -> main.findViewById(R.id.stop_rv) != null && ((RecyclerView) main.findViewById(R.id.stop_rv)).getAdapter() != null);
    }

    /** Selects a stop the way a user does: its row in the stop list (which goes back to the map). */
    private static void select(MainActivity main, String name) throws Exception {
        stopsTab(main);
        RecyclerView list = main.findViewById(R.id.stop_rv);
        // Waits until the name is listed, then clicks the first row with it. The header ends with
        // the name once the map has selected the stop.
        AppRun.waitUntil(() -> rows(main).contains(name));
        list.findViewHolderForAdapterPosition(rows(main).indexOf(name)).itemView.performClick();
        TextView header = main.findViewById(R.id.bottom_panel_header);
        AppRun.waitUntil(() -> header.getText().toString().endsWith(": " + name));
    }

    /** The stop names the list shows, top to bottom (none when it is hidden for its empty message). */
    private static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.stop_rv);
        List<String> names = new ArrayList<>();
        // Queued main-looper work runs first so the list reflects the latest filter or query.
        idle();
        // A hidden list means the empty message is shown, so no names are returned.
        if (list.getVisibility() != View.VISIBLE) {
            return names;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Positions are read without scrolling, which relies on the tall screen laying out
            // every row. Otherwise row would be null here.
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            names.add(((TextView) row.itemView.findViewById(R.id.stop_row_name)).getText().toString());
        }
        return names;
    }

    private static SearchView searchView(MainActivity main) {
        idle();
        // The search item is found by its title among the toolbar menu items, and its action view
        // is the SearchView.
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(R.string.search).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return (SearchView) menu.getItem(i).getActionView();
            }
        }
        throw new AssertionError("no search item");
    }

    /** Clicks a button of the dialog shown last; the dialog handles the click on the main looper. */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static boolean toast(MainActivity main, int text) {
        return main.getString(text).equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean title(MainActivity main, int text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog with the given title counts, so an earlier dismissed dialog does
        // not satisfy the wait.
        return dialog.isShowing() && main.getString(text).equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    private static void tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Idling lets the tab selection and the view change it triggers run before the caller
        // reads views.
        idle();
    }

    /** The stop ids of this installation's alerts, as the stub server keeps them. */
    private static List<Integer> serverAlertStops() {
        // Asks the stub server at the app's API base URL for the alerts registered under this
        // token.
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/notification/list?regID="
                + FcmService.getFcmToken()).openStream()) {
            JSONArray alerts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("notifications");
            List<Integer> stops = new ArrayList<>();
            for (int i = 0; i < alerts.length(); i++) {
                // Collects each alert's stopID in server order, so a stop with two alerts appears
                // twice.
                stops.add(alerts.getJSONObject(i).getInt("stopID"));
            }
            return stops;
        } catch (Exception e) {
            // Any failure to fetch or parse fails the test as an AssertionError carrying the
            // cause.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
