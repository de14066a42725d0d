package app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.banner.Version;
import app.transit.AgencyConfig;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether the running app version is still supported and notifies a listener if it is outdated.
 */

public class AppUpdateChecker {

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "e";
    private UpdateListener listener;

    private Context context;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

// *******************************************************************************************************************
    // Public methods
// *******************************************************************************************************************

    public AppUpdateChecker(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts the request and returns at once; the listener is called later on the UI thread, and
     * only when a check finds the running version below a minimum.
     */
    public void check() {
        // Construct parameter list
        ArrayList<ApiParam> params = new ArrayList<>();
        // Only the first agency id is sent; agencyIds must not be empty, or this throws before any
        // request starts.
        params.add(new BasicParameter("agencyID", Integer.toString(AgencyConfig.agencyIds[0])));
        params.add(new BasicParameter("package", "com.rensatix.android.umn_transit"));

        // Fetch updates
        new AppUpdateChecker.VersionCheckTask(context, listener, params).execute();
    }


// *******************************************************************************************************************
    // Public classes
// *******************************************************************************************************************

    public static class Builder {

        private Context context;
        private AppUpdateChecker.UpdateListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds and starts the check in one call; the listener is still null if setListener was
         * never called.
         */
        public AppUpdateChecker checkNow() {
            AppUpdateChecker checker = build();
            checker.check();
            return checker;
        }

        public AppUpdateChecker build() {
            return new AppUpdateChecker(context, listener);
        }
    }



// *******************************************************************************************************************
    // Public interfaces
// *******************************************************************************************************************
    public interface UpdateListener {
        void onOutdated();
    }

// *******************************************************************************************************************
    // Private classes
// *******************************************************************************************************************

    /**
     * Checks API if current version of the running app is supported.
     * The response is a JSON array of apps, each with a minimum supported version.
     */
    private static class VersionCheckTask extends AsyncTask<Void, Void, JSONArray> {

        private UpdateListener listener;
        private ArrayList<ApiParam> params;
        private Context context;

        /**
         * @param listener  Implementation to fire when the app is outdated
         * @param params    Parameter for API call
         */
        VersionCheckTask(Context context, UpdateListener listener, ArrayList<ApiParam> params) {
            this.context = context;
            this.listener = listener;
            this.params = params;
        }

        /**
         * Fetch latest app release versions.
         * @return the JSONArray with apps
         */
        private JSONArray fetchApps() {

            // Any failure (network, malformed JSON, missing keys or success=false) is logged and
            // becomes a null result, which onPostExecute treats like an empty list.
            try {
                // Fetch json array from API
                URL url = AppUtils.buildApiUrl("app2", "list", this.params);
                JSONObject json = new JSONObject(HttpHelper.fetchString(url));

                // Throw exception if query was unsuccessful
                if (!json.getBoolean("success")) {
                    // Caught by the generic catch below, so a refused query also yields null.
                    throw new Exception("API call unsuccessful");
                }

                return json.getJSONArray("apps");
            } catch (JSONException ex) {
                Log.d(TAG, "JSONException with error:" + ex.getLocalizedMessage());
            } catch (IOException ex) {
                Log.d(TAG, "IOException with error:" + ex.getLocalizedMessage());
            } catch (Exception ex) {
                Log.d(TAG, ex.getLocalizedMessage());
            }
            return null;
        }

        /**
         * Get the current app version.
         * E.g. "2.0" or "2.3.9"
         * @return String with App version
         */
        private String getAppVersion(Context context) {
            // Starts empty so a missing package returns "", which parseVersion turns into 0.0.0.
            String currentVersion = "";
            try {
                // Letters and dashes are stripped after reading, e.g. "2.3.9-beta" becomes
                // "2.3.9"; digits, dots and spaces are kept.
                currentVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionName;

                // Remove letters and dashes to allow only decimals and dots
                currentVersion = currentVersion.replaceAll("[a-zA-Z]|-", "");

            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, ex.getMessage());
            }
            return currentVersion;
        }

        /**
         * Returns true when compareTo gives zero or a positive result, so an equal version counts
         * as supported.
         */
        private Boolean isAtLeast(String minVersion, String version) {
            Version minVersionStruct = parseVersion(minVersion);
            Version versionStruct = parseVersion(version);

            int result = versionStruct.compareTo(minVersionStruct);
            if (result == 0) {
                return true;
            } else {
                return result > 0;
            }
        }


        /**
         * Assumes format (MAJOR.MINOR.PATCH)
         * @param version   String with version
         * @return parsed Version with e.g. MAJOR=2, MINOR=9, PATCH=1.
         */
        private Version parseVersion(String version) {

            // Split
            String[] groups = version.split("\\.|\\s"); // Split by dots and whitespace
            // Copied into an ArrayList because Arrays.asList is fixed-size and remove(3) below
            // would throw.
            ArrayList<String> props = new ArrayList<>(Arrays.asList(groups));

            // Fallback result: any input not shaped as two or three parts comes back as 0.0.0.
            Version versionInst = new Version(0,0,0);

            // A two-part version such as "2.0" reads as 2.0.0.
            if (props.size() == 2) {
                props.add("0");
            }

            // Remove (all build data) from split (e.g. 1.2.3 (beta)) --> (1.2.3)
            if (props.size() == 4 && props.get(3).charAt(0) == '(') {
                // "1.2.3 (beta)" splits into 1, 2, 3 and (beta); the fourth part is dropped,
                // leaving three.
                props.remove(3);
            }

            if (props.size() != 3) {
                return versionInst;
            }

            try {
                int major = Integer.parseInt(props.get(0));
                // Zero, negative or non-numeric parts leave their field at 0; each field is parsed
                // on its own, so "2.x.1" gives 2.0.1.
                if (major > 0) {
                    versionInst.setMajor(major);
                }
            } catch (NumberFormatException ex) {
                Log.d(TAG, "MAJOR:" + ex.getLocalizedMessage());
            }

            try {
                int minor = Integer.parseInt(props.get(1));
                if (minor > 0) {
                    versionInst.setMinor(minor);
                }
            } catch (NumberFormatException ex) {
                Log.d(TAG, "MINOR:" + ex.getLocalizedMessage());
            }

            try {
                int patch = Integer.parseInt(props.get(2));
                if (patch > 0) {
                    versionInst.setPatch(patch);
                }
            } catch (NumberFormatException ex) {
                Log.d(TAG, "PATCH" + ex.getLocalizedMessage());
            }

            return versionInst;
        }

        /**
         * Fetches the apps off the UI thread.
         * @return the JSONArray with apps
         */
        @Override
        protected JSONArray doInBackground(Void... params) {
            // Runs off the UI thread; returns null when the fetch failed.
            JSONArray array = fetchApps();
            return array;
        }

        /**
         * Use tasks data on the UI thread
         * @param data the JSONArray with apps
         */
        @Override
        protected void onPostExecute(JSONArray data) {
            try {
                // A failed fetch (null) or an empty list means no check and no callback.
                if (data == null || data.length() < 1) {
                    return;
                }
                // Check all responses
                for (int i = 0; i < data.length(); i++) {
                    // Every entry is checked, so the listener can fire once per entry whose
                    // minVersion the running version does not reach.
                    JSONObject obj = data.getJSONObject(i);
                    String minVersion = obj.getString("minVersion");
                    String version = getAppVersion(context);
                    if (!isAtLeast(minVersion, version)) {
                        listener.onOutdated();
                    }
                }
            } catch (JSONException ex) {
                // A malformed entry ends the loop; entries after it are not checked.
                Log.d(TAG, "No value to get from JSON");
            }
        }
    }
}
