/*
 * Lets a user pick email, Android push, SMS and phone channels, then asks the server to send a
 * test notification through each chosen one. onCreate fills the fields either from intent extras
 * during signup or from the stored login loaded on an IO coroutine, and the inSignup flag it sets
 * decides every later branch. The send button or the menu's next item runs
 * onClickSendNotifications, which takes the signup path (validate fields, fetch a push token) or
 * the account path; each builds a JSON object of chosen channels and posts it through sendTest.
 * Afterwards nextScreen either forwards the signup extras to the scan step or closes the activity.
 */
package net.garnelia.signup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.settings.AccountActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.ServerSettings
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

class SignupTestNotificationsActivity : BaseActivity() {
    /**
     * Set once in onCreate from the "signup" extra; true means no account exists yet, so fields
     * come from the intent and nextScreen continues the signup flow instead of finishing.
     */
    private var inSignup = false
    private fun loginTestNotifications() {
        showStatus(getString(R.string.loading))
        CoroutineScope(Dispatchers.IO).launch {
            val params = JsonObject()
            // Each checked switch adds one key; here the Android entry is the token held in
            // ServerSettings, whereas the signup path asks the messaging client for it.
            if (findViewById<Switch>(R.id.switchPushEmail).isChecked) params.addProperty(
                "email",
                findViewById<EditText>(R.id.editPushEmail).text.toString()
            )
            if (findViewById<Switch>(R.id.switchPushAndroid).isChecked) params.addProperty(
                "android",
                ServerSettings.get(getString(R.string.fcm_token), false)
            )
            if (findViewById<Switch>(R.id.switchPushSms).isChecked) params.addProperty(
                "sms",
                findViewById<EditText>(R.id.editPushSms).text.toString()
            )
            if (findViewById<Switch>(R.id.switchPushPhone).isChecked) params.addProperty(
                "phone",
                findViewById<EditText>(R.id.editPushPhone).text.toString()
            )
            // With no switch checked the object stays empty and no request is made.
            if (params.size() > 0) sendTest(params) else showMessage("You did not select any items.")
        }
    }

