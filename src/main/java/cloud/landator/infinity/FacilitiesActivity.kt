/*
 * Loads businesses from the backend and shows them as rows through SimpleAdapter. It loads either
 * one category or the results of a search, and shows a pager of promoted adverts above the list
 * when the reply carries any. onCreate reads the stored token and sets up the list, then calls
 * populate. Without location permission, populate runs once with no location and again with the
 * last known location if permission is granted later. populate picks the request from the intent
 * extras, starts the suggestion service when a location is known, and fills the list and pager
 * from the reply. A 401 reply ends the session through sessionExpired, and both row taps and
 * advert taps open MapsActivity through plot.
 */
package cloud.landator.infinity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cloud.landator.infinity.ads.AdvertAdapter
import cloud.landator.infinity.listeners.AdvertClicked
import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.models.Facility
import cloud.landator.infinity.models.FacilityName
import cloud.landator.infinity.models.GetFacilities
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.recyclerview.SimpleAdapter
import cloud.landator.infinity.recyclerview.SimpleCallbacks
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.PrefManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import java.io.IOException
import java.util.Locale
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.longToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Businesses of one category ("is-search" false, "selected-name") or the results of a search
 * ("is-search" true, "search-term"), nearest first when the user's location is known.
 */
class FacilitiesActivity : AppCompatActivity(), AdvertClicked {

    /**
     * Set in onCreate before any request is made; populate and onAdvertClicked both use it.
     */
    private lateinit var apiService: APIService
    /**
     * One loading dialog shared by every populate call: shown before the request and dismissed in
     * both the failure and the response callback.
     */
    private lateinit var dialog: AlertDialog
    private var prefManager: PrefManager? = null
    /**
     * Stays null unless the stored string passes the length check in onCreate. Requests then build
     * their header from null parts.
     */
    private var token: Token? = null
    private lateinit var simpleAdapter: SimpleAdapter

