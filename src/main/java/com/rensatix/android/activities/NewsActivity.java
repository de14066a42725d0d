/*
 * Shows a user's recent Twitter timeline in a list. onCreate needs a "user" extra and takes an
 * optional "primaryColor" extra, which sets the theme and the action-bar color. It then starts a
 * background thread that builds a Twitter4J client, fetches up to 20 statuses and drops those
 * starting with "@". The remaining list goes back to the UI thread as the ListView's adapter, and
 * each row shows the status text with a locale-formatted date and time.
 */
package com.rensatix.android.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.umn_transit.R;

import app.common.AppUtils;

import java.util.Date;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.api.TimelinesResources;
import twitter4j.conf.ConfigurationBuilder;

@SuppressLint("InvalidPackage")
public class NewsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Orientation is locked before any layout is inflated, driven by a boolean resource that
        // can differ per device configuration.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get bundle
        Bundle bundle = getIntent().getExtras();

        // Verify that the bundle exists
        if (bundle == null) {
            // super.onCreate must run even on this early exit, because the framework requires it
            // from every onCreate and throws otherwise; finish then closes the screen without a
            // layout.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Get the user from the bundle
        final String user = bundle.getString("user");

        // Verify that it isn't null
        if (user == null)
        {
            // Same early exit when the extras carry no "user" string.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Get the primary color and set the theme as applicable
        boolean hasColor = false;
        int color = 0;
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up; a dark primary color selects ScheduleLight and any other selects
        // ScheduleDark, and without the extra the default theme stays.
        if (bundle.containsKey("primaryColor"))
        {
            hasColor = true;
            color = bundle.getInt("primaryColor");
            if (AppUtils.isDarkColor(color))
                setTheme(R.style.ScheduleLight);
            else
                setTheme(R.style.ScheduleDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        if (hasColor)
        {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                // The bar is colored after setContentView, and only if it exists, since
                // getSupportActionBar returns null for themes without an action bar.
                supportActionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }

        final ListView tweetList = findViewById(R.id.tweetListView);


        // Start new thread for networking
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set up configuration for Twitter4J
                final ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
                configurationBuilder
                        .setDebugEnabled(true)
                        // The REST base is a setting (twitter_rest_base), pointing at the stub server.
                        .setRestBaseURL(getString(R.string.twitter_rest_base))
                        .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
                        .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
                        .setOAuthAccessToken("YOUR_ACCESS_TOKEN")
                        .setOAuthAccessTokenSecret("YOUR_ACCESS_TOKEN_SECRET");
                // Gives an instance of the Twitter API
                TwitterFactory factory = new TwitterFactory(configurationBuilder.build());
                final TimelinesResources twitter = factory.getInstance();

                try {
                    // Gets the paging for the timeline
                    final Paging paging = new Paging(1, 20);
                    // Gets the timeline
                    List<Status> timeline = twitter.getUserTimeline(user, paging);

                    for(int i = 0; i < timeline.size(); i++){
                        Status st = timeline.get(i);
                        Log.e("debug", "@" + st.getUser().getScreenName() + ":" + st.getText());

                        // For statuses [A, @B, C], i=1 removes @B, C shifts to index 1, i drops to
                        // 0 and the loop increment brings it back to 1 so C is checked.
                        if(st.getText().startsWith("@")){
                            Log.e("debug", "removing status: " + st.getText());
                            timeline.remove(i);
                            // Stay on this index, the next status has moved into it
                            i--;
                        }
                    }

                    // Change the adapter on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter wraps the same filtered list, and getView reads each
                            // status straight from it by position.
                            tweetList.setAdapter(new ArrayAdapter<Status>(NewsActivity.this, R.layout.tweet, timeline) {
                                @Override
                                public View getView(final int pos, View cnvtView, ViewGroup prnt) {
                                    View tweetView  = cnvtView;
                                    // A recycled row is reused; otherwise one is inflated with
                                    // attachToRoot false so the ListView attaches it itself.
                                    if (tweetView == null) {
                                        tweetView = getLayoutInflater().inflate(R.layout.tweet, prnt, false);

                                        if (tweetView == null) {
                                            return null;
                                        }
                                    }

                                    final Status t = timeline.get(pos);

                                    ((TextView)tweetView.findViewById(R.id.tweet_text)).setText(t.getText());

                                    final Date createdAt = t.getCreatedAt();
                                    final TextView tv = tweetView.findViewById(R.id.tweet_date);
                                    // Both formats follow the device locale and its 12/24-hour
                                    // setting; the row shows the long date, then ", ", then the
                                    // time.
                                    final java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(getApplicationContext());
                                    final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getApplicationContext());
                                    tv.setText(dateFormat.format(createdAt) + ", " + timeFormat.format(createdAt));

                                    return tweetView;
                                }
                            });
                        }
                    });
                } catch (TwitterException e) {
                    // On a failed request the error is only logged and the list is left without an
                    // adapter.
                    Log.e("debug", "TwitterException", e);
                }
            }
        }).start();
    }
}
