package app.banner;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import app.transit.AgencyConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agency shown by the app, read by fromJson from the "agency" object of the agency/list reply.
 * JSON keys (required unless marked optional):
 *   agencyID (int), agencyName (string), lat, lng (numbers: the map centre),
 *   primaryColor, accentColor ("#RRGGBB" or "RRGGBB"),
 *   stops: array of {stopID, stopCode, stopName, lat, lng, closed, sheltered} (Stop.parseStop),
 *   routes: array of {routeID, shortName, longName, onDemand, routePoints, color, scheduleURL,
 *           stopsIDs (optional), calcETA} (Route.parseRoute),
 *   optional strings (missing = ""): url (website), phone, email (feedback address),
 *           north_east, south_west ("lat,lng" corners of the agency's area, into AgencyConfig.config),
 *           newsUser (timeline account), faqURL,
 *           ridingURL, codeURL, digitalPaymentURL, fareText, hoursText,
 *   fares (optional JSON array, handed on as its text; missing = "[]"),
 *   defaultIconURL, icon1URL .. icon7URL (optional bus icon image URLs).
 */
public class Agency {
    private final int agencyId;
    private final String agencyName;
    private final LatLng center;
    private final int primaryColor;
    private final int accentColor;
    private final JSONObject json;
    private final List<Route> routes = new ArrayList<>();
    private final List<Stop> stops = new ArrayList<>();

    private Agency(JSONObject json) throws JSONException {
        this.json = json;
        agencyId = json.getInt("agencyID");
        agencyName = json.getString("agencyName");
        center = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
        primaryColor = parseColor(json.getString("primaryColor"));
        accentColor = parseColor(json.getString("accentColor"));
    }

    public static Agency fromJson(Activity activity, JSONObject json) throws JSONException {
        Agency agency = new Agency(json);
        HashMap<Integer, Stop> stopDatabase = new HashMap<>();
        JSONArray stops = json.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            Stop stop = Stop.parseStop(activity, stops.getJSONObject(i), agency.agencyId);
            stopDatabase.put(stop.getStopId(), stop);
            agency.stops.add(stop);
        }
        // The corners of the agency's area ("lat,lng") bias the trip planner's place search.
        AgencyConfig.config.put("north_east", json.optString("north_east"));
        AgencyConfig.config.put("south_west", json.optString("south_west"));
        JSONArray routes = json.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            agency.routes.add(Route.parseRoute(activity, routes.getJSONObject(i), stopDatabase, agency.center));
        }
        return agency;
    }

    private static int parseColor(String color) throws JSONException {
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Bad color " + color);
        }
    }

    private URL optUrl(String key) {
        try {
            return json.optString(key).isEmpty() ? null : new URL(json.optString(key));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setActivity(Activity activity) {
        for (Route route : routes) {
            route.setActivity(activity);
        }
        for (Stop stop : stops) {
            stop.setActivity(activity);
        }
    }

    /**
     * The route with this id, or null when the agency has none.
     */
    public Route getRoute(int routeId) {
        for (Route route : routes) {
            if (route.getRouteId() == routeId) {
                return route;
            }
        }
        return null;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public String getUrl() {
        return json.optString("url");
    }

    public String getPhoneNumber() {
        return json.optString("phone");
    }

    public String getEmail() {
        return json.optString("email");
    }

    public String getNewsUser() {
        return json.optString("newsUser");
    }

    public String getFaqUrl() {
        return json.optString("faqURL");
    }

    public String getRidingUrl() {
        return json.optString("ridingURL");
    }

    public String getCodeUrl() {
        return json.optString("codeURL");
    }

    public String getDigitalPaymentUrl() {
        return json.optString("digitalPaymentURL");
    }

    public String getFaresJson() {
        return json.optString("fares", "[]");
    }

    public String getFareText() {
        return json.optString("fareText");
    }

    public String getHoursText() {
        return json.optString("hoursText");
    }

    public URL getDefaultIconUrl() {
        return optUrl("defaultIconURL");
    }

    public URL getIcon1Url() {
        return optUrl("icon1URL");
    }

    public URL getIcon2Url() {
        return optUrl("icon2URL");
    }

    public URL getIcon3Url() {
        return optUrl("icon3URL");
    }

    public URL getIcon4Url() {
        return optUrl("icon4URL");
    }

    public URL getIcon5Url() {
        return optUrl("icon5URL");
    }

    public URL getIcon6Url() {
        return optUrl("icon6URL");
    }

    public URL getIcon7Url() {
        return optUrl("icon7URL");
    }
}
