/*
 * Collects a business's name, category, employee count, contact and services, checks them, and
 * hands a filled Business to the host activity. onCreate reads a stored token that authorises the
 * category request, and onAttach requires the host to implement CreateBusiness. onViewCreated
 * starts loading categories into the spinner and wires each field so that typing clears its error.
 * The next button copies valid input into businessData, passes it to the listener, navigates to
 * the location step and advances the activity's Stepper. Invalid input instead marks each failing
 * text field.
 */
package cloud.landator.infinity.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import cloud.landator.infinity.R
import cloud.landator.infinity.listeners.CreateBusiness
import cloud.landator.infinity.models.Business
import cloud.landator.infinity.models.FacilityName
import cloud.landator.infinity.models.GetCategories
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.PrefManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.jaredrummler.materialspinner.MaterialSpinner
import com.tayfuncesur.stepper.Stepper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FragmentBusinessDetails : Fragment() {

    private var prefManager: PrefManager? = null
    private lateinit var apiService: APIService
    /**
     * Holds the categories from the last non-empty reply, in the same order as the spinner's
     * items, so a spinner index maps straight to an entry.
     */
    private val types = ArrayList<FacilityName>()
    /**
     * Stays null unless onCreate parses a stored token string.
     */
    private var token: Token? = null
    private var listener: CreateBusiness? = null
    /**
     * One Business instance is reused for every submit, and a later submit overwrites its fields
     * and passes the same object again.
     */
    private val businessData = Business()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = APIClient.getAPIService()
        prefManager = PrefManager(context!!)
        val rawToken = prefManager?.getToken()
        // The stored string is parsed as JSON only when it is longer than 20 characters, and
        // shorter strings leave token null.
        if (rawToken?.isNotEmpty()!! && rawToken.length > 20) {
            token = Gson().fromJson(rawToken, Token::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_business_details, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_button)
        toolbar.setNavigationOnClickListener {
            // The back arrow behaves like the system back button.
            activity!!.onBackPressed()
        }

        // The category request is asynchronous, so types stays empty until it returns. The next
        // button reads types by the spinner's selected index and submits nothing while it is empty.
        populate()
        setListeners()
    }

    @SuppressLint("SetTextI18n")
    private fun setListeners() {
        val numberOfEmployees =
            view!!.findViewById<TextInputEditText>(R.id.number_of_employees_input)
        numberOfEmployees.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val childParent =
                    view!!.findViewById<TextInputLayout>(R.id.number_of_employees_parent)
                // Clearing the error on every edit hides a message set by a failed submit as soon
                // as the user changes the field.
                childParent.isErrorEnabled = false
                if (s.toString().isNotEmpty()) {
                    val value = s.toString().toIntOrNull()
                    // Any text parsing to zero, such as "0" or "00", becomes "1". setText fires
                    // this watcher again, but "1" is not zero, so the loop ends after one pass.
                    // Text that is not an integer is left alone and caught on submit.
                    if (value == 0) {
                        view!!.findViewById<TextInputEditText>(R.id.number_of_employees_input)
                            .setText("1", TextView.BufferType.EDITABLE)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        val name = view!!.findViewById<TextInputEditText>(R.id.name_input)
        // The name, contact and services watchers each only clear their own field's error on any
        // edit.
        name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val childParent = view!!.findViewById<TextInputLayout>(R.id.name_parent)
                childParent.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        val phone = view!!.findViewById<TextInputEditText>(R.id.contact_input)
        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val childParent = view!!.findViewById<TextInputLayout>(R.id.contact_parent)
                childParent.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        val services = view!!.findViewById<TextInputEditText>(R.id.services_input)
        services.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val childParent = view!!.findViewById<TextInputLayout>(R.id.services_parent)
                childParent.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // The form is submitted only when a category is picked and all four fields pass. Only then
        // are the values copied into businessData and the flow moves on.
        view!!.findViewById<AppCompatButton>(R.id.next).setOnClickListener {
            val bussName = view!!.findViewById<TextInputEditText>(R.id.name_input).text.toString()
            // getOrNull turns an index with no matching entry in types into null instead of
            // throwing.
            val bussType = types.getOrNull(view!!.findViewById<MaterialSpinner>(R.id.type_button).selectedIndex)
            val employees =
                view!!.findViewById<TextInputEditText>(R.id.number_of_employees_input).text.toString()
            // An empty employee field, or one past the integer range, counts as 0, which fails the
            // greater-than-zero check below.
            val employeesNo = employees.toIntOrNull() ?: 0
            val contact = view!!.findViewById<TextInputEditText>(R.id.contact_input).text.toString()
            val bussServices = view!!.findViewById<TextInputEditText>(R.id.services_input).text.toString()
            if (bussType != null && bussName.isNotEmpty() && employeesNo > 0 && bussServices.isNotEmpty() && contact.isNotEmpty()) {
                businessData.name = bussName
                // Only the category's type value is stored, not the whole FacilityName.
                businessData.type = bussType.type
                businessData.number_of_employees = employeesNo
                businessData.contact = contact
                businessData.services = bussServices

                // The listener is told before navigating away, and it is null only if onAttach has
                // not run.
                listener?.onSubmitDetails(businessData)
                view?.findNavController()
                    ?.navigate(R.id.fragmentDetailsToLocation)

                // The Stepper is looked up in the activity's layout rather than this fragment's,
                // and if it is absent nothing advances.
                activity?.let { activity ->
                    val stepper = activity.findViewById<Stepper>(R.id.Stepper)
                    stepper?.forward()
                }


            } else {
                // Each failing text field gets its own message, so several errors can show at
                // once, but a missing category sets no message.
                if (bussName.isEmpty()) {
                    view!!.findViewById<TextInputLayout>(R.id.name_parent).isErrorEnabled = true
                    view!!.findViewById<TextInputLayout>(R.id.name_parent)
                        .error = "Please specify business name"
                }
                if (bussServices.isEmpty()) {
                    view!!.findViewById<TextInputLayout>(R.id.services_parent).isErrorEnabled = true
                    view!!.findViewById<TextInputLayout>(R.id.services_parent)
                        .error = "Please specify services/goods sold"
                }
                if (contact.isEmpty()) {
                    view!!.findViewById<TextInputLayout>(R.id.contact_parent).isErrorEnabled = true
                    view!!.findViewById<TextInputLayout>(R.id.contact_parent)
                        .error = "Please specify business contacts"
                }
                // This also catches employee text that is not numeric or is out of range, since it
                // became 0 above.
                if (employeesNo < 1) {
                    view!!.findViewById<TextInputLayout>(R.id.number_of_employees_parent).isErrorEnabled =
                        true
                    view!!.findViewById<TextInputLayout>(R.id.number_of_employees_parent)
                        .error = "Please specify more than zero"
                }
            }
        }


    }

    private fun populate() {
        // The authorisation string is the token's type, a space, then the token value.
        apiService.getFacilityNames("${token?.type} ${token?.token}")
            .enqueue(object : Callback<GetCategories> {
                override fun onResponse(
                    call: Call<GetCategories>,
                    response: Response<GetCategories>
                ) {
                    // Retrofit gives no body for a non-2xx reply, so that lands in the empty
                    // branch and shows "No categories found" rather than the failure message.
                    val apiResult = response.body()
                    val list = apiResult?.categories
                    if (list != null && list.isNotEmpty()) {
                        // The view is gone when the user left before the reply came.
                        view?.findViewById<MaterialSpinner>(R.id.type_button)
                            ?.setItems(list)
                        // types is replaced right after the spinner gets the same list, keeping
                        // indices aligned, and it is updated even when the view is gone.
                        types.clear()
                        types.addAll(list)
                    } else {
                        // context is null once the fragment is detached, and then no toast is
                        // shown.
                        context?.let { ctx ->
                            Toast.makeText(
                                ctx,
                                "No categories found",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                }

                // This covers network errors and replies that cannot be parsed, not HTTP error
                // codes.
                override fun onFailure(call: Call<GetCategories>, t: Throwable) {
                    context?.let { ctx ->
                        Toast.makeText(ctx, "Unable to fetch categories", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CreateBusiness, or this cast throws ClassCastException
        // on attach.
        listener = context as CreateBusiness
    }

}
