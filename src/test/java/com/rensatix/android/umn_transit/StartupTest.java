/*
 * Drives app start-up under Robolectric through the launcher intent and checks where each outcome
 * lands: main screen, no-agency screen, retry dialog, passcode screen, error screen or
 * notification feed. Each test first shapes its conditions. It may stop or start the stub server,
 * serve a broken reply, write an agencyID preference or set the Play services status on a shadow.
 * Then it follows the activities the splash starts. The After method sets the status back to
 * success and calls AppRun.server() again, so a changed test leaves default conditions for the
 * next one.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.rensatix.android.activities.ErrorActivity;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.NewsActivity;
import com.rensatix.android.activities.NoAgencyFoundActivity;
import com.rensatix.android.activities.NotificationFeedActivity;
import com.rensatix.android.activities.NotificationFeedDetailActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.activities.TripPlannerStartingSearchActivity;
import com.rensatix.android.activities.WebViewActivity;
import com.rensatix.android.shadows.ShadowGoogleApiAvailability;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.common.AppUtils;

import server.TransitServer;

/** Jobs 1-3: start-up from the launcher, its failures, the passcode screen, a notification tap. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();

    @After
    public void restore() throws Exception {
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        AppRun.server();
    }

    @Test
    public void goodStartOpensMainWithTheAgency() throws Exception {
        // follow gives the activity the splash moves on to. The splash itself must be finishing,
        // and the main bar must show the agency name from the stub server.
        AppRun.server();
        Activity splash = AppRun.start(AppRun.launcherIntent());
        Activity main = AppRun.follow(splash);
        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        assertEquals("Larkfield Transit", String.valueOf(((MainActivity) main).getSupportActionBar().getTitle()));
    }

    @Test
    public void serverDownOrUnknownAgencyOpensNoAgencyFoundWhoseCloseButtonFinishes() throws Exception {
        // With no server the agency request fails, and start-up must land on the no-agency screen.
        AppRun.stopServer();
        Activity noAgency = AppRun.follow(AppRun.start(AppRun.launcherIntent()));
        assertTrue(noAgency instanceof NoAgencyFoundActivity);
        assertTrue(AppRun.screen(noAgency.getWindow().getDecorView()).contains("No Agency Found"));
        noAgency.findViewById(R.id.close_app).performClick();
        assertTrue(noAgency.isFinishing());

        // The server answers, but with an error other than the passcode one.
        AppRun.server();
        // commit writes the preference synchronously, so the launch below already reads agencyID
        // 99 as the agency to load.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("agencyID", 99).commit();
        assertTrue(AppRun.follow(AppRun.start(AppRun.launcherIntent())) instanceof NoAgencyFoundActivity);
    }

    @Test
    public void malformedReplyShowsRetryQuitDialogAndRetryLoadsOnceTheServerAnswers() throws Exception {
        AppRun.stopServer();
        // The broken server binds the stub's default port, so the stub is stopped first to free
        // it.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", TransitServer.DEFAULT_PORT), 0);
        broken.createContext("/", exchange -> {
            // The body is JSON cut off after the agencyID key, so parsing fails and the splash
            // shows its retry and quit dialog.
            byte[] body = "{\"agency\": {\"agencyID\": ".getBytes(StandardCharsets.UTF_8);
            // The content length equals the byte count, so the client receives the whole cut-off
            // body rather than a transport error.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        Activity splash;
        try {
            splash = AppRun.start(AppRun.launcherIntent());
            AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // Stopping in finally frees the port even if no dialog appears, so later
            // AppRun.server() calls can bind it.
            broken.stop(0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to load agency", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(splash.getString(R.string.parse_error_msg), String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals("Quit", String.valueOf(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));

        // The stub is started before Retry, so the second attempt gets a valid agency and moves on
        // to main.
        AppRun.server();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.follow(splash) instanceof MainActivity);
    }

    @Test
    public void protectedAgencyShowsPasscodeScreenAndRefusedPinToasts() throws Exception {
        AppRun.server();
        // Agency 2 is the one whose load leads to the passcode screen instead of main.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("agencyID", 2).commit();
        Activity splash = AppRun.start(AppRun.launcherIntent());
        View passcodeGroup = splash.findViewById(R.id.passcodeGroup);
        AppRun.waitUntil(() -> passcodeGroup.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.loadingGroup).getVisibility());

        // Each digit is pressed by searching the keypad for the button labelled with it. The toast
        // check below shows the pin is submitted after the fourth.
        for (char key : "4321".toCharArray()) {
            press(splash.findViewById(R.id.pin_lock_view), String.valueOf(key));
        }
        AppRun.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Incorrect passcode", ShadowToast.getTextOfLatestToast());
        // The refused pin is still stored under agencyPasscode. The passcode group stays visible
        // and no activity is started.
        assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(splash).getString("agencyPasscode", ""));
        assertEquals(View.VISIBLE, passcodeGroup.getVisibility());
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
    }

    @Test
    public void notificationTapStoresTheMessageAndOpensTheFeed() throws Exception {
        AppRun.server();
        // The launcher intent carries the extras a notification tap brings: message id, title,
        // body, topic and sent time.
        android.content.Intent tap = AppRun.launcherIntent()
                .putExtra("message_id", "m-77").putExtra("title", "Detour on Route 2")
                .putExtra("body", "Stops on Elm St are closed").putExtra("topic", "service")
                .putExtra("google.sent_time", 1_700_000_000_000L);
        Activity splash = AppRun.start(tap);
        // The feed opens on top while the agency loads underneath (MainActivity may follow it at once).
        android.content.Intent opened;
        // Started intents are taken in order until the feed's one, skipping a main screen that may
        // be started first.
        do {
            opened = shadowOf(splash).getNextStartedActivity();
        } while (!opened.getComponent().getClassName().equals(NotificationFeedActivity.class.getName()));
        Activity feed = AppRun.start(opened);
        // The feed must list the tap's title, which shows the message from the extras was stored.
        AppRun.waitUntil(() -> AppRun.screen(feed.getWindow().getDecorView()).contains("Detour on Route 2"));
    }

    @Test
    public void mainWithoutALoadedAgencyGoesBackToTheSplashScreen() throws Exception {
        // As after the process was ended: no agency in memory.
        AppUtils.setAgency(null);
        // Starting main directly with no agency loaded must make it start the splash.
        Activity main = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Intent splash;
        do {
            splash = shadowOf(main).getNextStartedActivity();
        } while (!splash.getComponent().getClassName().equals(SplashActivity.class.getName()));
        // The splash intent must carry agencyID 1, so the splash reloads that agency.
        assertEquals(1, splash.getIntExtra("agencyID", -1));
    }

    @Test
    public void screensOpenedWithoutTheirExtrasClose() throws Exception {
        for (Class<? extends Activity> type : List.of(NewsActivity.class, NotificationFeedActivity.class,
                NotificationFeedDetailActivity.class, WebViewActivity.class, TripPlannerStartingSearchActivity.class)) {
            // Only create is run. Each screen must already finish in onCreate when its extras are
            // missing. The type name is the assertion message, and destroy releases each screen
            // before the next.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).create();
            assertTrue(type.getSimpleName(), screen.get().isFinishing());
            screen.destroy();
        }
    }

    @Test
    public void missingPlayServicesOpensErrorActivityWithTheStatus() throws Exception {
        // With SERVICE_MISSING the splash finishes at once and opens the error screen, whose text
        // names the unavailable services.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        Activity splash = AppRun.start(AppRun.launcherIntent());
        assertTrue(splash.isFinishing());
        Activity error = AppRun.follow(splash);
        assertTrue(error instanceof ErrorActivity);
        assertTrue(AppRun.screen(error.getWindow().getDecorView()).contains("Google Play services are unavailable"));
    }

    /** Every text the view tree shows, one per line. */
    /** Presses the keypad button labelled key inside the view. */
    private static boolean press(View view, String key) {
        // A TextView whose text equals key exactly is clicked, and performClick's result is
        // returned as the outcome.
        if (view instanceof TextView && key.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // Otherwise the children are searched depth first. The loop runs only for ViewGroups and
        // stops at the first child that handled the press.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (press(((ViewGroup) view).getChildAt(i), key)) {
                return true;
            }
        }
        return false;
    }
}
