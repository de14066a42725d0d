/*
 * Robolectric tests of the main screen's options menu: news, web pages, fares, agency switching,
 * the tutorial, and the version check that can show an update dialog on launch. main() launches
 * the app, waits for the menu and drains the activities started at launch, so each tap's intent is
 * the next one in the shadow queue. Web addresses are built from the api_base_url resource. Tests
 * that need other server data write an edited copy to a temp file and serve it inside try/finally.
 */
package com.rensatix.android.umn_transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.rensatix.android.activities.FaresActivity;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.NewsActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.activities.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Jobs 14-15: the options menu of the main screen, its screens and dialogs, the update check. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public final AppRun.Settle settle = new AppRun.Settle();

    /**
     * Prefix of the agency page URLs that the web items are expected to use.
     */
    private static final String PAGES = RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/pages/1/";

    /** Launches the app and returns the main screen once its options menu is built. */
    private static MainActivity main() throws Exception {
        MainActivity main = AppRun.launchMain().get();
        // The menu is built after launch, so the news item's presence shows that the menu is
        // ready.
        AppRun.waitUntil(() -> menu(main).findItem(R.id.action_news) != null);
        // Drops the permission requests the main screen started.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    /** Taps a menu item and returns the intent of the activity it starts. */
    private static Intent tap(Activity activity, int itemId) {
        // Checks that the item is visible before invoking it by id, which would not check
        // visibility itself.
        assertTrue(menu(activity).findItem(itemId).isVisible());
        menu(activity).performIdentifierAction(itemId, 0);
        // The result is null if the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the app's pending background tasks (they run one after another) finish and post back. */
    private static void finishBackgroundTasks() throws InterruptedException {
        // Queues a marker task on AsyncTask's serial executor, where it runs only after every
        // earlier task. Once it sets done, those tasks have finished, and idling the main looper
        // then runs the results they posted.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        AppRun.waitUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newsListsTheAccountsStatusesWithoutReplies() throws Exception {
        Intent intent = tap(main(), R.id.action_news);
        // The news screen learns which account to list from the user extra.
        assertEquals("LarkfieldTransit", intent.getStringExtra("user"));
        NewsActivity news = (NewsActivity) AppRun.start(intent);
        ListView list = news.findViewById(R.id.tweetListView);
        AppRun.waitUntil(() -> list.getAdapter() != null);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built straight from the adapter, so rows that are off screen are
            // included too.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.tweet_text)).getText().toString());
        }
        // Four statuses remain, and none starts with "@", which is how replies are told apart
        // here.
        assertEquals(4, texts.size());
        assertTrue(texts.get(0).startsWith("Route 20: Old Mill stop"));
        assertTrue(texts.get(3).startsWith("Reminder: transfers"));
        for (String text : texts) {
            assertFalse(text, text.startsWith("@"));
        }
    }

    @Test
    public void webItemsOpenTheAgencysPages() throws Exception {
        MainActivity main = main();
        Intent faq = tap(main, R.id.action_faq);
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(PAGES + "faq.html", faq.getStringExtra("url"));
        // The FAQ opens in the app's WebView, which loads the URL from the extra; the website
        // opens through ACTION_VIEW instead.
        WebView webView = AppRun.start(faq).findViewById(R.id.scheduleWebView);
        assertEquals(PAGES + "faq.html", shadowOf(webView).getLastLoadedUrl());
        Intent website = tap(main, R.id.action_website);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(PAGES + "website.html", website.getDataString());
    }

    @Test
    public void faresShowTheirTextAndTable() throws Exception {
        MainActivity main = main();
        FaresActivity fares = (FaresActivity) AppRun.start(tap(main, R.id.action_fares));
        String faresText = ((TextView) fares.findViewById(R.id.fares_text)).getText().toString();
        assertTrue(faresText, faresText.startsWith("Pay with exact change or a Larkfield ride card."));
        // The fare table is rendered into the same text as Rider and Fare lines.
        assertTrue(faresText, faresText.contains("Rider: Adult\nFare: $1.25"));
    }

    @Test
    public void agencySwitcherListsTheAgenciesAndRestartsWithThePick() throws Exception {
        MainActivity main = main();
        menu(main).performIdentifierAction(R.id.action_agencyswitcher, 0);
        AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView agencies = dialog.getListView();
        assertEquals(2, agencies.getAdapter().getCount());
        assertEquals("Larkfield Transit", String.valueOf(agencies.getAdapter().getItem(0)));
        assertEquals("Larkfield Staff Shuttle", String.valueOf(agencies.getAdapter().getItem(1)));
        // Picks the second agency; OK then restarts the app through the splash screen with its id,
        // 2.
        shadowOf(agencies).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // Assigning inside the condition keeps the intent found by the successful poll, since each
        // read consumes it from the queue.
        AppRun.waitUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent restart = started[0];
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(2, restart.getIntExtra("agencyID", -1));
        // The picked agency is the protected one: the splash screen asks for its passcode.
        Activity splash = AppRun.start(restart);
        View passcodeGroup = splash.findViewById(R.id.passcodeGroup);
        AppRun.waitUntil(() -> passcodeGroup.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anEmptyAgencyListLeavesOkWithNothingToPick() throws Exception {
        MainActivity main = main();
        // The server knows none of the configured agencies any more.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/transit-data.json"))));
        JSONArray agencies = data.getJSONArray("agencies");
        for (int i = 0; i < agencies.length(); i++) {
            // Renumbers the agencies 90, 91 and so on, so none matches a configured id.
            agencies.getJSONObject(i).put("agencyID", 90 + i);
        }
        try {
            AppRun.server(Files.write(Files.createTempFile("transit-data", ".json"), data.toString().getBytes()));
            menu(main).performIdentifierAction(R.id.action_agencyswitcher, 0);
            AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(0, dialog.getListView().getAdapter().getCount());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // OK with nothing to pick starts no activity.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            AppRun.stopServer();
        }
    }

    @Test
    public void onlyAnOutdatedVersionGetsTheUpdateDialog() throws Exception {
        main();
        finishBackgroundTasks();
        // With the default version name, no dialog appears once the background tasks finish.
        assertNull(ShadowDialog.getLatestDialog());

        // A two-part version name reads as its three-part form (1.1 is 1.1.0, above 1.0.0).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
        // Each main() call launches a fresh main activity, so the check runs again with the
        // changed version name.
        main();
        finishBackgroundTasks();
        assertNull(ShadowDialog.getLatestDialog());

        // The installed version falls below the server's minimum version (1.0.0).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9.0";
        main();
        // The dialog shows only after the check's background work, hence the wait for it to be
        // showing.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("New version available",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void theTutorialStartsOnTheFirstRunAndFromTheMenu() throws Exception {
        MainActivity main = main();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // One tap target shows on the first run, and the menu item adds a second visible one.
        AppRun.waitUntil(() -> tapTargets(decor) == 1);
        menu(main).performIdentifierAction(R.id.action_tutorial, 0);
        AppRun.waitUntil(() -> tapTargets(decor) == 2);
    }

    /**
     * Counts the visible TapTargetView children that sit directly under the decor view.
     */
    private static int tapTargets(ViewGroup decor) {
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView && ((TapTargetView) decor.getChildAt(i)).isVisible()) {
                count++;
            }
        }
        return count;
    }
}
