package app.banner;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import app.common.AppUtils;
import app.api.ApiParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * clone is shallow: the copy shares the routePoints, stops and params lists with the original.
 */
public class Route implements Cloneable{

    private int lastIndex, selectedIndex;
    private final ArrayList<ArrayList<LatLng>> routePoints;
    private final int calcEta;
    private final int onDemand;
    private final int color;
    private final URL scheduleUrl;
    private boolean visible;
    private final ArrayList<Stop> stops;
    private final ArrayList<ApiParam> params;
    private final String shortName;
    private final String longName;
    private final int routeId;
    private Activity activity;

    public Route(Activity activity,
                 int routeId,
                 String shortName,
                 String longName,
                 int onDemand,
                 ArrayList<ArrayList<LatLng>> routePoints,
                 int color,
                 URL scheduleUrl,
                 ArrayList<Stop> stops,
                 int calcEta){
        this.routeId = routeId;
        this.shortName = shortName;
        this.longName = longName;
        this.onDemand = onDemand;
        this.routePoints = routePoints;
        this.color = color;
        this.scheduleUrl = scheduleUrl;
        // The drawer's "All Routes" entry is built without stops.
        this.stops = stops != null ? stops : new ArrayList<Stop>();
        this.calcEta = calcEta;
        params = new ArrayList<>();
        visible = false;
        selectedIndex = -1;
        lastIndex = -1;
        this.activity = activity;
    }

    /**
     * Parses and creates a route from json.
     * @param activity the Activity that controls this route
     * @param element the json object with data for this Route
     * @param stopDatabase the database of stops that this route will use
     * @param location the location, used as the only point when the route has no points
     * @return the new Route object
     * @throws JSONException if a field is missing or the route points cannot be parsed
     */
    public static Route parseRoute(Activity activity, JSONObject element, HashMap<Integer, Stop> stopDatabase, LatLng location) throws JSONException {
        //Get data from the route
        int routeId = element.getInt("routeID");
        String shortName = element.getString("shortName");
        String longName = element.getString("longName");
        int onDemand = element.getInt("onDemand");
        String points = element.getString("routePoints");
        // A NumberFormatException from the point parser is rethrown as JSONException, so callers
        // handle a single failure type.
        ArrayList<ArrayList<LatLng>> routePoints;
        try {
            routePoints = Route.parseRoutePoints(points, location);
        } catch(NumberFormatException e){
            throw new JSONException("Unable to parse points");
        }

        String colorString = element.getString("color");

        // The color may arrive without '#', e.g. "FF8800" becomes "#FF8800" before parsing.
        if (!colorString.startsWith("#"))
        {
            colorString = "#" + colorString;
        }

        // An unparsable color falls back to black instead of failing the whole route.
        int color = Color.BLACK;
        try{
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException x) {
        }

        // The key must exist, since getString throws otherwise. A malformed URL only leaves
        // scheduleUrl null.
        String scheduleUrl = element.getString("scheduleURL");
        URL curl;
        try{
            curl = new URL(scheduleUrl);
        } catch (MalformedURLException e) {
            curl = null;
        }

        ArrayList<Stop> stops = new ArrayList<>();
        // stopsIDs is optional. Ids missing from stopDatabase are skipped without any log.
        if(element.has("stopsIDs")){
            JSONArray stopsArray = element.getJSONArray("stopsIDs");
            for(int j = 0; j < stopsArray.length(); j++){
                try {
                    Stop stop = stopDatabase.get(stopsArray.getInt(j));
                    if (stop != null) {
                        // Each route gets its own copy, so setting routeId does not touch the
                        // shared database entry that other routes also copy.
                        stop = stop.copy();
                        stop.routeId = routeId;
                        stops.add(stop);
                    }
                } catch (JSONException e){
                    Log.e("Route", "Failed to parse Stop " + stopsArray.opt(j)+ ": "+ e.getMessage());
                }
            }
        }

        int calcEta = element.getInt("calcETA");

        return new Route(activity, routeId, shortName, longName, onDemand, routePoints, color, curl, stops, calcEta);
    }

    /**
     * Parses route points as encoded in the string and adds them to a result object.
     * Points are encoded as "lat,lng;lat,lng/lat,lng;...": segments are separated by '/', points by ';'.
     * @param points The encoded route points, see format above
     * @param location The location used as the only point when there are no route points
     * @return the parsed segments of route points
     */
    private static ArrayList<ArrayList<LatLng>> parseRoutePoints(String points, LatLng location){
        // Always returns at least one segment. An empty or one-character string yields a single
        // segment holding only location, e.g. "" gives [[location]].
        ArrayList<ArrayList<LatLng>> result = new ArrayList<>();

        //A string of one character or less has no route points
        if(points.length() <= 1) {
            ArrayList<LatLng> segment = new ArrayList<>();

            //Fallback to default location
            segment.add(location);
            result.add(segment);
            return result;
        }

        // Example: "1.0,2.0;1.5,2.5/3.0,4.0" yields two segments, the first with two points and
        // the second with one.
        String[] segments = points.split("/");

        for (String segment : segments) {
            ArrayList<LatLng> currentPoints = new ArrayList<>();
            String[] coordinateSet = segment.split(";");

            for (String coordinates : coordinateSet) {
                String[] coordinateArray = coordinates.split(",");
                Double lt = Double.parseDouble(coordinateArray[0]);
                Double ln = Double.parseDouble(coordinateArray[1]);

                // A single rejected coordinate fails the whole string, not just that point.
                if (AppUtils.isFiniteNumber(lt) && AppUtils.isFiniteNumber(ln))
                    currentPoints.add(new LatLng(lt, ln));
                else
                    throw(new NumberFormatException("Invalid coordinate"));
            }

            result.add(currentPoints);
        }

        return result;
    }

    public boolean usesEta()
    {
        // Any positive calcETA enables ETA; zero or a negative value disables it.
        return (calcEta > 0);
    }

    public int getColor(){
        return color;
    }

    @Override
    public Object clone() {
        // return copy
        Route route;
        try {
            // This cannot fail, since Route implements Cloneable. The catch only satisfies the
            // checked exception.
            route = (Route) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        return route;
    }

    public int getRouteId() {
        return routeId;
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public boolean equals(Object elem){
        // Routes are equal by routeId alone.
        return elem instanceof Route && ((Route)elem).getRouteId() == routeId;
    }

    @Override
    public int hashCode(){
        return routeId;
    }

    public ArrayList<ArrayList<LatLng>> getRoutePoints() {
        return routePoints;
    }

    public URL getScheduleUrl() {
        return scheduleUrl;
    }

    public ArrayList<Stop> getStops() {
        // Returns a new list, but the Stop objects are shared, so ETA changes made through it show
        // in this route.
        return new ArrayList<>(stops);
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }
}
