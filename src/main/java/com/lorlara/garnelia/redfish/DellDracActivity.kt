/*
 * Shows and controls one Dell iDRAC server over its Redfish API. onCreate takes the Service from
 * the "serverInfo" extra and, when the network is up, starts KeychainHelper authentication with an
 * AuthCallback. The session values authToken, logoutUrl and systemPath start empty and change only
 * through the public setters. loadSystemInfo uses them to fetch the system resource, derives
 * resetUrl once, hands the JSON to ProcessSystemTask and updates powerOn and systemEnabled. Those
 * two flags decide the power popup menu and PollingTask's loop, and finish queues a LogoutTask
 * when a session exists.
 */
package com.lorlara.garnelia.redfish

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.PopupMenu
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.Service
import com.lorlara.garnelia.keychain.KeychainHelper
import com.lorlara.garnelia.utils.AppUtils

class DellDracActivity : BaseActivity() {

    /**
     * Set in onCreate; reading it before then throws.
     */
    private lateinit var serverInfo: Service

    private var powerOn = false
    private var systemEnabled = false

    /**
     * An empty token means not yet authenticated: loadSystemInfo skips its request, and
     * remoteDesktopOnClick passes the empty value on.
     */
    private var authToken: String = ""
    private var logoutUrl: String = ""
    /**
     * Has no setter; only loadSystemInfo fills it, and only while it is blank.
     */
    private var resetUrl: String = ""
    private var systemPath: String = ""

    companion object {
        /**
         * Companion functions may call private members on an instance, which gives outside classes
         * a route to loadSystemInfo and applySystemInfo.
         */
        fun fetchSystemInfo(activity: DellDracActivity) = activity.loadSystemInfo()
        fun applySystemInfoTo(activity: DellDracActivity, obj: JsonObject) = activity.applySystemInfo(obj)
    }

    fun setAuthToken(authToken: String) {
        this.authToken = authToken
    }
    fun setLogoutUrl(logoutUrl: String) {
        this.logoutUrl = logoutUrl
    }
    fun setSystemPath(systemPath: String) {
        this.systemPath = systemPath
    }
    fun getAuthToken(): String {
        return authToken
    }
    fun getLogoutUrl(): String {
        return logoutUrl
    }
    fun getResetUrl(): String {
        return resetUrl
    }
    fun isPoweredOn(): Boolean {
        return powerOn
    }
    fun getServerInfo(): Service {
        return serverInfo
    }
    fun isSystemEnabled(): Boolean {
        return systemEnabled
    }
    /**
     * A session needs both a token and a logout URL.
     */
    fun hasSession(): Boolean {
        return authToken.isNotBlank() && logoutUrl.isNotBlank()
    }

    override fun finish() {
        // Logout is queued after super.finish, and only when a session exists.
        super.finish()

        // Logout
        if (hasSession() && logoutUrl.isNotBlank()) {
            AppUtils.runTask(LogoutTask(this))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dell_drac)
        // Precondition: the extra must be a Service. A missing one fails the cast, and onCreate
        // throws.
        serverInfo = intent.getSerializableExtra("serverInfo") as Service

        if (AppUtils.isNetworkAvailable(this)) {
            KeychainHelper.authenticate(this, serverInfo, arrayOf("password"), arrayOf("login", "password"),
                    AuthCallback(this))
        } else {
            // With no network at start, RetryRunnable is offered alongside the message.
            showMessage("No internet available", RetryRunnable(this))
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshListener(this, swipeRefreshLayout))
    }

    private fun loadSystemInfo() {
        if (AppUtils.isNetworkAvailable(this@DellDracActivity)) {
            // With no token yet, the call does nothing and shows no message.
            if (authToken.isNotBlank()) {
                try {
                    val systemResponse = RedfishApi.getSystem(systemPath, authToken)
                    val systemInfoElement = JsonParser().parse(systemResponse)
                    val systemInfo = systemInfoElement.asJsonObject
                    if (resetUrl.isBlank()) {
                        resetUrl = "https" + "://" + serverInfo.getString("hostname") +
                                systemInfo.getAsJsonObject("Actions")
                                .getAsJsonObject("#ComputerSystem.Reset").get("target").asString
                    }

                    val status = systemInfo.getAsJsonObject("Status")
                    // Posted before the flags below are updated.
                    AppUtils.postTask(ProcessSystemTask(this, systemInfo, status))

                    // A missing State or PowerState keeps the previous flag value. "Enabled" and
                    // "Starting" both count as enabled, and only "On" counts as powered.
                    if (status.has("State")) {
                        systemEnabled = status.get("State").asString == "Enabled" ||
                                status.get("State").asString == "Starting"
                    }

                    if (systemInfo.has("PowerState")) {
                        powerOn = systemInfo.get("PowerState").asString == "On"
                    }
                } catch (ex: Exception) {
                    // Any failure ends here with the same message, including unparsable JSON or a
                    // missing Actions, Reset or Status object.
                    ex.printStackTrace()
                    showMessage("Error connecting to internet.")
                }
            }
        } else {
            showMessage("Network is unavailable.")
        }
    }

    private fun applySystemInfo(systemInfo: JsonObject) {
        AppUtils.runTask(UpdateUiTask(this, systemInfo))
    }

    fun powerButtonOnClick(v: View) {
        val popup = PopupMenu(this, v)
        // Both flags must hold to offer the running-server actions. For example, PowerState "On"
        // with State "Disabled" offers only Power On.
        if (powerOn && systemEnabled) {
            popup.menu.add("Graceful Shutdown")
            popup.menu.add("Power Off")
            popup.menu.add("Reset System (warm boot)")
            popup.menu.add("Power Cycle System (cold boot)")
        } else {
            popup.menu.add("Power On")
        }
        popup.setOnMenuItemClickListener(PowerMenuListener(this))
        popup.show()
    }

    fun remoteDesktopOnClick(v: View) {
        val intent = Intent(this, DellDracRemoteDesktopActivity::class.java)
        intent.putExtra("serverInfo", serverInfo)
        // Before authentication completes, this is an empty string.
        intent.putExtra("X-Auth-Token", authToken)
        startActivity(intent)
    }

    /**
     * Re-polls while the combined state still equals expected: each pass fetches, compares, sleeps
     * delayInMs and calls run again. The defaults allow 100 repeats at 400 ms, about 40 s of
     * sleeping on top of the fetches, and up to 101 nested run calls. A null expected never equals
     * the Boolean state, so the task fetches only once.
     */
    inner class PollingTask(private val expected: Boolean?, maxAttempts: Int = 100, delayInMs: Long = 400) : Runnable {
        private var maxAttempts: Int
        private var delayInMs: Long
        private var attempts = 0

        init {
            this.maxAttempts = maxAttempts
            this.delayInMs = delayInMs
        }
        override fun run() {
            fetchSystemInfo(this@DellDracActivity)

            // This is the same condition that picks the power menu's items.
            var state = (isPoweredOn() && isSystemEnabled())
            // Poll again while the state still equals the given one
            if (expected == state && attempts < maxAttempts) {
                attempts++
                Thread.sleep(delayInMs)
                run()
            }
        }
    }
}
