package com.rensatix.android.umn_transit;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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
        Activity activity = AppRun.start(AppRun.launcherIntent());
        try {
            // Follow while the shown activity moves on; one that stays is the screen the user sees.
            while (true) {
                System.out.println("shows " + activity.getClass().getSimpleName());
                activity = AppRun.follow(activity);
            }
        } catch (AssertionError settled) {
            print(activity);
        } finally {
            AppRun.stopServer();
            System.out.println("stub server stopped");
        }
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            System.out.println("title:  " + bar.getTitle() + (bar.getSubtitle() != null ? " / " + bar.getSubtitle() : ""));
        }
        System.out.print(AppRun.screen(activity.getWindow().getDecorView()));
    }
}
