/*
 * Collects weekday, Saturday and Sunday opening and closing times plus the accepted payment
 * methods for a new Business, then hands the filled object to the hosting activity. onAttach binds
 * the host as the CreateBusiness callback, and onViewCreated pre-selects cash, builds the payment
 * heading and wires every control through setListeners. Time buttons call pickTime with a position
 * code 1 to 6, which writes an HH:mm string into businessData and relabels the button. The day
 * toggles store "CLOSED" or clear the hours. Submit checks that all six hour fields and
 * selectedPayments are filled before calling onSubmitExtras.
 */
package cloud.landator.infinity.fragments

import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import cloud.landator.infinity.R
import cloud.landator.infinity.listeners.CreateBusiness
import cloud.landator.infinity.models.Business
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * [Fragment] subclass to render the page for additional details on the new business.
 *
 * @see Business
 */
class FragmentExtras : Fragment() {
    /**
     * Shows the bold heading and the instruction line built in onViewCreated; null until the view
     * exists.
     */
    private var paymentMethodLabel: AppCompatTextView? = null

    /**
     * Payment names in the order they were ticked; each card's checked state is kept in step with
     * membership here, so a name is added only when its card becomes checked and removed only when
     * it is unchecked.
     */
    private val selectedPayments = mutableListOf<String>()
    /**
     * Single Business filled across the whole page; hour fields stay null until a time is picked
     * or the day is marked closed, and this same instance is passed to the listener on submit.
     */
    private val businessData = Business()

