/*
 * Exercises the app's push handling under Robolectric. Each test builds a push Bundle and hands it
 * to the messaging service through deliver. It then inspects what the shadow NotificationManager
 * recorded or what the notification feed shows. The feed helpers rows, row and titles read the
 * RecyclerView one position at a time. Each position is scrolled into view and waited on until
 * bound, so assertions see every row and not only those already laid out. Message pushes are sent
 * from the alerts topic, which is why every feed row ends in alerts.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.NotificationFeedActivity;
import com.rensatix.android.activities.NotificationFeedDetailActivity;
import com.rensatix.android.fcm.FcmService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();

    @Test
    public void aStopPushPostsANotificationWhoseTapSelectsTheStop() throws Exception {
        // The main screen is launched first so the later tap can reach a running instance as a new
        // intent.
        ActivityController<MainActivity> main = AppRun.launchMain();
        // A stop push carries stopID and routeID as strings. The posted tap intent must hold
        // stopID as an int, as the getIntExtra check for 3 shows.
        Bundle push = new Bundle();
        push.putString("from", "1234567890");
        push.putString("stopID", "3");
        push.putString("routeID", "1");
        push.putString("message", "Bus 10 arrives at Science Park in 5 min");
        deliver(push);

        // Exactly one notification is expected, on the stop channel, with the push's message as
        // its text.
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("stop-notification-channel-id", posted.get(0).getChannelId());
        assertEquals(push.getString("message"), posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The intent saved behind the content PendingIntent is what a tap would send. The default
        // of -1 makes a missing stopID fail the check.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(3, tap.getIntExtra("stopID", -1));

        // The tap reaches the running main screen (single top), which selects the stop.
        main.pause().newIntent(tap).resume();
        // Selecting stop 3 must show the header 10: Science Park. waitUntil polls because the
        // selection completes after the intent is handled.
        TextView header = main.get().findViewById(R.id.bottom_panel_header);
        AppRun.waitUntil(() -> "10: Science Park".equals(header.getText().toString()));
        // With the main screen closed, the tap opens a new one, which selects the stop too.
        main.pause().stop().destroy();
        // AppRun.start builds a fresh activity from the same tap intent, covering the path where
        // no main screen exists.
        TextView another = AppRun.start(tap).findViewById(R.id.bottom_panel_header);
        AppRun.waitUntil(() -> "10: Science Park".equals(another.getText().toString()));
    }

    @Test
    public void aMessagePushShowsUpInTheFeed() throws Exception {
        // Makes sure the stub server is running before the pushes are handled.
        AppRun.server();
        // The first push uses the notification part and the second only data keys, so both ways of
        // carrying title and body are covered. Their sent times are 60000 ms apart.
        deliver(message(1_700_000_000_000L, "Detour on Main St", "Route 10 skips Market Square", true));
        // A data-only message carries its title and body in the data part.
        deliver(message(1_700_000_060_000L, "Service ends early", "Last bus leaves at 9 pm", false));
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals("service-message-channel-id", posted.get(0).getChannelId());

        // The feed lists both, newest first.
        RecyclerView list = openFeed().findViewById(R.id.notificationFeedList);
        // Newest first: the second push, sent 60000 ms later, heads the list. Both rows end in
        // alerts, the topic of the /topics/alerts sender.
        assertEquals(List.of("Service ends early|Last bus leaves at 9 pm|alerts",
                "Detour on Main St|Route 10 skips Market Square|alerts"), rows(list));
    }

    @Test
    public void theFeedPagesThreeAtATimeAndUndoesARemoval() throws Exception {
        // Five messages one minute apart. i = 5 gives the latest sent time, so Message 5 must be
        // listed first.
        for (int i = 1; i <= 5; i++) {
            deliver(message(1_700_000_000_000L + i * 60_000L, "Message " + i, "Body " + i, true));
        }
        NotificationFeedActivity feed = openFeed();
        RecyclerView list = feed.findViewById(R.id.notificationFeedList);
        // Only three messages show at first, followed by the load-more row at position 3.
        assertEquals(List.of("Message 5|Body 5|alerts", "Message 4|Body 4|alerts", "Message 3|Body 3|alerts", "more"),
                rows(list));
        // Load more must reveal the remaining two messages and drop the more row.
        row(list, 3).findViewById(R.id.loadMoreButton).performClick();
        assertEquals(List.of("Message 5", "Message 4", "Message 3", "Message 2", "Message 1"), titles(list));

        // Removing position 1 takes out Message 4 and makes the undo button visible.
        row(list, 1).findViewById(R.id.notificationRemoveButton).performClick();
        assertEquals(List.of("Message 5", "Message 3", "Message 2", "Message 1"), titles(list));
        View undo = feed.findViewById(R.id.undoButton);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // Undo puts Message 4 back at its old place and hides the button again.
        undo.performClick();
        assertEquals(List.of("Message 5", "Message 4", "Message 3", "Message 2", "Message 1"), titles(list));
        assertEquals(View.GONE, undo.getVisibility());
    }

    @Test
    public void removalsHoldWhenTheFeedIsOpenedAgain() throws Exception {
        for (int i = 1; i <= 3; i++) {
            deliver(message(1_700_000_000_000L + i * 60_000L, "Message " + i, "Body " + i, true));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationFeedActivity.class);
        // The feed is built through a controller here, not openFeed, so it can be destroyed before
        // the feed is opened again.
        ActivityController<NotificationFeedActivity> feed = Robolectric.buildActivity(NotificationFeedActivity.class, intent.putExtra("primaryColor", 0xFF2E7D32)).setup();
        RecyclerView list = feed.get().findViewById(R.id.notificationFeedList);
        // The oldest message first, then the newest.
        row(list, 2).findViewById(R.id.notificationRemoveButton).performClick();
        row(list, 0).findViewById(R.id.notificationRemoveButton).performClick();
        // Destroying the screen before reopening shows the removals were stored, not only dropped
        // from the open adapter.
        feed.pause().stop().destroy();
        assertEquals(List.of("Message 2"), titles(openFeed().findViewById(R.id.notificationFeedList)));
    }

    @Test
    public void openingAMessageShowsItsTitleBodyTimeAndTopic() throws Exception {
        // The expected time text formats this same sent time with the default locale's medium date
        // and short time, then appends " -".
        long sent = 1_700_000_000_000L;
        deliver(message(sent, "Detour on Main St", "Route 10 skips Market Square", true));
        NotificationFeedActivity feed = openFeed();
        RecyclerView list = feed.findViewById(R.id.notificationFeedList);
        // Clicking the row starts the detail screen. The started intent is taken from the feed's
        // shadow and started by hand.
        row(list, 0).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        Activity detail = AppRun.start(open);
        assertEquals(NotificationFeedDetailActivity.class, detail.getClass());
        assertEquals("Detour on Main St", text(detail, R.id.notificationDetailTitle));
        assertEquals("Route 10 skips Market Square", text(detail, R.id.notificationDetail));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(sent)) + " -",
                text(detail, R.id.notificationDetailTime));
        assertEquals("alerts", text(detail, R.id.notificationDetailTopic));
        // The app's colour comes along, and with it the bar's "Message" title.
        assertEquals("Message", ((AppCompatActivity) detail).getSupportActionBar().getTitle());
    }

    @Test
    public void theTokenReachesTheServer() throws Exception {
        // A fresh server keeps no registration yet.
        AppRun.stopServer();
        // A token fetched before launch must have no registration. Launching main must register it
        // with agencyID 1, polled until it appears.
        TransitServer server = AppRun.server();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertNull(server.registration(token));
        AppRun.launchMain();
        AppRun.waitUntil(() -> server.registration(token) != null);
        assertEquals("1", server.registration(token).get("agencyID"));
    }

    /** Delivers a push as the host does: to the app's messaging service. */
    private static void deliver(Bundle push) {
        // A new service is built and created for every push, so each delivery goes through a
        // freshly created instance.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(push));
    }

    /**
     * notificationPart chooses between the gcm.notification title and body keys and plain data
     * keys. Every push is sent from the alerts topic with type message.
     */
    private static Bundle message(long sent, String title, String body, boolean notificationPart) {
        Bundle push = new Bundle();
        push.putString("from", "/topics/alerts");
        push.putLong("google.sent_time", sent);
        push.putString("type", "message");
        push.putString(notificationPart ? "gcm.notification.title" : "title", title);
        push.putString(notificationPart ? "gcm.notification.body" : "body", body);
        return push;
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Opens the feed the way the main screen's menu does. */
    private static NotificationFeedActivity openFeed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationFeedActivity.class);
        // The primaryColor extra is always set, because the feed finishes at once when built
        // without its extras, as StartupTest checks.
        return (NotificationFeedActivity) AppRun.start(intent.putExtra("primaryColor", 0xFF2E7D32));
    }

    /** The feed's rows as "title|body|topic", and "more" for the load-more row. */
    private static List<String> rows(RecyclerView list) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each row is fetched through row, so positions outside the laid-out area are scrolled to
        // and bound before they are read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // A row holding a loadMoreButton is the load-more row. Any other is read as title,
            // body and topic joined by a pipe.
            rows.add(row.findViewById(R.id.loadMoreButton) != null ? "more" : text(row, R.id.notificationTitle)
                    + "|" + text(row, R.id.notificationBody) + "|" + text(row, R.id.notificationTopic));
        }
        return rows;
    }

    /** The row at a position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition gives null for rows not laid out, so this waits for
        // both the scroll animation to end and the holder to exist.
        AppRun.waitUntil(() -> !list.isAnimating() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) throws Exception {
        List<String> titles = new ArrayList<>();
        for (String row : rows(list)) {
            // Keeps the text before the first pipe, which is the title; a load-more row would stay
            // as more.
            titles.add(row.split("\\|")[0]);
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        // A missing view or one that is not a TextView makes this throw and fail the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