    /**
     * Row binding for SimpleAdapter. Each item is cast to Facility, so the adapter must only be
     * given Facility lists.
     */
    private val simpleCallbacks = object : SimpleCallbacks {
        override fun bindView(view: View, item: Any?, position: Int) {
            val facility = item as Facility
            view.findViewById<TextView>(R.id.facility_name).text = "Name: ${facility.name}"
            view.findViewById<TextView>(R.id.facility_services).text = "Services: ${facility.services}"
            view.findViewById<TextView>(R.id.facility_contact).text = "Contacts: ${facility.contact}"
            view.findViewById<TextView>(R.id.facility_location).text = "Location: ${facility.location}"
            // The distance is shown only when the server sent one, with two decimals in the device
            // locale, so 3.14159 becomes "Distance: 3.14 KM". Otherwise the text is set to empty,
            // which also clears a value left from a recycled row.
            view.findViewById<TextView>(R.id.facility_distance).text = facility.distance?.let {
                "Distance: ${String.format(Locale.getDefault(), "%.2f", it)} KM"
            } ?: ""
        }

        override fun onViewClicked(view: View, item: Any?, position: Int) {
            plot(item as Facility)
        }

        // Long presses do nothing here, although SimpleAdapter still reports them as handled.
        override fun onViewLongClicked(view: View, item: Any?, position: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facilities)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        apiService = APIClient.getAPIService()
        dialog = Commons.getDialog(this, "Loading ...")
        prefManager = PrefManager(this)
        val saved = prefManager?.token
        // A saved value must be longer than 20 characters before it is parsed as Token JSON;
        // shorter values leave token null.
        if (saved!!.isNotEmpty() && saved.length > 20) {
            token = Gson().fromJson(saved, Token::class.java)
        }
        // The title follows the same extras that populate reads: the search term in search mode,
        // otherwise the selected category's name.
        supportActionBar?.title = if (intent.getBooleanExtra("is-search", false)) {
            intent.getStringExtra("search-term")
        } else {
            (intent.getSerializableExtra("selected-name") as FacilityName?)?.name
        }

        // Rows start empty until a populate reply calls changeItems.
        simpleAdapter = SimpleAdapter(R.layout.item_facility, simpleCallbacks)
        findViewById<RecyclerView>(R.id.facilities_list).apply {
            adapter = simpleAdapter
            layoutManager = LinearLayoutManager(this@FacilitiesActivity)
            itemAnimator = DefaultItemAnimator()
        }

        // With permission already held, the first load carries the newest last-known location,
        // which can still be null if no provider has a fix.
        if (locationGranted()) {
            populate(lastLocation())
        } else {
            // The list loads at once without a point; it loads again with one once allowed.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST
            )
            populate(null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this screen's request code with permission now granted reloads. A denial keeps the
        // list from the load made without a location.
        if (requestCode == LOCATION_REQUEST && locationGranted()) {
            populate(lastLocation())
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun locationGranted() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission")
    private fun lastLocation(): Location? {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Asks each enabled provider for its cached fix, drops providers that have none and keeps
        // the most recent by time. The result is null when no provider has a fix, and no new fix
        // is requested.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }

    private fun populate(location: Location?) {
        // The Authorization value "type token" that APIService expects.
        val auth = "${token?.type} ${token?.token}"
        // Search mode sends the term. Otherwise the selected-name extra must be a FacilityName,
        // whose type picks the category. Retrofit leaves null latitude and longitude out of the
        // query.
        val call = if (intent.getBooleanExtra("is-search", false)) {
            apiService.search(auth, intent.getStringExtra("search-term"), location?.latitude, location?.longitude)
        } else {
            val category = intent.getSerializableExtra("selected-name") as FacilityName
            apiService.getFacilities(auth, category.type, location?.latitude, location?.longitude)
        }
        // The suggestion service starts only with a real location. The location-free first load
        // never starts it, but a reload after permission is granted does.
        if (location != null) {
            // Looks for a business near the user to suggest in a notification.
            startService(
                Intent(this, GetSuggestion::class.java)
                    .putExtra("my-latitude", location.latitude)
                    .putExtra("my-longitude", location.longitude)
            )
        }
        dialog.show()
        call.enqueue(object : Callback<GetFacilities> {
            override fun onFailure(call: Call<GetFacilities>, t: Throwable) {
                dialog.dismiss()
                // An IOException means the request never completed, for example with no network;
                // any other throwable gets the generic message.
                val message = if (t is IOException) "Check your network connection and try again"
                else "Unable to fetch businesses"
                Snackbar.make(findViewById(R.id.facilities_parent), message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("DISMISS") {}.show()
            }

            override fun onResponse(c: Call<GetFacilities>, response: Response<GetFacilities>) {
                dialog.dismiss()
                // 401 is checked before the body is read, so an expired session never changes the
                // list.
                if (response.code() == 401) {
                    sessionExpired()
                    return
                }
                val body = response.body()
                val data = body?.data
                // A missing or empty data list clears rows left from an earlier load before saying
                // nothing was found. This also covers non-401 error replies, whose body Retrofit
                // leaves null.
                if (data != null && data.isNotEmpty()) {
                    simpleAdapter.changeItems(data)
                } else {
                    simpleAdapter.changeItems(emptyList())
                    Snackbar.make(findViewById(R.id.facilities_parent), "No businesses found", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK") {}.show()
                }
                // The pager and its dots are only ever made visible, never hidden again. A later
                // reply without promos therefore leaves the earlier adverts showing.
                val promo = body?.promo
                if (promo != null && promo.isNotEmpty()) {
                    val pager = findViewById<ViewPager>(R.id.ad_view_pager)
                    pager.adapter = AdvertAdapter(this@FacilitiesActivity, promo)
                    findViewById<WormDotsIndicator>(R.id.ad_indicator).apply {
                        setViewPager(pager)
                        visibility = View.VISIBLE
                    }
                    pager.visibility = View.VISIBLE
                }
            }
        })
    }

    /** As on the home screen: the click is logged, and adverts other than promo_type 1 are plotted. */
    override fun onAdvertClicked(advert: Facility) {
        // The click is logged without waiting for the reply; plotting does not depend on it, and
        // failures are ignored. An advert must carry a promoUUID.
        apiService.logClick("${token?.type} ${token?.token}", advert.promoUUID!!)
            .enqueue(object : Callback<BasicResponse> {
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                }

                override fun onResponse(c: Call<BasicResponse>, res: Response<BasicResponse>) {
                    if (res.code() == 401) sessionExpired()
                }
            })
        // Adverts with promo_type 1 are only logged, not opened on the map.
        if (advert.promo_type != 1) {
            plot(advert)
        }
    }

    /**
     * The facility is passed as a serializable extra under the key MapsActivity and the suggestion
     * notification also use.
     */
    private fun plot(facility: Facility) {
        val intent = Intent(this, MapsActivity::class.java)
        intent.putExtra("facility-to-plot", facility)
        startActivity(intent)
    }

    /**
     * Deletes the stored token and starts LoginActivity with CLEAR_TOP, so activities above an
     * existing LoginActivity in the task are removed. It then closes this screen.
     */
    private fun sessionExpired() {
        prefManager?.deleteToken()
        longToast("Session expired")
        startActivity(intentFor<LoginActivity>().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to recognise this screen's location
         * request.
         */
        private const val LOCATION_REQUEST = 7
    }
}
