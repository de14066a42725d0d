/*
 * Stores ints and int arrays in the default shared preferences under keys scoped to one agency id,
 * and keeps downloaded files in a per-agency folder of the app cache. An array is written as a
 * name_size count plus one name_index entry per element and read back the same way. An existing
 * cached file is returned at once while a background thread refreshes it, and a missing one is
 * downloaded before returning.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class PrefsCache {

    private final int agencyId;
    private final Context context;
    private final SharedPreferences prefs;

    public PrefsCache(Context context, int agencyId) {
        this.context = context;
        this.agencyId = agencyId;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private File cacheDir() {
        File dir = new File(context.getCacheDir(), agencyDirName());
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private String agencyDirName() {
        return "agency_" + agencyId;
    }

    /**
     * For agency 3, the key routes becomes routes_agency_3, and element 2 of the routes array
     * becomes routes_2_agency_3.
     */
    private String scopedKey(String key) {
        return key + "_" + agencyDirName();
    }

    public int[] getIntArray(String name, int defaultValue) {
        // A missing size yields an empty array, and a missing element takes defaultValue.
        int size = getInt(name + "_size", 0);
        int[] arr = new int[size];

        for (int ix = 0; ix < size; ix++) {
            arr[ix] = getInt(name + "_" + ix, defaultValue);
        }
        Log.d("busapp", "getArrayPref: " + name + " " + size);
        return arr;
    }

    public File getCachedFile(final URL url) throws IOException {
        return getOrUpdateFile(url, HttpHelper.getFileName(url));
    }

    /**
     * Downloads on the calling thread only when the file is absent or unreadable, with failures
     * thrown to the caller; errors from the background refresh are dropped.
     */
    public File getOrUpdateFile(final URL url, String name) throws IOException {
        final File file = new File(cacheDir(), name);
        if(file.exists() && file.canRead()) {
            Thread updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpHelper.downloadFileConditionally(url, file, false);
                    } catch(IOException e) { }
                }
            }, "Cache Update Thread");
            updateThread.start();
        } else {
            HttpHelper.downloadFile(url, file);
        }
        return file;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(scopedKey(key), defaultValue);
    }

    public void putIntArray(String name, int[] arr) {
        SharedPreferences.Editor edit = prefs.edit();
        Log.d("busapp", "putArrayPref: " + name + " " + arr.length);
        // Each value is committed through putInt's own editor.
        putInt(name + "_size", arr.length);
        for (int ix = 0; ix < arr.length; ix++) {
            putInt(name + "_" + ix, arr[ix]);
        }
        edit.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(scopedKey(key), value);
        edit.apply();
    }
}
