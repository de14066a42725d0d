/*
 * Shows the page named by the "url" extra in a zoomable WebView and finishes at once when the
 * extras or that URL are missing. An optional "primaryColor" extra picks the theme and tints the
 * action bar.
 */
package com.rensatix.android.activities;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.rensatix.android.umn_transit.R;

import app.common.AppUtils;

/**
 * Activity that displays a web page.
 */
public class WebViewActivity extends AppCompatActivity {

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if(getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    Bundle extras = getIntent().getExtras();
    // super.onCreate must still run before finish on the early exits, or the activity would fail
    // at creation.
    if(extras == null) {
      super.onCreate(savedInstanceState);
      finish();
      return;
    }
    String url = extras.getString("url");
    if(url == null) {
      super.onCreate(savedInstanceState);
      finish();
      return;
    }
    int primaryColor = 0;
    boolean hasPrimaryColor = false;
    // setTheme must come before super.onCreate and setContentView to take effect; a dark color
    // gets ScheduleLight, a light one ScheduleDark.
    if(extras.containsKey("primaryColor")) {
      primaryColor = extras.getInt("primaryColor");
      hasPrimaryColor = true;
      if(AppUtils.isDarkColor(primaryColor)) {
        setTheme(R.style.ScheduleLight);
      } else {
        setTheme(R.style.ScheduleDark);
      }
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_schedule);
    if(hasPrimaryColor) {
      androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
      // The chosen theme may have no action bar.
      if(actionBar != null) {
        actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
      }
    }

    WebView webView = findViewById(R.id.scheduleWebView);
    WebSettings webSettings = webView.getSettings();
    // Pinch zoom stays on while the on-screen zoom buttons are hidden; initial scale is 100
    // percent.
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webView.setInitialScale(100);

    webView.loadUrl(url);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Shows a menu with no items inflated.
    return true;
  }

  @Override
  protected void onDestroy() {
    this.setVisible(false);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The Up button returns to the parent activity declared for this one.
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
