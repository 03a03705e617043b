/*
 * Confirms a two-factor code and then turns two-step login on or off, as chosen by the "disable"
 * extra. The code can be typed in, taken from a six-character clipboard item on start, or filled
 * in from an SMS the user agrees to share through Play services' SMS User Consent on API 26 and
 * up. Confirming posts the code to /login/twostep on a background thread. Only after HTTP 200 does
 * it post a twostep setting to /settings, update LocalSettings, write an audit entry, set the
 * activity result and finish.
 */
package net.garnelia.settings

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.OutputStream
import java.net.HttpURLConnection

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.ServerSettings

class TwoFactorConfirmActivity : BaseActivity() {

    /**
     * Set in onCreate from the required "method" extra. It is sent with every code check and, on
     * enable, saved as twostepMethod.
     */
    private lateinit var method: String

    /**
     * Returns false to BaseActivity for this screen.
     */
    override fun shouldLockOnStart(): Boolean {
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor_login)
        val editText = findViewById<View>(R.id.editText)
        editText.requestFocus()
        val button = findViewById<Button>(R.id.button)
        // This only sets the label; checkCode reads the same extra again to decide whether to
        // disable or enable.
        if (intent.getBooleanExtra("disable", false)) {
            button.text = "Disable 2FA"
        } else {
            button.text = "Enable 2FA"
        }
        // The !! throws if the caller omits the extra. "app" shows the authenticator button, and
        // any other value shows the resend button instead.
        method = intent.getStringExtra("method")!!
        if (method == "app") {
            findViewById<Button>(R.id.buttonAuthenticator).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonResend).visibility = View.INVISIBLE
        } else {
            findViewById<Button>(R.id.buttonAuthenticator).visibility = View.INVISIBLE
            findViewById<Button>(R.id.buttonResend).visibility = View.VISIBLE
        }
        // Passing null to startSmsUserConsent accepts an SMS from any sender. The broadcast then
        // arrives at smsVerificationReceiver below.
        if (Build.VERSION.SDK_INT >= 26) {
            SmsRetriever.getClient(this).startSmsUserConsent(null)

            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Exported: the SMS broadcast comes from Google Play services, another app.
            registerReceiver(smsVerificationReceiver, filter, Context.RECEIVER_EXPORTED)
        }
    }

    /**
     * Runs each time the screen becomes visible, so a code copied in another app is picked up on
     * return. An empty clipboard makes primaryClip null, and the catch silently ignores the
     * resulting exception.
     */
    public override fun onStart() {
        super.onStart()
        try {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val code = clipboard.primaryClip!!.getItemAt(0).text.toString()
            if (code.length == 6) {
                setText(R.id.editText, code)
            }
        } catch (e: Exception) {
        }
    }

    fun clickConfirm(v: View?) {
        showStatus("Verifying code...", true)
        // The HTTP calls must not run on the main thread, so checkCode and the calls it makes run
        // through runInBackground.
        ITmanUtils.runInBackground { checkCode() }
    }

    override fun onCancelStatus() {
        hideStatus()
    }

    //----------------------------------------------------------------------------------------------
    // This section handles 2 step security confirmation
    //----------------------------------------------------------------------------------------------
    private fun checkCode() {
        // Sends a JSON body such as {"code":"123456","method":"sms"}, plus "key" when a "secret"
        // extra was given. Any non-200 answer is shown as "Invalid code", whatever the server's
        // reason, while exceptions show the error string.
        try {
            val token = LocalSettings.getString("login_token", null)
            val conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/twostep", false)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")


            val map = JsonObject()
            map.addProperty("code", getViewText(R.id.editText))
            map.addProperty("method", method)

            if (intent.hasExtra("secret")) {
                val secret: String = intent.getStringExtra("secret")!!
                map.addProperty("key", secret)
            }

            val os: OutputStream = conn.outputStream
            os.write(map.toString().toByteArray())

            // Reading responseMessage sends the request and waits for the reply, so responseCode
            // is read from the same completed response.
            System.out.println(conn.responseMessage)
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val disable = intent.getBooleanExtra("disable", false)
                if (disable) {
                    disableTwoStep()
                } else {
                    enableTwoStep()
                }
            } else {
                showMessage("Invalid code")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showMessage(getString(R.string.error, ex.message))
        }
    }

    /**
     * Reached only after the code check returned 200.
     */
    private fun disableTwoStep() {
        try {
            val token = LocalSettings.getString("login_token", null)
            val conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/settings", false)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")


            val map = JsonObject()
            map.addProperty("name", "twostep")
            map.addProperty("value", "false")

            val os: OutputStream = conn.outputStream
            os.write(map.toString().toByteArray())

            // Reading the response sends the request. The local flag and the result below are set
            // only when the server took the change.
            System.out.println(conn.responseMessage)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                showMessage(getString(R.string.error, conn.responseMessage))
                return
            }
            AuditLog.logAction("Disabled Two Factor Authentication")
            LocalSettings.setBoolean("twostep", false)
            // RESULT_CANCELED tells the caller that two-step login is now off, as opposed to
            // RESULT_OK from the enable path.
            setResult(RESULT_CANCELED)
            finish()
        } catch (ex: Exception) {
            ex.printStackTrace()
            showMessage(getString(R.string.error, ex.message))
        }
    }

    /**
     * Reached only after the code check returned 200. It stores the flag and method locally, then
     * finishes with RESULT_OK.
     */
    private fun enableTwoStep() {
        try {
            val token = LocalSettings.getString("login_token", null)
            val conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/settings", false)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")


            val map = JsonObject()
            map.addProperty("name", "twostep")
            map.addProperty("value", "true")

            val os: OutputStream = conn.outputStream
            os.write(map.toString().toByteArray())

            System.out.println(conn.responseMessage)
            AuditLog.logAction("Enabled Two Factor Authentication")
            LocalSettings.setBoolean("twostep", true)
            LocalSettings.setString("twostepMethod", method)
            // When the lock setting is already on, no question is asked. Otherwise the prompt is
            // posted to the UI thread because this method runs on the background thread.
            if (!LocalSettings.getBoolean("lock", false)) {
                this.runOnUiThread {
                    confirm(
                        "Do you want to enable 'Logout on exit'?",
                        {
                            // Accepting stores the lock both locally and on the server before
                            // finishing. Declining only finishes.
                            LocalSettings.setBoolean("lock", true)
                            ServerSettings.set("lockapp", "true")
                            setResult(RESULT_OK)
                            finish()
                        },
                        {
                            setResult(RESULT_OK)
                            finish()
                        }
                    )
                }
            } else {
                setResult(RESULT_OK)
                finish()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showMessage(getString(R.string.error, ex.message))
        }
    }

    /**
     * Ignores other actions. On SUCCESS it launches the consent screen carried in the broadcast,
     * and on approval it writes the parsed code into the input field. Other status codes are not
     * handled, and a missing consent activity is swallowed, leaving the field unchanged.
     */
    private val smsVerificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) {
                return
            }

            val extras = intent.extras
            // Both !! operators throw when the broadcast lacks extras or a status.
            val smsRetrieverStatus = extras!!["com.google.android.gms.auth.api.phone.EXTRA_STATUS"] as Status?
            when (smsRetrieverStatus!!.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val consentIntent = extras.getParcelable<Intent?>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    try {
                        // Fill in the code from the SMS the user agreed to share
                        launchActivity(consentIntent) { resultCode: Int, data: Intent? ->
                            if (resultCode == RESULT_OK && data != null) {
                                val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                                setText(R.id.editText, parseOneTimeCode(message))
                            }
                        }
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
        }
    }

    /**
     * Returns the first six characters of the first space-separated word that is exactly seven
     * characters long. For example, "Your code 123456. Thanks" splits into four words, and
     * "123456." matches, giving "123456". A bare "123456" is six characters, so it does not match.
     * When no word matches or the message is null, the result is "".
     */
    internal fun parseOneTimeCode(message: String?): String {
        if (message != null) {
            for (word in message.split(' ')) {
                if (word.length == 7) {
                    return word.substring(0, 6)
                }
            }
        }
        return ""
    }

    fun resendToken(v: View?) {
        // The request runs on the IO dispatcher. Here the token defaults to "" when missing, while
        // the other calls default to null.
        CoroutineScope(Dispatchers.IO).launch {
            showStatus("Resending...")
            try {
                val conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/twostep/resend", false)
                conn.requestMethod = "POST"
                val token = LocalSettings.getString("login_token", "")
                conn.setRequestProperty("Authorization", "Bearer $token")
                // The POST has no body, and reading responseCode sends it. A 200 shows "Token
                // sent." and anything else shows the server's response message.
                showMessage(
                    if ((conn.responseCode == HttpURLConnection.HTTP_OK)) "Token sent." else getString(R.string.error, conn.responseMessage)
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                showMessage(getString(R.string.error, ex.message))
            }
        }
    }

    fun openAuthenticator(v: View?) {
        val pm = packageManager
        val email = LocalSettings.getString("login_email", null)
        var app = pm.getLaunchIntentForPackage("com.google.android.apps.authenticator2")
        if (app != null) {
            app.addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            app = Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/vendor.example:$email?issuer=vendor.example"))
            // MATCH_DEFAULT_ONLY counts only activities that can take the implicit ACTION_VIEW. An
            // empty list means nothing can open the URI.
            val list = pm.queryIntentActivities(app, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size <= 0) {
                // The message's action opens that app's store page, and the method returns without
                // starting anything else.
                showMessage(
                    "You do not have an authenticator app installed. Try the google authenticator."
                ) {
                    val url = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2"))
                    startActivity(url)
                }
                return
            }
        }
        startActivity(app)
    }
}
