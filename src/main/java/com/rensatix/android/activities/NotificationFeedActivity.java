/*
 * Shows a paged push-notification feed whose items can be swiped away and restored with undo.
 * onCreate loads the saved feed, deletes items removed in earlier sessions, merges in pending
 * notifications, sorts them and shows the first page through NotificationAdapter. visiblePositions
 * holds indices into notifications for the rows on screen, and the adapter reports removals
 * through onItemRemoved and paging through loadMore. Removed indices collect on undoStack, with
 * their on-screen slot in undoPositions, so the action-bar undo button can restore them, and
 * onDestroy persists the stack and the feed for the next load.
 */
package com.rensatix.android.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.banner.ServiceMessage;
import app.common.AppUtils;
import app.steps.NotificationAdapter;

import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.umn_transit.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class NotificationFeedActivity extends AppCompatActivity implements NotificationAdapter.UndoListener {
    public RecyclerView notificationList;
    private TextView emptyView;

    public MenuItem undoMenuItem;
    private Button undoButton;
    /**
     * Maps a removed notification index to the visible slot it held, so undo can reinsert it
     * there; removing the same index again overwrites its slot.
     */
    private Map<Integer, Integer> undoPositions;
    /**
     * Indices into notifications removed this session, latest on top; loadNotifications empties
     * it, onItemRemoved fills it and onDestroy stores it.
     */
    public Stack<Integer> undoStack;
    public List<ServiceMessage> notifications;
    /**
     * Indices into notifications for the rows now shown, in display order; the same list is handed
     * to the adapter.
     */
    public List<Integer> visiblePositions;

    /**
     * Items per page, used for the first page and for each loadMore step.
     */
    public int defaultPageSize = 3;
    public int pageSize = defaultPageSize;

    public ProgressDialog loadingDialog;

    // Preferences to store serialized notification map and retrieve previous screen's view configuration
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();

        // Without an extras bundle super.onCreate still runs, as the framework requires, and the
        // screen closes.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        boolean hasColor = false;
        int color = 0;
        // The theme is chosen before super.onCreate so the inflated layout uses it: a dark primary
        // color selects ScheduleLight, any other ScheduleDark.
        if (extras.containsKey("primaryColor")) {
            hasColor = true;
            color = extras.getInt("primaryColor");
            if (AppUtils.isDarkColor(color))
                setTheme(R.style.ScheduleLight);
            else
                setTheme(R.style.ScheduleDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_feed);

        if (hasColor) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
                actionBar.setTitle("Notifications");
            }
        }

        // Initialize preferences and retrieve notifications map
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Show a dialog while notifications are loading
        loadingDialog = ProgressDialog.show(this,
                "Loading",
                "Please wait while loading...");

        notificationList = findViewById(R.id.notificationFeedList);
        emptyView = findViewById(R.id.empty_notification_view);

        // loadNotifications must run before the empty check, since it assigns notifications and
        // visiblePositions.
        loadNotifications();

        if (notifications.isEmpty()) {
            notificationList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            notificationList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // More pages exist when fewer items are visible than loaded: 5 notifications with pageSize
        // 3 give 3 visible and true, while 2 give 2 visible and false.
        boolean hasMore = (notifications.size() - visiblePositions.size()) != 0;

        // Stop the loading progress dialog
        loadingDialog.dismiss();
        setupAdapter(hasMore);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_menu, menu);

        // The undo button sits inside this menu item's action view, so undoButton is only set once
        // the menu exists; onItemRemoved relies on it.
        undoMenuItem = menu.findItem(R.id.notificationFeed_button_item);
        View undoView = undoMenuItem.getActionView();
        undoButton = undoView.findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationAdapter adapter = ((NotificationAdapter) notificationList.getAdapter());
                    // Undo pops the latest removal and reinserts its notification index at the
                    // recorded visible slot, e.g. index 4 removed from slot 1 goes back to slot 1.
                    Integer notificationIndex = undoStack.pop();
                    Integer visibleIndex = undoPositions.get(notificationIndex);
                    // The button hides as soon as the last removal is restored.
                    if (undoStack.empty()) {
                        undoButton.setVisibility(View.GONE);
                    }

                    visiblePositions.add(visibleIndex, notificationIndex);
                    adapter.notifyItemInserted(visibleIndex);
                } catch (EmptyStackException e) {
                    // A click with nothing left to undo only hides the button.
                    undoButton.setVisibility(View.GONE);
                }
            }
        });

        return true;
    }

    @Override
    public void onItemRemoved(int visibleIndex, int notificationIndex) {
        // Called by the adapter after a swipe removal; it shows undo and records the notification
        // index together with the slot it left.
        if (undoButton.getVisibility() == View.GONE) {
            undoButton.setVisibility(View.VISIBLE);
        }

        undoStack.add(notificationIndex);
        undoPositions.put(notificationIndex, visibleIndex);
        Log.d("NOTIFICATION ACTIVITY", "undoMap " + undoPositions.keySet().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The saved feed still contains removed items. The persisted indices refer to positions in
        // that saved list and are dropped on the next load. A screen closed for want of extras
        // loaded nothing and leaves both as they are.
        if (notifications != null) {
            saveRemovedPositions();
            FcmService.saveNotificationList(preferences.edit(), "NOTIFICATION_FEED", notifications);
        }
        // Finish activity
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to this screen the adapter redraws every row from the current lists.
        NotificationAdapter adapter = (NotificationAdapter) notificationList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    private void saveRemovedPositions() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // Gson writes the stack as a JSON array of indices, e.g. [4,1] after removing 4 and then
        // 1.
        editor.putString("NOTIFICATION_REMOVE_KEY", new Gson().toJson(undoStack));
        editor.apply();
    }

    private void loadNotifications() {
        // Notifications received since the last visit are read first, then their queue is
        // overwritten with an empty list so the same ones are not merged again.
        Map<String, ServiceMessage> newNotifications = FcmService.loadNotificationMap(getApplicationContext(), "PENDING_NOTIFICATIONS");

        // Clean up pending notifications queue
        SharedPreferences.Editor editor = preferences.edit();
        FcmService.saveNotificationList(editor, "PENDING_NOTIFICATIONS", new ArrayList<ServiceMessage>());

        List<ServiceMessage> oldNotifications = FcmService.loadNotificationList(
                "NOTIFICATION_FEED",
                getApplicationContext());
        undoStack = loadRemovedPositions();
        // Sorted so the pops go from the highest index down and each index still names its item.
        Collections.sort(undoStack);
        // A stored stack [4, 1, 3] sorts to [1, 3, 4] and pops 4, 3, 1; deleting 1 first would
        // shift the old 3 and 4 down and delete the wrong items.
        while (!undoStack.empty()) {
            // The (int) cast selects remove(int index). Without it, remove(Object) would look for
            // an Integer among the ServiceMessages and remove nothing.
            oldNotifications.remove((int) undoStack.pop());
        }
        // Storing the now empty stack clears the saved indices, since they only matched the feed
        // as it was before this cleanup.
        saveRemovedPositions();

        // The cleaned feed and the pending map are combined, ordered by ServiceMessage's natural
        // ordering, and the first page is made visible, e.g. pageSize 3 over 5 items gives [0, 1,
        // 2].
        this.notifications = FcmService.mergeNotifications(
                getApplicationContext(),
                oldNotifications,
                newNotifications);

        Collections.sort(notifications);
        visiblePositions = rangePositions(notifications, 0, pageSize);
    }

    private Stack<Integer> loadRemovedPositions() {
        // Load the removed positions from the shared preferences
        final SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String removedMapString =
                defaultSharedPreferences.getString("NOTIFICATION_REMOVE_KEY", "");
        Stack<Integer> removedStack = new Gson().fromJson(
                removedMapString,
                new TypeToken<Stack<Integer>>() {
                }.getType());
        // Gson returns null for an empty string, which is what a missing key yields here, so a
        // fresh empty stack is used instead.
        if (removedStack == null)
            removedStack = new Stack<>();
        return removedStack;
    }

    /**
     * Builds consecutive indices from start, clamped to the list size: start 3 with pageSize 3
     * over 5 items gives [3, 4], and a start at or past the size gives an empty list.
     */
    private List<Integer> rangePositions(List<ServiceMessage> items, int start, int pageSize) {
        List<Integer> range = new ArrayList<>();
        int end = start + pageSize;
        if (end > items.size()) {
            end = items.size();
        }

        for (int i = start; i < end; i++) {
            range.add(i);
        }

        return range;
    }

    private void setupAdapter(boolean hasMore) {
        // The adapter gets the activity's own visiblePositions and notifications lists, and the
        // activity as its listener for removals and paging.
        NotificationAdapter adapter = new NotificationAdapter(this, pageSize, visiblePositions, notifications);
        adapter.setUndoListener(this);
        adapter.setHasMore(hasMore);
        notificationList.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 1);
        notificationList.setLayoutManager(layoutManager);

        // Add dividers to the content view
        DividerItemDecoration dividerDecor = new DividerItemDecoration(
                notificationList.getContext(),
                DividerItemDecoration.VERTICAL);
        notificationList.addItemDecoration(dividerDecor);

        // undoPositions is created only here, so onItemRemoved and undo depend on setupAdapter
        // having run in onCreate.
        undoPositions = new HashMap<>();
    }

    @Override
    public void loadMore(int currentPosition) {
        NotificationAdapter adapter = (NotificationAdapter) notificationList.getAdapter();
        List<Integer> range = rangePositions(notifications, currentPosition, pageSize);
        for (Integer pos : range) {
            adapter.addVisiblePosition(pos);
            adapter.notifyItemInserted(visiblePositions.size() - 1);
        }

        int size = adapter.getShownCount();
        boolean hasMore = (notifications.size() - size) != 0;
        adapter.setHasMore(hasMore);
    }
}
