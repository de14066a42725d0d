/*
 * Keeps the user's favorite stops in memory and persists them as two parallel int arrays of stop
 * ids and route ids through PrefsCache. The constructor rebuilds the list by resolving each stored
 * pair with Rider.findStop and marks each found stop as favorite. addStop and removeStop keep the
 * list, each stop's favorite flag, the stored arrays and the registered listeners in step. The
 * list and the listener collection are static, so a new instance replaces what earlier instances
 * held.
 */
package app.transit;

import android.util.Log;

import app.banner.Stop;
import app.common.PrefsCache;

import java.util.ArrayList;

public class SavedStopsManager {
    private static ArrayList<Stop> savedStops;
    private static ArrayList<SavedStopsListener> listeners;
    private Rider stopDatabase;
    private PrefsCache prefs;

    public SavedStopsManager(PrefsCache prefsCache, Rider rider) {
        savedStops = new ArrayList<>();
        listeners = new ArrayList<>();

        this.prefs = prefsCache;
        this.stopDatabase = rider;

        savedStops = loadSavedStops();

        for (SavedStopsListener listener : listeners) {
            listener.onStopsRestored();
        }
    }

    // Persists the stop and route ids of the saved stops
    private void saveStopIds(ArrayList<Stop> stops) {
        Log.d("busapp", "cache saved stops: " + stops.size());
        // Index i of both arrays belongs to the same stop, so stops (12, route 3) and (40, route
        // 7) are stored as [12, 40] and [3, 7].
        int[] stopIds = new int[stops.size()];
        int[] routeIds = new int[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            stopIds[i] = stops.get(i).getStopId();
            routeIds[i] = stops.get(i).routeId;
        }
        prefs.putIntArray("saved_stop_id", stopIds);
        prefs.putIntArray("saved_stop_route", routeIds);
    }

    private ArrayList<Stop> loadSavedStops() {
        Log.d("busapp", "SavedStops: getCachedStops");
        int[] savedStopIds = prefs.getIntArray("saved_stop_id", -1);
        int[] savedRouteIds = prefs.getIntArray("saved_stop_route", -1);

        ArrayList<Stop> stops = new ArrayList<>();
        Stop stop;
        // Iterates by the stop-id array and reads the route array at the same index, so both must
        // have been written together by saveStopIds. Pairs that findStop cannot resolve are
        // skipped, and they are dropped from storage at the next save.
        for (int i = 0; i < savedStopIds.length; i++) {
            stop = stopDatabase.findStop(savedStopIds[i], savedRouteIds[i]);
            if (stop != null) {
                stops.add(stop);
                stop.favorite = true;
            }
        }
        return stops;
    }

    /**
     * Adds a specific stop to the saved stops area
     */
    public void addStop(Stop s) {
        // Duplicates are decided by Stop.equals through contains; a stop already present causes no
        // flag change, no callbacks and no write.
        if (!savedStops.contains(s)) {
            savedStops.add(s);
            s.favorite = true;
            synchronized (listeners) {
                for (SavedStopsListener listener : listeners) {
                    listener.onStopAdded(s);
                }
            }
            // Listeners hear of the addition before the list is written, while removeStop writes
            // first and notifies after.
            saveStopIds(savedStops);
        }
    }

    public void addListener(SavedStopsListener l) {
        listeners.add(l);
        // The stops were restored in the constructor, before any listener could be added.
        l.onStopsRestored();
    }

    /**
     * Removes a stop from the saved stops area
     */
    public void removeStop(Stop s) {
        // The flag is cleared even when the stop was not in the list; listeners and storage change
        // only when the remove succeeds.
        s.favorite = false;
        if (savedStops.remove(s)) {
            saveStopIds(savedStops);
            synchronized (listeners) {
                for (SavedStopsListener listener : listeners) {
                    listener.onStopRemoved(s);
                }
            }
        }
    }

    /**
     * Listener for handling added and removed stops
     */
    public interface SavedStopsListener {
        void onStopsRestored();

        void onStopAdded(Stop stop);

        void onStopRemoved(Stop stop);
    }
}
