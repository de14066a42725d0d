package transit;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.rensatix.android.umn_transit.R;

/**
 * Sets up the channel that the agency's service messages are shown on.
 */
public class ServiceMessageChannel {

    public static final String CHANNEL_ID = "service-message-channel-id";

    private final Context context;

    public ServiceMessageChannel(Context context) {
        this.context = context;
    }

    /**
     * Creates the service message channel.
     * @return this channel
     */
    public ServiceMessageChannel initialize() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.service_messages_channel), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(true);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return this;
    }
}
