/*
 * Manages server-side arrival alerts for stops: it creates, lists and deletes them with HTTP calls
 * built by AppUtils.buildApiUrl, and it keeps the last listed set in an in-memory cache. The
 * public async methods run the network work on AsyncTask threads and report to registered
 * AlertListeners in onPostExecute. A successful create or delete starts refreshAlerts, which
 * replaces the cache through fetchAlerts before listeners receive onAlertsLoaded. findAlert and
 * hasAlert read only that cache. The alerts and listeners lists are guarded by synchronizing on
 * themselves.
 */
package app.transit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.banner.BusNotification;
import app.banner.Stop;
import app.common.AppUtils;
import app.common.AsyncTaskUtils;
import app.common.HttpHelper;

import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.fcm.FcmService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StopAlertManager {

    private final ArrayList<BusNotification> alerts;
    private final ArrayList<AlertListener> listeners;
    private final Context context;
    private Activity activity;

    public StopAlertManager(Activity mainActivity) {
        context = mainActivity;
        activity = mainActivity;
        listeners = new ArrayList<>();
        alerts = new ArrayList<>();
    }

    private String getRegistrationId() {
        String regId = FcmService.getFcmToken();
        // An empty token becomes null so callers need only a null check; without a token, create
        // and list return early and send no request.
        if (TextUtils.isEmpty(regId)) {
            return null;
        }
        return regId;
    }

    private boolean createAlert(Stop stop, int warningTime, boolean isAlreadyRunning) {

        String regId = getRegistrationId();
        if (regId == null)
            return false;

        long timediff = 0;
        // When the bus is already running, timediff stays 0; otherwise it is the midpoint between
        // the two estimates.
        if (!isAlreadyRunning) {
            int time = stop.getEta(true);
            if (time <= 0) {
                time = 0;
            }
            // 900 is used when the second estimate is missing
            int nextTime = stop.getEta(false);
            // With estimates 120 and 600 this gives 120 + (600 - 120) / 2 = 360. With 120 and no
            // second estimate it gives 120 + (900 - 120) / 2 = 510. A negative first estimate
            // counts as 0, and integer division drops an odd remainder, so 0 and 301 give 150.
            timediff = time + ((nextTime <= 0 ? 900 : nextTime) - time) / 2;
        }

        ArrayList<ApiParam> notificationParams = new ArrayList<>();
        notificationParams.add(new BasicParameter("regID", regId));
        notificationParams.add(new BasicParameter("appID", context.getPackageName()));
        notificationParams.add(new BasicParameter("stopID", String.valueOf(stop.getStopId())));
        notificationParams.add(new BasicParameter("routeID", String.valueOf(stop.routeId)));
        notificationParams.add(new BasicParameter("timediff", String.valueOf(timediff)));
        notificationParams.add(new BasicParameter("warning", String.valueOf(warningTime)));
        notificationParams.add(new BasicParameter("audible", "1"));
        // Debug-signed builds add dev=1 to the request.
        if (AppUtils.isAndroidDebugSigned(context)) {
            notificationParams.add(new BasicParameter("dev", "1"));
        }

        try {
            String response = HttpHelper
                    .fetchString(AppUtils.buildApiUrl("notification", "create", notificationParams));

            JSONObject json = new JSONObject(response);

            boolean success = json.optBoolean("success");
            String errormsg = json.optString("errormsg");
            // getInt throws JSONException when statusCode is absent, which lands in the catch and
            // returns false before the passcode check runs; only statusCode 1 counts as created.
            int code = json.getInt("statusCode");
            if (code == 1) {
                return true;
            } else if (!success && errormsg.equals("Incorrect passcode")) {
                Intent intent = new Intent(activity, SplashActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        return false;
    }

    private boolean deleteAlert(BusNotification notification) {
        ArrayList<ApiParam> notificationParams = new ArrayList<>();
        notificationParams
                .add(new BasicParameter("notificationID", String.valueOf(notification.notificationId)));

        try {
            String response = HttpHelper.fetchString(AppUtils.buildApiUrl("notification", "delete",
                    notificationParams));

            JSONObject json = new JSONObject(response);
            // affectedRows is read first, so a response without it fails as a JSONException before
            // the passcode branch; exactly one affected row counts as deleted.
            int count = json.getInt("affectedRows");

            boolean success = json.optBoolean("success");
            String errormsg = json.optString("errormsg");

            if (count == 1) {
                return true;
            } else if (!success && errormsg.equals("Incorrect passcode")) {
                Intent intent = new Intent(activity, SplashActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        return false;
    }

    public void addListener(AlertListener listener) {
        synchronized (listeners) {
            // A fragment set up again registers once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void createAlertAsync(final Stop stop, final int warningTime,
            final boolean isAlreadyRunning) {
        AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, AlertResult>() {

            @Override
            protected AlertResult doInBackground(Void... params) {

                // A cached alert with the same stop and route blocks creation. That entry is
                // dropped from the cache and no server call is made. The remove inside
                // the for-each never reaches another iteration, because the method returns right
                // after it.
                synchronized (alerts) {
                    for (BusNotification notification : alerts) {
                        if (stop.getStopId() == notification.stopId && stop.routeId == notification.routeId) {
                            alerts.remove(notification);
                            FirebaseCrashlytics.getInstance().log("Found duplicate notification, this shouldn't happen");
                            return AlertResult.ALREADY_EXISTS;
                        }
                    }
                }

                // Only reached when no cached alert matches; the network call runs on this
                // background thread.
                return (createAlert(stop, warningTime, isAlreadyRunning))
                       ? AlertResult.SUCCESS : AlertResult.CREATION_ERROR;
            }

            @Override
            protected void onPostExecute(AlertResult result) {
                if (AlertResult.SUCCESS == result) {
                    // The refresh runs as its own task, so listeners get onAlertCreated before the
                    // refreshed cache and onAlertsLoaded arrive.
                    refreshAlerts();
                    synchronized (listeners) {
                        for (AlertListener listener : listeners) {
                            listener.onAlertCreated();
                        }
                    }
                } else {

                    synchronized (listeners) {
                        for (AlertListener listener : listeners) {
                            // ALREADY_EXISTS and CREATION_ERROR both reach listeners here, and the
                            // result tells them apart.
                            listener.onAlertFailed(result);
                        }
                    }
                }
            }

        }, new Void[0]);
    }

    /**
     * A match needs both stop id and route id, as in the duplicate check in createAlertAsync.
     */
    public BusNotification findAlert(Stop stop) {
        synchronized (alerts) {
            for (BusNotification alert : alerts) {
                if (alert.stopId == stop.getStopId() && alert.routeId == stop.routeId) {
                    return alert;
                }
            }
        }
        return null;
    }

    /**
     * Same match rule as findAlert; returns true exactly when findAlert would return an alert.
     */
    public boolean hasAlert(Stop stop) {
        synchronized (alerts) {
            for (BusNotification alert : alerts) {
                if (alert.stopId == stop.getStopId() && alert.routeId == stop.routeId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Performs blocking network I/O, so it must run off the main thread, as refreshAlerts
     * arranges. Returns null when there is no token, the passcode is rejected, or the request or
     * parsing fails, and in those cases the cache keeps its old contents.
     */
    public List<BusNotification> fetchAlerts() {
        String regId = getRegistrationId();
        if (regId == null)
            return null;

        ArrayList<ApiParam> notificationParams = new ArrayList<>();
        notificationParams.add(new BasicParameter("regID", regId));
        notificationParams.add(new BasicParameter("appID", context.getPackageName()));

        String response;
        try {
            response = HttpHelper.fetchString(AppUtils.buildApiUrl("notification", "list", notificationParams));

            JSONObject json = new JSONObject(response);

            boolean success = json.optBoolean("success");
            String errormsg = json.optString("errormsg");

            if (!success && errormsg.equals("Incorrect passcode")) {
                Intent intent = new Intent(activity, SplashActivity.class);
                activity.startActivity(intent);
                activity.finish();
                return null;
            }

            List<BusNotification> notifications = BusNotification.parseList(new JSONObject(response));
            // Clear and addAll happen under one lock, so findAlert and hasAlert never see a
            // half-replaced list; an empty server list empties the cache.
            synchronized (alerts) {
                alerts.clear();
                alerts.addAll(notifications);
            }
            return notifications;
        } catch (IOException | JSONException e) {
            // keep old data
            return null;
        }
    }

    public void deleteAlertAsync(final BusNotification alert) {
        AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteAlert(alert);
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                // deleteAlert returns a primitive boolean, so the boxed result is never null here.
                // Only a confirmed delete refreshes the cache, but listeners hear the outcome
                // either way.
                if (deleted) {
                    refreshAlerts();
                }
                synchronized (listeners) {
                    for (AlertListener listener : listeners) {
                        listener.onAlertDeleted(deleted);
                    }
                }
            }
        }, new Void[0]);
    }

    public void refreshAlerts() {
        AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, List<BusNotification>>() {
            @Override
            protected List<BusNotification> doInBackground(Void... params) {
                return fetchAlerts();
            }

            @Override
            protected void onPostExecute(List<BusNotification> notifications) {
                // A null result means the cache was not replaced, so listeners are not told
                // anything.
                if (notifications != null) {
                    synchronized (listeners) {
                        for (AlertListener listener : listeners) {
                            listener.onAlertsLoaded(notifications);
                        }
                    }
                }
            }
        }, new Void[0]);
    }

    /**
     * Outcome of createAlertAsync; SUCCESS leads to onAlertCreated, the other two to
     * onAlertFailed.
     */
    public enum AlertResult {
        SUCCESS,
        ALREADY_EXISTS,
        CREATION_ERROR
    }

    public interface AlertListener {
        void onAlertCreated();

        void onAlertsLoaded(List<BusNotification> notifications);

        void onAlertDeleted(boolean deleted);

        void onAlertFailed(AlertResult result);

        default void onAlertsRefreshing() {
        }
    }
}
