package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensatix.android.umn_transit.R;

import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.banner.Agency;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App-wide state (server URLs, passcode, current agency, theme) and helpers. An instance bound with
 * setContext keeps the favourite routes in the default preferences.
 */
public class AppUtils {
    private static String apiBaseUrl;
    private static String directionsBaseUrl;
    private static String passcode = "";
    private static Agency agency;
    private static int theme = R.style.LightTheme;
    private SharedPreferences prefs;

    /**
     * Copies the server settings (string resources api_base_url, directions_base_url) in; called
     * when the app starts. NewsActivity reads twitter_rest_base itself.
     */
    public static void loadServerUrls(Context context) {
        apiBaseUrl = context.getString(R.string.api_base_url);
        directionsBaseUrl = context.getString(R.string.directions_base_url);
    }

    public static String getDirectionsBaseUrl() {
        return directionsBaseUrl;
    }

    /**
     * Builds "<base>/<controller>/<action>?<query>", adding the passcode param when one is saved.
     * The caller's list is not changed.
     */
    public static URL buildApiUrl(String controller, String action, List<ApiParam> params) throws MalformedURLException {
        List<ApiParam> query = new ArrayList<>(params);
        if (!passcode.isEmpty()) {
            query.add(new BasicParameter("passcode", passcode));
        }
        return HttpHelper.buildUrl(apiBaseUrl + "/" + controller + "/" + action, query);
    }

    public static void setPasscode(String passcode) {
        AppUtils.passcode = passcode;
    }

    public static void savePasscode(String passcode, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("agencyPasscode", passcode).apply();
        setPasscode(passcode);
    }

    /**
     * The agency loaded by SplashActivity, or null before one is loaded.
     */
    public static Agency getAgency() {
        return agency;
    }

    public static void setAgency(Agency agency) {
        AppUtils.agency = agency;
    }

    public static int getTheme() {
        return theme;
    }

    public static void setTheme(int theme) {
        AppUtils.theme = theme;
    }

    public static void savePrimaryColor(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("primaryColor", color).apply();
    }

    public static int getPrimaryColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("primaryColor", Color.BLACK);
    }

    /**
     * True when the colour's perceived brightness is below half, so light text reads on it.
     */
    public static boolean isDarkColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    public static boolean isFiniteNumber(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    /**
     * "5 min" below an hour, "1 h 5 min" from an hour on.
     */
    public static String formatDuration(Context context, int minutes) {
        if (minutes < 60) {
            return String.format(Locale.getDefault(), "%d min", minutes);
        }
        return String.format(Locale.getDefault(), "%d h %d min", minutes / 60, minutes % 60);
    }

    public static String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The app's versionName, or null when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's versionCode, or -1 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isAndroidDebugSigned(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only for the permissions not granted yet; asks nothing when all are granted.
     */
    public static void requestPermissionsIfNeeded(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    public AppUtils setContext(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return this;
    }

    /**
     * The starred route ids, in the order they were starred.
     */
    public List<Integer> getFavoriteRoutes() {
        List<Integer> routeIds = new ArrayList<>();
        for (String id : prefs.getString("favoriteRoutes", "").split(",")) {
            if (!id.isEmpty()) {
                routeIds.add(Integer.parseInt(id));
            }
        }
        return routeIds;
    }

    public boolean isFavoriteRoute(int routeId) {
        return getFavoriteRoutes().contains(routeId);
    }

    public void addFavoriteRoute(int routeId) {
        List<Integer> routeIds = getFavoriteRoutes();
        if (!routeIds.contains(routeId)) {
            routeIds.add(routeId);
            prefs.edit().putString("favoriteRoutes", TextUtils.join(",", routeIds)).apply();
        }
    }

    public void removeFavoriteRoute(int routeId) {
        List<Integer> routeIds = getFavoriteRoutes();
        routeIds.remove(Integer.valueOf(routeId));
        prefs.edit().putString("favoriteRoutes", TextUtils.join(",", routeIds)).apply();
    }
}
