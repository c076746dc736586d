/*
 * Lists the signed-in user's businesses, labelling each row with its name, location, services,
 * contacts and a color-coded approval status. onCreate reads the saved token from preferences and
 * attaches a SimpleAdapter that fills rows through simpleCallbacks. It fetches data only when a
 * network connection exists. getData sends the token to the API and appends the returned items to
 * fullList, which is then passed to the adapter. A progress dialog stays up while the request runs
 * and is dismissed on every outcome, and snackbars report errors or empty results.
 */
package cloud.landator.infinity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import cloud.landator.infinity.models.Business
import cloud.landator.infinity.models.MyFacilities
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
import kotlinx.android.synthetic.main.activity_my_business.*
import org.jetbrains.anko.startActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyBusinessActivity : AppCompatActivity() {

    private var prefManager: PrefManager? = null
    private lateinit var dialog: AlertDialog
    private lateinit var apiService: APIService
    private var token: Token? = null
    private lateinit var simpleAdapter: SimpleAdapter
    /**
     * Holds every business received so far. getData only appends to it and then gives the whole
     * list to the adapter; nothing in this activity clears it.
     */
    private val fullList: MutableList<Any> = mutableListOf()

    /**
     * Row callbacks for SimpleAdapter. Both click handlers have empty bodies, so bindView is the
     * only callback that does any work.
     */
    private val simpleCallbacks = object : SimpleCallbacks {
        override fun onViewLongClicked(view: View?, item: Any?, position: Int) {
        }

        override fun onViewClicked(view: View, item: Any?, position: Int) {
        }

        @SuppressLint("SetTextI18n")
        override fun bindView(view: View, item: Any?, position: Int) {
            // The cast allows null, and a null item returns early without setting any of the row's
            // text.
            val businessItem = item as Business? ?: return


            val nameView = view.findViewById<AppCompatTextView>(R.id.facility_name)
            val locationView = view.findViewById<AppCompatTextView>(R.id.facility_location)
            val servicesView = view.findViewById<AppCompatTextView>(R.id.facility_services)
            val contactsView = view.findViewById<AppCompatTextView>(R.id.facility_contact)
            val services = "Services: ${businessItem.services}"
            val name = "Name: ${businessItem.name}"
            val contacts = "Contacts: ${businessItem.contact}"
            val location = "Location: ${businessItem.location}"
            nameView.text = name
            servicesView.text = services
            contactsView.text = contacts
            locationView.text = location
            // This stays 0 for any approval code other than 0, 1 or 2. For example, approved = 3
            // shows "Unknown", and setTextColor receives 0.
            var colorText: Int = 0
            // Maps the approval code to a label and color: 0 gives blue "Pending Approval", 1
            // gives green "Approved" and 2 gives red "Rejected".
            val status = when(businessItem.approved){
                0 -> {
                    colorText = ContextCompat.getColor(this@MyBusinessActivity, R.color.blue);
                    "Pending Approval"
                }
                1 -> {
                    colorText =  ContextCompat.getColor(this@MyBusinessActivity, R.color.green);
                    "Approved"
                }
                2 -> {
                    colorText =  ContextCompat.getColor(this@MyBusinessActivity, R.color.red);
                    "Rejected"
                }
                else -> {
                    "Unknown"
                }
            }
            val approved = view.findViewById<AppCompatTextView>(R.id.facility_approval)
            approved.text = status
            approved.setTextColor(colorText)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_business)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        prefManager = PrefManager(this)
        apiService = APIClient.getAPIService()
        // The dialog is created once here and is shown each time getData runs.
        dialog = Commons.getDialog(this, "Fetching ...")
        // The stored token is a JSON-serialized Token
        val storeToken = prefManager?.getToken()
        // Only stored strings longer than 20 characters are parsed; anything shorter leaves token
        // null.
        if (storeToken?.isNotEmpty()!! && storeToken.length > 20) {
            token = Gson().fromJson(storeToken, Token::class.java)
        }
        // Each row is inflated from item_my_business and filled by simpleCallbacks.bindView.
        simpleAdapter = SimpleAdapter(R.layout.item_my_business, simpleCallbacks)
        val simpleListView = my_business_list
        simpleListView.adapter = simpleAdapter
        simpleListView.layoutManager = LinearLayoutManager(this)
        simpleListView.setHasFixedSize(true)
        simpleListView.itemAnimator = DefaultItemAnimator()

        // When offline, only the dialog is shown and getData is not called here, so the list stays
        // empty.
        if (!Connectivity.isConnectedToNetwork(this)) {
            MaterialDialog(this).show {
                title(text = "Network")
                message(text = "You don't have an active network connection.")
                positiveButton(text = "OK") {
                    it.dismiss()
                }
            }
        } else {
            getData()
        }

        add_new.setOnClickListener {
            startActivity<AddBusinessActivity>()
        }

    }

    private fun  getData() {
        dialog.show()
        // The credential string is the token type, a space, then the token value; for example,
        // type "Bearer" with token "abc" gives "Bearer abc". enqueue runs the call asynchronously,
        // and Retrofit delivers the callbacks on Android's main thread.
        apiService.getMyBusinesses("${token?.type} ${token?.token}").enqueue(object: Callback<MyFacilities> {

            // Called for transport or conversion errors. The indefinite snackbar stays until its
            // OK action is tapped.
            override fun onFailure(call: Call<MyFacilities>, t: Throwable) {
                dialog.dismiss()
                Snackbar.make(my_business_parent, "Unable to fetch facilities", Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK") {

                    }.show()

            }

            override fun onResponse(call: Call<MyFacilities>, response: Response<MyFacilities>) {
                dialog.dismiss()

                // Handling stops after this snackbar, so the "No facilities fetched" one that a null
                // body would bring does not replace it.
                if (response.code() == 500) {
                    Snackbar.make(my_business_parent, "Technical error occurred", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK") {

                        }.show()
                    return
                }

                // Retrofit returns a null body for non-2xx responses, so a code such as 404
                // reaches the "No facilities fetched" branch.
                val fetched = response.body()

                when {
                    fetched?.data != null -> {
                        when {
                            fetched.data!!.isNotEmpty() -> {
                                // Null entries are dropped before appending; for example, [a,
                                // null, b] adds two items to fullList.
                                fullList.addAll(fetched.data!!.filterNotNull())
                                simpleAdapter.changeItems(fullList)

                            }
                            else -> {
                                // The server returned a data list, but it had no entries.
                                Snackbar.make(my_business_parent, "No facilities found", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("OK") {

                                    }.show()
                            }
                        }
                    }
                    else -> {
                        // Reached when the body is null or its data field is null.
                        Snackbar.make(my_business_parent, "No facilities fetched", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK") {

                            }.show()
                    }
                }


            }

        })
    }

}
