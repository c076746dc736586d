/*
 * Collects a new business record in three steps through the CreateBusiness callbacks, merges each
 * step into one shared Business, and posts it to the API when the last step arrives.
 * onSubmitDetails and onSubmitLocation only copy fields, while onSubmitExtras also sends the
 * request, so the first two must run before it or their fields go out unset. The request uses the
 * saved token from onCreate and reports the result in an indefinite Snackbar.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.os.Bundle
import android.text.SpannableStringBuilder

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.NavHostFragment

import cloud.landator.infinity.listeners.CreateBusiness
import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.models.Business
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.PrefManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddBusinessActivity : AppCompatActivity(), CreateBusiness {

    private lateinit var dialog:AlertDialog
    private lateinit var apiService: APIService
    private var prefManager: PrefManager? = null
    private var token:Token? = null

    /**
     * Single accumulator for all three steps. Each callback overwrites only its own fields, so
     * repeating a step replaces earlier values.
     */
    private val myBusiness = Business()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_business)

        prefManager = PrefManager(this)
        apiService = APIClient.getAPIService()
        // The dialog is built once here and is shown and dismissed around each submit.
        dialog = Commons.getDialog(this, "Processing ...")

        //Get Token
        val myToken = prefManager?.token
        // A token is parsed only if the stored string is longer than 20 characters. Otherwise
        // token stays null.
        if (myToken?.isNotEmpty()!! && myToken.length>20)
            token = Gson().fromJson(myToken, Token::class.java)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is handed to the NavHostFragment's controller.
        val navController = NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)
        return navController.navigateUp()
    }


    /*INTERFACE CONTRACTING*/

    override fun onSubmitDetails(someData: Business) {
        // Copies only the details fields. Location and extras fields stay as they were.
        myBusiness.name = someData.name
        myBusiness.type = someData.type
        myBusiness.number_of_employees = someData.number_of_employees
        myBusiness.contact = someData.contact
        myBusiness.services = someData.services
    }

    override fun onSubmitLocation(moreData: Business) {
        myBusiness.town = moreData.town
        myBusiness.latitude = moreData.latitude
        myBusiness.longitude = moreData.longitude
        myBusiness.county = moreData.county
        myBusiness.location = moreData.location
    }

    override fun onSubmitExtras(finalData: Business) {
        val stringOfPayments = SpannableStringBuilder()

        // Each payment mode is followed by a comma, so ["Cash","Card"] becomes "Cash,Card," with a
        // trailing comma, and an empty list gives "".
        finalData.modes_of_payment.forEach {
            stringOfPayments.append("$it,")
        }

        myBusiness.payment_methods = stringOfPayments.toString()
        myBusiness.opening_hours_weekday = finalData.opening_hours_weekday
        myBusiness.opening_hours_saturday = finalData.opening_hours_saturday
        myBusiness.opening_hours_sunday = finalData.opening_hours_sunday
        myBusiness.closing_hours_weekday = finalData.closing_hours_weekday
        myBusiness.closing_hours_saturday = finalData.closing_hours_saturday
        myBusiness.closing_hours_sunday = finalData.closing_hours_sunday

        // The dialog stays up until either onResponse or onFailure dismisses it.
        dialog.show( )
        //send the data
        apiService.newBusiness("${token?.type} ${token?.token}",myBusiness)
            .enqueue(object : Callback<BasicResponse> {
                override fun onResponse(
                    c: Call<BasicResponse>,
                    response: Response<BasicResponse>
                ) {
                    dialog.dismiss()
                    // A null body means nothing is shown beyond dismissing the dialog.
                    val responseData = response.body()
                    if (responseData != null) {
                        // Success offers CLOSE, which finishes the activity. Failure offers OK,
                        // which only dismisses the Snackbar so the user can change data and submit
                        // again.
                        if (responseData.status!!)
                            Snackbar.make(findViewById<ConstraintLayout>(R.id.add_business_parent), responseData.message!!, Snackbar.LENGTH_INDEFINITE)
                                .setAction("CLOSE") {
                                    finish()
                                }.show()
                        else
                            Snackbar.make(findViewById<ConstraintLayout>(R.id.add_business_parent), responseData.message!!, Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK") {
                                }.show()
                    }
                }

                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    dialog.dismiss()
                    // An IOException gets a network message. Any other error gets a generic one,
                    // and the user stays on the screen either way.
                    when (t) {
                        is IOException -> Snackbar.make(findViewById<ConstraintLayout>(R.id.add_business_parent), "Check your network connection and try again", Snackbar.LENGTH_INDEFINITE)
                            .setAction("DISMISS") {
                            }.show()
                        else -> {
                            Snackbar.make(findViewById<ConstraintLayout>(R.id.add_business_parent), "Unable to send data", Snackbar.LENGTH_INDEFINITE)
                                .setAction("DISMISS") {
                                }.show()
                        }
                    }
                }
            })


    }

}
