/*
 * Fetches the agency's numETA count in the background and reports it to a Listener on the main
 * thread. doInBackground builds the agency API URL with the agencyID parameter, parses the JSON
 * reply, and returns the count, or null on any exception. onPostExecute then calls onEtaReceived
 * for a number and onFailure for null.
 */
package app.banner

import android.os.AsyncTask
import android.util.Log
import app.collections.arrayListOf
import app.common.AppUtils
import app.common.HttpHelper
import app.api.ApiParam
import app.api.params.BasicParameter
import org.json.JSONObject

class BannerDetailsTask(private val listener: Listener) : AsyncTask<Void, Void, Int?>() {
    private val tag = "BannerDetails"
    /**
     * The agency that SplashActivity loaded, whose map shows the panel.
     */
    private var agencyId = AppUtils.getAgency().agencyId.toString()
    /**
     * Filled once from agencyId when the task is created.
     */
    private val requestParams: ArrayList<ApiParam> = arrayListOf(
        BasicParameter("agencyID", agencyId)
    )

    override fun doInBackground(vararg params: Void): Int? {
        return try {
            val apiUrl = AppUtils.buildApiUrl("agency", "numETA", requestParams)
            val string = HttpHelper.fetchString(apiUrl)
            val response = JSONObject(string)
            // A false success flag is only logged. numETA is still read, and if it is missing the
            // read throws and the result is null.
            if (!response.getBoolean("success")) {
                Log.d(tag, "API call unsuccessful")
            }
            response.getInt("numETA")
        } catch (ex: Exception) {
            Log.d(tag, "Attempted api call to bannerDetails with error: $ex")
            null
        }
    }

    override fun onPostExecute(result: Int?) {
        if (result != null) {
            listener.onEtaReceived(result)
        } else {
            listener.onFailure()
        }
    }

    interface Listener {
        fun onEtaReceived(eta: Int)

        fun onFailure()
    }
}
