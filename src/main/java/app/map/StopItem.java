package app.map;

import android.content.Context;
import android.graphics.Bitmap;

import app.banner.Route;
import app.banner.Stop;

import com.rensatix.android.umn_transit.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One stop of a route as a cluster item: the stop name is its title and the next ETA its snippet.
 * The stop icons are static and set once at start-up by setStopIcons.
 */
public class StopItem implements ClusterItem {
    private static Bitmap stopIcon;
    private static Bitmap selectedStopIcon;

    private final Context context;
    private final Stop stop;
    private final Route route;
    private String snippet;
    private boolean autoPan = true;

    public StopItem(Context context, Stop stop, Route route) {
        this.context = context;
        this.stop = stop;
        this.route = route;
        refresh();
    }

    /**
     * A null bitmap keeps the icon set before.
     */
    public static void setStopIcons(Bitmap stop, Bitmap selectedStop) {
        if (stop != null)
            stopIcon = stop;
        if (selectedStop != null)
            selectedStopIcon = selectedStop;
    }

    /**
     * May be null when no icon was set; the default marker is drawn then.
     */
    public static Bitmap getIcon(boolean selected) {
        return selected ? selectedStopIcon : stopIcon;
    }

    /**
     * Reads the stop's current first ETA into the snippet.
     */
    public void refresh() {
        snippet = context.getString(R.string.next_bus_snippet, stop.getEtaText(true));
    }

    public boolean hasEta() {
        return route.usesEta() && !stop.isClosed();
    }

    public Stop getStop() {
        return stop;
    }

    public boolean isAutoPan() {
        return autoPan;
    }

    public void setAutoPan(boolean autoPan) {
        this.autoPan = autoPan;
    }

    @Override
    public LatLng getPosition() {
        return stop.getLocation();
    }

    @Override
    public String getTitle() {
        return stop.getStopName();
    }

    @Override
    public String getSnippet() {
        return snippet;
    }
}
