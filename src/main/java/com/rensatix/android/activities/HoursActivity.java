/*
 * Reads the primaryColor and hours extras of the launching intent. The color themes the screen and
 * the action bar, and the hours text goes into hours_text unchanged.
 */
package com.rensatix.android.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.umn_transit.R;

import app.common.AppUtils;

/**
 * Shows the agency's service hours, the text of the "hours" extra.
 */
public class HoursActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        int primaryColor = extras.getInt("primaryColor");
        // The theme is set before super.onCreate so that it applies. A dark primaryColor selects
        // ScheduleLight, and any other selects ScheduleDark.
        setTheme(AppUtils.isDarkColor(primaryColor) ? R.style.ScheduleLight : R.style.ScheduleDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours);
        setTitle(R.string.hours);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
        ((TextView) findViewById(R.id.hours_text)).setText(extras.getString("hours"));
    }
}
