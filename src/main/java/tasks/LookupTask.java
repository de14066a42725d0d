/*
 * Works in two steps. doInBackground fetches and parses the JSON off the main thread and returns
 * the message, or null on failure. onPostExecute then passes only a non-null, non-empty message to
 * the Listener given to the constructor.
 */
package tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.common.AppUtils;
import app.common.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the current agency's announcement (agency/announcement) and hands a non-empty message
 * to the listener on the main thread.
 */
public class LookupTask extends AsyncTask<Void, Void, String> {

    public interface Listener {
        void onMessage(String message);
    }

    private final Listener listener;

    public LookupTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            ArrayList<ApiParam> params = new ArrayList<>();
            params.add(new BasicParameter("agencyID", String.valueOf(AppUtils.getAgency().getAgencyId())));
            JSONObject json = new JSONObject(HttpHelper.fetchString(AppUtils.buildApiUrl("agency", "announcement", params)));
            // optString returns an empty string when "message" is missing, and onPostExecute drops
            // an empty string just as it drops a failure.
            return json.optString("message");
        } catch (IOException | JSONException e) {
            // Network and parse errors are only logged. Returning null makes onPostExecute do
            // nothing.
            Log.d("LookupTask", "No announcement: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String message) {
        if (message != null && !message.isEmpty()) {
            listener.onMessage(message);
        }
    }
}
