/*
 * Handles Firebase Cloud Messaging pushes and token changes for the app. A data message with any
 * "type" key becomes a ServiceMessage, stored both in a JSON list kept in default shared
 * preferences under PENDING_NOTIFICATIONS and in notificationStore. A data message without that
 * key goes to stopNotificationHelper. The helpers and the store are static, so the static save
 * methods share the instances that initManagers builds. A new token is kept in a static field and
 * sent to the server by a background task.
 */
package com.rensatix.android.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensatix.android.umn_transit.R;

import app.common.AppUtils;
import app.common.HttpHelper;

import app.transit.AgencyConfig;
import transit.NotificationStore;
import transit.ServiceMessageChannel;
import app.transit.StopNotificationHelper;

import app.banner.ServiceMessage;

import app.api.ApiParam;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.params.BasicParameter;

import org.json.JSONObject;

/**
 * Receives FCM messages. initManagers must run before messages arrive, because STOP messages use
 * stopNotificationHelper and saveNotification uses notificationStore; the service runs it when created, as
 * a push may start the app's process without MainActivity.
 */
public class FcmService extends FirebaseMessagingService {
    /**
     * These fields are static so the static methods can reach them without an instance; each call
     * to initManagers replaces the three helpers.
     */
    static Context appContext;
    static StopNotificationHelper stopNotificationHelper;
    static ServiceMessageChannel serviceMessageChannel;
    static NotificationStore notificationStore;

    public static final long vibratePattern[] = {1000, 1000, 1000};
    private final Uri soundUri;

    /**
     * Sets the static appContext and builds a sound URI for the bus_alert raw resource; the
     * no-argument constructor, which the platform uses to create the service, leaves the URI null.
     */
    public FcmService(Context context) {
        this.appContext = context;
        soundUri = Uri.parse("android.resource://" +
                context.getPackageName() + "/" + R.raw.bus_alert);
    }

    public FcmService() {
        soundUri = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initManagers(getApplicationContext());
    }

    public static void initManagers(Context context) {
        stopNotificationHelper = new StopNotificationHelper(context).initialize();
        serviceMessageChannel = new ServiceMessageChannel(context).initialize();
        notificationStore = new NotificationStore(context);
    }

    /**
     * Appends to currentList, in place, every previous message whose id is not among the current
     * ids, and returns that same list; e.g. current ids A,B and previous ids B,C give A,B,C.
     * Appended items follow the map's iteration order.
     */
    public static List<ServiceMessage> mergeNotifications(Context ctx, List<ServiceMessage> currentList,
                                                          Map<String, ServiceMessage> previousListMap) {
        Map<String, ServiceMessage> currentMap = new HashMap();
        // turn current list into map
        for (ServiceMessage serviceMessage : currentList) {
            currentMap.put(serviceMessage.getMessageId(), serviceMessage);
        }

        // any previous list items not in the current should be added
        for (String key : previousListMap.keySet()) {
            if (!currentMap.containsKey(key)) {
                // add the previous item to the current list
                currentList.add(previousListMap.get(key));
            }
        }

        return currentList;
    }

    private static String fcmToken;

