/*
 * A single callback through which a chosen Stop is passed on.
 */
package listeners;

import app.banner.Stop;

public interface ActivityHost {
    void onStopSelected(Stop stop);
}
