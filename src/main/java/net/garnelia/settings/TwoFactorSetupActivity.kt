/*
 * Lets a signed-in user choose a two-step method or turn two-step sign-in off. The app button
 * opens a separate set-up screen. SMS, phone and email each fetch a secret on an IO coroutine and
 * pass it, with the method, to the confirm screen. Disabling first checks the company policy, then
 * asks the server to send a code and opens the confirm screen in disable mode. Each launch hands
 * finishEnabled to launchActivity with RESULT_OK, and every request carries the stored login token
 * as a Bearer header.
 */
package net.garnelia.settings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.ServerSettings

class TwoFactorSetupActivity: BaseActivity() {
	private val buttonApp by lazy { findViewById<Button>(R.id.buttonApplications) }
	private val buttonSMS by lazy { findViewById<Button>(R.id.buttonSMS) }
	private val buttonPhone by lazy { findViewById<Button>(R.id.buttonPhone) }
	private val buttonEmail by lazy { findViewById<Button>(R.id.buttonAddEmail) }
	private val buttonDisable by lazy { findViewById<Button>(R.id.buttonEdit) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_2fa_setup)

		buttonApp.setOnClickListener { view -> launchActivity(Intent(this, TwoFactorAppSetupActivity::class.java), RESULT_OK, Runnable { finishEnabled() }) }
		buttonSMS.setOnClickListener { view -> CoroutineScope(Dispatchers.IO).launch { setup2FA("SMS") } }
		buttonPhone.setOnClickListener { view -> CoroutineScope(Dispatchers.IO).launch { setup2FA("phone") } }
		buttonEmail.setOnClickListener { view -> CoroutineScope(Dispatchers.IO).launch { setup2FA("email") } }
		buttonDisable.setOnClickListener { view -> CoroutineScope(Dispatchers.IO).launch { disable2FA() } }

		// The disable button stays visible only when the stored "twostep" flag is true, and that
		// flag is false when it was never set.
		if(!LocalSettings.getBoolean("twostep", false)) buttonDisable.visibility = View.GONE
	}

	/**
	 * Two-step sign-in is now on: the caller gets RESULT_OK (a forced 2FA set-up logs out on any
	 * other result).
	 */
	private fun finishEnabled() {
		setResult(RESULT_OK)
		finish()
	}

	private fun disable2FA() {
		showStatus(getString(R.string.loading))
		try {
			// The policy value is compared as a string. Either "1" or "true" blocks disabling, and
			// the method returns before any request is made.
			val force2FA = ServerSettings.getCompanySetting("force2FA", true)
			if(force2FA=="1" || force2FA=="true") {
				showMessage("You cannot disable 2FA because your company policy requires 2FA to be setup.")
				return
			}

			// The cast throws ClassCastException if the connection is not HTTPS, and the catch
			// below reports it as an error.
			val conn = ITmanUtils.createHTTPConnection("${ITmanUtils.API_SERVER}/login/twostep/resend", false) as HttpsURLConnection
			conn.requestMethod = "POST"
			conn.setRequestProperty("Authorization", "Bearer ${LocalSettings.getString("login_token", "")}")
			Log.i("2FA", "${conn.url} - ${conn.responseCode}")
			if(conn.responseCode==HttpURLConnection.HTTP_OK) {
				hideStatus()
				val intent = Intent(this, TwoFactorConfirmActivity::class.java)
				intent.putExtra("disable", true)
				// The stored method defaults to "app" when none was saved.
				intent.putExtra("method", LocalSettings.getString("twostepMethod", "app"))
				launchActivity(intent, RESULT_OK, Runnable { finishEnabled() })
			} else {
				showMessage(getString(R.string.error, "${conn.url} - ${conn.responseCode}"))
			}
		} catch(e: Exception) {
			e.printStackTrace()
			showMessage(getString(R.string.error, e.message))
		}
	}

	private fun setup2FA(method: String) {
		showStatus(getString(R.string.loading))
		try {
			// The method is put into the query without encoding. Its only callers pass the fixed
			// values "SMS", "phone" and "email".
			val conn = ITmanUtils.createHTTPConnection("${ITmanUtils.API_SERVER}/login/twostep?method=$method", false) as HttpsURLConnection
			conn.requestMethod = "GET"
			conn.setRequestProperty("Authorization", "Bearer ${LocalSettings.getString("login_token", "")}")
			Log.i("2FA", "${conn.url} - ${conn.responseCode}")
			if(conn.responseCode==HttpURLConnection.HTTP_OK) {
				val response = ITmanUtils.readStreamFully(conn.inputStream)
				val payload = JsonParser.parseString(response).asJsonObject
				val intent = Intent(this, TwoFactorConfirmActivity::class.java)
				// A response without a "base32" field throws here and is shown through the catch
				// block, so the confirm screen is not opened.
				intent.putExtra("secret", payload.get("base32").asString)
				intent.putExtra("method", method)
				launchActivity(intent, RESULT_OK, Runnable { finishEnabled() })
			} else {
				showMessage(getString(R.string.error, conn.responseMessage))
			}
		} catch(e: Exception) {
			e.printStackTrace()
			showMessage(getString(R.string.error, e.message))
		}
	}
}
