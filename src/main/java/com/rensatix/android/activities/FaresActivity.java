/*
 * All input comes from the launching intent's extras. primaryColor sets both the theme and the
 * action bar color. The fare text and the parsed fares are joined into one string and set on
 * fares_text once.
 */
package com.rensatix.android.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.umn_transit.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.common.AppUtils;

/**
 * Shows the agency's fare text followed by its fares: the "faresJson" extra is a JSON array whose
 * objects are listed one "key: value" line per field.
 */
public class FaresActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        int primaryColor = extras.getInt("primaryColor");
        // The theme has to be set before super.onCreate for it to take effect. A dark primary
        // color selects ScheduleLight, and any other color selects ScheduleDark.
        setTheme(AppUtils.isDarkColor(primaryColor) ? R.style.ScheduleLight : R.style.ScheduleDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fares);
        setTitle(R.string.fares);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));

        StringBuilder text = new StringBuilder();
        String fareText = extras.getString("fareText");
        if (!fareText.isEmpty()) {
            text.append(fareText).append("\n\n");
        }
        try {
            JSONArray fares = new JSONArray(extras.getString("faresJson"));
            for (int i = 0; i < fares.length(); i++) {
                Object fare = fares.get(i);
                // An object becomes one line per key; for example, {"adult":2} gives "adult: 2".
                // Any other element, such as a string or a number, is written on one line in its
                // own string form.
                if (fare instanceof JSONObject) {
                    JSONObject object = (JSONObject) fare;
                    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        text.append(key).append(": ").append(object.get(key)).append("\n");
                    }
                } else {
                    text.append(fare).append("\n");
                }
                // A blank line ends each fare. The trim at the end removes the trailing blank
                // lines, including the one after the fare text when no fares follow it.
                text.append("\n");
            }
        } catch (JSONException e) {
            // Not a JSON array: the fare text alone is shown.
        }
        ((TextView) findViewById(R.id.fares_text)).setText(text.toString().trim());
    }
}
