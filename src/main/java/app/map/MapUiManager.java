/*
 * Connects a Google map to the app's routes, stops and vehicles. onMapReady creates a
 * ClusterManager with StopClusterRenderer and QuadTreeClusterAlgorithm, wires the click and
 * info-window handlers, builds one RouteLayer per agency route and registers with the Rider
 * settings for data callbacks. The camera is first set only once both the map and the layout are
 * ready, whichever happens second, and that step also replays the saved routes. selectedStop is
 * shared state: it is set by marker clicks, the cluster dialog and onStopSelected, cleared by map
 * clicks, and read by the info window adapter. Registered RouteListeners hear about stop selection
 * and deselection.
 */
package app.map;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.banner.Agency;
import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.common.AppUtils;
import listeners.DataListener;
import listeners.RouteListener;
import app.transit.Rider;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.umn_transit.R;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapUiManager implements OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener, DataListener,
        LocationListener {

    /**
     * A cluster click opens a dialog listing the titles of the cluster's stops; picking one makes
     * it the selected stop, pans to it if allowed and tells the settings.
     */
    private class ClusterClickHandler implements ClusterManager.OnClusterClickListener<StopItem> {
        @Override
        public boolean onClusterClick(final Cluster<StopItem> cluster) {

            List<CharSequence> items = new ArrayList<>();
            for (StopItem stop : cluster.getItems()) {
                items.add(stop.getTitle());
            }

            CharSequence[] seqItems = items.toArray(new CharSequence[items.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.select_stop);
            builder.setItems(seqItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int position) {
                    Log.d("busapp", "position: " + position);
                    // position indexes the titles built above, so it matches the right stop only
                    // while getItems iterates in the same order as it did then.
                    List<StopItem> list = new ArrayList<>(cluster.getItems());
                    StopItem selected = list.get(position);
                    selectedStop = selected;
                    selectedStop.setAutoPan(autoPan);
                    animateToStop(selectedStop);
                    settings.selectStop(selected.getStop());
                }
            }).show();

            // Returning false leaves the click to the map's default marker handling.
            return false;
        }

    }

    /**
     * The window content comes from selectedStop, not from the marker passed in; returning null
     * from getInfoWindow keeps the map's default frame around that content.
     */
    private class StopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {

            if (selectedStop == null) {
                // A null result makes the map fall back to its default contents.
                return null;
            }

            View myContentsView = LayoutInflater.from(activity).inflate(
                    R.layout.stop_info_window, null);

            if (selectedStop != null) {
                TextView title = myContentsView.findViewById(R.id.stop_title);
                TextView eta = myContentsView.findViewById(R.id.stop_eta);


                title.setText(selectedStop.getTitle());

                model.getRoute(selectedStop.getStop().routeId);
                // Closed stops show their title in red, and open stops in black.
                if (selectedStop.getStop().isClosed()) {
                    title.setTextColor(Color.parseColor("#B01C2E"));
                } else {
                    title.setTextColor(activity.getResources().getColor(R.color.black));
                }
                // Without an ETA the ETA line is hidden entirely rather than left blank.
                if (selectedStop.hasEta()) {
                    eta.setText(selectedStop.getSnippet());
                } else {
                    eta.setVisibility(View.GONE);
                }

            }

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    private final Activity activity;
    private final Agency model;

    Rider settings;
    // Holds references for all routes.
    private ArrayList<RouteLayer> layers;
    /**
     * Registered through addListener; they receive stop selection and deselection from the map.
     */
    private ArrayList<RouteListener> listeners;

    private final Object selectionLock = new Object();
    private StopItem selectedStop;
    private StopClusterRenderer renderer;

    private GoogleMap map;
    private ClusterManager<StopItem> clusterManager;

    /**
     * mapReady and layoutReady are set by onMapReady and onGlobalLayout; initCamera runs when the
     * second of the two arrives.
     */
    private boolean mapReady = false;
    private boolean layoutReady = false;
    /**
     * Guards initCamera so later layout passes do not move the camera again.
     */
    private boolean cameraInitialized = false;
    /**
     * Copied onto each stop as it is selected; animateToStop honours the stop's own copy.
     */
    private boolean autoPan = true;

    public MapUiManager(final Activity activity, Agency model, Rider settings) {
        this.activity = activity;
        this.model = model;
        this.settings = settings;

        layers = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    /**
     * Searches 'layers' for a layer matching 'route'.
     *
     * @param route The given route.
     * @return The matching RouteLayer, or null if no match was found.
     */
    private RouteLayer findLayer(Route route) {
        for (RouteLayer pathLayer : layers) {
            // Layers are matched by route equality, so the first layer whose route equals the
            // argument wins.
            if (pathLayer.getRoute().equals(route))
                return pathLayer;
        }

        return null;
    }

    /**
     * Runs once. Every saved route is shown in turn and each call moves the camera, so the last
     * route shown decides the final view.
     */
    private void initCamera() {
        if (cameraInitialized) {
            return;
        }
        cameraInitialized = true;

        // Center the map on the agency.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(model.getCenter(), 13.5f));
        // Apply the routes that were stored in the last session, if any.
        if (settings.getSavedRouteIds() != null) {
            List<Route> storedRoutes = settings.getSavedRoutes();
            for (Route route : storedRoutes) {
                // onRouteShown ignores the mode, so -1 is only a filler value.
                onRouteShown(route, -1);
            }
            // "All Routes" ends centred on the agency, as when it is chosen in the drawer.
            if (settings.isMultiSelectMode()) {
                onRouteShown(settings.getSelectedRoute(), -1);
            }
        }
    }

    /**
     * Renders the selected stop's marker and every visible cluster marker again so the renderer's
     * current selected item is reflected on screen.
     */
    private void refreshMarkers() {
        Marker selectedMarker = renderer.getMarker(selectedStop);
        if (selectedMarker != null) {
            renderer.onClusterItemRendered(selectedStop, selectedMarker);
        }

        Collection<Marker> visible = clusterManager.getClusterMarkerCollection().getMarkers();
        for (Marker m : visible) {
            Cluster<StopItem> clust = renderer.getCluster(m);
            renderer.onClusterRendered(clust, m);
        }
    }

    @Override
    public void onBusesUpdated(List<Vehicle> buses) {
        // Only visible layers receive the list; hidden layers keep whatever vehicles they had.
        for (RouteLayer layer : layers) {
            if (layer.isVisible()) {
                layer.setVehicles(buses);
            }
        }
    }

    public void animateToStop(final StopItem stop) {
        // A stop whose auto-pan was turned off leaves the camera where it is.
        if (!stop.isAutoPan()) {
            return;
        }
        // Maintain current zoom level unless it is less than 15
        float zoom = map.getCameraPosition().zoom;
        if (zoom < 15f) {
            zoom = 15f;
        }
        // Both callbacks are empty, so a cancelled animation simply leaves the camera where it
        // stopped.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(stop.getPosition(), zoom), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel(){

            }
        });
    }

    public void addListener(RouteListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onRouteHidden(Route route, int mode) {
        // An unknown route is ignored.
        RouteLayer layer = findLayer(route);
        if (layer != null) {
            layer.hide();
        }
    }

    @Override
    public void onLoadEvent(Rider.RouteEvent event) {

    }

    @Override
    public void onDataRefreshed() {
        // Update all info windows if one is open.
        // This information may have changed when the data is refreshed.
        if (!mapReady) {
            return;
        }
        // Hiding and reshowing a window that is open makes the map ask the adapter again, so the
        // refreshed stop data appears; nothing is redrawn when no stop is selected.
        Collection<Marker> stopMarkers = clusterManager.getMarkerCollection().getMarkers();
        Collection<Marker> clusterMarkers = clusterManager.getClusterMarkerCollection().getMarkers();
        StopItem stop = selectedStop;
        if (stop != null) {
            stop.refresh();
            for (Marker m : stopMarkers) {
                if (m.isInfoWindowShown()) {
                    m.hideInfoWindow();
                    m.showInfoWindow();
                }
            }
            for (Marker m : clusterMarkers) {
                if (m.isInfoWindowShown()) {
                    m.hideInfoWindow();
                    m.showInfoWindow();
                }
            }
        }
    }

    @Override
    public void onErrorEvent(Rider.RouteEvent event) {

    }

    @Override
    public void onRefreshStarted() {

    }

    @Override
    public void onStopSelected(Stop stop, boolean expand) {
        // If a different stop was selected, look up the stop item of the matching marker.
        stop.fetchEta();
        if (!mapReady) {
            return;
        }
        // The current item is reused if it already wraps this stop; otherwise only visible layers
        // are searched, so a stop on a hidden route yields null.
        if (selectedStop == null || !selectedStop.getStop().equals(stop)) {
            selectedStop = findStopItem(stop);
        }
        // A null selection clears the renderer's highlight before markers are redrawn.
        renderer.setSelectedItem(selectedStop);
        refreshMarkers();
        if (selectedStop == null) {
            Log.e("MapUIManager", "Selected stop marker is null");
        } else if (expand) {
            animateToStop(selectedStop);
        }
    }

    @Override
    public void onGlobalLayout() {
        layoutReady = true;
        if (mapReady) {
            initCamera();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The order matters: the cluster manager and renderer must exist before the listeners and
        // layers that use them, and mapReady is set only at the end.
        map = googleMap;

        // Initialize the clustering manager.
        clusterManager = new ClusterManager<StopItem>(activity, map);
        renderer = new StopClusterRenderer(activity, map, clusterManager);
        // Stops are grouped by the quad-tree algorithm in this package instead of the library
        // default.
        clusterManager.setAlgorithm(new QuadTreeClusterAlgorithm<StopItem>());
        clusterManager.setRenderer(renderer);

        // Use the normal map type.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Disable some map gesture controls.
        UiSettings controls = map.getUiSettings();
        controls.setZoomControlsEnabled(false);
        controls.setRotateGesturesEnabled(false);
        controls.setTiltGesturesEnabled(false);

        // The marker manager passes info-window requests on to each marker collection's adapter,
        // set a few lines below.
        map.setInfoWindowAdapter(clusterManager.getMarkerManager());

        // Marker and info-window clicks go through the cluster manager so they reach the cluster
        // and item listeners.
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Clusters are recomputed whenever the camera stops moving.
                clusterManager.onCameraIdle();
            }
        });

        // Clear the selected stop marker if the user clicks on the map.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng position) {
                selectedStop = null;
                renderer.setSelectedItem(null);
                for (RouteListener listener : listeners) {
                    // Listeners hear a deselection on every map click, even when no stop was
                    // selected.
                    listener.onStopDeselected();
                }
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterClickHandler());

        // Manages information display for a selected map marker.
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StopItem>() {
            @Override
            public boolean onClusterItemClick(StopItem marker) {
                // The clicked item becomes the selection; returning false lets the map show its
                // info window and centre on it.
                selectedStop = marker;
                selectedStop.setAutoPan(autoPan);
                settings.selectStop(marker.getStop());
                return false;
            }
        });

        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new StopInfoWindowAdapter());
        clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new StopInfoWindowAdapter());

        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<StopItem>() {
            @Override
            public void onClusterItemInfoWindowClick(final StopItem item) {
                // Both info-window click handlers report selectedStop rather than the clicked
                // item, so they rely on the item click having updated it first.
                notifyStopSelected(selectedStop);
            }
        });

        clusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<StopItem>() {

            @Override
            public void onClusterInfoWindowClick(Cluster<StopItem> cluster) {
                notifyStopSelected(selectedStop);
            }
        });

        // Enable the GPS marker if we have permission to access location.
        enableMyLocation();

        // Populate the map with route layers.
        for (Route route : model.getRoutes()) {
            // Every agency route gets a layer here, whether or not it is shown yet.
            layers.add(new RouteLayer(activity, route, map, clusterManager, settings));
        }

        // Registered only after the layers exist, so data callbacks always find them.
        settings.addListener(this);

        mapReady = true;
        // If the layout finished first, the camera is set now; otherwise onGlobalLayout does it.
        if (layoutReady) {
            initCamera();
        }
    }

    /**
     * Both location permissions and a ready map are needed; called earlier, it does nothing.
     */
    public void enableMyLocation() {
        if (AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && AppUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                && map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Returns the first match among visible layers, or null.
     */
    public StopItem findStopItem(Stop stop) {
        for (RouteLayer layer : layers) {
            if (!layer.isVisible()) {
                continue;
            }
            StopItem stopItem = layer.findStopItem(stop);
            if (stopItem != null) {
                return stopItem;
            }
        }
        return null;
    }

    @Override
    public void onBusesCleared() {
        // Clear the vehicles of every visible layer.
        for (RouteLayer layer : layers) {
            if (!layer.isVisible()) {
                continue;
            }
            // An empty list rather than null clears the layer's vehicles.
            layer.setVehicles(new ArrayList<Vehicle>());
        }
    }

    public void pauseUi() {
        Log.d("MapUIManager", "Pausing");
    }

    public void resumeUi() {
        Log.d("MapUIManager", "Resuming");
    }

    /**
     * Passes on the underlying Stop, so stop must be non-null.
     */
    public void notifyStopSelected(StopItem stop) {
        for (RouteListener listener : listeners) {
            listener.onStopSelected(stop.getStop());
        }
    }

    @Override
    public void onRouteShown(Route route, int mode) {
        // Until the map is ready there is nothing to draw; initCamera then shows the saved routes.
        if (!mapReady) {
            return;
        }
        // The All Routes entry recentres on the agency before its layer is looked up.
        if (route.getRouteId() == MainActivity.RouteId.ALLROUTES_ID.getId()) {
            // Center the map on the agency.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(model.getCenter(), 13.5f));
        }
        // A route with no layer stops here, after any All Routes recentring has been done.
        RouteLayer layer = findLayer(route);
        if (layer == null) {
            return;
        }
        layer.show();
        LatLngBounds stopBounds = layer.getBounds();
        // When the stops' bounds collapse to a single point, the camera goes to the agency centre
        // at zoom 13.5 instead of fitting the bounds.
        if (stopBounds.northeast.equals(stopBounds.southwest)) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(model.getCenter(), 13.5f));
        } else {
            // The padding of 50 is in pixels and keeps edge stops away from the screen border.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(layer.getBounds(), 50));
        }
    }

    /**
     * Affects only stops selected afterwards, since the value is copied onto each stop as it is
     * selected.
     */
    public void setAutoPan(boolean autopan) {
        this.autoPan = autopan;
    }
}
