/*
 * Acts as the launch gate. It checks Google Play services, records any push notification carried
 * in the launch extras, then loads the chosen agency on a pool thread and forwards to the main
 * screen. fetchAgency holds a ReentrantLock while it loads, so an overlapping load returns LOCKED
 * and is ignored; its onPostExecute turns the LoadStatus into the PIN pad, the no-agency screen, a
 * retry dialog or MainActivity. The PIN listener saves an entered passcode, calls the agency list
 * endpoint and, on success, starts fetchAgency again. The resumed and dialogShowing flags are
 * shared between lifecycle callbacks and task results.
 */
package com.rensatix.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.map.StopItem;
import app.map.BusMarker;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.umn_transit.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.common.HttpHelper;
import app.common.AppUtils;
import app.common.AsyncTaskUtils;
import app.common.PrefsCache;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.api.params.BasicParameter;

import org.json.JSONException;
import org.json.JSONObject;

import app.transit.AgencyConfig;
import app.transit.VolleySingleton;
import app.transit.Rider;
import app.banner.Agency;
import app.banner.ServiceMessage;
import cache.CacheUtils;

import app.api.ApiParam;

public class SplashActivity extends Activity {

  /**
   * Outcome of one load attempt. getErrorMessageRes gives TIMEOUT and PARSE their own strings and
   * every other status the IO string. onPostExecute handles LOCKED, INVALID_PASSCODE and IO before
   * its dialog, so in practice only TIMEOUT and PARSE reach it.
   */
  public enum LoadStatus {
    NONE, TIMEOUT, IO, PARSE, LOCKED, INVALID_PASSCODE;

    public int getErrorMessageRes() {
      switch (this) {
        case TIMEOUT: return R.string.timeout_error_msg;
        case PARSE: return R.string.parse_error_msg;
        default: return R.string.io_error_msg;
      }
    }
  }

  /**
   * agency and theme are meaningful only with status NONE; every failure path passes null and 0.
   */
  private class LoadResult {
    public final LoadStatus status;
    public final Agency agency;
    public final int theme;

    private LoadResult(LoadStatus status, Agency agency, int theme) {
      this.status = status;
      this.agency = agency;
      this.theme = theme;
    }
  }