    /**
     * Host callback assigned in onAttach; submit calls it only when it is non-null.
     */
    private var listener: CreateBusiness? = null
    private var apiService: APIService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = APIClient.getAPIService()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_extras, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_button)
        toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }

        // Cash starts checked, and the list gets "Cash" at the same moment, so card state and
        // selectedPayments agree before any click.
        requireView().findViewById<MaterialCardView>(R.id.cash_parent).isChecked = true
        selectedPayments.add("Cash")

        paymentMethodLabel = view.findViewById(R.id.payment_method_label)

        val paymentInfo = SpannableStringBuilder()
        val styledText = StyleSpan(Typeface.BOLD)
        // The builder is still empty here, so boldStart is 0 and the span covers the 24 characters
        // of the heading only.
        val boldStart = paymentInfo.length

        paymentInfo.append("Payment Methods Accepted")
        // INCLUSIVE_EXCLUSIVE leaves the span's end fixed when text is appended after it, so the
        // newline and "Select all that apply:" added next stay in normal weight.
        paymentInfo.setSpan(styledText, boldStart, paymentInfo.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        paymentInfo
            .append("\n")
            .append("Select all that apply:")

        paymentMethodLabel?.text = paymentInfo

        setListeners()
    }

    /**
     * Uses requireView for every lookup, so it must run only after the view exists, which is why
     * onViewCreated calls it last.
     */
    private fun setListeners() {
        // Closed days pass this check because "CLOSED" is a non-empty string; only days left open
        // without a picked time block submission.
        requireView().findViewById<AppCompatButton>(R.id.submit).setOnClickListener {
            // At least one mode of payment is required too.
            if (
                businessData.opening_hours_weekday.isNullOrEmpty() or
                businessData.closing_hours_weekday.isNullOrEmpty() or
                businessData.opening_hours_saturday.isNullOrEmpty() or
                businessData.closing_hours_saturday.isNullOrEmpty() or
                businessData.opening_hours_sunday.isNullOrEmpty() or
                businessData.closing_hours_sunday.isNullOrEmpty() or
                selectedPayments.isEmpty()
            ) {
                // An empty payment list always gets the combined message, even when every hour is
                // set; otherwise the block was entered only because some hour is still null or
                // empty.
                if (selectedPayments.isEmpty()) {
                    context?.let {
                        Toast.makeText(it, "Select at least one payment method \n Set all working hours", Toast.LENGTH_LONG).show()
                    }
                } else
                    context?.let {
                        Toast.makeText(it, "Set all working hours", Toast.LENGTH_LONG).show()
                    }

                return@setOnClickListener
            }

            // Payments are attached only after validation, so the listener never receives a
            // Business with an empty modes_of_payment from this path.
            businessData.modes_of_payment = selectedPayments

            listener?.onSubmitExtras(businessData)
        }

        // Position codes pair each button with a field in pickTime: 1 and 2 are weekday open and
        // close, 3 and 4 Saturday, 5 and 6 Sunday; changing one side means changing the other.
        requireView().findViewById<MaterialButton>(R.id.opening_weekday).setOnClickListener {
            pickTime(1)
        }

        requireView().findViewById<MaterialButton>(R.id.closing_weekday).setOnClickListener {
            pickTime(2)
        }

        requireView().findViewById<MaterialButton>(R.id.opening_saturday).setOnClickListener {
            pickTime(3)
        }

        requireView().findViewById<MaterialButton>(R.id.closing_saturday).setOnClickListener {
            pickTime(4)
        }

        requireView().findViewById<MaterialButton>(R.id.opening_sunday).setOnClickListener {
            pickTime(5)
        }

        requireView().findViewById<MaterialButton>(R.id.closing_sunday).setOnClickListener {
            pickTime(6)
        }

        // Each payment card flips its own checked state and adds or removes its name, so repeated
        // taps alternate the name in and out of selectedPayments.
        requireView().findViewById<MaterialCardView>(R.id.cash_parent).setOnClickListener {
            if (requireView().findViewById<MaterialCardView>(R.id.cash_parent).isChecked) {
                requireView().findViewById<MaterialCardView>(R.id.cash_parent).isChecked = false

                selectedPayments.remove("Cash")
            } else {
                requireView().findViewById<MaterialCardView>(R.id.cash_parent).isChecked = true

                selectedPayments.add("Cash")
            }
        }

        // The mobile money card is stored under the name "M-Pesa".
        requireView().findViewById<MaterialCardView>(R.id.mobile_money_parent).setOnClickListener {
            if (requireView().findViewById<MaterialCardView>(R.id.mobile_money_parent).isChecked) {
                requireView().findViewById<MaterialCardView>(R.id.mobile_money_parent).isChecked = false

                selectedPayments.remove("M-Pesa")
            } else {
                requireView().findViewById<MaterialCardView>(R.id.mobile_money_parent).isChecked = true

                selectedPayments.add("M-Pesa")
            }
        }

        requireView().findViewById<MaterialCardView>(R.id.card_parent).setOnClickListener {
            if (requireView().findViewById<MaterialCardView>(R.id.card_parent).isChecked) {
                requireView().findViewById<MaterialCardView>(R.id.card_parent).isChecked = false

                selectedPayments.remove("Credit/Debit Cards")
            } else {
                requireView().findViewById<MaterialCardView>(R.id.card_parent).isChecked = true

                selectedPayments.add("Credit/Debit Cards")
            }
        }

        requireView().findViewById<MaterialCardView>(R.id.paypal_parent).setOnClickListener {
            if (requireView().findViewById<MaterialCardView>(R.id.paypal_parent).isChecked) {
                requireView().findViewById<MaterialCardView>(R.id.paypal_parent).isChecked = false

                selectedPayments.remove("Paypal")
            } else {
                requireView().findViewById<MaterialCardView>(R.id.paypal_parent).isChecked = true

                selectedPayments.add("Paypal")
            }
        }

        // Checked means Saturday is closed: both fields become "CLOSED", so the submit check
        // passes, and the time buttons are hidden.
        requireView().findViewById<MaterialCheckBox>(R.id.saturday_toggle).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                businessData.opening_hours_saturday = "CLOSED"
                businessData.closing_hours_saturday = "CLOSED"

                requireView().findViewById<LinearLayout>(R.id.saturday_parent).visibility = View.GONE
            } else {
                // Unchecking discards any earlier Saturday times rather than restoring them, so
                // the user must pick both again before submit succeeds.
                businessData.opening_hours_saturday = null
                businessData.closing_hours_saturday = null

                requireView().findViewById<LinearLayout>(R.id.saturday_parent).visibility = View.VISIBLE

                // Button labels go back to the plain day name, since the times they showed were
                // just cleared.
                requireView().findViewById<MaterialButton>(R.id.opening_saturday).text = getString(R.string.saturday)
                requireView().findViewById<MaterialButton>(R.id.closing_saturday).text = getString(R.string.saturday)
            }
        }

        // Same behaviour as the Saturday toggle, applied to the Sunday fields and buttons.
        requireView().findViewById<MaterialCheckBox>(R.id.sunday_toggle).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                businessData.opening_hours_sunday = "CLOSED"
                businessData.closing_hours_sunday = "CLOSED"

                requireView().findViewById<LinearLayout>(R.id.sunday_parent).visibility = View.GONE
            } else {
                businessData.opening_hours_sunday = null
                businessData.closing_hours_sunday = null

                requireView().findViewById<LinearLayout>(R.id.sunday_parent).visibility = View.VISIBLE

                requireView().findViewById<MaterialButton>(R.id.opening_sunday).text = getString(R.string.sunday)
                requireView().findViewById<MaterialButton>(R.id.closing_sunday).text = getString(R.string.sunday)
            }
        }
    }

    /**
     * Opens a time picker and, only when a time is confirmed, stores it as HH:mm in the field
     * chosen by position; a position outside 1 to 6 formats the time but stores nothing.
     */
    private fun pickTime(position: Int) {
        val cal = Calendar.getInstance()

        // Fields set here are read back through cal.time, so only the hour and minute come from
        // the dialog; the date stays today's.
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)

            cal.timeZone = TimeZone.getDefault()

            val format = SimpleDateFormat("HH:mm", Locale.getDefault())

            // Example: picking 9:05 gives "09:05", and with position 1 the weekday opening button
            // then reads "Weekdays - 09:05".
            val finalTime = format.format(cal.time) // 24hr format, for the submission.

            when (position) {
                1 -> {
                    businessData.opening_hours_weekday = finalTime

                    requireView().findViewById<MaterialButton>(R.id.opening_weekday).text = "Weekdays - $finalTime"
                }
                2 -> {
                    businessData.closing_hours_weekday = finalTime

                    requireView().findViewById<MaterialButton>(R.id.closing_weekday).text = "Weekdays - $finalTime"
                }
                3 -> {
                    businessData.opening_hours_saturday = finalTime

                    requireView().findViewById<MaterialButton>(R.id.opening_saturday).text = "Saturday - $finalTime"
                }
                4 -> {
                    businessData.closing_hours_saturday = finalTime

                    requireView().findViewById<MaterialButton>(R.id.closing_saturday).text = "Saturday - $finalTime"
                }
                5 -> {
                    businessData.opening_hours_sunday = finalTime

                    requireView().findViewById<MaterialButton>(R.id.opening_sunday).text = "Sunday - $finalTime"
                }
                6 -> {
                    businessData.closing_hours_sunday = finalTime

                    requireView().findViewById<MaterialButton>(R.id.closing_sunday).text = "Sunday - $finalTime"
                }
            }
        }

        // The last argument selects the 24-hour dial; the initial hour and minute are the current
        // time, because cal has not been changed when the dialog is built.
        TimePickerDialog(
            context,
            timeSetListener,
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            true
        ).show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CreateBusiness; any other context makes this cast throw
        // when the fragment attaches.
        listener = context as CreateBusiness
    }
}
