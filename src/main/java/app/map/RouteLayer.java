/*
 * Creates the map objects for one route and keeps them in step with a visibility flag. The
 * constructor draws each route segment as its own polyline and wraps each stop in a StopItem, but
 * it does not register those items with the cluster manager. show and hide add or remove the items
 * and then re-cluster. setVehicles matches the incoming buses by vehicle id against the markers it
 * already holds.
 */
package app.map;

import android.app.Activity;

import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.transit.Rider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One route on the map: its line, its stops as cluster items and its buses as BusMarkers. Built
 * hidden; show and hide switch all three.
 */
public class RouteLayer {
    private final Activity activity;
    private final Route route;
    private final GoogleMap map;
    /**
     * Passed in from outside; this layer adds and removes only its own stopItems and calls
     * cluster() after each change.
     */
    private final ClusterManager<StopItem> clusterManager;
    private final Rider settings;
    private final ArrayList<Polyline> lines = new ArrayList<>();
    private final ArrayList<StopItem> stopItems = new ArrayList<>();
    /**
     * Markers of the buses last given to setVehicles; hide empties it, so no buses return until
     * setVehicles runs again.
     */
    private final ArrayList<BusMarker> vehicles = new ArrayList<>();
    /**
     * Makes repeated show or hide calls no-ops, so stop items are never added or removed twice;
     * setVehicles also reads it to decide whether to show markers.
     */
    private boolean visible = false;

    public RouteLayer(Activity activity, Route route, GoogleMap map, ClusterManager<StopItem> clusterManager, Rider settings) {
        this.activity = activity;
        this.route = route;
        this.map = map;
        this.clusterManager = clusterManager;
        this.settings = settings;

        // A null segment list or stop list just leaves lines or stopItems empty.
        if (route.getRoutePoints() != null) {
            for (ArrayList<LatLng> segment : route.getRoutePoints()) {
                // One polyline per segment, so separate segments are never joined by a stray line;
                // every polyline is created invisible with width 8.
                lines.add(map.addPolyline(new PolylineOptions().addAll(segment).color(route.getColor())
                        .width(8f).visible(false)));
            }
        }
        if (route.getStops() != null) {
            for (Stop stop : route.getStops()) {
                stopItems.add(new StopItem(activity, stop, route));
            }
        }
    }

    public Route getRoute() {
        return route;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        if (visible) {
            return;
        }
        visible = true;
        for (Polyline line : lines) {
            line.setVisible(true);
        }
        clusterManager.addItems(stopItems);
        clusterManager.cluster();
        for (BusMarker vehicle : vehicles) {
            vehicle.show();
        }
    }

    public void hide() {
        if (!visible) {
            return;
        }
        visible = false;
        for (Polyline line : lines) {
            line.setVisible(false);
        }
        for (StopItem item : stopItems) {
            clusterManager.removeItem(item);
        }
        clusterManager.cluster();
        for (BusMarker vehicle : vehicles) {
            // Bus markers are removed, not hidden, and the list is cleared.
            vehicle.remove();
        }
        vehicles.clear();
    }

    /**
     * Spans the stops, or the line when the route has no stops.
     */
    public LatLngBounds getBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (StopItem item : stopItems) {
            builder.include(item.getPosition());
        }
        // Route points are used only when the route has no stops.
        if (stopItems.isEmpty()) {
            for (ArrayList<LatLng> segment : route.getRoutePoints()) {
                for (LatLng point : segment) {
                    builder.include(point);
                }
            }
        }
        return builder.build();
    }

    public StopItem findStopItem(Stop stop) {
        for (StopItem item : stopItems) {
            // Matches by Stop.equals; returns null when the stop is not on this route.
            if (item.getStop().equals(stop)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Keeps a marker for each bus of this route in the list: known buses are updated in place,
     * new ones get a marker and buses no longer listed lose theirs.
     */
    public void setVehicles(List<Vehicle> buses) {
        ArrayList<BusMarker> current = new ArrayList<>();
        for (Vehicle bus : buses) {
            // The incoming list may hold buses of any route; only this route's id is kept.
            if (bus.getRouteId() != route.getRouteId()) {
                continue;
            }
            BusMarker marker = null;
            // A matched marker is taken out of vehicles, so after the loop vehicles holds only
            // buses missing from the new list; e.g. old {A,B} and new [B,C] reuse B, create C and
            // remove A. A vehicle id listed twice gets a new marker the second time.
            for (Iterator<BusMarker> it = vehicles.iterator(); it.hasNext(); ) {
                BusMarker old = it.next();
                if (old.getBus().getVehicleId() == bus.getVehicleId()) {
                    it.remove();
                    marker = old;
                    break;
                }
            }
            if (marker == null) {
                marker = new BusMarker(activity, bus, map, settings, bus.getName());
            } else {
                marker.update(bus, bus.getName());
            }
            // Markers are shown only while the layer is visible; on a hidden layer they are kept
            // but not shown.
            if (visible) {
                marker.show();
            }
            current.add(marker);
        }
        // Whatever is left in vehicles is a bus that is no longer reported.
        for (BusMarker gone : vehicles) {
            gone.remove();
        }
        vehicles.clear();
        vehicles.addAll(current);
    }
}
