/*
 * Puts one business, passed in the intent, on a Google map as a marker and lets the user rate or
 * report it from the marker's info window. onCreate loads the stored token and the facility, then
 * asks for the map. onMapReady installs the info-window adapter and the click handler before
 * adding the marker. The rating and report fragments call back into onSubmitRating and
 * onSubmitReason. Both go through send, which wraps the request in a loading dialog and ends the
 * session on a 401 reply.
 */
package cloud.landator.infinity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cloud.landator.infinity.customviews.InfoWindowCustom
import cloud.landator.infinity.fragments.FragmentRateBusiness
import cloud.landator.infinity.fragments.FragmentReportBusiness
import cloud.landator.infinity.listeners.RateBusiness
import cloud.landator.infinity.listeners.ReportBusiness
import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.models.Facility
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.PrefManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.IOException
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.longToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the business in "facility-to-plot" on the map; its info window offers rating and reporting.
 */
class MapsActivity : AppCompatActivity(), OnMapReadyCallback, RateBusiness, ReportBusiness {

    private lateinit var apiService: APIService
    private var prefManager: PrefManager? = null
    private var token: Token? = null
    /**
     * Null when the intent has no facility-to-plot extra, in which case onMapReady adds no marker.
     */
    private var facility: Facility? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        apiService = APIClient.getAPIService()
        prefManager = PrefManager(this)
        val saved = prefManager?.token
        if (saved!!.isNotEmpty() && saved.length > 20) {
            token = Gson().fromJson(saved, Token::class.java)
        }
        facility = intent.getSerializableExtra("facility-to-plot") as Facility?
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.setInfoWindowAdapter(InfoWindowCustom(this))
        // A tap on the info window opens a list titled with this screen's facility: index 0 opens
        // the rating fragment and any other index opens the report fragment.
        googleMap.setOnInfoWindowClickListener {
            MaterialDialog(this).show {
                title(text = facility?.name)
                listItems(items = listOf("Rate", "Report")) { _, index, _ ->
                    if (index == 0) FragmentRateBusiness().show(supportFragmentManager, "rate")
                    else FragmentReportBusiness().show(supportFragmentManager, "report")
                }
            }
        }
        facility?.let {
            // The facility must have both latitude and longitude. The camera jumps without
            // animation to zoom 15, and the info window is opened at once so the rate or report
            // entry is visible.
            val position = LatLng(it.latitude!!, it.longitude!!)
            val marker = googleMap.addMarker(MarkerOptions().position(position).title(it.name))
            marker.tag = it
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
            marker.showInfoWindow()
        }
    }

    override fun onSubmitRating(rating: Float, description: String) {
        // Both submissions need the facility's uuid, which fills the request's path segment.
        send(apiService.rateBusiness(auth(), facility?.uuid!!, rating, description))
    }

    override fun onSubmitReason(reason: String) {
        send(apiService.reportBusiness(auth(), facility?.uuid!!, reason))
    }

    /**
     * Built on each call from the token loaded in onCreate; a null token prints its parts as null.
     */
    private fun auth() = "${token?.type} ${token?.token}"

    private fun send(call: Call<BasicResponse>) {
        // A new dialog is made for each send, so overlapping submissions each get their own.
        // Commons makes it impossible for the user to cancel.
        val dialog = Commons.getDialog(this, "Sending ...")
        dialog.show()
        call.enqueue(object : Callback<BasicResponse> {
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                dialog.dismiss()
                val message = if (t is IOException) "Check your network connection and try again"
                else "Unable to send request"
                Snackbar.make(findViewById(R.id.maps_parent), message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("DISMISS") {}.show()
            }

            override fun onResponse(c: Call<BasicResponse>, res: Response<BasicResponse>) {
                dialog.dismiss()
                // A 401 reply deletes the stored token and returns to login before the body is
                // looked at.
                if (res.code() == 401) {
                    prefManager?.deleteToken()
                    longToast("Session expired")
                    startActivity(intentFor<LoginActivity>().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                    return
                }
                // Only a successful reply has a body, and its message must be non-null. A non-401
                // error reply shows nothing.
                res.body()?.let {
                    Snackbar.make(findViewById(R.id.maps_parent), it.message!!, Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK") {}.show()
                }
            }
        })
    }
}
