/*
 * Fetches a suggested facility near a given location and shows it as a notification.
 * onStartCommand reads the latitude and longitude extras and loads the saved token through
 * PrefManager. If the token parses, it sends the request with an authorization header built from
 * the token. A 401 reply deletes the stored token and opens LoginActivity, and any returned body
 * goes to NotificationUtils. All of the work runs in onStartCommand through an asynchronous
 * callback, and onHandleIntent is empty.
 */
package cloud.landator.infinity

import android.app.IntentService
import android.content.Intent

import cloud.landator.infinity.models.Facility
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.NotificationUtils
import cloud.landator.infinity.utils.PrefManager

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetSuggestion : IntentService("infinity-data-solutions") {

    private lateinit var apiService: APIService
    private var token: Token? = null
    private var prefManager: PrefManager? = null
    private var myLatitude: Double? = null
    private var myLongitude: Double? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The casts require the intent to carry both "my-latitude" and "my-longitude" as Double
        // extras; otherwise they throw.
        myLatitude = intent?.extras?.get("my-latitude") as Double
        myLongitude = intent.extras?.get("my-longitude") as Double
        prefManager = PrefManager(this)
        apiService = APIClient.getAPIService()
        val saved = prefManager?.token
        // Only a saved string longer than 20 characters is parsed as a JSON Token; a shorter
        // string leaves token null, and no request is sent.
        if (saved?.isNotEmpty()!! && saved.length > 20) {
            token = Gson().fromJson(saved, Token::class.java)
        }
        if (token != null && myLatitude != null && myLongitude != null) {
            // For example, type "Bearer" and token "abc" give the header "Bearer abc".
            val auth = "${token?.type} ${token?.token}"
            apiService.getSuggestion(auth, myLatitude!!, myLongitude!!)
                .enqueue(object : Callback<Facility> {
                    override fun onFailure(call: Call<Facility>, t: Throwable) {

                    }

                    override fun onResponse(call: Call<Facility>, res: Response<Facility>) {
                        if (res.code() == 401) {
                            // Deleting the token means later starts skip the request until a new
                            // login saves another token.
                            prefManager?.deleteToken()
                            val loginIntent = Intent(this@GetSuggestion, LoginActivity::class.java)
                            // Starting an activity from a service context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@GetSuggestion.startActivity(loginIntent)
                        }
                        // Error responses normally have a null body, so a notification appears
                        // only for a successful reply.
                        res.body()?.let {
                            NotificationUtils(this@GetSuggestion, it).showNotification()
                        }
                    }

                })
        }
        // The super call queues the intent for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {

    }

}
