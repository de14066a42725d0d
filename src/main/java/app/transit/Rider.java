package app.transit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.banner.Agency;
import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.common.AppUtils;
import app.common.AsyncTaskUtils;
import app.common.HttpHelper;
import app.common.PrefsCache;
import listeners.DataListener;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agency's routes and stops as the rider sees them: which drawer entry is chosen, which routes
 * are shown, which stop is active, and the buses of the shown routes. Listeners are static, so
 * constructing another Rider drops the listeners of the previous one.
 */
public class Rider implements LocationListener {

    /**
     * Outcome of a load: NONE is success, NO_BUSES a success without buses, the rest failures.
     */
    public enum RouteEvent {
        NONE,
        NO_BUSES,
        FORMAT,
        TIMEOUT,
        IO,
        INVALID_PASSCODE
    }

    /** Id of the drawer's "All Routes" entry, which shows every route (multi-select mode). */
    private static final int ALL_ROUTES_ID = -2;

    private static final List<DataListener> listeners = new ArrayList<>();

    private final Agency agency;
    private final Activity activity;
    private final SharedPreferences preferences;
    private final PrefsCache prefsCache;
    private List<Route> shownRoutes = new ArrayList<>();
    private Route selectedRoute;
    private Stop activeStop;

    public Rider(Agency agency, Activity activity) {
        this.agency = agency;
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsCache = new PrefsCache(activity, agency.getAgencyId());
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * GET agency/list?agencyID=id answers {"success":true,"agency":{..}} or an "errormsg".
     */
    public static String fetchAgencyJson(Context context, int agencyId) throws IOException {
        ArrayList<ApiParam> params = new ArrayList<>();
        params.add(new BasicParameter("agencyID", String.valueOf(agencyId)));
        return HttpHelper.fetchString(AppUtils.buildApiUrl("agency", "list", params));
    }

    private static List<DataListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * NONE tells every listener that ETAs or distances changed; any other event is an error.
     */
    public static void postEvent(RouteEvent event) {
        for (DataListener listener : copyListeners()) {
            if (event == RouteEvent.NONE) {
                listener.onDataRefreshed();
            } else {
                listener.onErrorEvent(event);
            }
        }
    }

    public void addListener(DataListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(DataListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public List<Route> getRoutes() {
        return agency.getRoutes();
    }

    /**
     * @return the route with this id, or null
     */
    public Route getRoute(int routeId) {
        return agency.getRoute(routeId);
    }

    /**
     * @return the agency's routes whose ids are given, in agency order
     */
    public List<Route> filterRoutes(Collection<Integer> routeIds) {
        List<Route> result = new ArrayList<>();
        for (Route route : getRoutes()) {
            if (routeIds.contains(route.getRouteId())) {
                result.add(route);
            }
        }
        return result;
    }

    /**
     * @return the stops of every route; a stop on several routes appears once per route
     */
    public List<Stop> getStops() {
        List<Stop> stops = new ArrayList<>();
        for (Route route : getRoutes()) {
            stops.addAll(route.getStops());
        }
        return stops;
    }

    /**
     * Looks the stop up on its route; an unknown route id searches every route.
     */
    public Stop findStop(int stopId, int routeId) {
        Route route = getRoute(routeId);
        for (Stop stop : route != null ? route.getStops() : getStops()) {
            if (stop.getStopId() == stopId) {
                return stop;
            }
        }
        return null;
    }

    /**
     * @return the drawer entry last chosen (the "All Routes" entry in multi-select mode)
     */
    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public boolean isMultiSelectMode() {
        return selectedRoute != null && selectedRoute.getRouteId() == ALL_ROUTES_ID;
    }

    public boolean hasMultipleRoutes() {
        return shownRoutes.size() > 1;
    }

    /**
     * Shows the route with this id; an id that is no route of the agency shows every route.
     */
    public void selectRoute(int routeId) {
        Route route = getRoute(routeId);
        if (route == null) {
            route = new Route(activity, ALL_ROUTES_ID, "All Routes", "All Routes", ALL_ROUTES_ID, null,
                    Color.parseColor("#d4d4d4"), null, null, ALL_ROUTES_ID);
        }
        showRoute(route, getRoutes().indexOf(route));
    }

    /**
     * Shows a drawer entry: one route, or every route for the "All Routes" entry. Routes no longer
     * shown are reported hidden first; the choice is kept for the next start and the map's star.
     */
    public void showRoute(Route route, int position) {
        boolean allRoutes = route.getRouteId() == ALL_ROUTES_ID;
        List<Route> routes = allRoutes ? new ArrayList<>(getRoutes()) : Collections.singletonList(route);
        List<Route> oldRoutes = shownRoutes;
        selectedRoute = route;
        shownRoutes = routes;
        activeStop = null;

        int[] routeIds = new int[routes.size()];
        for (int i = 0; i < routeIds.length; i++) {
            routeIds[i] = routes.get(i).getRouteId();
        }
        prefsCache.putIntArray("saved_route_ids", routeIds);
        preferences.edit().putInt("lastSelectedRouteID", route.getRouteId()).apply();

        for (DataListener listener : copyListeners()) {
            for (Route oldRoute : oldRoutes) {
                if (!routes.contains(oldRoute)) {
                    listener.onRouteHidden(oldRoute, position);
                }
            }
            for (Route shown : routes) {
                listener.onRouteShown(shown, position);
            }
            // The entry itself comes last, so the map ends centred on the agency.
            if (allRoutes) {
                listener.onRouteShown(route, position);
            }
        }
        refreshData();
    }

    /**
     * @return the ids of the routes shown in the last session, or null if none were saved
     */
    public List<Integer> getSavedRouteIds() {
        int[] routeIds = prefsCache.getIntArray("saved_route_ids", -1);
        if (routeIds.length == 0) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        for (int routeId : routeIds) {
            result.add(routeId);
        }
        return result;
    }

    public List<Route> getSavedRoutes() {
        List<Integer> routeIds = getSavedRouteIds();
        return routeIds == null ? new ArrayList<Route>() : filterRoutes(routeIds);
    }

    /**
     * Selects a stop by ids, showing its route first if that route is not shown. An unknown stop
     * only selects the route.
     */
    public void selectStop(int stopId, int routeId) {
        Stop stop = findStop(stopId, routeId);
        if (stop == null) {
            selectRoute(routeId);
            return;
        }
        Route route = getRoute(stop.routeId);
        if (!shownRoutes.contains(route)) {
            showRoute(route, getRoutes().indexOf(route));
        }
        showStop(stop);
    }

    /**
     * Selects a stop the map already shows (a tapped marker): the map keeps its camera.
     */
    public void selectStop(Stop stop) {
        activeStop = stop;
        for (DataListener listener : copyListeners()) {
            listener.onStopSelected(stop, false);
        }
    }

    /**
     * Selects a stop and brings it into view.
     */
    public void showStop(Stop stop) {
        activeStop = stop;
        for (DataListener listener : copyListeners()) {
            listener.onStopSelected(stop, true);
        }
    }

    public Stop getActiveStop() {
        return activeStop;
    }

    /**
     * Fetches the buses of the shown routes (see Vehicle for the endpoint) and hands them to
     * the listeners; a failed fetch clears the buses.
     */
    public void refreshData() {
        if (shownRoutes.isEmpty()) {
            return;
        }
        for (DataListener listener : copyListeners()) {
            listener.onRefreshStarted();
        }
        StringBuilder routeIds = new StringBuilder();
        for (Route route : shownRoutes) {
            routeIds.append(routeIds.length() > 0 ? "," : "").append(route.getRouteId());
        }
        final ArrayList<ApiParam> params = new ArrayList<>();
        params.add(new BasicParameter("agencyID", String.valueOf(agency.getAgencyId())));
        params.add(new BasicParameter("routeIDs", routeIds.toString()));

        AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, RouteEvent>() {
            private List<Vehicle> buses;

            @Override
            protected RouteEvent doInBackground(Void... v) {
                String data;
                try {
                    data = HttpHelper.fetchString(AppUtils.buildApiUrl("vehicle", "list", params));
                } catch (SocketTimeoutException e) {
                    return RouteEvent.TIMEOUT;
                } catch (IOException e) {
                    return RouteEvent.IO;
                }
                try {
                    JSONObject body = new JSONObject(data);
                    if (!body.optBoolean("success") && body.optString("errormsg").equals("Incorrect passcode")) {
                        return RouteEvent.INVALID_PASSCODE;
                    }
                    buses = Vehicle.parseList(body);
                } catch (JSONException e) {
                    return RouteEvent.FORMAT;
                }
                return buses.isEmpty() ? RouteEvent.NO_BUSES : RouteEvent.NONE;
            }

            @Override
            protected void onPostExecute(RouteEvent event) {
                boolean loaded = event == RouteEvent.NONE || event == RouteEvent.NO_BUSES;
                for (DataListener listener : copyListeners()) {
                    if (loaded) {
                        listener.onBusesUpdated(buses);
                        listener.onLoadEvent(event);
                    } else {
                        listener.onBusesCleared();
                    }
                }
                postEvent(loaded ? RouteEvent.NONE : event);
            }
        }, new Void[0]);
    }

    /**
     * Updates every stop's distance from the rider, then tells the listeners.
     */
    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        for (Stop stop : getStops()) {
            stop.updateDistance(latLng);
        }
        postEvent(RouteEvent.NONE);
    }

    /** Preference "disableSnippet" (default false) hides the bus marker snippet. */
    public boolean isSnippetDisabled() {
        return preferences.getBoolean("disableSnippet", false);
    }

    /** Preference "useRouteColors" (default true) tints bus markers with their route colour. */
    public boolean useRouteColors() {
        return preferences.getBoolean("useRouteColors", true);
    }

    public String getName() {
        return agency.getAgencyName();
    }

    public String getEmail() {
        return agency.getEmail();
    }

    public int getPrimaryColor() {
        return agency.getPrimaryColor();
    }

    public int getAccentColor() {
        return agency.getAccentColor();
    }

    public String getNewsUser() {
        return agency.getNewsUser();
    }

    public String getWebsiteUrl() {
        return agency.getUrl();
    }

    public String getFaqUrl() {
        return agency.getFaqUrl();
    }

    public String getRidingUrl() {
        return agency.getRidingUrl();
    }

    public String getCodeUrl() {
        return agency.getCodeUrl();
    }

    public String getDigitalPaymentUrl() {
        return agency.getDigitalPaymentUrl();
    }

    public String getFaresJson() {
        return agency.getFaresJson();
    }

    public String getFareText() {
        return agency.getFareText();
    }

    public String getHoursText() {
        return agency.getHoursText();
    }
}
