package app.transit;

/**
 * The agencies this app can show (ids on the server); the first one is the default.
 */
public class AgencyConfig {
    public static final int[] agencyIds = {1, 2};

    /** Server settings of the agency (e.g. north_east / south_west "lat,lng" of its area); empty until set. */
    public static final java.util.Map<String, String> config = new java.util.HashMap<>();
}
