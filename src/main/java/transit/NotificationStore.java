/*
 * Each addMessage call posts one notification on ServiceMessageChannel's channel. On platforms
 * with notification channels, initialize must have created that channel first, or nothing is
 * shown. The message id's hash serves as both the PendingIntent request code and the notification
 * id.
 */
package transit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.banner.ServiceMessage;

import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.umn_transit.R;

/**
 * Shows a received service message as a system notification. Its tap hands the message to
 * SplashActivity with the extras a notification tap carries, which opens the notification feed.
 */
public class NotificationStore {

    private final Context context;

    public NotificationStore(Context context) {
        this.context = context;
    }

    public void addMessage(ServiceMessage message) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("message_id", message.getMessageId());
        intent.putExtra("title", message.getTitle());
        intent.putExtra("body", message.getBody());
        intent.putExtra("topic", message.getTopic());
        intent.putExtra("google.sent_time", message.getCreated());
        // NEW_TASK is required to start an activity from a context that is not an activity.
        // CLEAR_TOP brings an existing SplashActivity forward and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The message id's hash keeps one PendingIntent per message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.getMessageId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle shows the whole body when the notification is expanded. Auto-cancel removes
        // the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ServiceMessageChannel.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The tag and the hashed id together name the notification. A later message with the same
        // id replaces the earlier one, and so does a message with a different id whose hash
        // collides.
        notificationManager.notify("ServiceMessage", message.getMessageId().hashCode(), builder.build());
    }
}
