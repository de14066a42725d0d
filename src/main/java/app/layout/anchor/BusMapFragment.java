/*
 * Hosts the map screen and its sliding bottom panel around one shared Rider. The host activity
 * must implement FragmentCreatedListener and is handed this fragment from onCreateView.
 * attachControllers stores the Rider and builds the BottomPanelController, and onViewCreated
 * builds the MapUiManager from whatever Rider is stored at that moment. Stop selections come back
 * through onStopSelected and onStopDeselected, which drive the panel and forward to
 * routeListeners. onResume registers the map manager with the Rider and starts the lookup and
 * banner tasks, onPause unregisters it, and a star button toggles the last selected route as a
 * favorite.
 */
package app.layout.anchor;

import listeners.FragmentCreatedListener;
import listeners.RouteListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.banner.Agency;
import app.banner.BannerDetailsTask;
import app.banner.Route;
import app.banner.Stop;
import app.common.AppUtils;
import app.map.MapFragment;
import app.map.MapUiManager;
import app.steps.RouteAdapter;
import app.transit.BottomPanelController;
import app.transit.Rider;
import app.transit.SavedStopsManager;
import app.transit.StopAlertManager;
import tasks.LookupTask;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.umn_transit.R;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class BusMapFragment extends Fragment implements RouteListener, LocationListener {
    private SharedPreferences preferences;
    private SupportMapFragment mapFragment;
    private MapUiManager mapController;
    private Rider routeState;
    private BottomPanelController routeDisplay;
    /**
     * Receivers of forwarded stop events; this class only reads the list, so entries are added
     * from outside through package access.
     */
    ArrayList<RouteListener> routeListeners = new ArrayList<>();
    FragmentCreatedListener fragmentListener;
    private AppUtils favoriteStore;
    /**
     * Created on the first onResume and kept afterwards, so later resumes never start a second
     * BannerDetailsTask.
     */
    private BannerDetailsTask routeLoader;
    SlidingUpPanelLayout slidingLayout;

    /**
     * Serves as the LookupTask callback, and the snackbar stays until dismissed. If the view is
     * gone, getView() returns null and the resulting exception is logged to Crashlytics and logcat
     * instead of being thrown; any other exception here is handled the same way.
     */
    private void showSnackbar(String msg) {
        try {
            Snackbar lookupMessage = Snackbar.make(this.getView().findViewById(R.id.viewSnack), msg, Snackbar.LENGTH_INDEFINITE);
            View snackbarView = lookupMessage.getView();
            snackbarView.setBackground(getResources().getDrawable(R.drawable.snack_bar_corner));
            lookupMessage.setAction("Dismiss", BusMapFragment::onSnackDismiss)
                    .show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Something happened getting rootview :" + e);
            Log.d("BusMapFragment", "Something happened getting rootview :" + e);
        }
    }

    /**
     * Empty because Snackbar dismisses itself when its action is tapped; a non-null listener is
     * still needed for the Dismiss button to appear.
     */
    private static void onSnackDismiss(View view) {
    }


    /**
     * Flips the favorite state of the id stored under lastSelectedRouteID (0 when none is stored)
     * in favoriteStore and on the star. The visible route list, found through the root view,
     * changes only when the adapter is showing favorites. For example, with route 12 a favorite
     * and favorites shown, the star is cleared, 12 leaves the store and the row at
     * findPosition(12) is removed. Adding a row also needs the Rider to return a Route for the id.
     */
    private void toggleFavorite(ImageView imageView, View view) {
        int route_id = preferences.getInt("lastSelectedRouteID", 0);
        RecyclerView recyclerView = view.getRootView().findViewById(R.id.route_list);
        RouteAdapter adapter = (RouteAdapter) recyclerView.getAdapter();
        if (favoriteStore.isFavoriteRoute(route_id)) {
            imageView.setSelected(false);
            favoriteStore.getFavoriteRoutes();
            favoriteStore.removeFavoriteRoute(route_id);
            int lastFavRoutePosition = adapter.findPosition(route_id);
            if (adapter.isShowingFavorites()) {
                adapter.removeItem(lastFavRoutePosition);
            }
        } else {
            imageView.setSelected(true);
            favoriteStore.addFavoriteRoute(route_id);
            Route lastSelectedRoute = routeState.getRoute(route_id);
            if (adapter.isShowingFavorites() && lastSelectedRoute != null) {
                adapter.addItem(lastSelectedRoute);
            }
        }
    }

    /**
     * The clicked view is passed along so toggleFavorite can reach the route list through its root
     * view.
     */
    public void setFavoriteClickListener(ImageView imageView) {
        imageView.setOnClickListener(v -> toggleFavorite(imageView, v));
    }

    /**
     * The panel is registered for Rider updates only when a Rider has already been stored.
     */
    private void initRouteDisplay(SavedStopsManager savedStopsManager, StopAlertManager stopAlertManager) {
        routeDisplay = new BottomPanelController(getActivity(), slidingLayout, savedStopsManager, stopAlertManager);
        if (routeState != null) {
            routeState.addListener(routeDisplay);
        }
    }

    public void enableMyLocation() {
        mapController.enableMyLocation();
    }


    /**
     * routeDisplay is used without a check, so attachControllers must have run before any stop
     * event arrives.
     */
    @Override
    public void onStopSelected(Stop stop) {
        routeDisplay.showStopPanel();
        if (routeListeners != null) {
            for (RouteListener listener : routeListeners) {
                listener.onStopSelected(stop);
            }
        }
    }

    @Override
    public void onStopDeselected() {
        routeDisplay.hideStopPanel();
        if (routeListeners != null) {
            for (RouteListener listener : routeListeners) {
                listener.onStopDeselected();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fails fast with a message naming the context when the host does not implement
     * FragmentCreatedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fragmentListener = (FragmentCreatedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implmenet FragmentCreatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BusMapFragment", "Fragment created");
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        slidingLayout = v.findViewById(R.id.sliding_layout);
        // The host is notified before favoriteStore exists and while getView() still returns null,
        // because the view is only attached after this method returns.
        if (fragmentListener != null) {
            fragmentListener.onFragmentCreated(this);
        }
        favoriteStore = new AppUtils().setContext(getActivity());
        bindFavoriteButton(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        Log.d("BusMapFragment", "Destroying");
        super.onDestroyView();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mapController != null) {
            mapController.onLocationChanged(location);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("BusMapFragment", "Pausing");
        // Detaches the map manager from the Rider, matching the addListener in onResume, so route
        // updates reach the map only between resume and pause.
        if (mapController != null) {
            routeState.removeListener(mapController);
            mapController.pauseUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LookupTask lookupTask = new LookupTask((this::showSnackbar));
        lookupTask.execute();
        BannerDetailsTask.Listener listener = new BannerDetailsTask.Listener() {
            @Override
            public void onEtaReceived(int busesInService) {
                // With no buses in service, auto-panning is switched off before the panel adapts
                // to the count.
                if (busesInService == 0) {
                    mapController.setAutoPan(false);
                }
                routeDisplay.applyPanelState(busesInService);
            }

            @Override
            public void onFailure() {

            }
        };
        // Only the first resume starts the task, so the listener built on later resumes is never
        // used.
        if (routeLoader == null) {
            routeLoader = new BannerDetailsTask(listener);
            routeLoader.execute();
        }

        Log.d("BusMapFragment", "Resuming");
        //Adding to Firebase Analytics
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        if (mapController != null) {
            routeState.addListener(mapController);
            mapController.resumeUi();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("BusMapFragment", "Starting");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mapController is a field, so when the view is recreated on the same instance this block
        // is skipped and the existing manager is kept.
        if (mapController == null) {
            Log.d("BusMapFragment", "Initializing Map");

            Agency agency = AppUtils.getAgency();
            mapController = new MapUiManager(getActivity(), agency, routeState);
            mapController.addListener(this);
            MapFragment.setMapManager(mapController);
            FragmentManager fragmentManager = getChildFragmentManager();
            // Looking up the tag reuses a child map fragment that the child FragmentManager
            // already holds, for example after a restore, instead of adding a second one.
            mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("googleMap");
            if (mapFragment == null) {
                mapFragment = new MapFragment();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.mapFragmentContainer, mapFragment, "googleMap");
                ft.commit();
            }
            mapFragment.getMapAsync(mapController);
        }
    }

    /**
     * Stores the Rider that onViewCreated reads when building the map manager, and creates the
     * panel that stop events and banner updates use.
     */
    public void attachControllers(Rider transitManager, SavedStopsManager savedStopsManager, StopAlertManager stopAlertManager) {
        routeState = transitManager;
        initRouteDisplay(savedStopsManager, stopAlertManager);
    }

    /**
     * Hides the star's container for the all-routes and not-found ids, and otherwise shows it with
     * its selected state taken from favoriteStore. The click listener is set in both cases.
     */
    public void bindFavoriteButton(View view) {
        ImageButton starButton = view.findViewById(R.id.favorite_toggle_button);
        FrameLayout favoriteButtonContainer = view.findViewById(R.id.favoriteButtonContainer);

        int route_id = preferences.getInt("lastSelectedRouteID", 0);

        if (route_id == MainActivity.RouteId.ALLROUTES_ID.getId() || route_id == MainActivity.RouteId.NOTFOUND.getId()) {
            favoriteButtonContainer.setVisibility(View.GONE);
        } else {
            favoriteButtonContainer.setVisibility(View.VISIBLE);

            if (favoriteStore.isFavoriteRoute(route_id)) {
                starButton.setSelected(true);
            } else {
                starButton.setSelected(false);
            }

        }
        setFavoriteClickListener(starButton);
    }
}
