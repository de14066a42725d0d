/*
 * Turns incoming push data maps into system notifications for stop alerts. initialize registers
 * the "stop-notification-channel-id" channel with the bundled alert sound, vibration and lights,
 * and on systems with notification channels it has to run before notifications posted to that
 * channel can appear. handleMessage pulls the stop id, route id and text from the map and passes
 * them to showNotification. showNotification applies the user's sound and vibration preferences
 * and posts a notification that opens MainActivity with the same values.
 */
package app.transit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.umn_transit.R;

import java.util.Map;

public class StopNotificationHelper {

    /**
     * Static, so the context given to the most recent constructor is used by every instance.
     */
    static Context context;

    private static final long[] VIBRATION_PATTERN = { 1000, 1000, 1000 };
    private final Uri soundUri;

    public StopNotificationHelper(Context c) {
        context = c;
        // raw resource id of the alert sound
        soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bus_alert);
    }

    private void showNotification(int stopId, int routeId, String message) {
        // Missing preferences default to sound on, the bundled sound rather than the system one,
        // and vibration on.
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean soundsOn = appPrefs.getBoolean("soundsOn", true);
        boolean useDefault = appPrefs.getBoolean("useDefaultSound", false);
        boolean vibrate = appPrefs.getBoolean("vibrate", true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("stopID", stopId);
        resultIntent.putExtra("routeId", routeId);
        resultIntent.putExtra("message", message);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using stopId as the request code keeps PendingIntents for different stops apart;
        // FLAG_UPDATE_CURRENT replaces the extras when the same stop alerts again.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, stopId, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "stop-notification-channel-id")
                .setContentIntent(resultPendingIntent).setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(context.getString(R.string.alert))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);

        Uri systemSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundsOn) {
            // These builder settings apply where channels are not used; on channel-based systems
            // the sound and vibration set on the channel in initialize take effect.
            builder.setSound(useDefault ? systemSound : soundUri);
        }
        if (vibrate) {
            builder.setVibrate(VIBRATION_PATTERN);
        }
        // The tag and stopId form the notification key, so a new alert for a stop replaces the one
        // shown even for another route: stop 42 on route 3 and then stop 42 on route 5 leaves one
        // notification.
        notificationManager.notify("StopNotification", stopId, builder.build());
    }

    /**
     * Creates a channel for stop notifications.
     * @return this helper
     */
    public StopNotificationHelper initialize() {
        NotificationChannel notificationChannel = new NotificationChannel("stop-notification-channel-id",
                context.getString(R.string.stop_notification_title), NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription(context.getString(R.string.stop_notification_description));
        notificationChannel.setShowBadge(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableLights(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(
                AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        notificationChannel.setSound(soundUri, audioAttributes);
        notificationChannel.setVibrationPattern(VIBRATION_PATTERN);
        notificationChannel.enableVibration(true);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
        return this;
    }

    public void handleMessage(Map<String, String> message) {
        Log.d("StopNotification", "stopNotification");
        String stopIdString = message.get("stopID");
        // A missing stopID or routeID becomes -1; a value that is present but not numeric makes
        // Integer.parseInt throw NumberFormatException.
        Integer stopId = stopIdString != null ? Integer.parseInt(stopIdString) : -1;

        String routeIdString = message.get("routeID");
        Integer routeId = routeIdString != null ? Integer.parseInt(routeIdString) : -1;

        // A missing message is passed on as null.
        String msg = message.get("message");
        showNotification(stopId, routeId, msg);
    }
}
