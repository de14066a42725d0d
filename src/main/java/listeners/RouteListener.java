/*
 * Two callbacks: one for a selected Stop and one for a cleared selection.
 */
package listeners;

import app.banner.Stop;

public interface RouteListener {
    void onStopSelected(Stop stop);

    void onStopDeselected();
}
