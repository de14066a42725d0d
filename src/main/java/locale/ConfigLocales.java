package locale;

import android.content.res.Configuration;

public final class ConfigLocales {
    public static RouteLayer toLocaleList(Configuration configuration) {
        // Configuration.getLocales() is only available from API level 24 onward.
        return RouteLayer.wrap(configuration.getLocales());
    }
}
