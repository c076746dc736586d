/*
 * Shows the signed-in user's name, email and phone from the profile endpoint, and links to
 * MyBusinessActivity. The request starts in onCreate behind a loading dialog the user cannot
 * cancel, using the token saved in preferences. A 401 reply deletes that token and sends the user
 * back to login. A transport failure shows a snackbar and leaves the fields as laid out.
 */
package cloud.landator.infinity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import cloud.landator.infinity.models.Token
import cloud.landator.infinity.models.User
import cloud.landator.infinity.requests.APIClient
import cloud.landator.infinity.utils.Commons
import cloud.landator.infinity.utils.PrefManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.IOException
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The signed-in user as the server knows them, with the way to their businesses. */
class ProfileActivity : AppCompatActivity() {

    private lateinit var dialog: AlertDialog
    private var prefManager: PrefManager? = null
    private var token: Token? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Profile"
        dialog = Commons.getDialog(this, "Fetching ...")
        prefManager = PrefManager(this)
        val saved = prefManager?.token
        // The same rule as the other screens: only a saved string longer than 20 characters is
        // parsed as a Token.
        if (saved!!.isNotEmpty() && saved.length > 20) {
            token = Gson().fromJson(saved, Token::class.java)
        }
        // The businesses link works at once, whether or not the profile reply has arrived.
        findViewById<TextView>(R.id.my_businesses).setOnClickListener {
            startActivity<MyBusinessActivity>()
        }
        dialog.show()
        APIClient.getAPIService().getProfile("${token?.type} ${token?.token}").enqueue(object : Callback<User> {
            override fun onFailure(call: Call<User>, t: Throwable) {
                dialog.dismiss()
                val message = if (t is IOException) "Check your network connection and try again"
                else "Unable to fetch profile"
                Snackbar.make(findViewById(R.id.profile_parent), message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("DISMISS") {}.show()
            }

            override fun onResponse(call: Call<User>, res: Response<User>) {
                dialog.dismiss()
                // The 401 check comes first, so an expired session never fills the labels.
                if (res.code() == 401) {
                    prefManager?.deleteToken()
                    longToast("Session expired")
                    startActivity(intentFor<LoginActivity>().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                    return
                }
                // Only a successful reply has a body; other error codes leave the labels
                // untouched.
                res.body()?.let {
                    findViewById<TextView>(R.id.profile_name).text = "Name: ${it.name}"
                    findViewById<TextView>(R.id.profile_email).text = "Email: ${it.email}"
                    findViewById<TextView>(R.id.profile_phone).text = "Phone: ${it.phone}"
                }
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
