/*
 * Shows the home screen's category list and rotating ad strip, and sends the user on to search,
 * browse, map, profile or login screens. onCreate reads the stored session token, sets up the
 * category list and search box, then calls populate when a network is present. populate fetches
 * categories and ads with that token, fills the list adapter and, if ads came back, binds the
 * pager and starts autoSlide. Tapping a category or submitting a search opens FacilitiesActivity
 * with an is-search flag, and tapping an ad logs the click and may open MapsActivity. A 401 reply
 * to the ad click or to populate deletes the token and returns to LoginActivity.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cloud.landator.infinity.ads.AdvertAdapter
import cloud.landator.infinity.listeners.AdvertClicked
import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.models.Facility
import cloud.landator.infinity.models.FacilityName
import cloud.landator.infinity.models.GetCategories
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.recyclerview.SimpleAdapter
import cloud.landator.infinity.recyclerview.SimpleCallbacks
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.Connectivity
import cloud.landator.infinity.utils.PrefManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectCategoryActivity : AppCompatActivity(), AdvertClicked {

    /**
     * Assigned in onCreate before populate runs; reading this lateinit field before that
     * assignment throws.
     */
    private lateinit var apiService: APIService
    /**
     * Shared loading dialog built in onCreate; populate and logOut show it, and their callbacks
     * dismiss it.
     */
    private lateinit var dialog: AlertDialog
    private var prefManager: PrefManager? = null
    /**
     * Stays null unless the stored token string is longer than 20 characters, in which case Gson
     * parses it; with a null token the interpolated auth header becomes the text "null null".
     */
    private var token: Token? = null
    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window exits.
     */
    private var doubleBackToExitPressedOnce = false

    private var adsAdapter: AdvertAdapter? = null
    /**
     * Kept so onDestroy can cancel the auto-slide timer; stays null when no ads were returned.
     */
    private var swipeTimer: Timer? = null

    /**
     * Queues the click log for the ad's promoUUID and, without waiting for the reply, opens the
     * map for every promo_type other than 1. A null promoUUID makes the !! throw before anything
     * is queued or opened.
     */
    override fun onAdvertClicked(advert: Facility) {
        apiService.logClick(
            "${token?.type} ${token?.token}",
            advert.promoUUID!!
        ).enqueue(object : Callback<BasicResponse> {
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {

            }

            override fun onResponse(c: Call<BasicResponse>, res: Response<BasicResponse>) {
                dialog.dismiss()

                // Only 401 is acted on: the token is removed and login is opened with CLEAR_TOP
                // before this screen finishes; any other status is ignored.
                when (res.code()) {
                    401 -> {
                        prefManager?.deleteToken()
                        startActivity(
                            intentFor<LoginActivity>().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        )
                        finish()
                    }
                }

            }

        })

        // The whole Facility is passed under the facility-to-plot extra.
        if (advert.promo_type != 1) {
            val intent = Intent(this, MapsActivity::class.java)
            intent.putExtra("facility-to-plot", advert)
            startActivity(intent)
        }
    }

    /**
     * Holds the current categories typed as Any so it can be handed to SimpleAdapter.changeItems;
     * populate clears and refills it on each non-empty fetch.
     */
    private val facilityNames = arrayListOf<Any>()
    private lateinit var simpleAdapter: SimpleAdapter
    /**
     * Binds rows and handles taps for the category list; both callbacks cast the item to
     * FacilityName, so only FacilityName items may be given to the adapter.
     */
    private val simpleCallbacks = object : SimpleCallbacks {
        override fun bindView(view: View, item: Any?, position: Int) {
            val category = item as FacilityName

            val facilityName = view.findViewById<TextView>(R.id.facility_name)
            facilityName.text = category.name

        }

        override fun onViewClicked(view: View, item: Any?, position: Int) {
            val category = item as FacilityName

            // A category tap opens FacilitiesActivity in browse mode, with is-search false and the
            // chosen FacilityName under selected-name; the search box opens the same screen with
            // is-search true.
            val intent = Intent(this@SelectCategoryActivity, FacilitiesActivity::class.java)
            intent.putExtra("is-search", false)
            intent.putExtra("selected-name", category)
            startActivity(intent)
        }

        override fun onViewLongClicked(it: View, item: Any?, position: Int) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_category)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        apiService = APIClient.getAPIService()

        dialog = Commons.getDialog(this, "Loading ...")

        prefManager = PrefManager(this)

        this.prefManager?.let {
            // A stored value of 20 characters or fewer leaves token null, so the profile menu
            // later asks for login.
            if (it.token?.length!! > 20) {
                token = Gson().fromJson(it.token, Token::class.java)
            }
        }

        // Created before populate is called so the response callback can call changeItems on it.
        simpleAdapter = SimpleAdapter(R.layout.item_categories, simpleCallbacks)

        findViewById<RecyclerView>(R.id.facility_names).apply {
            adapter = simpleAdapter
            layoutManager = LinearLayoutManager(this@SelectCategoryActivity)
            setHasFixedSize(true)
            itemAnimator = DefaultItemAnimator()
        }

        // Categories load only when a network is present; otherwise a dialog explains why and the
        // list stays empty, with nothing here retrying later.
        if (Connectivity.isConnectedToNetwork(this)) {
            populate()
        } else {
            MaterialDialog(this).show {
                title(text = "Network")
                message(text = "You don't have an active network connection.")
                this.positiveButton(
                    text = "OK",
                    click = {
                        dismiss()
                    }
                )
            }
        }

        findViewById<AppCompatTextView>(R.id.button_add_business).setOnClickListener {
            startActivity<AddBusinessActivity>()
        }

        findViewById<SearchView>(R.id.searchView).apply {
            queryHint = "Business name, Services, Contacts ..."
        }

        // Only a submitted query starts a search; onQueryTextChange accepts each edit without
        // filtering anything.
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                val intent = Intent(this@SelectCategoryActivity, FacilitiesActivity::class.java)
                intent.putExtra("is-search", true)
                intent.putExtra("search-term", query)
                startActivity(intent)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_options, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.options_profile -> {
                // Profile needs a parsed token; without one the stored value is deleted and login
                // replaces this screen.
                if (token != null) {
                    startActivity<ProfileActivity>()
                } else {
                    prefManager?.deleteToken()
                    toast("Login first")
                    startActivity<LoginActivity>()
                    finish()
                }
            }
            R.id.options_add_business -> {
                startActivity<AddBusinessActivity>()
            }
            R.id.options_logout -> {
                if (Connectivity.isConnectedToNetwork(this)) {
                    logOut()
                } else {
                    MaterialDialog(this).show {
                        title(text = "Network")
                        message(text = "You don't have an active network connection.")
                        this.positiveButton(
                            text = "OK",
                            click = {
                                dismiss()
                            }
                        )
                    }
                }
            }
        }

        // Each branch falls through to the superclass result, so the return value does not report
        // which item was handled here.
        return super.onOptionsItemSelected(item)
    }

    // Notifies the server, but clears the local session and returns to login right away
    private fun logOut() {
        dialog.show()
        // With a null token no request is sent, but the steps after this block still clear the
        // session and open login.
        token?.let {
            apiService.logout("${it.type} ${it.token}").enqueue(object : Callback<BasicResponse> {
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    dialog.dismiss()

                    when (t) {
                        is IOException -> {
                            Snackbar.make(
                                findViewById(R.id.select_facility_parent),
                                "Check your network connection and try again",
                                Snackbar.LENGTH_INDEFINITE
                            ).setAction("DISMISS") {

                            }.show()

                        }
                        else -> {
                            Snackbar.make(
                                findViewById(R.id.select_facility_parent),
                                "Unable to send logout request",
                                Snackbar.LENGTH_INDEFINITE
                            ).setAction("DISMISS") {

                            }.show()

                        }
                    }
                }

                override fun onResponse(
                    c: Call<BasicResponse>,
                    res: Response<BasicResponse>
                ) {
                    dialog.dismiss()
                    val response = res.body()

                    // A response without a body, as for an error status, counts as a failed logout.
                    when (response?.status) {
                        true -> {
                            prefManager?.deleteToken()
                        }

                        else -> {
                            Snackbar.make(
                                findViewById(R.id.select_facility_parent),
                                "Unable to log out",
                                Snackbar.LENGTH_INDEFINITE
                            ).setAction("OK") {

                            }.show()
                        }
                    }
                }

            })
        }

        // Runs straight after the call is queued, without waiting for the reply, so the session is
        // cleared and login shown even if the server request fails. The dialog closes with the
        // screen.
        dialog.dismiss()
        prefManager?.deleteToken()
        val intent = intentFor<LoginActivity>()
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Fetches categories and ads in one request with the current token; the dialog shown here is
     * dismissed by whichever callback runs.
     */
    private fun populate() {
        dialog.show()
        apiService.getFacilityNames("${token?.type} ${token?.token}")
            .enqueue(object : Callback<GetCategories> {
                override fun onFailure(call: Call<GetCategories>, t: Throwable) {
                    dialog.dismiss()
                    // An IOException means the request could not reach the server, so it gets the
                    // network message; any other throwable gets the generic fetch message.
                    when (t) {
                        is IOException -> {
                            Snackbar.make(
                                findViewById(R.id.select_facility_parent),
                                "Check your network connection and try again",
                                Snackbar.LENGTH_INDEFINITE
                            ).setAction("DISMISS") {

                            }.show()

                        }
                        else -> {
                            Snackbar.make(
                                findViewById(R.id.select_facility_parent),
                                "Unable to fetch categories",
                                Snackbar.LENGTH_INDEFINITE
                            ).setAction("DISMISS") {

                            }.show()

                        }
                    }
                }

                override fun onResponse(c: Call<GetCategories>, response: Response<GetCategories>) {
                    dialog.dismiss()

                    // A 401 ends this screen: token deleted, toast shown and login opened with
                    // CLEAR_TOP, and the return skips both list and ad setup.
                    when (response.code()) {
                        401 -> {
                            prefManager?.deleteToken()
                            longToast("Session expired")
                            val intent = intentFor<LoginActivity>()
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                            return
                        }
                    }

                    val body = response.body()

                    val categories = body?.categories
                    // A missing or empty category list leaves any rows already shown in place and
                    // raises an indefinite snackbar instead.
                    if (categories != null && categories.isNotEmpty()) {
                        facilityNames.clear()
                        facilityNames.addAll(categories)
                        simpleAdapter.changeItems(facilityNames)
                    } else {
                        Snackbar.make(
                            findViewById(R.id.select_facility_parent),
                            "No categories found",
                            Snackbar.LENGTH_INDEFINITE
                        ).setAction("OK") {

                        }.show()
                    }

                    val promo = body?.promo
                    // Ads are set up only for a non-empty promo list; otherwise the pager and
                    // indicator keep the visibility set in the layout.
                    if (promo != null && promo.isNotEmpty()) {
                        adsAdapter = AdvertAdapter(this@SelectCategoryActivity, promo)
                        findViewById<ViewPager>(R.id.ad_view_pager).apply {
                            adapter = adsAdapter
                        }
                        findViewById<WormDotsIndicator>(R.id.ad_indicator).apply {
                            setViewPager(this@SelectCategoryActivity.findViewById<ViewPager>(R.id.ad_view_pager))
                        }
                        // Both views are made visible only after the adapter and indicator are
                        // bound, so they never show without pages.
                        findViewById<ViewPager>(R.id.ad_view_pager).visibility = View.VISIBLE
                        findViewById<WormDotsIndicator>(R.id.ad_indicator).visibility =
                            View.VISIBLE
                        autoSlide()
                    }
                }

            })
    }

    // Advances the ad pager every 3 seconds, wrapping back to the first page
    private fun autoSlide() {
        // Captured by both the Runnable and the page listener below, so timer ticks and manual
        // swipes share one counter.
        var currentPage = 0
        // Handler() binds to the looper of the calling thread; populate's Retrofit callback calls
        // this on the main thread, where the pager may be changed.
        val handler = Handler()
        val update = Runnable {
            // Example with 3 ads: the 3 s tick sets page 0, already showing; the 6 s and 9 s ticks
            // show pages 1 and 2; at 12 s the counter equals the count 3, resets to 0, and the
            // first ad returns. The !! needs adsAdapter, set by populate before this is called.
            if (currentPage == adsAdapter?.count!!) {
                currentPage = 0
            }
            // The post-increment moves the counter past the page just requested, which matches the
            // p0 + 1 set by onPageSelected.
            findViewById<ViewPager>(R.id.ad_view_pager).setCurrentItem(currentPage++, true)
        }

        val swipeTimer = Timer()
        this.swipeTimer = swipeTimer
        // Timer fires on its own background thread, so it only posts to the main-thread handler
        // that touches the pager. The first tick comes after 3000 ms, then one every 3000 ms, until
        // onDestroy cancels it.
        swipeTimer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 3000, 3000)

        findViewById<ViewPager>(R.id.ad_view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            // Keeps the auto-slide counter on the page after whatever page the pager reports as
            // selected, including manual swipes.
            override fun onPageSelected(p0: Int) {
                currentPage = p0 + 1
            }

        })
    }

    override fun onDestroy() {
        // Stops further ticks so the timer thread stops posting page changes once the screen is
        // gone; with no ads the field is null and ?. skips the call.
        swipeTimer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // On the second press within 2000 ms, finishAffinity closes this screen and the activities
        // below it in the task that share its affinity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            finishAffinity()
            return
        }

        this.doubleBackToExitPressedOnce = true
        toast("Please click BACK again to exit")
        // Resets the flag after 2000 ms, so presses further apart each just show the toast again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}