    public static String getFcmToken() {
        return fcmToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a data payload.
        Log.d("FcmService", "message: " + message);
        if (message.getData().size() > 0) {
            try {
                Log.d("FcmService", "Data Payload: " + message.getData());
                Map<String, String> data = message.getData();

                // Any value under "type" marks a service message; a data payload without that key
                // is treated as a stop notification.
                MessageType msgType = MessageType.FCM_MESSAGE;
                if (data.get("type") == null) {
                    msgType = MessageType.STOP;
                }

                switch (msgType) {
                    case FCM_MESSAGE: {
                        Log.d("FcmService", "FCM_MESSAGE");
                        // A data-only message gives its title and body in the data part.
                        saveNotification(getApplicationContext(), message);
                        break;
                    }
                    case STOP: {
                        Log.d("FcmService", "STOP NOTIFICATION");
                        // Only the data map is passed on; the notification part, if any, is only
                        // logged below.
                        stopNotificationHelper.handleMessage(message.getData());
                        break;
                    }
                    default:
                        throw new Exception("unhandled data message type: " + msgType);
                }

                Log.d("FcmService", "data: " + data.get("type"));
            } catch (Exception ex) {
                Log.e("FcmService", "Error processing data payload" + ex);
            }
        }

        if (message.getNotification() != null) {
            Log.d("FcmService", "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    public static void saveNotification(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // Title and body come from the notification part when the message has one, otherwise from
        // the data keys title and body.
        String notificationTitle = notification != null ? notification.getTitle() : message.getData().get("title");
        String notificationBody = notification != null ? notification.getBody() : message.getData().get("body");
        // The sent time in milliseconds doubles as the message id, so two messages sent in the
        // same millisecond share an id and the second is not added to the pending list.
        String messageID = String.valueOf(message.getSentTime());
        long sentTime = message.getSentTime();
        // Drops the topic prefix from the sender, e.g. /topics/alerts becomes alerts.
        String topic = message.getFrom().replaceAll("/topics/", "");

        // get notifications
        List<ServiceMessage> pendingNotifications = loadNotificationList("PENDING_NOTIFICATIONS", context);
        Map<String, ServiceMessage> pendingNotificationMap = new HashMap<>();
        for (ServiceMessage pn : pendingNotifications) {
            pendingNotificationMap.put(pn.getMessageId(), pn);
        }

        // add the item to the pending notifications
        addPendingNotification(context, pendingNotifications, pendingNotificationMap, messageID,
                notificationTitle, notificationBody, topic, sentTime);

        ServiceMessage serviceMessage = new ServiceMessage(messageID, notificationTitle,
                notificationBody, topic, false, sentTime);

        // The pending list is written before the message is passed to notificationStore, which
        // must already exist.
        notificationStore.addMessage(serviceMessage);
    }

    public static List<ServiceMessage> loadNotificationList(String listName, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonNotifications = prefs.getString(listName, "");
        Gson gson = new Gson();
        // An anonymous TypeToken subclass keeps the generic element type, which Gson needs to
        // build ServiceMessage objects rather than plain maps.
        Type listType = new TypeToken<ArrayList<ServiceMessage>>() {
        }.getType();
        List<ServiceMessage> pendingList = gson.fromJson(jsonNotifications, listType);
        // When parsing gives null, as with an empty stored string, an empty list is returned so
        // callers can add to it directly.
        if (pendingList == null) {
            pendingList = new ArrayList<>();
        }
        return pendingList;
    }

    public static Map<String, ServiceMessage> loadNotificationMap(Context context, String prefName) {
        List<ServiceMessage> pendingList = loadNotificationList(prefName, context);

        Map<String, ServiceMessage> pendingMap = new HashMap<>();
        // If two stored messages share an id, the later one replaces the earlier in the map.
        for (ServiceMessage serviceMessage : pendingList) {
            pendingMap.put(serviceMessage.getMessageId(), serviceMessage);
        }
        return pendingMap;
    }

    public static void addPendingNotification(Context context, List<ServiceMessage> pendingList,
                                              Map<String, ServiceMessage> pendingMap,
                                              String messageID,
                                              String notificationTitle, String notificationBody, String topic,
                                              long sentTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // add the item to the pending notifications
        ServiceMessage serviceMessage = new ServiceMessage(messageID, notificationTitle,
                notificationBody, topic, false, sentTime);

        // pendingMap must match pendingList, since it alone decides whether the new message is a
        // duplicate; a duplicate id leaves the list unchanged, though the list is still written
        // back.
        if (!pendingMap.containsKey(serviceMessage.getMessageId())) {
            pendingList.add(serviceMessage);
        }

        // Always writes to PENDING_NOTIFICATIONS, whatever list the caller loaded.
        saveNotificationList(editor, "PENDING_NOTIFICATIONS", pendingList);
    }

    public static void saveNotificationList(SharedPreferences.Editor editor, String listName, List<ServiceMessage> pendingList) {
        Gson gson = new Gson();
        // The whole list is serialised and replaces the stored string; apply updates the in-memory
        // preferences at once and writes to disk in the background.
        String json = gson.toJson(pendingList);
        editor.putString(listName, json);
        editor.apply();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stored before registration starts, so getFcmToken returns the new token even if the
        // server call fails.
        fcmToken = token;
        RegisterTokenTask task = new RegisterTokenTask(token);
        task.execute();
    }

    enum MessageType {
        STOP, FCM_MESSAGE
    }

    /**
     * Registers the device token with the server.
     */

    private static class RegisterTokenTask extends AsyncTask<Void, Void, String> {
        private ArrayList<ApiParam> requestParams = new ArrayList<>();

        RegisterTokenTask(String token) {
            requestParams.add(new BasicParameter("regID", token));
            requestParams.add(new BasicParameter("appID", "com.example.android.transit"));
            requestParams.add(new BasicParameter("version", Integer.toString(11001383)));
            requestParams.add(new BasicParameter("agencyID", Integer.toString(AgencyConfig.agencyIds[0])));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns null on success and an error string otherwise, which onPostExecute receives
            // on the main thread.
            try {
                URL url = AppUtils.buildApiUrl("App", "installAndroid", requestParams);
                String response = HttpHelper.fetchString(url);

                JSONObject json = new JSONObject(response);

                // optString gives an empty string when errormsg is absent. getBoolean below throws
                // a JSONException if success is missing or cannot be read as a boolean, and that
                // exception is caught like the others and returned as text.
                String errorMsg = json.optString("errormsg");

                boolean success = json.getBoolean("success");
                Log.d("RegisterDeviceToken", "Registration Success? " + success);

                // A non-empty error message wins over the success flag, so a true success with an
                // error text is still reported as an error.
                if (!errorMsg.isEmpty()) {
                    throw new Exception(errorMsg);
                }

                if (!success) {
                    throw new Exception("API call unsuccessful");
                }
            } catch (Exception ex) {
                return ex.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                Log.e("RegisterDeviceToken", "Error: " + error);
                error.equals("Incorrect passcode");
            }
        }
    }
}
