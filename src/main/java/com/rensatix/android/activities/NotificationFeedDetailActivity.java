/*
 * Shows one notification's title, body, timestamp and topic, passed as intent extras, under an
 * optionally colored action bar. onCreate applies the theme and binds the four text views.
 * readIntentExtras fills the fields only when all four extras are present, and populateViews then
 * copies them into the views. The home item closes the screen.
 */
package com.rensatix.android.activities;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.umn_transit.R;

import app.common.AppUtils;

public class NotificationFeedDetailActivity extends AppCompatActivity {

    TextView titleView;
    TextView bodyView;
    TextView timeView;
    TextView topicView;

    String title;
    String body;
    String topic;
    String timestamp;

    private void readIntentExtras() {
        // All four extras must be present; if any is missing a toast is shown and every field
        // stays null.
        if (getIntent().hasExtra("NotificationTitle") &&
                getIntent().hasExtra("NotificationBody") &&
                getIntent().hasExtra("NotificationTimestamp") &&
                getIntent().hasExtra("NotificationTopic")) {
            title = getIntent().getStringExtra("NotificationTitle");
            body = getIntent().getStringExtra("NotificationBody");
            timestamp = getIntent().getStringExtra("NotificationTimestamp");
            topic = getIntent().getStringExtra("NotificationTopic");
        } else {
            Toast.makeText(this, "No data.", Toast.LENGTH_SHORT).show();
        }
    }

    private void populateViews() {
        titleView.setText(title);
        bodyView.setText(body);
        // The timestamp gets a trailing " -" separator; with no timestamp the view keeps its
        // layout text.
        if (timestamp != null)
            timeView.setText(timestamp + " -");
        topicView.setText(topic);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();

        // Without extras super.onCreate still runs, as the framework requires, and the screen
        // closes.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        boolean hasColor = false;
        int color = 0;
        // The theme is set before super.onCreate so the layout inflates with it: a dark color
        // selects ScheduleLight, any other ScheduleDark.
        if (extras.containsKey("primaryColor")) {
            hasColor = true;
            color = extras.getInt("primaryColor");
            if (AppUtils.isDarkColor(color))
                setTheme(R.style.ScheduleLight);
            else
                setTheme(R.style.ScheduleDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_feed_detail);

        // Color and title are applied only when a color was passed and the theme provides an
        // action bar.
        if (hasColor && getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            getSupportActionBar().setTitle("Message");
        }

        titleView = findViewById(R.id.notificationDetailTitle);
        bodyView = findViewById(R.id.notificationDetail);
        timeView = findViewById(R.id.notificationDetailTime);
        topicView = findViewById(R.id.notificationDetailTopic);

        readIntentExtras();
        populateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item finishes this screen and consumes the event; any other item goes to
            // the default handling.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
