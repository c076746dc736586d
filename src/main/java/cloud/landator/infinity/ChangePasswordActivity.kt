/*
 * Lets a user set a new password with a confirmation pin. It checks the three input fields on the
 * device and then sends them, along with the stored user UUID, through the API service. A progress
 * dialog is shown while the request runs, and the result appears in snackbars. After a successful
 * change the screen moves to login. onCreate prepares the API service and dialog, and onResume
 * loads the UUID before the user can tap continue.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import cloud.landator.infinity.models.BasicResponse
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.PrefManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_change_password.*
import org.jetbrains.anko.startActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class ChangePasswordActivity : AppCompatActivity() {

    private var apiService: APIService? = null
    var dialog: AlertDialog? = null
    /**
     * Starts empty and is replaced in onResume. submitData asserts it with !!, so the continue
     * click throws if the stored user reads back as null.
     */
    private var userUUID: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        apiService = APIClient.getAPIService()
        dialog = Commons.getDialog(this, "Requesting ...")

        setUpListeners()
    }

    private fun setUpListeners() {
        // Each of the three watchers clears its own field's error after any edit, so messages set
        // by the continue button disappear once the user starts typing.
        otp_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                otp_parent.isErrorEnabled = false
            }

        })

        new_password_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                new_password_parent.isErrorEnabled = false
            }

        })


        confirm_password_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                confirm_password_parent.isErrorEnabled = false
            }

        })

        continue_button.setOnClickListener {
            val otp = otp_input.text.toString()
            val newPassword = new_password_input.text.toString()
            val confirmPassword = confirm_password_input.text.toString()
            // Submits only when every check passes. If any check fails, each check below runs on
            // its own, so several fields can show errors at once.
            if (otp.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty() || newPassword != confirmPassword || newPassword.length < 6 || newPassword.length > 12 || confirmPassword.length < 6 || confirmPassword.length > 12) {
                if (otp.isEmpty()) {
                    otp_parent.isErrorEnabled = true
                    otp_parent.error = "Please provide the confirmation pin"
                }

                if (newPassword.isEmpty()) {
                    new_password_parent.isErrorEnabled = true
                    new_password_parent.error = "Please provide new password"
                }

                if (confirmPassword.isEmpty()) {
                    confirm_password_parent.isErrorEnabled = true
                    confirm_password_parent.error = "Please confirm new password"
                }

                // An empty field also has length 0, so this replaces the "Please provide new
                // password" message with the length message.
                if (newPassword.length < 6 || newPassword.length > 12) {
                    new_password_parent.isErrorEnabled = true
                    new_password_parent.error = "Password needs to be between 6 and 12 characters"
                }

                if (confirmPassword.length < 6 || confirmPassword.length > 12) {
                    confirm_password_parent.isErrorEnabled = true
                    confirm_password_parent.error =
                        "Password needs to be between 6 and 12 characters"
                }

                // This runs last, so the mismatch message replaces any earlier message on both
                // fields. For example, "abc123" and "abc124" pass the length checks, but both
                // fields end up showing "These passwords need to match".
                if (newPassword != confirmPassword) {
                    confirm_password_parent.isErrorEnabled = true
                    new_password_parent.isErrorEnabled = true
                    confirm_password_parent.error = "These passwords need to match"
                    new_password_parent.error = "These passwords need to match"
                }
            } else {
                submitData(otp, newPassword, confirmPassword)
            }
        }

        // finish() closes this screen so back navigation does not return to it. The register link
        // below works the same way.
        go_to_login.setOnClickListener {
            startActivity<LoginActivity>()
            finish()
        }

        go_to_register.setOnClickListener {
            startActivity<RegisterActivity>()
            finish()
        }
    }

    private fun submitData(otp: String, newPassword: String, confirmPassword: String) {
        dialog?.show()
        // The call is queued asynchronously, and Retrofit delivers the callbacks on the main
        // thread. The dialog shown just above is dismissed in both onResponse and onFailure.
        apiService?.changePassword(otp, newPassword, confirmPassword, userUUID!!)!!.enqueue(object :
            Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, r: Response<BasicResponse>) {
                dialog?.dismiss()
                // For a 500, Retrofit's body() is null, so only this generic snackbar appears.
                // Other non-success codes also leave body() null and show nothing at all.
                if (r.code() == 500) {
                    Snackbar.make(change_password_parent, "Technical error occurred", Snackbar.LENGTH_INDEFINITE).setAction("OK"){
                    }.show()
                }
                val model = r.body()
                if (model != null) {
                    Snackbar.make(change_password_parent, model.message!!, Snackbar.LENGTH_INDEFINITE).setAction("OK"){
                    }.show()
                    // status is asserted non-null. Only a true status schedules the move to login.
                    if (model.status!!) {
                        // Return to login shortly after a successful change
                        Handler().postDelayed({
                            startActivity<LoginActivity>()
                            finish()
                        }, 1000)
                    }
                }
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                dialog?.dismiss()
                // Retrofit reports network and connection failures as IOException. Any other
                // throwable, such as a response that cannot be parsed, gets the generic message
                // below.
                if (t is IOException) {
                    Snackbar.make(change_password_parent, "Check your network connection and try again", Snackbar.LENGTH_INDEFINITE).setAction("DISMISS"){
                    }.show()
                } else {
                    Snackbar.make(change_password_parent, "Unable to send request", Snackbar.LENGTH_INDEFINITE).setAction("DISMISS"){
                    }.show()
                }
            }

        })
    }

    /**
     * This runs after onCreate and again each time the screen comes back to the foreground. The
     * UUID therefore reflects the currently stored user before any submit.
     */
    override fun onResume() {
        super.onResume()
        userUUID = PrefManager(this).user
    }
}
