/*
 * Robolectric tests of the main screen: its tabs, the route drawer and its starred segment, the
 * map's route layers, stops and buses, and the sliding stop panel with its ETAs. Tests launch the
 * app through AppRun and reach the Google map via ShadowSupportMapFragment, which exposes the
 * markers, polylines, info window and marker clicks of the SupportMapFragment nested in
 * BusMapFragment. Stop and bus markers are told apart by z-index. The helpers count only visible
 * markers and lines, so hidden layers are ignored. Most checks poll with AppRun.waitUntil, because
 * loading and drawing finish later than the action that causes them.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.shadows.ShadowSupportMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import app.common.AppUtils;
import app.layout.anchor.BusMapFragment;
import app.map.StopItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit applies this rule around each test method of the class.
     */
    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();

    @Test
    public void mainScreenShowsTabsAndTheRouteDrawer() throws Exception {
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(String.valueOf(tabs.getTabAt(i).getText()));
        // The tab order is fixed: index 1 is STOPS and index 3 is TRIP, which other tests select
        // by position.
        assertEquals(List.of("MAP", "STOPS", "SCHEDULE", "TRIP"), labels);
        // Rows read as the short name plus any visible long name; routes 10, 20 and 30 follow All
        // Routes at positions 1 to 3.
        assertEquals(List.of("All Routes", "10 Campus Loop", "20 Riverside Crosstown", "30 Hillcrest Express"), rows(main));

        // No favourite yet: the starred segment shows its empty message instead of the list.
        main.findViewById(R.id.segmentedRightButton).performClick();
        // The right segment lists starred routes only; with none starred, this empty view shows in
        // their place.
        TextView empty = main.findViewById(R.id.empty_route_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.no_starred_routes_message), empty.getText().toString());
        main.findViewById(R.id.segmentedLeftButton).performClick();
        // Back on the left segment, all four rows return.
        assertEquals(4, rows(main).size());
    }

    @Test
    public void choosingARouteShowsItsLayerAndIsKeptAcrossARestart() throws Exception {
        MainActivity main = launch();
        GoogleMap map = map(main);
        // With every route shown, three route lines are visible.
        AppRun.waitUntil(() -> visibleLines(map).size() == 3);

        // The very first choice after a fresh install selects that route, not "All Routes".
        tapRow(main, 2);
        // Position 2 is route 20, and the subtitle shows the chosen route's short name.
        assertEquals("20", main.getSupportActionBar().getSubtitle());
        assertRoute20Shown(map);

        // A second launch within the same test reads the choice back: the subtitle and the
        // activated drawer row both point to route 20.
        MainActivity again = launch();
        assertEquals("20", again.getSupportActionBar().getSubtitle());
        RecyclerView list = again.findViewById(R.id.route_list);
        AppRun.waitUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        GoogleMap map2 = map(again);
        // Only route 20's line stays visible after the relaunch.
        AppRun.waitUntil(() -> visibleLines(map2).size() == 1);
        assertRoute20Shown(map2);

        tapRow(again, 0);
        // Choosing All Routes switches the subtitle to the multiple-routes text and shows all
        // three lines again.
        assertEquals(again.getString(R.string.selecting_multiple_routes_subtitle), again.getSupportActionBar().getSubtitle());
        AppRun.waitUntil(() -> visibleLines(map2).size() == 3);

        // Started again with "All Routes" kept, the map is framed on the agency, as after the drawer's choice.
        GoogleMap map3 = map(launch());
        AppRun.waitUntil(() -> visibleLines(map3).size() == 3);
        // The camera target must equal the agency center returned by AppUtils.
        assertEquals(AppUtils.getAgency().getCenter(), map3.getCameraPosition().target);
    }

    @Test
    public void theMapStarTogglesAFavouriteRouteListedByTheStarredSegment() throws Exception {
        MainActivity main = launch();
        // Route 10 is chosen so that the favourite star appears over the map.
        tapRow(main, 1);
        View star = main.findViewById(R.id.favorite_toggle_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.favoriteButtonContainer).getVisibility());
        assertFalse(star.isSelected());
        star.performClick();
        assertTrue(star.isSelected());

        main.findViewById(R.id.segmentedRightButton).performClick();
        // The starred segment lists route 10 right after the tap, and it empties as soon as the
        // star is cleared while it is shown.
        assertEquals(List.of("10 Campus Loop"), rows(main));
        star.performClick();
        assertFalse(star.isSelected());
        assertEquals(List.of(), rows(main));

        // With a route 10 stop's panel up, a stop of route 20 chosen in the STOPS tab moves the drawer's mark
        // and the star to route 20, and the panel stays up for it.
        main.findViewById(R.id.segmentedLeftButton).performClick();
        GoogleMap map = map(main);
        // Science Park is a route 10 stop; clicking its marker brings the panel up.
        AppRun.waitUntil(() -> stops(map).contains("Science Park"));
        clickStop(map, "Science Park");
        assertTrue(panelShownHeight(main) > 0);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The STOPS tab builds its list only once selected, so the test waits for both the view
        // and its first rows.
        AppRun.waitUntil(() -> main.findViewById(R.id.stop_rv) != null && ((RecyclerView) main.findViewById(R.id.stop_rv)).getChildCount() > 0);
        RecyclerView stops = main.findViewById(R.id.stop_rv);
        // Clicks each laid-out row named Harbor Street; a row that is not laid out cannot be found
        // this way.
        for (int i = 0; i < stops.getChildCount(); i++) {
            if (((TextView) stops.getChildAt(i).findViewById(R.id.stop_row_name)).getText().toString().equals("Harbor Street")) {
                stops.getChildAt(i).performClick();
            }
        }
        AppRun.waitUntil(() -> "20".equals(main.getSupportActionBar().getSubtitle()));
        RecyclerView drawer = main.findViewById(R.id.route_list);
        // Two waits are needed: first for the row's holder to exist, then for it to be activated.
        AppRun.waitUntil(() -> drawer.findViewHolderForAdapterPosition(2) != null);
        AppRun.waitUntil(() -> drawer.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertFalse(drawer.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertEquals("20: Harbor Street", ((TextView) main.findViewById(R.id.bottom_panel_header)).getText().toString());
        // The panel must be up far enough to show the bottom edge of the second ETA row.
        assertTrue(panelShownHeight(main) >= main.findViewById(R.id.second_bus_view).getBottom());
        // The star now applies to route 20, so starring it puts route 20 in the starred list.
        star.performClick();
        main.findViewById(R.id.segmentedRightButton).performClick();
        assertEquals(List.of("20 Riverside Crosstown"), rows(main));
    }

    @Test
    public void aRefreshPutsTheServersBusesOnTheMapWithTheirSnippets() throws Exception {
        MainActivity main = launch();
        tapRow(main, 1);
        GoogleMap map = map(main);
        // Route 10 has three buses in the stub data. buses() sorts them by title, so the expected
        // list runs 101 to 103.
        AppRun.waitUntil(() -> buses(map).size() == 3);
        // Title with the load, then the delay (route 10's stops are under 300 s apart, so it shows).
        assertEquals(List.of("101 (40% full): On time, Updated", "102 (75% full): 3 minutes late, Updated",
                "103: 1 minute early, Updated"), buses(map).stream()
                .map(m -> m.getTitle() + ": " + m.getSnippet().replaceAll("Updated .+", "Updated"))
                .collect(Collectors.toList()));

        // A failed periodic refresh clears the buses; the next good one brings them back.
        AppRun.stopServer();
        // The server is restarted in finally, so later steps and tests still have one even if the
        // wait fails.
        try {
            AppRun.waitUntil(() -> buses(map).isEmpty());
        } finally {
            AppRun.server();
        }
        // The restarted server's next periodic refresh brings all three buses back.
        AppRun.waitUntil(() -> buses(map).size() == 3);
    }

    @Test
    public void selectingAStopFillsThePanelWithItsEtas() throws Exception {
        MainActivity main = launch();
        tapRow(main, 1);
        GoogleMap map = map(main);
        AppRun.waitUntil(() -> stops(map).contains("Science Park"));
        // Until a stop is chosen the panel is off screen.
        assertTrue(panelShownHeight(main) <= 0);
        Marker stop = clickStop(map, "Science Park");
        TextView header = main.findViewById(R.id.bottom_panel_header);
        TextView eta1 = main.findViewById(R.id.eta_bus_1_message);
        // A bus within a minute reads "less than a minute"; otherwise whole minutes.
        String eta = "\\d+ min|" + Pattern.quote(main.getString(R.string.less_than_1_minute));
        // Waits until the first ETA has left its loading text and matches the ETA pattern.
        AppRun.waitUntil(() -> eta1.getText().toString().matches(eta));
        assertEquals("10: Science Park", header.getText().toString());
        // The chosen stop's marker is drawn with the selected icon.
        assertSame(StopItem.getIcon(true), ((Object[]) ShadowSupportMapFragment.icon(map, stop)[1])[0]);
        assertTrue(((TextView) main.findViewById(R.id.eta_bus_2_message)).getText().toString().matches(eta));
        assertEquals(View.VISIBLE, main.findViewById(R.id.star_button).getVisibility());

        // The info window for the clicked marker repeats the first ETA after "Next bus: ".
        View window = ShadowSupportMapFragment.infoWindow(map);
        assertEquals("Science Park", ((TextView) window.findViewById(R.id.stop_title)).getText().toString());
        assertEquals("Next bus: " + eta1.getText(), ((TextView) window.findViewById(R.id.stop_eta)).getText().toString());

        // A refresh whose ETA request fails shows the ETAs as unknown, no longer loading.
        AppRun.stopServer();
        try {
            AppRun.waitUntil(() -> eta1.getText().toString().equals(main.getString(R.string.unknown)));
        } finally {
            AppRun.server();
        }

        // The panel has come up with the header and both ETA rows on screen; a route choice hides it.
        assertTrue(panelShownHeight(main) >= main.findViewById(R.id.second_bus_view).getBottom());
        // Choosing route 20 hides the panel again.
        tapRow(main, 2);
        assertTrue(panelShownHeight(main) <= 0);
    }

    /**
     * Finds the first visible marker with that title; get() throws if there is none, which fails
     * the test.
     */
    private static Marker clickStop(GoogleMap map, String name) throws Exception {
        Marker stop = visibleMarkers(map).stream().filter(m -> name.equals(m.getTitle())).findFirst().get();
        ShadowSupportMapFragment.clickMarker(map, stop);
        return stop;
    }

    /** How much of the stop panel is on screen, once frames are drawn (the panel slides as it draws). */
    private static int panelShownHeight(MainActivity main) {
        // Frames are drawn first so the panel's top reflects its slide. The panel is the sliding
        // layout's second child, e.g. a layout height of 1000 and a panel top of 700 give 300.
        AppRun.drawFrames(main);
        ViewGroup layout = main.findViewById(R.id.sliding_layout);
        View panel = layout.getChildAt(1);
        return panel.getVisibility() == View.VISIBLE ? layout.getHeight() - panel.getTop() : 0;
    }

    private static MainActivity launch() throws Exception {
        return AppRun.launchMain().get();
    }

    private static GoogleMap map(MainActivity main) throws Exception {
        // The one-slot array lets the lambda set the map. Each poll scans for a BusMapFragment
        // whose child manager holds the googleMap fragment.
        GoogleMap[] map = new GoogleMap[1];
        AppRun.waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof BusMapFragment && f.getChildFragmentManager().findFragmentByTag("googleMap") != null) {
                    map[0] = ShadowSupportMapFragment.mapOf((SupportMapFragment) f.getChildFragmentManager().findFragmentByTag("googleMap"));
                }
            }
            return map[0] != null;
        });
        return map[0];
    }

    /** The drawer's rows as "short long" (the long name only where it is shown). */
    private static List<String> rows(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.route_list);
        // The count is read once. Waiting for the last row's holder means every row is bound; the
        // condition passes at once when the list is empty.
        int count = list.getAdapter().getItemCount();
        AppRun.waitUntil(() -> count == 0 || list.findViewHolderForAdapterPosition(count - 1) != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView longName = row.findViewById(R.id.route_long_name);
            rows.add(((TextView) row.findViewById(R.id.route_short_name)).getText()
                    + (longName.getVisibility() == View.VISIBLE ? " " + longName.getText() : ""));
        }
        return rows;
    }

    private static void tapRow(MainActivity main, int position) throws Exception {
        RecyclerView list = main.findViewById(R.id.route_list);
        AppRun.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs AppRun.waitUntil once more after the click; its condition is already true, so it
        // never blocks.
        AppRun.waitUntil(() -> true);
    }

    private static void assertRoute20Shown(GoogleMap map) throws Exception {
        // Route 20 has seven stops, listed sorted below.
        AppRun.waitUntil(() -> stops(map).size() == 7);
        assertEquals(1, visibleLines(map).size());
        // Exactly one visible line, whose color is compared as a 32-bit ARGB int.
        assertEquals(0xFF1565C0, visibleLines(map).get(0).getColor());
        assertEquals(List.of("Central Station", "Harbor Street", "Lakeview Apartments", "Library", "North Gate",
                "Old Mill", "Riverside Park"), stops(map));
    }

    private static List<Polyline> visibleLines(GoogleMap map) {
        return ShadowSupportMapFragment.polylines(map).stream().filter(Polyline::isVisible).collect(Collectors.toList());
    }

    private static List<Marker> visibleMarkers(GoogleMap map) {
        return ShadowSupportMapFragment.markers(map).stream().filter(Marker::isVisible).collect(Collectors.toList());
    }

    /** Stop markers' titles, sorted (bus markers are drawn above the stops, z-index 1). */
    private static List<String> stops(GoogleMap map) {
        // Markers below z-index 1 are stops; their titles are sorted so the result does not depend
        // on drawing order.
        return visibleMarkers(map).stream().filter(m -> m.getZIndex() < 1f).map(Marker::getTitle).sorted()
                .collect(Collectors.toList());
    }

    private static List<Marker> buses(GoogleMap map) {
        // Bus markers, sorted by title, i.e. by vehicle number.
        return visibleMarkers(map).stream().filter(m -> m.getZIndex() >= 1f)
                .sorted((a, b) -> a.getTitle().compareTo(b.getTitle())).collect(Collectors.toList());
    }
}
