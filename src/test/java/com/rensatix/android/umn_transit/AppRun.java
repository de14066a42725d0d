package com.rensatix.android.umn_transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.activities.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.transit.VolleySingleton;
import server.TransitServer;

/**
 * Runs the app the way its host does: the stub server on this machine, the launcher intent, the
 * main looper idled while background work finishes, and each started activity followed.
 */
public final class AppRun {
    private static TransitServer server;

    private AppRun() {
    }

    /** Starts the stub server once for the test JVM (the app's api_base_url points at its port). */
    public static synchronized TransitServer server() throws Exception {
        if (server == null) {
            server = TransitServer.start(TransitServer.DEFAULT_PORT);
        }
        return server;
    }

    /** Starts the stub server on other data (a test that needs other data; stopServer() ends it). */
    public static synchronized TransitServer server(Path dataFile) throws Exception {
        stopServer();
        return server = TransitServer.start(TransitServer.DEFAULT_PORT, dataFile);
    }

    /** Stops the stub server, freeing its port (a test that needs the server down); server() starts it again. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The launcher intent that the host's package manager resolves for this app. */
    public static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that an intent names, through its full life cycle up to resumed. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // As on a device, an activity that finishes in onCreate is neither started nor resumed.
        if (controller.get().isFinishing()) {
            return controller.get();
        }
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /**
     * Waits (up to 10 s) until the activity starts another of the app's activities, then starts that
     * one; the host's own screens started meanwhile (permission requests) are passed over.
     */
    public static Activity follow(Activity from) throws Exception {
        return start(next(from));
    }

    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            while ((next[0] = shadowOf(from).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null && from.getPackageName().equals(next[0].getComponent().getPackageName())) {
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Starts the app from the launcher intent against the stub server; the main screen that the splash screen opens. */
    public static ActivityController<MainActivity> launchMain() throws Exception {
        server();
        // Intents an earlier activity started (the permission requests) are not the launch's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, next(start(launcherIntent()))).setup();
    }

    /** On the trip tab: opens the search for start or destination, types the query and picks the first suggestion. */
    public static void choose(ActivityController<MainActivity> main, int label, String query) throws Exception {
        main.get().findViewById(label).performClick();
        Activity search = start(shadowOf(main.get()).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.startAutoComplete)).setText(query);
        RecyclerView results = search.findViewById(R.id.search_result_recycler_view);
        waitUntil(() -> results.getChildCount() > 0);
        results.getChildAt(0).findViewById(R.id.search_result_container).performClick();
        waitUntil(search::isFinishing);
        main.pause().resume();
    }

    /** Idles the main looper while real background threads work, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Draws the activity's window for about a second of frames, so that slides and scrolls run to their end. */
    public static void drawFrames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The texts a view tree shows, a line each. */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Ends a test once the app's background tasks are done and its Volley requests are dropped: a
     * result handed to the main thread later would run while the next test's environment is set up.
     */
    public static final class Settle extends ExternalResource {
        @Override
        protected void after() {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            try {
                waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        }
    }
}
