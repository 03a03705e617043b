/*
 * Signs the user in against the API server and stores what later logins and unlocking use. login
 * sends email and password as a Basic Authorization header from a background coroutine. A 401
 * carrying Negotiate2FA hands off to TwoFactorLoginActivity, other error codes show a message, and
 * success saves the email, keys derived from password and email, and the returned token before
 * loginSuccess finishes with RESULT_OK. The stored login_token is sent as x-skip-2fa on later
 * logins and, with strong biometrics present, shows the fingerprint button, whose prompt goes
 * straight to loginSuccess.
 */
package net.garnelia.login

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.garnelia.BaseActivity
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.services.ServiceStore
import net.garnelia.settings.TwoFactorLoginActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings

import java.util.Locale

/**
 * Returns RESULT_OK to its caller after a password, second-factor or biometric login, or
 * RESULT_CANCELED on back when the lock setting is off.
 */
class LoginActivity: BaseActivity() {
    private val editEmail by lazy { findViewById<EditText>(R.id.editEmail) }
    private val editPassword by lazy { findViewById<EditText>(R.id.editPassword) }
    private val buttonFingerprint by lazy { findViewById<ImageButton>(R.id.fingerprintButton) }
    /**
     * Loaded from login_token in onCreate; while non-null it is sent as x-skip-2fa, and each
     * successful password login replaces it with the server's new token.
     */
    var loginToken: String? = null

    /**
     * onCreate also requires a stored login_token before it shows the fingerprint button, so a
     * true result alone does not enable biometric login.
     */
    private fun canFingerpringAuth(): Boolean {
        val biometricManager = BiometricManager.from(this)
        when {
            // Only strong biometrics count: the prompt offers no device credential, only its
            // negative button. Any status other than BIOMETRIC_SUCCESS reports no support.
            biometricManager.canAuthenticate(
                BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.d("login", "App can authenticate using biometrics.")
                return true
            }

        }

        return false
    }

