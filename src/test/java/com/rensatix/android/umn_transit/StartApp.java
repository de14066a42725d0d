package com.rensatix.android.umn_transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README), not a test of CI (its name matches no surefire pattern):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stub server, launches the app through the launcher intent as the host does, lets
 * the background work finish, follows the activities it starts and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stub server on http://127.0.0.1:" + AppRun.server().getPort() + "/");
        try {
            Activity activity = AppRun.start(AppRun.launcherIntent());
            System.out.println("launched " + activity.getClass().getSimpleName());
            // Follow while the shown activity moves on; one that stays is the screen the user sees.
            while (settles(activity)) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    System.out.println(next == null ? "finished" : "asks the host: " + next);
                    break;
                }
                activity = AppRun.start(next);
                System.out.println("started " + activity.getClass().getSimpleName());
            }
            print(activity);
        } finally {
            AppRun.stopServer();
            System.out.println("stub server stopped");
        }
    }

    /** Lets the activity's background work run; true when it started another activity or finished. */
    private static boolean settles(Activity activity) throws InterruptedException {
        try {
            AppRun.waitUntil(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
            return true;
        } catch (AssertionError stays) {
            return false;
        }
    }

    private static void print(Activity activity) {
        System.out.println("screen:   " + activity.getClass().getName());
        CharSequence title = activity.getTitle();
        CharSequence subtitle = null;
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            title = bar.getTitle();
            subtitle = bar.getSubtitle();
        }
        System.out.println("title:    " + title + (subtitle != null ? " / " + subtitle : ""));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        if (tabs != null) {
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                labels.append(i > 0 ? ", " : "").append(tabs.getTabAt(i).getText());
            }
            System.out.println("tabs:     " + labels);
        }
        RecyclerView routes = activity.findViewById(R.id.route_list);
        if (routes != null) {
            System.out.println("drawer:");
            for (int i = 0; i < routes.getChildCount(); i++) {
                System.out.println("  " + texts(routes.getChildAt(i)));
            }
        }
        if (tabs == null && routes == null) {
            System.out.println("shows:    " + texts(activity.getWindow().getDecorView()));
        }
    }

    /** The texts a view tree shows, separated by " | ". */
    private static String texts(View view) {
        List<String> shown = new ArrayList<>();
        collect(view, shown);
        return String.join(" | ", shown);
    }

    private static void collect(View view, List<String> shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            shown.add(String.valueOf(((TextView) view).getText()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
