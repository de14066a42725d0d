package com.rensatix.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rensatix.android.umn_transit.R;

/**
 * Shown by SplashActivity when Google Play services are not usable; the status code comes in the
 * "PlayServicesStatus" extra.
 */
public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int status = getIntent().getIntExtra("PlayServicesStatus", ConnectionResult.SERVICE_MISSING);
        TextView message = new TextView(this);
        message.setPadding(48, 48, 48, 48);
        message.setText(getString(R.string.play_services_error, GoogleApiAvailability.getInstance().getErrorString(status)));
        setContentView(message);
    }
}
