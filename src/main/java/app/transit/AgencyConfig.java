package app.transit;

import java.util.HashMap;
import java.util.Map;

/**
 * The agencies this app can show (ids on the server); the first one is the default.
 */
public class AgencyConfig {
    public static final int[] agencyIds = {1, 2};

    /** Server settings of the agency (north_east / south_west "lat,lng" of its area), set as the agency loads. */
    public static final Map<String, String> config = new HashMap<>();
}
