/*
 * Collects a name, phone number, email and password, checks them on the device, and sends them to
 * the server only when every check passes and a network is present. Validation marks each failing
 * field with an error, and editing that field clears the mark again. A successful reply saves the
 * returned token as JSON and moves on to category selection. A rejected reply lists the server's
 * errors, and a failed call shows a snackbar.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cloud.landator.infinity.models.AuthResponse
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.Connectivity
import cloud.landator.infinity.utils.PrefManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.io.IOException

import kotlin.text.Regex

import kotlinx.android.synthetic.main.activity_register.*

import org.jetbrains.anko.startActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    /**
     * Built in onCreate, before any click can reach postData. postData shows it, and both request
     * callbacks dismiss it.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var apiService: APIService
    private lateinit var prefManager: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        dialog = Commons.getDialog(this, "Processing")
        apiService = APIClient.getAPIService()
        prefManager = PrefManager(this)

        go_to_login.setOnClickListener {
            startActivity<LoginActivity>()
        }

        register_button.setOnClickListener {
            validate()
        }

        setListeners()
    }

    /**
     * Each watcher does work only in afterTextChanged, where it turns off its own field's error on
     * every edit. The other two callbacks are left empty.
     */
    private fun setListeners() {
        name_input.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                name_parent.isErrorEnabled = false
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        phone_input.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                phone_parent.isErrorEnabled = false
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        email_input.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                email_parent.isErrorEnabled = false
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        password_input.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                password_parent.isErrorEnabled = false
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
    }

    /**
     * Either every check passes and the request goes out (or a network dialog appears), or each
     * failing field gets its own message. A field that passes keeps whatever error state it
     * already had.
     */
    private fun validate() {
        val name = name_input.text.toString()
        val phone = phone_input.text.toString()
        val email = email_input.text.toString()
        val password = password_input.text.toString()

        // Because matches needs the whole string, "a.b@x" passes and "@x" fails. The unescaped dot
        // after the second group matches any character, so anything may follow.
        val emailPattern = Regex("^[a-zA-Z0-9.]{1,}@[a-zA-Z0-9]{1,}.*")
        // Accepts ten digits starting with 07, such as 0712345678, or +2547 followed by eight
        // digits, such as +254712345678. Any extra character fails the whole-string match.
        val phonePattern = Regex("(^07[0-9]{8}\$)|(\\+2547[0-9]{8}\$)")

        // All five checks must hold before connectivity is even checked. If any one fails, control
        // falls through to the per-field messages below.
        if (emailPattern.matches(email) && password.isNotEmpty() && name.isNotEmpty() && phone.isNotEmpty() && phonePattern.matches(phone)) {
            if (Connectivity.isConnectedToNetwork(this)) {
                postData(name, phone, email, password)
            } else {
                MaterialDialog(this).show {
                    title(text = "Network")

                    message(text = "You don't have an active network connection.")

                    positiveButton(text = "OK") {
                        it.dismiss()
                    }
                }
            }
            // Returning here keeps the error marking below from running after a valid submission.
            return
        }

        if (name.isEmpty()) {
            name_parent.isErrorEnabled = true
            name_parent.error = "Provide your name"
        }

        if (email.isEmpty()) {
            email_parent.isErrorEnabled = true
            email_parent.error = "Provide your email"
        }

        // An empty email is already reported above, so this check only catches non-empty text that
        // the pattern rejects.
        if (email.isNotEmpty() && !email.matches(emailPattern)) {
            email_parent.isErrorEnabled = true
            email_parent.error = "Provide a valid email"
        }

        if (password.isEmpty()) {
            password_parent.isErrorEnabled = true
            password_parent.error = "Provide your password"
        }

        // The else-if gives the phone field at most one message: missing or invalid, never both.
        if (phone.isEmpty()) {
            phone_parent.isErrorEnabled = true
            phone_parent.error ="Provide a your phone number"
        } else if (!phone.matches(phonePattern)) {
            phone_parent.isErrorEnabled = true
            phone_parent.error = "Provide a valid phone number"
        }
    }

    /**
     * The call is asynchronous, so this method returns at once and results arrive in the
     * callbacks. register takes email before password and phone, unlike this method's parameter
     * order.
     */
    private fun postData(name: String, phone: String, email: String, password: String) {
        dialog.show()
        apiService.register(name, email, password, phone).enqueue(object : Callback<AuthResponse> {
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                dialog.dismiss()
                // An IOException is treated as a connection problem. Any other throwable gets the
                // general message.
                if (t is IOException) {
                    Snackbar.make(
                            main_register_parent,
                            "Check your network connection and try again",
                            Snackbar.LENGTH_INDEFINITE
                    ).setAction("DISMISS") {
                    }.show()
                } else {
                    Snackbar.make(
                            main_register_parent,
                            "Unable to login",
                            Snackbar.LENGTH_INDEFINITE
                    ).setAction("DISMISS") {
                    }.show()
                }
            }

            override fun onResponse(c: Call<AuthResponse>, res: Response<AuthResponse>) {
                dialog.dismiss()
                // Retrofit gives a null body for unsuccessful responses, so nothing happens then
                // beyond dismissing the dialog. A body whose status or message is null throws at
                // the forced unwrap.
                res.body()?.let {
                    if (it.status!!) {
                        Toast.makeText(this@RegisterActivity, it.message!!, Toast.LENGTH_SHORT)
                                .show()
                        // The token object is serialized with Gson, so preferences hold its JSON
                        // text rather than the object.
                        val token = Gson().toJson(it.token)
                        prefManager.saveToken(token)
                        startActivity<SelectCategoryActivity>()
                        // Finishing removes registration from the back stack, so Back from
                        // category selection does not return here.
                        finish()
                    } else if (it.errors!!.isNotEmpty()) {
                        // Errors of an earlier attempt are cleared, then one is shown per line.
                        register_errors.text = ""
                        // A body with status false and a null errors list throws at the forced
                        // unwrap above.
                        it.errors!!.forEach { error ->
                            register_errors.append(error + "\n")
                        }
                    }
                }
            }
        })
    }



}