    /**
     * Posts params as UTF-8 JSON to the register/test endpoint; the response status is only
     * logged, so any reply that does not throw leads to the confirmation dialog, while exceptions
     * are printed and their message shown.
     */
    private suspend fun sendTest(params: JsonObject) {
        val url = URL("${ITmanUtils.API_SERVER}/register/test")
        val con = url.openConnection() as HttpsURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/json")
        con.doOutput = true
        try {
            con.connect()
            con.outputStream.use { it.write(params.toString().toByteArray(Charsets.UTF_8)) }
            Log.d("Response",
                "${con.responseCode}, ${con.responseMessage}")
            withContext(Dispatchers.Main) {
                hideStatus()
                // Choosing "Next" runs nextScreen, which either starts the scan step or finishes
                // this activity.
                confirm(
                    "You should receive a notification in the next few seconds.",
                    "Next",
                    "Retry",
                    { nextScreen() }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showMessage(e.message)
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            con.disconnect()
        }
    }

    private fun signupTestNotifications() {
        val et = findViewById<EditText>(R.id.editPushEmail)
        val compile = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}\$")
        val matcher = compile.matcher(et.text.toString().uppercase(Locale.ROOT))
        if (!matcher.find()) {
            et.error = "A valid Email is required"
            et.requestFocus()
            return
        }
        val editPushSms = findViewById<EditText>(R.id.editPushSms)
        val phone = editPushSms.text
        // SMS and phone are only checked for being non-empty, and all three fields are required
        // whatever their switches say; the first failing field gets the error and focus, and
        // nothing is sent.
        if (phone == null || phone.isEmpty()) {
            editPushSms.error = "A valid phone number is required"
            editPushSms.requestFocus()
            return
        }
        val et3 = findViewById<EditText>(R.id.editPushPhone)
        if (et3.text == null || et3.text.isEmpty()) {
            et3.error = "A valid phone number is required"
            et3.requestFocus()
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.loading))
            val params = JsonObject()
            if (findViewById<Switch>(R.id.switchPushEmail).isChecked) params.addProperty(
                "email",
                et.text.toString()
            )
            // No account exists yet, so the push token comes from the messaging client itself.
            if (findViewById<Switch>(R.id.switchPushAndroid).isChecked) params.addProperty(
                "android",
                try {
                    // Tasks.await blocks this IO thread until the token task finishes; if it fails
                    // the message is shown and the whole coroutine returns, so no request goes
                    // out.
                    Tasks.await(FirebaseMessaging.getInstance().token)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessage(e.message)
                    return@launch
                }
            )
            if (findViewById<Switch>(R.id.switchPushSms).isChecked) params.addProperty(
                "sms",
                editPushSms.text.toString()
            )
            if (findViewById<Switch>(R.id.switchPushPhone).isChecked) params.addProperty(
                "phone",
                et3.text.toString()
            )
            // firstName is added only when at least one channel was chosen; with none, signup
            // moves straight on to nextScreen without a test.
            if (params.size() > 0) {
                params.addProperty("firstName", intent.getStringExtra("firstName"))
                sendTest(params)
            } else nextScreen()
            // Reached after sendTest returns or after nextScreen, so the loading status is cleared
            // on both branches.
            hideStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_test_notifications)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        inSignup = intent.getBooleanExtra("signup", false)
        if (inSignup) {
            findViewById<TextView>(R.id.editPushEmail).text = intent.getStringExtra("email")
            findViewById<TextView>(R.id.editPushSms).text = intent.getStringExtra("phone")
            // The single "phone" extra fills both the SMS and the voice phone field.
            findViewById<TextView>(R.id.editPushPhone).text = intent.getStringExtra("phone")
        } else {
            showStatus(getString(R.string.loading))
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val json = AccountActivity.loadLogin()
                    withContext(Dispatchers.Main) {
                        findViewById<TextView>(R.id.editPushEmail).text = json["username"].asString
                        // SMS and Phone are copied only when notJsonNull reports them, leaving the
                        // field empty otherwise; username always fills the email field.
                        if (notJsonNull(json, "SMS")) findViewById<TextView>(R.id.editPushSms).text =
                            json["SMS"].asString
                        if (notJsonNull(json, "Phone")) findViewById<TextView>(R.id.editPushPhone).text =
                            json["Phone"].asString
                        hideStatus()
                    }
                } catch (e: Exception) {
                    showMessage("Error loading user info: $e")
                }
            }
        }
    }

    fun nextScreen() {
        if (inSignup) {
            // Current field values replace the original email and phone extras, while name,
            // company and password extras pass through unchanged to SignupScanActivity.
            launchActivity(
                Intent(this, SignupScanActivity::class.java).putExtra(
                    "phone",
                    findViewById<EditText>(R.id.editPushPhone).text.toString()
                ).putExtra("sms", findViewById<EditText>(R.id.editPushSms).text.toString()).putExtra(
                    "email",
                    findViewById<EditText>(R.id.editPushEmail).text.toString()
                ).putExtra("firstName", intent.getStringExtra("firstName"))
                    .putExtra("lastName", intent.getStringExtra("lastName")).putExtra(
                        "companyName",
                        intent.getStringExtra("companyName")
                    ).putExtra("password", intent.getStringExtra("password")), -1
            )
        } else finish()
    }

    fun onClickSendNotifications(view: View?) =
        if (inSignup) signupTestNotifications() else loginTestNotifications()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_signup, menu)
        return true
    }

    /**
     * The next menu action runs the same send path as the button and returns true to mark the item
     * handled; other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.action_next) {
            onClickSendNotifications(null)
            true
        } else super.onOptionsItemSelected(item)
}
