/*
 * Takes the one-time code for a two-step sign-in and trades it, with the temporary token passed in
 * as the "tempToken" extra, for a full login token. onCreate picks which helper button to show
 * from the "method" extra, and onStart may fill the code from the clipboard. clickConfirm runs
 * checkCode on an IO coroutine. On success checkCode stores the token, the two-step flag and the
 * success time, runs the post-login hooks and finishes with RESULT_OK. resendToken asks the server
 * for a new code with the same temporary token.
 */
package net.garnelia.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.services.ServiceStore
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.ServerSettings
import java.net.HttpURLConnection

class TwoFactorLoginActivity : BaseActivity() {
	private val editCode: EditText by lazy { findViewById(R.id.editText) }

	private var tempToken: String? = null

	override fun shouldLockOnStart(): Boolean {
		return false
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_two_factor_login)

		// The double-bang throws if the "tempToken" extra is missing, so whoever starts this
		// screen must supply it.
		tempToken = intent.getStringExtra("tempToken")!!
		val method = intent.getStringExtra("method")
		// Only the exact value "app" shows the authenticator shortcut. Any other method, or no
		// extra at all, shows the resend button instead.
		if(method=="app") {
			findViewById<Button>(R.id.buttonAuthenticator).visibility = View.VISIBLE
			findViewById<Button>(R.id.buttonResend).visibility = View.INVISIBLE
		} else {
			findViewById<Button>(R.id.buttonAuthenticator).visibility = View.INVISIBLE
			findViewById<Button>(R.id.buttonResend).visibility = View.VISIBLE
		}

		//using runOnUiThreadAfterDelay (delay: 100ms) to force the keyboard to open
		runOnUiThreadAfterDelay(100) {
			val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT)
		}
	}

	override fun onStart() {
		super.onStart()
		try {
			val clip = getClipboardContents()
			// This runs on every start, so a code copied in another app is picked up when the user
			// returns. Only a clip of exactly six characters, such as "123456", is pasted, and its
			// content is not checked. Clipboard errors are swallowed.
			if(clip.length==6) setText(R.id.editText, clip)
		} catch(ignored: Exception) {}
	}

	fun clickConfirm(v: View) {
		showStatus("Verifying code...")
		CoroutineScope(Dispatchers.IO).launch {
			checkCode()
		}
	}

	fun openAuthenticator(v: View) {
		val pm = packageManager
		val authAppIntnet = pm.getLaunchIntentForPackage("com.google.android.apps.authenticator2")
		if(authAppIntnet!=null) {
			authAppIntnet.addCategory(Intent.CATEGORY_LAUNCHER)
			startActivity(authAppIntnet)
		} else {
			//try to find an Authenticator app
			val otpAuthUrl = "otpauth://totp/%s:%s?issuer=%s".format("vendor.example", LocalSettings.getString("login_email", ""), "vendor.example")
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(otpAuthUrl))

			// Checking for a handler first avoids ActivityNotFoundException. With no handler, the
			// message's block opens the store page for the same package.
			if(pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
				startActivity(intent)
			} else {
				showMessage("You do not have an authenticator app installed. Try the google authenticator.") {
					val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2"))
					startActivity(playStoreIntent)
				}
			}
		}
	}

	fun resendToken(v: View) {
		CoroutineScope(Dispatchers.IO).launch {
			showStatus("Resending...")
			try {
				val httpConnection = ITmanUtils.createHTTPConnection("${ITmanUtils.API_SERVER}/login/twostep/resend", false)
				httpConnection.requestMethod = "POST"
				// The temporary token is sent exactly as received. Reading responseCode below is
				// what sends the request.
				httpConnection.setRequestProperty("Authorization", intent.getStringExtra("tempToken"))
				if(httpConnection.responseCode==HttpURLConnection.HTTP_OK) {
					showMessage("Token sent.")
				} else {
					showMessage(getString(R.string.error, httpConnection.responseMessage))
				}
			} catch(e: Exception) {
				e.printStackTrace()
				showMessage(getString(R.string.error, e.message))
			}
		}
	}

	private fun checkCode() {
		try {
			val code = editCode.text.toString()

			val httpConnection = ITmanUtils.createHTTPConnection("${ITmanUtils.API_SERVER}/login3", false)
			httpConnection.requestMethod = "POST"
			httpConnection.doOutput = true

			// Strips the prefix from the temporary token and puts the code in front. For example,
			// code "123456" and token "Negotiate2FA abc" give "Negotiate2FA 123456:abc". A token
			// without the prefix is used whole.
			val token = "Negotiate2FA $code:${intent.getStringExtra("tempToken")?.removePrefix("Negotiate2FA ")}"
			httpConnection.setRequestProperty("Authorization", token)

			val msg = httpConnection.responseMessage
			println(msg)
			// Only HTTP 200 counts as success. Any other status is reported as an invalid code,
			// while network or JSON failures land in the catch block.
			if(httpConnection.responseCode==HttpURLConnection.HTTP_OK) {
				val response = ITmanUtils.readStreamFully(httpConnection.inputStream)
				val json = JsonParser.parseString(response).asJsonObject
				json.toString()
				LocalSettings.setString("login_token", json.get("token").asString)
				LocalSettings.setBoolean("twostep", json.get("twostep").asBoolean)

				val now = System.currentTimeMillis()
				LocalSettings.setLong("twoFA_last_success", now)
				ServerSettings.set("twoFA_last_success", now.toString())

				// The new token is already stored when these hooks run, and the result is set only
				// after they return.
				ServiceStore.afterLogin()
				MainActivity.checkServerExpiry()

				setResult(RESULT_OK)
				finish()
			} else {
				showMessage("Invalid code")
			}
		} catch(e: Exception) {
			e.printStackTrace()
			showMessage(getString(R.string.error, e.message))
		}
	}
}
