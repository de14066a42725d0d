package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.common.AppUtils;
import app.common.HttpHelper;
import app.transit.AgencyConfig;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reports to the server (App/sinceActive) that the app came back to the foreground, with the time
 * in seconds when it was last sent to the background.
 */
public class SinceActiveTask extends AsyncTask<Void, Void, Void> {
    private final String appId;
    private final long sinceTimestamp;

    public SinceActiveTask(Context context, long sinceTimestamp) {
        this.appId = context.getPackageName();
        this.sinceTimestamp = sinceTimestamp;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ArrayList<ApiParam> params = new ArrayList<>();
        params.add(new BasicParameter("agencyID", String.valueOf(AgencyConfig.agencyIds[0])));
        params.add(new BasicParameter("appID", appId));
        params.add(new BasicParameter("since", String.valueOf(sinceTimestamp)));
        try {
            HttpHelper.fetchString(AppUtils.buildApiUrl("App", "sinceActive", params));
        } catch (IOException e) {
            Log.d("SinceActiveTask", "Report failed: " + e);
        }
        return null;
    }
}
