/*
 * Holds one transit stop, parsed from JSON, together with its two arrival estimates and its
 * distance from a given point. fetchEta first sets both estimates to a loading marker, then
 * requests them for this stop's agency, stop and route ids on a thread pool. When the request ends
 * it posts a Rider route event, or on a passcode error restarts at SplashActivity. getEtaText
 * turns an estimate, or one of its two marker values, into display text. Route.parseRoute copies
 * stops from a shared table and sets routeId on each copy, so one stop can exist once per route.
 */
package app.banner;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.umn_transit.R;
import com.google.android.gms.maps.model.LatLng;

import app.common.AppUtils;
import app.common.AsyncTaskUtils;
import app.common.HttpHelper;
import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.transit.Rider;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stop{

    /**
     * fetchEta returns NONE on success. NO_BUSES and LOCKED are declared here but not produced by
     * the code shown.
     */
    public enum EtaStatus{
        NO_BUSES,
        NONE,
        FORMAT,
        TIMEOUT,
        IO,
        LOCKED,
        INVALID_PASSCODE
    };

    private Activity activity;

    private boolean closed;
    private boolean sheltered;

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative one, so distance reads as
     * just above zero until updateDistance runs.
     */
    private double distance = Double.MIN_VALUE;
    public boolean favorite = false;
    /**
     * Left public so Route.parseRoute can set it on a copy. It is sent as routeID in fetchEta and
     * is part of equals.
     */
    public int routeId;
    private final LatLng location;
    private final String stopCode;
    private final String stopName;
    private final int stopId;
    private final int agencyId;
    private int eta1;
    private int eta2;
    /**
     * Both estimates start at Integer.MIN_VALUE, which getEtaText shows as unknown.
     */
    private Stop(Activity activity, int stopId, String stopCode, String stopName, LatLng location, int agencyId, boolean closed, boolean sheltered){
        this.activity = activity;
        this.stopId = stopId;
        this.agencyId = agencyId;
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.location = location;
        eta1 = Integer.MIN_VALUE;
        eta2 = Integer.MIN_VALUE;
        this.closed = closed;
        this.sheltered = sheltered;
    }

    /**
     * Parses the data within the json passed and creates a Stop object
     * @param activity the Activity that controls this stop
     * @param object contains the data for this Stop
     * @param agencyId the agency that this Stop will belong to
     * @return the new Stop object
     * @throws JSONException if a field is missing or has the wrong type
     */
    public static Stop parseStop(Activity activity, JSONObject object, int agencyId) throws JSONException {
        int stopId = object.getInt("stopID");
        String stopCode = object.getString("stopCode");
        String stopName = object.getString("stopName");
        final LatLng location = new LatLng(object.getDouble("lat"), object.getDouble("lng"));
        boolean cls = object.getBoolean("closed");
        boolean shltr = object.getBoolean("sheltered");

        return new Stop(activity, stopId, stopCode, stopName, location, agencyId, cls, shltr);
    }

    /**
     * A closed stop always shows the closed text. Otherwise the estimate maps as follows: above 60
     * it shows eta / 60 whole minutes (150 gives 2, 61 gives 1), Integer.MIN_VALUE shows unknown,
     * -Integer.MAX_VALUE shows loading, -60 through 60 shows less than a minute, and anything
     * lower shows unknown.
     */
    public String getEtaText(boolean etaOne){
        int eta = etaOne ? eta1 : eta2;
        String content = "";

        if(closed)
            return activity.getString(R.string.stop_closed);

        if (eta > 60){
            content = AppUtils.formatDuration(activity, eta / 60);
        }else if (eta == Integer.MIN_VALUE){
            content = activity.getString(R.string.unknown);
        } else if (eta == -Integer.MAX_VALUE){
            content = activity.getString(R.string.loading_with_elipsis);
        } else if (eta >= -60){
            content = activity.getString(R.string.less_than_1_minute);
        } else{
            content = activity.getString(R.string.unknown);
        }

        return content;
    }

    /**
     * The copy method.
     * @return A copy of the Stop object
     */
    public Stop copy(){
        // Copies only the constructor fields. routeId, favorite and distance return to their
        // defaults, and both estimates return to unknown, so the caller sets routeId afterwards.
        return new Stop(activity, stopId, stopCode, stopName, location, agencyId, closed, sheltered);
    }

    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Stop t = (Stop)o;
        // Two copies of one stop on different routes are not equal, because routeId is compared
        // along with stopId.
        if(stopId == t.stopId && routeId == t.routeId)
            return true;

        return false;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public double getDistance()
    {
        return distance;
    }

    public int getEta(boolean etaOne)
    {
        return etaOne ? eta1 : eta2;
    }

    public int getStopId(){
        return stopId;
    }

    public LatLng getLocation(){
        return location;
    }

    public String getStopName(){
        return stopName;
    }

    public void fetchEta() {
        // The loading marker -Integer.MAX_VALUE is set before the task starts, so the screen shows
        // loading until onPostExecute clears or replaces it.
        eta1 = -Integer.MAX_VALUE;
        eta2 = -Integer.MAX_VALUE;
        AsyncTask task = new AsyncTask<Void, Void, EtaStatus>(){

            @Override
            protected EtaStatus doInBackground(Void... v) {
                String data;
                try {
                    ArrayList<ApiParam> parameters = new ArrayList<>();
                    // All three ids go into the request, so routeId must already be set for the
                    // estimate to match this stop's route.
                    parameters.add(new BasicParameter("agencyID", String.valueOf(agencyId)));
                    parameters.add(new BasicParameter("stopID", String.valueOf(stopId)));
                    parameters.add(new BasicParameter("routeID", String.valueOf(routeId)));
                    //Build URL with query strings
                    URL url = AppUtils.buildApiUrl("eta", "arrivaltimes", parameters);
                    Log.d("busapp", url.toString());

                    data = HttpHelper.fetchString(url);
                } catch (SocketTimeoutException e){
                    return EtaStatus.TIMEOUT;
                } catch (IOException e){
                    return EtaStatus.IO;
                }

                //Parse json stuff
                try {
                    JSONObject etaElement = new JSONObject(data);
                    // The passcode check runs before the "stop" array is read, so a passcode
                    // failure is not reported as FORMAT.
                    if(!etaElement.optBoolean("success") && (etaElement.optString("errormsg").equals("Incorrect passcode"))){
                        return EtaStatus.INVALID_PASSCODE;
                    }
                    JSONArray stopelm = etaElement.getJSONArray("stop");
                    // Only the first entry of the "stop" array is used, and an empty array throws,
                    // which gives FORMAT.
                    JSONObject etaEntry = stopelm.getJSONObject(0);
                    // ETA1 is stored before ETA2 is read, so a reply missing ETA2 leaves ETA1
                    // updated and ETA2 unknown.
                    setEta(etaEntry.getInt("ETA1"), true);
                    setEta(etaEntry.getInt("ETA2"), false);
                } catch (JSONException e){
                    return EtaStatus.FORMAT;
                }

                return EtaStatus.NONE;
            }

            @Override
            protected void onPostExecute(EtaStatus etaStatus) {
                // A successful fetch only posts a route event. Reading the new estimates is left
                // to code that handles that event.
                if(etaStatus == EtaStatus.NONE)
                    Rider.postEvent(Rider.RouteEvent.NONE);
                else if (etaStatus == EtaStatus.INVALID_PASSCODE) {
                    // On a passcode error, SplashActivity is started and this activity finishes.
                    Intent intent = new Intent(activity, SplashActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // A failed fetch shows unknown for what is still loading.
                    if (eta1 == -Integer.MAX_VALUE)
                        eta1 = Integer.MIN_VALUE;
                    if (eta2 == -Integer.MAX_VALUE)
                        eta2 = Integer.MIN_VALUE;
                    Rider.postEvent(Rider.RouteEvent.NONE);
                }
            }
        };

        // Runs on the shared thread pool, so fetches for several stops can run in parallel.
        AsyncTaskUtils.executeOnThreadPool(task, new Void[0]);
    }

    public void setEta(int eta, boolean etaOne)
    {
        if(etaOne)
            eta1 = eta;
        else
            eta2 = eta;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    public void updateDistance(LatLng latLng)
    {
        float[] results = new float[1];
        Location.distanceBetween(location.latitude, location.longitude, latLng.latitude, latLng.longitude, results);
        // Location.distanceBetween writes the distance in meters to results[0].
        distance = results[0];
    }
}
