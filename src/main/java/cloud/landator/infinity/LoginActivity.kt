/*
 * Runs the login screen. On start it reads a saved token from preferences and, if both the stored
 * JSON and the token string inside it are longer than 20 characters, it opens the category screen
 * right away. Otherwise the user enters an email and password. These are checked locally, and any
 * error shown on an input layout clears once that field is edited. With a network present, the
 * credentials go to the login endpoint asynchronously behind a processing dialog. Success saves
 * the token as JSON and moves on; rejection shows the server's message and error list.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import cloud.landator.infinity.models.AuthResponse
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.requests.APIService
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.Connectivity
import cloud.landator.infinity.utils.PrefManager
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var apiService: APIService
    private var prefManager: PrefManager? = null
    private var token: Token? = null
    /**
     * Created in onCreate and shown only while a login request is in flight.
     */
    private lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        dialog = Commons.getDialog(this, "Processing")
        apiService = APIClient.getAPIService()
        prefManager = PrefManager(this)
        val t: String? = prefManager?.token
        // The length check over 20 characters screens out short stored values before they are
        // parsed as JSON.
        if (t!!.isNotEmpty() && t.length > 20) {
            // token saved, go to inner app
            token = Gson().fromJson(t, Token::class.java) // retrieve the details in json of token
            // Both this check and the one above must pass for the screen to be skipped; otherwise
            // the login form stays and is wired up below.
            if (token?.token!!.isNotEmpty() && token?.token?.length!! > 20) {
                startActivity<SelectCategoryActivity>()
                // Finishing removes this screen from the back stack, so pressing back from the
                // category screen does not return here.
                finish()
            }
        }
        go_to_register.setOnClickListener {
            startActivity<RegisterActivity>()
        }
        login_button.setOnClickListener {
            validate()
        }
        forgot_password.setOnClickListener {
            startActivity<ForgotPasswordActivity>()
        }
        setListeners()
    }

    /**
     * Each watcher acts only after an edit, turning off the error state set by validate; the
     * before and during callbacks do nothing.
     */
    private fun setListeners() {
        email_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                email_parent.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        password_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                password_parent.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun validate() {
        val password = password_input.text.toString()
        val email = email_input.text.toString()
        val emailPattern = "^[a-zA-Z0-9.]{1,}@[a-zA-Z0-9]{1,}.*"
        // The network check runs only once both fields pass; otherwise the else branch flags every
        // failing field, so email and password errors can show together.
        if (email.matches(emailPattern.toRegex()) && password.isNotEmpty()) {
            if (Connectivity.isConnectedToNetwork(this))
                postData(email, password)
            else {
                MaterialDialog(this)
                        .title(text = "Network")
                        .message(text = "You don't have an active network connection.")
                        .positiveButton(text = "OK") { materialDialog ->
                            materialDialog.dismiss()
                        }
                        .show()
            }
        } else {
            // Empty and malformed email are exclusive cases, so at most one email message is set.
            if (email.isEmpty()) {
                email_parent.isErrorEnabled = true
                email_parent.error = "Provide your email"
            }
            if (email.isNotEmpty() && !email.matches(emailPattern.toRegex())) {
                email_parent.isErrorEnabled = true
                email_parent.error = "Provide a valid email"
            }
            if (password.isEmpty()) {
                password_parent.isErrorEnabled = true
                password_parent.error = "Provide your password"
            }
        }
    }

    private fun postData(email: String?, password: String?) {
        // Both callbacks below dismiss this first, so the dialog is up for exactly the life of the
        // request.
        dialog.show()
        apiService.login(email, password).enqueue(object : Callback<AuthResponse> {
            override fun onResponse(c: Call<AuthResponse>, res: Response<AuthResponse>) {
                dialog.dismiss()
                // Retrofit gives a null body for non-2xx responses, in which case let skips
                // everything and only the dialog closes.
                val response: AuthResponse? = res.body()
                response?.let {
                    if (response.status!!) {
                        toast(response.message!!)
                        // Serialised back to JSON so onCreate can parse it with Gson on the next
                        // launch.
                        val jsonToken: String = Gson().toJson(response.token)
                        prefManager?.saveToken(jsonToken)
                        startActivity<SelectCategoryActivity>()
                        finish()
                    } else {
                        // Stays until the user taps OK; the empty action relies on Snackbar
                        // dismissing itself on an action click.
                        Snackbar.make(main_login_parent, response.message!!, Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", {})
                                .show()
                        login_errors.text = ""
                        if (response.errors!!.isNotEmpty())
                            response.errors!!.forEach {
                                // One line per error; those of an earlier attempt were cleared above.
                                login_errors.append(it + "\n")
                            }
                    }
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                dialog.dismiss()
                Log.e("NET", t.localizedMessage ?: t.toString())
                // IOException covers transport problems such as timeouts or no connection; any
                // other throwable gets the generic message.
                if (t is IOException) {
                    Snackbar.make(main_login_parent, "Check your network connection and try again", Snackbar.LENGTH_INDEFINITE)
                            .setAction("DISMISS", {})
                            .show()
                } else {
                    Snackbar.make(main_login_parent, "Unable to login", Snackbar.LENGTH_INDEFINITE)
                            .setAction("DISMISS", {})
                            .show()
                }
            }
        })
    }

    /**
     * Parses the expiry as "yyyy-MM-dd HH:mm:ss" in the device's default zone and compares it with
     * the calendar's current instant. An expiry an hour ahead gives true, while a past or
     * unparseable value gives false.
     */
    private fun tokenNotExpired(expiry: String?): Boolean {
        var result = false
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        try {
            val date = dateFormat.parse(expiry!!)
            val timeZone = TimeZone.getTimeZone("Africa/Nairobi")
            val calendar = Calendar.getInstance()
            calendar.timeZone = timeZone
            result = date!!.after(calendar.time)
        } catch (e: ParseException) {

        }
        return result
    }
}