  /**
   * True between onResume and onPause; onPostExecute reads it so that a result arriving while
   * paused finishes the activity instead of showing UI.
   */
  private boolean resumed;
  /**
   * Set while the retry dialog is up so that onResume does not start a second load behind it.
   */
  private boolean dialogShowing;
  private int[] agencyIds = AgencyConfig.agencyIds;
  /**
   * Starts as the first configured agency; onCreate overrides it with the saved preference, then
   * with the launch extras.
   */
  private int agencyId = agencyIds[0];
  /**
   * -1 means no stop was requested; only other values are forwarded to MainActivity.
   */
  private int stopId = -1;
  private ReentrantLock lock;
  private LinearLayout passcodeGroup;
  private LinearLayout loadingGroup;
  private SharedPreferences prefs;
  private PinLockView pinLockView;
  public static String packageName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    packageName = getApplicationContext().getPackageName();
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    int status = api.isGooglePlayServicesAvailable(getBaseContext());
    // Without Play services, the status code goes to ErrorActivity and onCreate returns before
    // prefs, lock and views are set, so those fields stay null.
    if(status != ConnectionResult.SUCCESS) {
      Intent intent = new Intent(this, ErrorActivity.class);
      intent.putExtra("PlayServicesStatus", status);
      startActivity(intent);
      finish();
      return;
    }
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Loads the saved passcode into AppUtils before any request is built; an empty string when
    // none is stored.
    AppUtils.setPasscode(prefs.getString("agencyPasscode", ""));
    agencyId = prefs.getInt("agencyID", agencyId);
    lock = new ReentrantLock();
    setContentView(R.layout.activity_splash);
    pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
    pinLockView.setPinLockListener(pinLockListener);
    IndicatorDots indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
    pinLockView.attachIndicatorDots(indicatorDots);
    TextView title = (TextView) findViewById(R.id.pin_lock_text);
    // Appends the app name to the layout's PIN prompt text.
    title.setText(title.getText() + " " + getString(R.string.app_name));
    passcodeGroup = (LinearLayout) findViewById(R.id.passcodeGroup);
    loadingGroup = (LinearLayout) findViewById(R.id.loadingGroup);
    Bundle bundle = getIntent().getExtras();
    if(bundle != null){
      // Extras take priority; the fallback is the saved agency, then the first configured id.
      agencyId = bundle.getInt("agencyID", prefs.getInt("agencyID", AgencyConfig.agencyIds[0]));
      stopId = bundle.getInt("stopID", stopId);
      String messageId = bundle.getString("message_id");
      String title_fcm = bundle.getString("title");
      String body = bundle.getString("body");
      String topic = bundle.getString("topic");
      long dateSent = bundle.getLong("google.sent_time");
      // getLong returns 0 when the sent-time key is absent, so the notification is stored only
      // when all four strings and a sent time arrived together.
      if (messageId != null && title_fcm != null && body != null && topic != null && dateSent != 0){
        Context context = getApplicationContext();
        final String filename = "PENDING_NOTIFICATIONS";
        // The existing pending list is indexed by message id so addPendingNotification gets the
        // prior entries alongside the new one.
        List<ServiceMessage> pendingData = FcmService.loadNotificationList(filename, context);
        Map<String, ServiceMessage> loadedServiceMessagesMap = new HashMap<>();

        //Populate the map with prior entries
        for (ServiceMessage pending : pendingData) {
          loadedServiceMessagesMap.put(pending.getMessageId(), pending);
        }
        FcmService.addPendingNotification(context, pendingData, loadedServiceMessagesMap,
            messageId, title_fcm, body, topic, dateSent);

        // The feed opens on top without finishing this activity, so the agency load still runs
        // from onResume.
        Intent gotoFeed = new Intent(this, NotificationFeedActivity.class);
        gotoFeed.putExtra("primaryColor", AppUtils.getPrimaryColor(getApplicationContext()));

        startActivity(gotoFeed);
      }else{
        Log.d("SplashActivity", "One of the fields for notification was null");
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // While the retry dialog is visible its buttons decide the next step, so no load starts here.
    if(!dialogShowing) {
      fetchAgency();
    }
    // pinLockView is null when onCreate returned early; resetting clears any half-entered digits.
    if(pinLockView != null) {
      pinLockView.resetPinLockView();
    }
  }

  private void fetchAgency() {
    AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, LoadResult>() {
      @Override
      protected LoadResult doInBackground(Void... params) {
        // tryLock does not wait. If another load holds the lock this returns at once, before the
        // try, so the finally block never unlocks a lock this thread does not own.
        if(!lock.tryLock()) {
          return new LoadResult(LoadStatus.LOCKED, null, 0);
        }
        try {
          // The cache directory is emptied before every fetch.
          CacheUtils.clearCache(getCacheDir());
          String jsonText = Rider.fetchAgencyJson(SplashActivity.this, agencyId);
          // A null body is treated like an I/O failure and leads to the no-agency screen.
          if(jsonText == null) {
            return new LoadResult(LoadStatus.IO, null, 0);
          }
          JSONObject json = new JSONObject(jsonText);
          // Only the exact message "Incorrect passcode" shows the PIN pad; any other errormsg
          // counts as IO.
          if(json.has("errormsg")) {
            if(!json.getString("errormsg").equals("Incorrect passcode")) {
              return new LoadResult(LoadStatus.IO, null, 0);
            } else {
              return new LoadResult(LoadStatus.INVALID_PASSCODE, null, 0);
            }
          }
          Agency agency = Agency.fromJson(SplashActivity.this, json.getJSONObject("agency"));
          // A dark primary color gets LightTheme, any other gets DarkTheme.
          int theme = AppUtils.isDarkColor(agency.getPrimaryColor()) ? R.style.LightTheme : R.style.DarkTheme;

          // Icon and stop bitmaps are decoded here on the worker thread, before the result is
          // posted.
          applyAgencyIcons(agency);

          StopItem.setStopIcons(BitmapFactory.decodeResource(getResources(), R.drawable.stop),
                                BitmapFactory.decodeResource(getResources(), R.drawable.stop_red));
          return new LoadResult(LoadStatus.NONE, agency, theme);
        } catch(SocketTimeoutException e) {
          return new LoadResult(LoadStatus.TIMEOUT, null, 0);
        } catch(IOException e) {
          e.printStackTrace();
          return new LoadResult(LoadStatus.IO, null, 0);
        } catch(JSONException e) {
          return new LoadResult(LoadStatus.PARSE, null, 0);
        } finally {
          lock.unlock();
        }
      }

      @Override
      protected void onPostExecute(LoadResult result) {
        // Another load still holds the lock and will post its own result.
        if(result.status == LoadStatus.LOCKED) {
          return;
        }
        // Trace: paused with any status finishes the activity, even NONE. Resumed with
        // INVALID_PASSCODE shows the PIN pad. Resumed with IO opens NoAgencyFoundActivity. Resumed
        // with TIMEOUT or PARSE shows the dialog. Resumed with NONE falls through to MainActivity.
        if(!resumed || result.status != LoadStatus.NONE) {
          if(resumed) {
            if(result.status == LoadStatus.INVALID_PASSCODE) {
              loadingGroup.setVisibility(View.GONE);
              passcodeGroup.setVisibility(View.VISIBLE);
              return;
            } else if(result.status == LoadStatus.IO) { // Show the "No Agency Found" Activity
              Intent intent = new Intent(SplashActivity.this, NoAgencyFoundActivity.class);
              startActivity(intent);
              finish();

              return;
            }

            // Not cancelable, so the user must pick Retry or Quit.
            dialogShowing = true;
            new AlertDialog.Builder(SplashActivity.this)
              .setTitle(R.string.unable_to_load)
              .setMessage(getString(result.status.getErrorMessageRes()))
              .setIcon(R.drawable.ic_action_alerts_and_states_error)
              .setCancelable(false)
              .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  dialogShowing = false;
                  fetchAgency();
                }
              })
              .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  dialogShowing = false;
                  finish();
                }
              })
              .show();
          } else {
            finish();
          }
          return;
        }

        // Agency and theme are stored globally before MainActivity is started.
        AppUtils.setAgency(result.agency);
        AppUtils.setTheme(result.theme);

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        if(stopId != -1){
          intent.putExtra("stopID", stopId);
        }
        startActivity(intent);
        // Disables the transition animation so the splash hands over without a visible switch.
        overridePendingTransition(0, 0);
        finish();
      }
    });
  }

  /**
   * Returns null when the URL is null or the cached file cannot be obtained; otherwise decodes the
   * file with HttpHelper's scaled decoder.
   */
  private Bitmap loadBitmap(PrefsCache prefsCache, URL url) {
    if(url == null) {
      return null;
    }
    File file;
    try {
      file = prefsCache.getCachedFile(url);
    } catch(IOException e) {
      Log.e("SplashActivity", e.toString());
      return null;
    }
    return HttpHelper.decodeScaledBitmap(getResources(), file);
  }

  private void applyAgencyIcons(Agency agency) {
    // The file cache is keyed by the agency id.
    PrefsCache prefsCache = new PrefsCache(this, agency.getAgencyId());
    Bitmap defaultIcon = loadBitmap(prefsCache, agency.getDefaultIconUrl());
    Bitmap icon1 = loadBitmap(prefsCache, agency.getIcon1Url());
    Bitmap icon2 = loadBitmap(prefsCache, agency.getIcon2Url());
    Bitmap icon3 = loadBitmap(prefsCache, agency.getIcon3Url());
    Bitmap icon4 = loadBitmap(prefsCache, agency.getIcon4Url());
    Bitmap icon5 = loadBitmap(prefsCache, agency.getIcon5Url());
    Bitmap icon6 = loadBitmap(prefsCache, agency.getIcon6Url());
    Bitmap icon7 = loadBitmap(prefsCache, agency.getIcon7Url());

    // Only the default icon falls back to the bundled bus image; icon1 to icon7 are passed as null
    // when absent.
    BusMarker.setIcons(
      defaultIcon != null ? defaultIcon : BitmapFactory.decodeResource(getResources(), R.drawable.busicon),
      icon1, icon2, icon3, icon4, icon5, icon6, icon7
    );
    BusMarker.setBaseDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bus_arrow_outlined));
  }

  private PinLockListener pinLockListener = new PinLockListener() {
    @Override
    public void onComplete(String passcode) {
      try {
        // The passcode is saved before the request is built and sent.
        AppUtils.savePasscode(passcode, SplashActivity.this);

        ArrayList<ApiParam> params = new ArrayList<>();
        params.add(new BasicParameter("agencyID", String.valueOf(agencyId)));
        // buildApiUrl may throw IOException, which surfaces as the internal error toast below.
        URL url = AppUtils.buildApiUrl("agency", "list", params);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            // optBoolean yields false when "success" is missing, so that case counts as a wrong
            // passcode.
            if (response.optBoolean("success")) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Swaps the PIN pad for the loading view, clears the cache and reloads the
                  // agency.
                  passcodeGroup.setVisibility(View.GONE);
                  loadingGroup.setVisibility(View.VISIBLE);
                  CacheUtils.clearCache(getCacheDir());
                  fetchAgency();
                }
              });
            } else {
              pinLockView.resetPinLockView();
              Toast.makeText(SplashActivity.this, R.string.invalid_passcode, Toast.LENGTH_SHORT).show();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Network failures clear the pad so the user can try again.
            pinLockView.resetPinLockView();
            Toast.makeText(SplashActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
          }
        });
        VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
      } catch (IOException e) {
        Toast.makeText(SplashActivity.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onEmpty() {}

    @Override
    public void onPinChange(int pinLength, String intermediatePin) {}

  };
}
