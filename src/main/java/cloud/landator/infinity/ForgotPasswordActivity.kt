/*
 * Collects a phone number through a country-code picker, checks it, and asks the server to start a
 * password reset for that number. onCreate links the picker to the phone field, builds the shared
 * progress dialog and sets the click handlers. submitData either marks the field as invalid or
 * hands the full number to sendData. sendData checks connectivity, shows the dialog, calls
 * forgotPassword with the number and the method field, and reports the outcome in a Snackbar or
 * Toast. When the status is true, the returned user is saved and ChangePasswordActivity opens one
 * second later.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.Connectivity
import cloud.landator.infinity.utils.PrefManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_forgot_password.*

import org.jetbrains.anko.startActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.IOException

class ForgotPasswordActivity : AppCompatActivity() {

    private var apiService: APIService? = null
    /**
     * Sent unchanged with every forgotPassword request; nothing in this class changes it from 1.
     */
    private var method = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        apiService = APIClient.getAPIService()
        // Must be assigned here before any click reaches sendData, because dialog is lateinit and
        // sendData shows it.
        dialog = Commons.getDialog(this, "Processing")
        next_button.setOnClickListener { submitData() }
        // Registering phone_input lets ccp.isValidFullNumber and ccp.fullNumber combine the typed
        // digits with the picked country code.
        ccp.registerCarrierNumberEditText(phone_input)

        phone_input.addTextChangedListener(object : TextWatcher {
            // Any edit restores the grey border and hides the error set by submitData, so the
            // error shows only until the number changes.
            override fun afterTextChanged(p0: Editable?) {
                //resetStatus
                phone_parent.background = ContextCompat.getDrawable(
                    this@ForgotPasswordActivity, R.drawable.bordered_text_grey
                )
                phone_error.visibility = View.GONE
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        go_to_login.setOnClickListener {
            startActivity<LoginActivity>()
            // finish removes this screen from the back stack, so Back does not return here.
            finish()
        }

        go_to_change.setOnClickListener {
            startActivity<ChangePasswordActivity>()
            finish()
        }

    }

    private fun submitData() {
        // Invalid numbers never reach sendData, so no request is made for them.
        if (ccp.isValidFullNumber) {
            sendData(ccp.fullNumber)
        } else {
            phone_parent.background = ContextCompat.getDrawable(this, R.drawable.bordered_text_red)
            phone_error.visibility = View.VISIBLE
            phone_error.text = getString(R.string.phone_error)
        }
    }

    /**
     * Reading it before onCreate assigns it throws an exception.
     */
    private lateinit var dialog: AlertDialog

    private fun sendData(address: String) {
        if (Connectivity.isConnectedToNetwork(this)) {
            dialog.show()
            apiService?.forgotPassword(address, method)!!
                .enqueue(object : Callback<BasicResponse> {
                    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                        dialog.dismiss()
                        // IOException covers network-level failures such as timeouts; every other
                        // failure gets the generic message.
                        when (t) {
                            is IOException -> {
                                Snackbar.make(
                                    forgot_password_parent,
                                    "Check your network connection and try again",
                                    Snackbar.LENGTH_INDEFINITE
                                )
                                    .setAction("DISMISS") {}.show()
                            }
                            else -> {
                                Snackbar.make(
                                    forgot_password_parent,
                                    "Unable to process request",
                                    Snackbar.LENGTH_INDEFINITE
                                )
                                    .setAction("DISMISS") {}.show()
                            }
                        }
                    }

                    override fun onResponse(
                        call: Call<BasicResponse>,
                        res: Response<BasicResponse>
                    ) {
                        dialog.dismiss()
                        // The Toast does not stop processing; an error response normally has a
                        // null body, so the let block below then does nothing.
                        if (res.code() == 404) {
                            Toast.makeText(
                                this@ForgotPasswordActivity,
                                "Not found",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // Any parsed body shows its message, whether or not status is true;
                        // message and status are asserted non-null.
                        res.body()?.let {
                            Snackbar.make(
                                forgot_password_parent,
                                it.message!!,
                                Snackbar.LENGTH_INDEFINITE
                            )
                                .setAction("OK") {}
                                .show()
                            if (it.status!!) {
                                // The one-second delay leaves the Snackbar on screen before the
                                // user is saved and the next screen opens; this activity is not
                                // finished here.
                                Handler().postDelayed({
                                    PrefManager(this@ForgotPasswordActivity)
                                        .saveUser(it.user!!)
                                    startActivity<ChangePasswordActivity>()
                                }, 1000)
                            }
                        }
                    }

                })
        } else {
            // With no network, only this dialog appears and no request is sent.
            MaterialDialog(this).show {
                title(text = "Network")
                message(text = "You don't have an active network connection.")
                positiveButton(
                    text = "OK"
                ) { it.dismiss() }

            }
        }

    }
}
