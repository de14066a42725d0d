/*
 * Wraps a Configuration's platform locale list, available from API 24, in LocaleListCompat.
 */
package locale;

import android.content.res.Configuration;
import androidx.core.os.LocaleListCompat;

public final class ConfigLocales {
    public static LocaleListCompat toLocaleList(Configuration configuration) {
        return LocaleListCompat.wrap(configuration.getLocales());
    }
}
