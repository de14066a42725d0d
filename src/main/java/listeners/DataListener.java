package listeners;

import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.transit.Rider;

import java.util.List;

/**
 * Receives what Rider loads and selects. Every call arrives on the main thread.
 */
public interface DataListener {
    void onBusesUpdated(List<Vehicle> buses);

    void onRouteShown(Route route, int position);

    void onRouteHidden(Route route, int position);

    void onStopSelected(Stop stop, boolean expand);

    void onDataRefreshed();

    void onRefreshStarted();

    void onBusesCleared();

    void onLoadEvent(Rider.RouteEvent event);

    void onErrorEvent(Rider.RouteEvent event);
}