    /**
     * Runs on an IO coroutine. Any response code of 300 or more shows the server's reason phrase;
     * anything below confirms and records a Password Reset audit entry. An exception from
     * connecting or writing hides the status and shows its message instead.
     */
    private fun sendForgotPassword(email: String) {
        showStatus("Resetting password...")

        CoroutineScope(Dispatchers.IO).launch{
            try {
                val url = ITmanUtils.API_SERVER + "/password/forgot"
                val conn = ITmanUtils.createHTTPConnection(url, false)
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")

                val json = JsonObject()
                json.addProperty("email", email)

                conn.outputStream.use { it.write(json.toString().toByteArray()) }

                ITmanUtils.log(conn)

                hideStatus()

                if( conn.responseCode >= 300 )
                {
                    showMessage("Error: " + conn.responseMessage)
                } else {
                    showMessage("An email will be sent to you with reset instructions.")
                    AuditLog.logAction("Password Reset")
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                hideStatus()
                showMessage("Error: " + e.message)
            }
        }
    }

    /**
     * The dialog is pre-filled from the email field. The trim drops leading and trailing
     * characters up to the space, so blank input sends nothing and the dialog just closes. The
     * positive button is recoloured after show(), since the dialog's buttons exist only once it is
     * shown.
     */
    public fun forgotPassword(v: View?) {
        val email = editEmail.text.toString()

        val e = EditText(this)
        e.hint = "Email"
        e.setText(email)

        (AlertDialog.Builder(this).setTitle("Forgot Password")).setView(e)
            .setPositiveButton("SEND EMAIL")
            { _, _ ->
                val input = e.text.toString().trim { it <= ' ' }
                if (input.isNotEmpty()) {
                    sendForgotPassword(input)
                }
            }
            .setNegativeButton("CANCEL") { dialog, _ -> dialog.cancel() }
            .show().getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.garnelia_green))
    }

    /**
     * Checks email before password, so with both empty only the email field gets the error and
     * focus.
     */
    fun login (v: View?) {
        val email = editEmail.text.toString()
        val password = editPassword.text.toString()

        if (email.isEmpty()) {
            editEmail.error = "Email is required"
            editEmail.requestFocus()
            return
        }
        if (password.isEmpty()) {
            editPassword.error = "Password is required"
            editPassword.requestFocus()
            return
        }

        showStatus("Logging in...")

        val activity = this
        CoroutineScope(Dispatchers.IO).launch{
        try {
                val url = ITmanUtils.API_SERVER + "/login3"
                val conn = ITmanUtils.createHTTPConnection(url, false)
                val auth = "$email:$password".toByteArray()
                val b64 = ("BASIC ${Base64.encodeToString(auth, Base64.NO_WRAP)}").trim { it <= ' ' }
                conn.requestMethod = "POST"
                conn.setRequestProperty("User-Agent", ITmanUtils.getUserAgent())
                conn.setRequestProperty("Authorization", b64)
                if( loginToken != null )
                    conn.setRequestProperty("x-skip-2fa", loginToken)
                ITmanUtils.log(conn)

                // Only a 401 whose www-authenticate header contains Negotiate2FA starts the second
                // factor; any other 401 is reported as bad credentials.
                if (conn.responseCode == 401) {
                    if (conn.getHeaderField("www-authenticate")?.contains("Negotiate2FA") == true ) {
                        LocalSettings.setBoolean("twostep", true)
                        LocalSettings.setString("login_email", email)
                        LocalSettings.setString(
                            "kc",
                            Base64.encodeToString(Keychain.generateEncKey(password, email.lowercase(Locale.ROOT)), Base64.NO_WRAP)
                        )
                        LocalSettings.setString("twostepMethod", conn.getHeaderField("x-2fa-method"))

                        if (email.lowercase(Locale.ROOT) != email)
                            LocalSettings.setString(
                                "kcUpperCase",
                                Base64.encodeToString(Keychain.generateEncKey(password, email), Base64.NO_WRAP)
                            )

                        val intent = Intent(activity, TwoFactorLoginActivity::class.java)
                        // tempToken carries the whole www-authenticate header value, not a part of
                        // it.
                        intent.putExtra("tempToken", conn.getHeaderField("www-authenticate"))
                        intent.putExtra("method", conn.getHeaderField("x-2fa-method"))
                        // Only RESULT_OK from the second-factor screen completes the login here.
                        // This path sets the result itself, runs the expiry check in the
                        // background and leaves twostep true, instead of calling loginSuccess.
                        activity.launchActivity(intent) { r, _ ->
                            if (r == RESULT_OK) {
                                ServiceStore.afterLogin()
                                ITmanUtils.runInBackground { MainActivity.checkServerExpiry() }

                                activity.setResult(RESULT_OK)
                                activity.finish()
                            }
                        }
                    } else
                        activity.showMessage("Invalid Username or Password!")

                    // return@launch ends only this coroutine; the activity stays open for another
                    // attempt.
                    activity.hideStatus()
                    return@launch
                } else if (conn.responseCode == 403) {
                        // A 403 shows the error stream's body formatted into R.string.error.
                        val error = ITmanUtils.readStreamFully(conn.errorStream)
                        activity.showMessage(getString(R.string.error, error))

                        activity.hideStatus()
                        return@launch
                } else if (conn.responseCode >= 300) {
                    activity.showMessage("Error: " + conn.responseMessage)
                    activity.hideStatus()
                    return@launch
                }

                // Reached only for codes below 300; stores the same email and keys as the
                // second-factor path.
                LocalSettings.setString("login_email", email)
                LocalSettings.setString(
                    "kc",
                    Base64.encodeToString(Keychain.generateEncKey(password, email.lowercase(Locale.ROOT)), Base64.NO_WRAP)
                )
                if (email.lowercase(Locale.ROOT) != email)
                    LocalSettings.setString(
                        "kcUpperCase",
                        Base64.encodeToString(Keychain.generateEncKey(password, email), Base64.NO_WRAP)
                    )

                val responseStr = ITmanUtils.readStreamFully(conn.inputStream)
                // A missing or false twostep field stores false. A missing token field throws,
                // which ends in the catch below as an error message.
                val json: JsonObject = JsonParser.parseString(responseStr).asJsonObject
                val twoStep = json.has("twostep") && json["twostep"].asBoolean
                LocalSettings.setBoolean("twostep", twoStep)
                loginToken = json["token"].asString

                LocalSettings.setString("login_token", loginToken)

                // Runs on the IO coroutine, so loginSuccess does its work off the main thread
                // here.
                activity.loginSuccess()
            } catch (e: Exception) {
                activity.hideStatus()
                // A "No peer certificate" failure gets a hint about the device clock; every other
                // exception shows its own message.
                var msg: String =
                    if (e.message?.contains("No peer certificate") == true)
                        "Could not validate SSL Certificate. Perhaps the clock on the device is not set correctly?"
                    else
                        "Error: " + e.message;
                activity.showMessage(msg)

            }
        }
    }


    /**
     * Makes no server call; it relies on the token from an earlier password login. Callbacks run
     * on the main executor. Success moves loginSuccess onto an IO coroutine. Errors, including the
     * "Use account password" button, show code and text, while onAuthenticationFailed reports an
     * unrecognised attempt as the prompt stays open.
     */
    public fun showFingerpringDialog(v: View?) {
        val executor = ContextCompat.getMainExecutor(this)

        val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                CoroutineScope(Dispatchers.IO).launch {
                    loginSuccess()
                }
            }

            override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errCode, errString)
                showMessage(getString(R.string.error,"$errCode - $errString"))
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                showMessage("Authentication failed.")
            }
        }

        val biometricPrompt = BiometricPrompt(this, executor, authenticationCallback)

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Use account password")
            .build()
        biometricPrompt.authenticate(promptInfo)
    }



    /**
     * Sends the user to the home screen; this activity is not finished.
     */
    fun closeApp() {
        val intent = Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Audit logging runs after finish(), which only schedules the activity to close, so the code
     * after it still executes. checkServerExpiry runs on the calling thread.
     */
    fun loginSuccess () {
        LocalSettings.setBoolean("twostep", false)
        ServiceStore.afterLogin()
        MainActivity.checkServerExpiry()
        setResult(RESULT_OK)
        finish()

        AuditLog.logAction("Login")
    }

    override fun onBackPressed() {
        // With the lock setting on, back leaves to the home screen instead of returning
        // RESULT_CANCELED to the caller.
        if (LocalSettings.getBoolean("lock", false)) {
            closeApp()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun shouldLockOnStart(): Boolean {
        return false;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        loginToken = LocalSettings.getString("login_token", null)

        val fingerprintAvailable = canFingerpringAuth()
        // Both a supported strong biometric and a saved token are required; without a token a
        // biometric success would have no session to resume.
        if( fingerprintAvailable && LocalSettings.getString("login_token", null) != null ) {
            buttonFingerprint.visibility = View.VISIBLE
        } else {
            buttonFingerprint.visibility = View.GONE
        }

        try {
            // The default from getUserEmail is evaluated even when login_email exists, so an
            // exception from either call skips the saved email too and leaves the field as the
            // layout defines it.
            editEmail.setText(LocalSettings.getString("login_email", ITmanUtils.getUserEmail(this.getBaseContext())))
        } catch (e: java.lang.Exception) {
        }

        val activity = this
        // Returning false lets the keyboard's own Done handling continue after login starts.
        editPassword.setOnEditorActionListener(
            { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE ) {
                    activity.login(null)
                }

                false
            }
        )

        // Focuses the password field when the email was pre-filled, otherwise the email field.
        when( getViewText(R.id.editEmail).length > 0 ) {
            true -> editPassword
            false -> editEmail
        }.requestFocus()
    }
}
