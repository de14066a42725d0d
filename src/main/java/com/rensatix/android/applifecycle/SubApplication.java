/*
 * Tracks when the app leaves the foreground and reports how long it was away. Each resumed
 * activity is held weakly in a static field, and a pause clears it and schedules a check 750 ms
 * later. If no activity has resumed by then, the current time in seconds is saved under
 * TS_SinceActive. The launchPending flag links the two halves: it is set when a timestamp is
 * recorded, and the next resume consumes it to start a SinceActiveTask with the saved time.
 */
package com.rensatix.android.applifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import app.common.AppUtils;
import tasks.SinceActiveTask;

public class SubApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static WeakReference<Activity> currentActivity;
    /**
     * Starts true so the first resume after process start also sends the event; that resume flips
     * it to false, and it returns to true only when a timestamp is recorded.
     */
    private static final AtomicBoolean launchPending = new AtomicBoolean(true);
    private static WeakReference<SharedPreferences> preferencesRef;

    private void delayCheck() {
        // record the timestamp only if no activity was resumed shortly after the pause
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Moving between activities pauses one and resumes the next within the delay, so
                // currentActivity is set again and nothing is recorded.
                if (!launchPending.get() && currentActivity == null) {
                    launchPending.set(true);
                    recordActiveTimestamp();
                }
            }
        }, 750);
    }

    private void dispatchEvent() {
        if (launchPending.get()) {
            sendSinceActiveEvent();
            launchPending.set(false);
        }
    }

    public static void sendSinceActiveEvent() {
        if (currentActivity != null) {
            Activity context = currentActivity.get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // Zero is the default for a missing key and means no timestamp has been recorded yet,
            // so no task starts.
            long sinceTimestamp = prefs.getLong("TS_SinceActive", 0);
            if (sinceTimestamp != 0) {
                Context ctx = context.getApplicationContext();

                SinceActiveTask task = new SinceActiveTask(ctx, sinceTimestamp);
                task.execute();
            }
        }
    }

    public static void recordActiveTimestamp() {
        // Milliseconds divided by 1000 gives whole seconds, e.g. 5,999 ms becomes 5.
        long now = (new Date().getTime()) / 1000L;
        SharedPreferences prefs = preferencesRef.get();
        SharedPreferences.Editor editor = prefs.edit();

        // On the first record only the flag is cleared, so TS_SinceActive is first written on the
        // second trip to the background.
        if (prefs.getBoolean("FIRST_INSTALL", true)) {
            editor.putBoolean("FIRST_INSTALL", false).apply();
        } else {
            editor.putLong("TS_SinceActive", now).apply();
            // The next onActivityResumed sets the reference again, and it must run before
            // delayCheck can record again.
            preferencesRef = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.loadServerUrls(this);
        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
        delayCheck();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        currentActivity = new WeakReference<Activity>(activity);
        preferencesRef = new WeakReference<SharedPreferences>(prefs);

        dispatchEvent();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
