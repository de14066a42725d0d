package app.banner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop alert kept on the server for this device. The reply of notification/list reads:
 * {"success": true, "notifications": [{"notificationID": 12, "stopID": 5, "routeID": 3, "warning": 10}]}
 * where "warning" is the minutes before arrival given to notification/create.
 */
public class BusNotification {

    public final int notificationId;
    public final int stopId;
    public final int routeId;
    public final int minutesBefore;

    public BusNotification(int notificationId, int stopId, int routeId, int minutesBefore) {
        this.notificationId = notificationId;
        this.stopId = stopId;
        this.routeId = routeId;
        this.minutesBefore = minutesBefore;
    }

    public static List<BusNotification> parseList(JSONObject json) throws JSONException {
        List<BusNotification> notifications = new ArrayList<>();
        JSONArray array = json.getJSONArray("notifications");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            notifications.add(new BusNotification(item.getInt("notificationID"), item.getInt("stopID"),
                    item.getInt("routeID"), item.getInt("warning")));
        }
        return notifications;
    }
}
