package app.layout.anchor;

import listeners.ActivityHost;
import listeners.DataListener;
import listeners.FragmentCreatedListener;

import app.banner.BusNotification;
import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.common.AppUtils;
import app.steps.StopListAdapter;
import app.transit.Rider;
import app.transit.SavedStopsManager;
import app.transit.StopAlertManager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.umn_transit.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StopListFragment extends Fragment implements SearchView.OnQueryTextListener, AdapterView.OnItemSelectedListener, DataListener, StopAlertManager.AlertListener {

    /**
     * Class that will filter the list of stops based on certain criteria
     */
    public interface StopFilter {
        /**
         * Determines whether a filter is currently being applied to the list of stops
         * @return true if stops are being filtered, false otherwise
         */
        boolean isFilterActive();

        /**
         * Filter stop list based on criteria defined by this filter
         * @param stops List of stops to filter
         * @return list of filtered stops
         */
        List<Stop> filterStops(List<Stop> stops);

        /**
         * String to show if filter returns no stops
         * @return message explaining why list is empty
         */
        String getEmptyMessage();
    }

    /**
     * Filters stops whose name contains a search query
     */
    public class QueryStopFilter implements StopFilter {
        private String query = "";

        /**
         * Determines whether a filter is currently being applied to the list of stops
         * @return true
         */
        @Override
        public boolean isFilterActive() {
            return true;
        }

        /**
         * Filter stop list based on criteria defined by this filter
         * @param stops List of stops to filter
         * @return list of filtered stops
         */
        @Override
        public List<Stop> filterStops(List<Stop> stops) {
            List<Stop> filteredStops = new ArrayList<>();
            for(Stop stop : stops)
                if(stop.getStopName().toLowerCase(Locale.getDefault()).contains(query))
                    filteredStops.add(stop);
            return filteredStops;
        }

        /**
         * String to show if filter returns no stops
         * @return message explaining why list is empty
         */
        @Override
        public String getEmptyMessage() {
            // For the query "oak" this yields the message followed by " \"oak\".".
            return getString(R.string.no_stops_query_match_message) + " \"" + query + "\".";
        }

        /**
         * Set the query this filter should use
         * @param query Search string
         */
        public void setQuery(String query) {
            // The name is lowercased with the same default locale, so matching ignores case. For
            // example, "  Oak " becomes "oak" and matches "Oak St". An empty query matches every
            // stop.
            this.query = query.toLowerCase(Locale.getDefault()).trim();
        }
    }

    /**
     * Adapter class for the sort spinner, letting us add a hint that shows as the selection
     */
    public class SortSpinnerAdapter extends ArrayAdapter<Comparator<Stop>> {

        /**
         * Constructor
         * @param context Context instance
         * @param objects List of sort comparators
         */
        public SortSpinnerAdapter(Context context, List<Comparator<Stop>> objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * Gets the number of items in this adapter (excludes the last item, which serves as the hint)
         * @return number of items in the adapter minus one, or 0 if there is at most one item
         */
        @Override
        public int getCount() {
            // The last comparator is the "Sort by" hint and is hidden from the drop-down. For
            // example, three comparators give a count of 2, so only name and distance are listed.
            int count = super.getCount();
            return count > 1 ? count - 1 : 0;
        }
    }

    // Views
    private RecyclerView recyclerView;
    private StopListAdapter adapter;
    TextView emptyView;

    // Data
    private Rider rider = null;
    private StopAlertManager alertManager;
    private StopFilter currentFilter;
    private List<Stop> stops = new ArrayList<>();
    private List<Comparator<Stop>> sortComparators = new ArrayList<>();
    FragmentCreatedListener listener;

    // Filters
    final StopFilter defaultFilter = new StopFilter() {
        @Override
        public boolean isFilterActive() {
            return false;
        }

        @Override
        public List<Stop> filterStops(List<Stop> stops) {
            // Returns the input list itself without copying.
            return stops;
        }

        @Override
        public String getEmptyMessage() {
            return getString(R.string.no_stops_message_default);
        }
    };
    final Comparator<Stop> nameComparator = new Comparator<Stop>() {
        @Override
        public int compare(Stop stop1, Stop stop2) {
            return stop1.getStopName().compareToIgnoreCase(stop2.getStopName());
        }
        // ArrayAdapter shows toString(), so these strings are the spinner labels.
        public String toString() { return getString(R.string.stop_name); }
    };
    final Comparator<Stop> distanceComparator = new Comparator<Stop>() {
        @Override
        public int compare(Stop stop1, Stop stop2) { return Double.compare(stop1.getDistance(), stop2.getDistance()); }
        public String toString() { return getString(R.string.nearest_stops_title); }
    };
    final StopFilter starredFilter = new StopFilter() {
        @Override
        public boolean isFilterActive() {
            return true;
        }

        @Override
        public List<Stop> filterStops(List<Stop> stops) {
            List<Stop> filteredStops = new ArrayList<>();
            for(Stop stop : stops)
                if(stop.favorite)
                    filteredStops.add(stop);
            return filteredStops;
        }

        @Override
        public String getEmptyMessage() {
            return getString(R.string.no_starred_stops_message);
        }
    };
    final StopFilter notificationFilter = new StopFilter() {
        @Override
        public boolean isFilterActive() {
            return true;
        }

        @Override
        public List<Stop> filterStops(List<Stop> stops) {
            List<Stop> filteredStops = new ArrayList<>();
            for(Stop stop : stops)
                if(alertManager != null && alertManager.hasAlert(stop))
                    filteredStops.add(stop);
            return filteredStops;
        }

        @Override
        public String getEmptyMessage() {
            return getString(R.string.no_notification_stops_message);
        }
    };
    final QueryStopFilter queryFilter = new QueryStopFilter();

    public StopListFragment() {
        // Starts on defaultFilter, so updateList never sees a null filter.
        currentFilter = defaultFilter;
    }

    /**
     * Setup the adapters and default filters
     * @param host ActivityHost that will be used by the adapter
     * @param rider Rider that will send stop update callbacks/provide route data
     * @param stopsManager SavedStopsManager object for favorites
     * @param alertManager StopAlertManager object to indicate any notifications
     */
    public void setup(ActivityHost host, Rider rider, SavedStopsManager stopsManager, StopAlertManager alertManager) {
        // Requires onCreateView to have run, since recyclerView is used here. The adapter starts
        // sorted by name even though the sort spinner shows its hint entry.
        adapter = new StopListAdapter(nameComparator, recyclerView, host, stopsManager, alertManager, getContext());
        recyclerView.setAdapter(adapter);
        this.rider = rider;
        rider.addListener(this);
        this.alertManager = alertManager;
        alertManager.addListener(this);
        // Listeners are registered only after the adapter exists, so callbacks such as
        // onAlertsLoaded can use it unchecked. The initial load passes direction 0.
        onRouteShown(rider.getSelectedRoute(), 0);
    }

    /**
     * Updates the contents of List view
     */
    public void updateList() {
        // Active filters read from the rider's route stops; only the default filter uses the
        // merged stops list. Requires setup to have run, since adapter and, for active filters,
        // rider are used unchecked.
        if(currentFilter.isFilterActive())
            adapter.setStops(currentFilter.filterStops(rider.getStops()));
        else
            adapter.setStops(currentFilter.filterStops(stops));

        // emptyView is null until onCreateView finds it.
        if(emptyView != null) {
            Log.d("StopListFragment", "Item count: " + adapter.getItemCount());
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(currentFilter.getEmptyMessage());
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentCreatedListener. Any other host fails here
            // with a descriptive ClassCastException.
            listener = (FragmentCreatedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implmenet FragmentCreatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_stoplist, container, false);

        // recyclerView is assigned before onFragmentCreated in case the host responds by calling
        // setup, which attaches the adapter to it.
        recyclerView = view.findViewById(R.id.stop_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setHasOptionsMenu(true);

        emptyView = view.findViewById(R.id.empty_view);
        if(listener != null)
            listener.onFragmentCreated(this);

        // The star and notification buttons are mutually exclusive. Selecting one deselects the
        // other, and deselecting either returns to defaultFilter.
        final ImageButton starFilterButton = view.findViewById(R.id.star_filter_button);
        final ImageButton notificationFilterButton = view.findViewById(R.id.notification_filter_button);

        starFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    StopListFragment.this.currentFilter = starredFilter;
                    notificationFilterButton.setSelected(false);
                }
                else
                    StopListFragment.this.currentFilter = defaultFilter;
                updateList();
            }
        });
        notificationFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    StopListFragment.this.currentFilter = notificationFilter;
                    starFilterButton.setSelected(false);
                }
                else
                    StopListFragment.this.currentFilter = defaultFilter;
                updateList();
            }
        });

        // A recreated view starts the list again, so the entries are not added twice.
        sortComparators.clear();
        sortComparators.add(nameComparator);
        sortComparators.add(distanceComparator);
        // Hint entry; returning 0 for every pair ranks all stops as equal. It must stay last so
        // SortSpinnerAdapter hides it.
        sortComparators.add(new Comparator<Stop>() {
            @Override
            public int compare(Stop stop1, Stop stop2) {
                return 0;
            }
            public String toString() {
                return getString(R.string.sort_by);
            }
        });
        Spinner sortSpinner = view.findViewById(R.id.sort_spinner);
        SortSpinnerAdapter sortSpinnerAdapter = new SortSpinnerAdapter(getContext(), sortComparators);
        sortSpinner.setAdapter(sortSpinnerAdapter);
        // Selecting index getCount(), here 2, shows the hidden hint entry as the current
        // selection.
        sortSpinner.setSelection(sortSpinnerAdapter.getCount());
        sortSpinner.setOnItemSelectedListener(this);


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchMenuItem = menu.add(R.string.search);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(this);

        if(rider != null && AppUtils.isDarkColor(rider.getPrimaryColor())) {
            EditText searchText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
            searchText.setTextColor(Color.WHITE);
            searchText.setHintTextColor(Color.WHITE);
        }

        searchMenuItem.setActionView(searchView);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes sortComparators directly. The hint at the last index, selected when the spinner
        // is first laid out, keeps the current order (by name until a sort is chosen). The null
        // check covers selections reported before setup creates the adapter.
        if(adapter != null && i < sortComparators.size() - 1)
            adapter.setSortComparator(sortComparators.get(i));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to SearchView's default behavior.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Whitespace-only input such as "  " still selects queryFilter. After trimming the query
        // is empty, so every stop of the route is listed.
        if(s.length() > 0) {
            queryFilter.setQuery(s);
            currentFilter = queryFilter;
        }
        else
            currentFilter = defaultFilter;
        updateList();
        // Jumps to the top because the filtered rows replace whatever was scrolled to.
        recyclerView.scrollToPosition(0);

        return true;
    }

    /**
     * Collects the stops of all routes, or of the given route if no rider is set, and refreshes the list
     */
    @Override
    public void onRouteShown(Route route, int direction) {
        // With a rider, the list is rebuilt in place from all its routes. A stop on several routes
        // is added once per route, with no deduplication. Without a rider, stops is replaced by
        // the given route's list.
        if (this.rider != null) {
            stops.clear();
            for (Route r : this.rider.getRoutes())
                stops.addAll(r.getStops());
        }
        else
            stops = route.getStops();

        if (adapter != null)
            updateList();
    }

    @Override
    public void onLoadEvent(final Rider.RouteEvent event) {

    }

    @Override
    public void onStopSelected(final Stop stop, final boolean on) {

    }

    @Override
    public void onDataRefreshed() {
        if (adapter != null && !adapter.isBusy()) {
            // Comparators are anonymous classes, so equals is identity. Only the distance order is
            // re-sorted on an ETA refresh.
            if (adapter.getSortComparator().equals(distanceComparator)) {
                adapter.resort();
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The layout state is saved before the change notification and restored after it, so
            // the scroll position holds.
            Parcelable state = layoutManager.onSaveInstanceState();
            int first = layoutManager.findFirstVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION)
                adapter.notifyItemRangeChanged(first, layoutManager.findLastVisibleItemPosition() - first + 1);
            layoutManager.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onRouteHidden(Route route, int direction) {
        // Without a rider, the stops list is left unchanged.
        if (this.rider != null) {
            stops.clear();
            for (Route r : this.rider.getRoutes())
                stops.addAll(r.getStops());
        }

        if (adapter != null)
            updateList();
    }

    @Override
    public void onErrorEvent(Rider.RouteEvent event) {

    }

    @Override
    public void onBusesUpdated(List<Vehicle> list) {

    }

    @Override
    public void onBusesCleared() {

    }

    @Override
    public void onRefreshStarted() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("StopListFragment", "Resuming");
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void onAlertCreated() {

    }

    @Override
    public void onAlertDeleted(boolean b) {

    }

    @Override
    public void onAlertsLoaded(List<BusNotification> list) {
        adapter.setAlerts(list);
        // The alert filter lists the stops of the new alerts.
        if (currentFilter == notificationFilter)
            updateList();
    }

    @Override
    public void onAlertsRefreshing() {

    }

    @Override
    public void onAlertFailed(StopAlertManager.AlertResult alertResult) {

    }
}
