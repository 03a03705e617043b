/*
 * Shows and controls a server's power state through its Redfish interface. onCreate reads
 * serverInfo from the intent and, when a network is available, requests credentials from
 * KeychainHelper with LoginCallback. authToken, consoleUrl and systemPath are assigned only
 * through the public setters. fetchSystemInfo reads the system resource, caches the reset action
 * target and posts the JSON to UpdateUiTask2 on the UI thread. It then updates the powerOn and
 * systemEnabled flags that RetryRunnable polls, and finish closes the session in the background
 * only when isSessionValid holds.
 */
package com.lorlara.garnelia.redfish

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.Service
import com.lorlara.garnelia.keychain.KeychainHelper
import com.lorlara.garnelia.utils.SAUtils

class HpIloActivity : BaseActivity() {

    private lateinit var serverInfo: Service
    private var consoleUrl: String? = null
    private var powerOn = false
    private var systemEnabled = false
    private var authToken = ""
    private var resetTargetUrl = ""
    private var systemPath = ""

    private fun applyStatus(systemObject: JsonObject) {
        SAUtils.runAsync(ApplyStatusTask(this, systemObject))
    }

    /**
     * Blocks on network I/O and does nothing while the token is blank. systemPath is appended to
     * the hostname exactly as set.
     */
    private fun fetchSystemInfo() {
        if(authToken.isNotBlank()) {
            val system =
                JsonParser().parse(RedfishApi.getJson("https://" + serverInfo.getField("hostname") + this.systemPath, authToken))
            val systemObject = system.asJsonObject ?: return

            // Set the reset target URL
            if (resetTargetUrl.isBlank())
                // The target is looked up once and then kept. Actions, #ComputerSystem.Reset and
                // target must all exist, as any missing step throws.
                resetTargetUrl = "https://" + serverInfo.getField("hostname") + systemObject.getAsJsonObject("Actions").getAsJsonObject("#ComputerSystem.Reset")["target"].asString


            val status = systemObject.getAsJsonObject("Status")

            // The flags below are set after this task is posted, so they can still hold the
            // previous fetch's values when it runs.
            SAUtils.runOnUi(UpdateUiTask2(this, systemObject, status))

            // A state of "Starting" also counts as enabled; when a field is absent, its flag keeps
            // its old value.
            if (status.has("State")) this.systemEnabled = status["State"].asString == "Enabled" || status["State"].asString == "Starting"
            if (systemObject.has("PowerState")) this.powerOn = systemObject["PowerState"].asString == "On"
        }
    }

    fun setAuthToken(token: String) {
        this.authToken = token
    }

    fun setConsoleUrl(url: String?) {
        this.consoleUrl = url
    }

    fun setSystemPath(p: String) {
        this.systemPath = p
    }

    fun getAuthToken() : String {
        return this.authToken
    }

    fun getConsoleUrl() : String? {
        return this.consoleUrl
    }

    override fun finish() {
        // super.finish runs first; the close task starts afterwards and only when both a token and
        // a console URL are present.
        super.finish()

        if(isSessionValid()) {
            SAUtils.runAsync(CloseHpIloSessionTask(this))
        }
    }

    fun getResetTargetUrl() : String {
        return this.resetTargetUrl
    }

    fun isPoweredOn() : Boolean {
        return this.powerOn
    }

    fun getServerInfo() : Service {
        return this.serverInfo
    }

    fun isSystemEnabled() : Boolean {
        return this.systemEnabled
    }

    fun isSessionValid() : Boolean {
        // A null console URL makes the session invalid even when a token is set.
        return this.authToken.isNotBlank() && this.consoleUrl != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo_manage)

        serverInfo = this.intent.getSerializableExtra("serverInfo") as Service

        // Without a network, credentials are never requested, so authToken stays blank and
        // fetchSystemInfo does nothing.
        if(!SAUtils.isNetworkAvailable(this)) {
            showMessage("No internet available", ShowNoInternetAction(this))
        } else {
            try {
                KeychainHelper.getCredentials(
                    this,
                    serverInfo,
                    arrayOf("password"),
                    arrayOf("login", "password"),
                    LoginCallback(this)

                )
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Unable to load credentials", Toast.LENGTH_LONG).show()
                finish()
            }
        }


        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        swipeLayout.setOnRefreshListener(RefreshListener(this, swipeLayout))
    }

    fun powerButtonOnClick(v: View) {
        // All four items are added without an id, so they differ only by their title text.
        val powerMenu = PopupMenu(this, v)
        powerMenu.menu.add("Momentary Press")
        powerMenu.menu.add("Press and Hold")
        powerMenu.menu.add("Reset")
        powerMenu.menu.add("Cold Boot")

        powerMenu.setOnMenuItemClickListener(PowerMenuListener2(this))

        powerMenu.show()
    }

    fun remoteDesktopOnClick(v: View) {
        val intent = Intent(this, HpIloRemoteDesktopActivity::class.java)
        // Only serverInfo is passed; the remote desktop screen logs in on its own and does not
        // reuse authToken.
        intent.putExtra("serverInfo", serverInfo)

        startActivity(intent)
    }

    // Refreshes the system state, retrying while it still matches expectedValue, up to maxAttempts times
    inner class RetryRunnable(private val expectedValue: Boolean?, private val maxAttempts: Int = 10, private val delayMs: Long = 400) : Runnable {
        /**
         * attempts is incremented after each fetch and checked against maxAttempts with <=. With
         * the default 10, that allows up to 11 fetches and 10 sleeps.
         */
        private var attempts = 0

        override fun run() {
            fetchSystemInfo()
            attempts++
            if (expectedValue == (isPoweredOn() && isSystemEnabled()) && attempts <= maxAttempts) {
                // Reached only while the combined powered-on-and-enabled state still equals
                // expectedValue, that is, until the change shows up. A null expectedValue never
                // equals a Boolean, so it fetches once.
                Thread.sleep(delayMs)
                // Each retry recurses instead of looping, adding one stack frame per attempt. With
                // the defaults, the sleeps add up to at most 10 × 400 ms = 4 s.
                run()
            }
        }

    }

}
