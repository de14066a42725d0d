/*
 * Fetches the agency list from the API's agency2/list endpoint for the ids in
 * AgencyConfig.agencyIds, then shows the agencies in a single-choice dialog and passes the chosen
 * id to a listener. The class has two roles: the instance that is executed does the network work,
 * and parseAgencies builds further instances that only hold an id and a name. doInBackground runs
 * off the UI thread and turns every outcome into an AgencyResult status. onPostExecute then runs
 * on the UI thread and either builds the picker or shows an error dialog for that status.
 */
package app.banner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import app.common.AppUtils;
import app.common.DialogHelper;
import app.common.HttpHelper;
import app.api.ApiParam;
import app.api.params.BasicParameter;
import app.transit.AgencyConfig;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgencyListTask extends AsyncTask<Void, Void, AgencyListTask.AgencyResult> {

    /**
     * NONE means success. Each other value selects one error message in onPostExecute.
     */
    public enum AgencyStatus{
        NONE,
        FORMAT,
        TIMEOUT,
        IO,
        INVALID_PASSCODE
    };

    /**
     * agencies is non-null only when status is NONE, because every error path passes null, so
     * callers must check status first.
     */
    public class AgencyResult{
        public final AgencyStatus status;
        public final List<AgencyListTask> agencies;

        private AgencyResult(AgencyStatus status, List<AgencyListTask> agencies){
            this.status = status;
            this.agencies = agencies;
        }
    }

    private Activity activity;
    private final int agencyId;
    private final String agencyName;
    /**
     * The entries built by parseAgencies get a null listener. Only the instance that executes the
     * task needs one, because only it shows the dialog.
     */
    OnAgencySelectedListener listener;

    public AgencyListTask(Activity activity, int agencyId, String name, OnAgencySelectedListener listener){
        this.activity = activity;
        this.agencyId = agencyId;
        this.agencyName = name;
        this.listener = listener;
    }

    /**
     * Any missing "agency" array or missing entry field throws JSONException, which doInBackground
     * turns into FORMAT. The entries are never executed as tasks.
     */
    public static List<AgencyListTask> parseAgencies(Activity activity, JSONObject body) throws JSONException {
        List<AgencyListTask> agencies = new ArrayList<AgencyListTask>();
        JSONArray agencyElements = body.getJSONArray("agency");

        for(int i = 0; i < agencyElements.length(); i++){
            JSONObject objectCursor = agencyElements.getJSONObject(i);
            int agencyID = objectCursor.getInt("agencyID");
            // Html.fromHtml decodes entities and markup in the name, e.g. "A &amp; B" becomes "A &
            // B". FROM_HTML_MODE_COMPACT needs API level 24 or later.
            String agencyName = String.valueOf(Html.fromHtml(objectCursor.getString("agencyName"), Html.FROM_HTML_MODE_COMPACT));
            agencies.add(new AgencyListTask(activity, agencyID, agencyName, null));
        }

        return agencies;
    }

    @Override
    protected AgencyResult doInBackground(Void... voids) {
        String data;
        try {
            // The ids are joined into one query value, e.g. {3, 7} becomes "3^_7".
            String agenciesText = joinAgencyIds(AgencyConfig.agencyIds);
            ArrayList<ApiParam> parameters = new ArrayList<>();
            parameters.add(new BasicParameter("agencyID", agenciesText));
            URL url = AppUtils.buildApiUrl("agency2", "list", parameters);
            Log.d("agencyList", url.toString());
            data = HttpHelper.fetchString(url);
        } catch (SocketTimeoutException e){
            return new AgencyResult(AgencyStatus.TIMEOUT , null);
        } catch (IOException e){
            return new AgencyResult(AgencyStatus.IO , null);
        }

        try {
            JSONObject body = new JSONObject(data);
            // Parsing runs before the success check, so a reply without an "agency" array ends as
            // FORMAT even when it carries the passcode error.
            List<AgencyListTask> agencies = parseAgencies(activity, body);
            // Only a failed reply whose errormsg is exactly "Incorrect passcode" becomes
            // INVALID_PASSCODE. Any other reply that parses is returned as NONE with its agencies.
            if(!body.optBoolean("success") && (body.optString("errormsg").equals("Incorrect passcode"))){
                return new AgencyResult(AgencyStatus.INVALID_PASSCODE, null);
            } else {
                return new AgencyResult(AgencyStatus.NONE, agencies);
            }
        } catch (JSONException e){
            return new AgencyResult(AgencyStatus.FORMAT, null);
        }
    }

    /**
     * Each id is followed by "^_", and the last separator is trimmed afterwards. For {3, 7} the
     * builder holds "3^_7^_", and cutting two characters leaves "3^_7".
     */
    public String joinAgencyIds(int[] agencyIds)
    {
        String result;
        if (agencyIds.length > 1)
        {
            StringBuilder stringBuilder = new StringBuilder();
            for (int agencyId : agencyIds)
            {
                stringBuilder.append(Integer.toString(agencyId));
                stringBuilder.append("^_");
            }

            // Removes the two characters of the trailing "^_" left by the loop.
            stringBuilder.setLength(stringBuilder.length() - 2);
            result = stringBuilder.toString();
        }
        else
        {
            result = Integer.toString(AgencyConfig.agencyIds[0]);
        }

        return result;
    }

    public String getName(){
        return agencyName;
    }

    public int getId(){
        return agencyId;
    }

    @Override
    protected void onPostExecute(AgencyResult result) {
        if(result.status == AgencyStatus.NONE){
            final List<CharSequence> names = new ArrayList<>();
            final List<Integer> ids = new ArrayList<>();
            // A one-element array lets the anonymous click listeners update the choice. It starts
            // at 0, so pressing Ok without tapping a row selects the first agency.
            final int[] selected = {0};

            // names and ids are filled in the same order, so a dialog row index is also a valid
            // index into ids.
            for(int j = 0; j < result.agencies.size(); j++){
                names.add(result.agencies.get(j).getName());
                ids.add(result.agencies.get(j).getId());
            }

            CharSequence[] namesArray = names.toArray(new CharSequence[names.size()]);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setSingleChoiceItems(namesArray, selected[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("AGENYNAME", (String)names.get(which));
                    // Only records the tapped row. The listener is called only when Ok is pressed.
                    selected[0] = which;
                }
            });

            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // listener must be non-null on the instance that runs this task. An empty list
                    // has nothing to pick.
                    if (!ids.isEmpty()) {
                        listener.onAgencySelected(ids.get(selected[0]));
                    }
                }
            })
                    .setNegativeButton("Cancel", null);

            dialogBuilder.setTitle("Choose An Agency To Change To");

            dialogBuilder.create().show();
        } else if (result.status == AgencyStatus.TIMEOUT){
            DialogHelper.showMessageDialog(activity, "Error", "TIMEOUT ERROR");
        } else if (result.status == AgencyStatus.IO){
            DialogHelper.showMessageDialog(activity, "Error", "IOException");
        } else if (result.status == AgencyStatus.INVALID_PASSCODE){
            DialogHelper.showMessageDialog(activity, "Error", "Passcode Incorrect");
        } else if (result.status == AgencyStatus.FORMAT){
            DialogHelper.showMessageDialog(activity, "Error", "JSON Format");
        }
    }

    public interface OnAgencySelectedListener{
        void onAgencySelected(int agencyId);
    }
}
