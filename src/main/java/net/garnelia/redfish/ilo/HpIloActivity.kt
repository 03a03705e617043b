/*
 * Shows an HP iLO server's status over Redfish and lets the user press power buttons, toggle the
 * UID indicator and open logs, boot options, location, health and the remote console. onCreate
 * asks the keychain for credentials, and connect opens the session, tunnelling through an agent if
 * one is configured. getSystemPaths then finds the first system, manager and chassis, loads them
 * and draws them, and loadCookie performs a second JSON login whose cookie fetches the screenshot.
 * The three JSON objects, the cookie and the reset path are written from IO coroutines and read on
 * the main thread. Each redraw in getSystemStatus re-arms a 10-second refresh timer, and every
 * write action stops that timer first.
 */
package net.garnelia.redfish.ilo

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.redfish.RedfishSession
import net.garnelia.remotedesktop.RemoteDesktopActivity
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ImageActivity
import net.garnelia.utils.getString
import net.garnelia.utils.getObject
import net.garnelia.utils.getArray
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

class HpIloActivity : BaseActivity() {
    /**
     * Empty until getSystemPaths reads the ComputerSystem.Reset action target; confirmPower posts
     * only once it is non-blank.
     */
    private var powerButtonPath = ""
    lateinit var serverInfo: Service
    private lateinit var redfishSession : RedfishSession
    /**
     * Null until the first load, so click handlers and menu building test it to ignore taps made
     * before the data arrives.
     */
    private var systemObject: JsonObject? = null
    private lateinit var managerObject: JsonObject
    private lateinit var chassisObject: JsonObject
    /**
     * Set by loadScreenshot; onClickEnlargeImage checks isInitialized because the thumbnail may
     * never load.
     */
    private lateinit var bitmap: Bitmap
    private var screenshot: ImageView? = null
    /**
     * Raw Set-Cookie header from the JSON login, null until loadCookie succeeds; sent with the
     * thumbnail request and handed to the console.
     */
    private var cookie: String? = null

    /**
     * Together with refreshTimerId this forms a generation check: a scheduled refresh fires only
     * if the flag is still set and no newer timer has been started since.
     */
    private var waitingToRefresh = false
    private var refreshTimerId = 0

    /**
     * The id order matches the dialog items, the menu ids 0..3 and the ResetType mapping in
     * powerButtonPress. For example, id 2 asks "Are you sure you want to perform a Reset?" and
     * posts ForceRestart.
     */
    fun confirmPower(id : Int){
        var text = "Are you sure you want to perform a "
        when (id) {
            0 -> text += "Momentary Press"
            1 -> text += "Press and Hold"
            2 -> text += "Reset"
            3 -> text += "Cold Boot"
            else -> text += "Unknown"
        }
        text += "?"
        confirm(text) {
            // The reset action is only available once its target path has been read
            if (powerButtonPath.isNotBlank())
                powerButtonPress(id)
        }
    }

    /**
     * The session exists only after connect, and finish can run earlier from the keychain cancel,
     * hence the isInitialized guard; logout runs on IO after the activity is already finishing.
     */
    override fun finish() {
        super.finish()
        if (::redfishSession.isInitialized) {
            CoroutineScope(Dispatchers.IO).launch {
                redfishSession.logout()
            }
        }
    }

    /**
     * The bitmap travels to ImageActivity as PNG bytes in the "image" extra.
     */
    fun onClickEnlargeImage(view: View) {
        if (::bitmap.isInitialized) {
            val intent = Intent(this, ImageActivity::class.java)
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            intent.putExtra("image", byteArray)
            startActivity(intent)
        }
    }

    /**
     * When the server is not on, only position 0 is offered, so confirmPower can only receive
     * Momentary Press.
     */
    fun onClickPower(view: View) {
        AlertDialog.Builder(this)
            .setTitle("Power Buttons")
            .setItems(if (isPoweredOn()) arrayOf("Momentary Press", "Press and Hold", "Reset", "Cold Boot") else arrayOf("Momentary Press")){ _, position -> this.confirmPower(position)}
            .create().show()
    }

    /**
     * The lambda given to launchActivity reloads all three objects and redraws, so changes made in
     * the boot options screen appear here.
     */
    fun onClickShowBootOptions(view: View) {
        if (systemObject != null) {
            val intent = Intent(this, HpIloBootOptionsActivity::class.java)
            intent.putExtra("system", systemObject.toString())
            intent.putExtra("redfish", redfishSession)
            launchActivity(intent, RESULT_OK) {
                CoroutineScope(Dispatchers.IO).launch {
                    getSystemStatus()
                }
            }
        }
    }

    /**
     * Both chassis and system JSON are passed as strings, so the child screen starts from the data
     * already loaded.
     */
    fun onClickShowLocation(view: View) {
        if (systemObject != null) {
            val intent = Intent(this, HpIloLocationActivity::class.java)
            intent.putExtra("redfish", redfishSession)
            intent.putExtra("chassis", chassisObject.toString())
            intent.putExtra("system", systemObject.toString())
            launchActivity(intent, RESULT_OK) {
                CoroutineScope(Dispatchers.IO).launch {
                    getSystemStatus()
                }
            }
        }
    }

    /**
     * The log path is appended directly to managerPath, which therefore has to end with a slash.
     * For example, "/redfish/v1/Managers/1/" becomes "/redfish/v1/Managers/1/LogServices/IEL/".
     */
    fun onClickShowEventLogs(v: View) {
        if (redfishSession.managerPath != null) {
            val intent = Intent(this, HpIloLogActivity::class.java)
            intent.putExtra("path", "${redfishSession.managerPath!!}LogServices/IEL/")
            intent.putExtra("title", "iLO Event Log")
            intent.putExtra("redfish", redfishSession)
            startActivity(intent)
        }
    }


    /**
     * The IML lives under the system path rather than the manager path, built the same way.
     */
    fun onClickShowManagementLogs(v: View) {
        if (redfishSession.systemPath != null) {
            val intent = Intent(this, HpIloLogActivity::class.java)
            intent.putExtra("path", "${redfishSession.systemPath!!}LogServices/IML/")
            intent.putExtra("title", "Integrated Management Log")
            intent.putExtra("redfish", redfishSession)
            startActivity(intent)
        }
    }

    fun onClickShowSystemHealth(v: View) {
        if (systemObject != null) {
            val intent = Intent(this, HpIloSystemHealthActivity::class.java)
            intent.putExtra("system", systemObject.toString())
            intent.putExtra("redfish", redfishSession)
            startActivity(intent)
        }
    }

    /**
     * Only an exact "Off" turns the LED on; any other value, such as "Lit" or "Blinking", turns it
     * off.
     */
    fun onClickUID(view: View) {
        if (systemObject != null) {
            val indicatorLED: String = systemObject!!.getString("IndicatorLED")
            when {
                indicatorLED == "Off" -> {
                    turnOnUID()
                }
                else -> {
                    turnOffUID()
                }
            }
        }
    }

    /**
     * Clearing the flag first lets the startRefreshTimer call at the end of getSystemStatus arm a
     * fresh timer; the screenshot is reloaded after the status.
     */
    fun forceRefresh() {
        CoroutineScope(Dispatchers.IO).launch {
            waitingToRefresh = false
            getSystemStatus()
            loadScreenshot()
        }
    }

    /**
     * Each collection contributes only its first Members entry. The objects are loaded right after
     * their paths, so the final redraw passes false to avoid fetching them twice. Any failure
     * shows a message and finishes the activity.
     */
    private suspend fun getSystemPaths(){
        try {
            redfishSession.systemPath = redfishSession.sendGetRequest("/redfish/v1/Systems/").getArray("Members").getObject(0).getString("@odata.id")
            loadSystemObject()

            redfishSession.managerPath = redfishSession.sendGetRequest("/redfish/v1/Managers/").getArray("Members").getObject(0).getString("@odata.id")
            loadManagerObject()

            redfishSession.chassisPath = redfishSession.sendGetRequest("/redfish/v1/Chassis/").getArray("Members").getObject(0).getString("@odata.id")
            loadChassisObject()

            getSystemStatus(false)
        }
        catch (e: Exception) {
            e.printStackTrace()
            showMessageAndFinish("Failed to get system info.")
            return
        }

        // Read after the first draw, so a server without a reset action still shows its status
        // before the activity closes.
        try {
            powerButtonPath = systemObject!!.getObject("Actions").getObject("#ComputerSystem.Reset").getString("target")
        }
        catch (e: Exception) {
            e.printStackTrace()
            showMessageAndFinish("Failed to get system info.")
        }
    }

    /**
     * Pass false only when the objects were just fetched. A failed reload finishes the activity,
     * and all view updates below run on the main thread.
     */
    private suspend fun getSystemStatus(getObjects: Boolean = true) {
        if(getObjects) {
            try {
                loadSystemObject()
                loadManagerObject()
                loadChassisObject()
            }
            catch (e: Exception) {
                showMessageAndFinish(e.message)
                return
            }
        }

        withContext(Dispatchers.Main) {
            // For a value like "iLO 5 v2.10", the model label gets "iLO 5" and the firmware label
            // gets "2.10" plus the Oem firmware date.
            val firmwareVersion = managerObject.getString("FirmwareVersion")
            setText(R.id.textILOVersion, firmwareVersion.substringBefore(" v"))
            setText(R.id.textILOFirmware, "${firmwareVersion.substringAfter("v")} ${getOemHp(managerObject).getObject("Firmware").getObject("Current").getString("Date")}")
            setText(R.id.textHostname, systemObject!!.getString("HostName"))
            setText(R.id.textProductName, systemObject!!.getString("Model"))
            setText(R.id.textSerialNumber, systemObject!!.getString("SerialNumber"))
            setText(R.id.textProductId, systemObject!!.getString("SKU"))
            setText(R.id.textStatus, getIloStatus(systemObject!!))
            findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(systemObject!!))

            var imageID = 0
            val indicatorLED = systemObject!!.getString("IndicatorLED")
            // "Lit" is shown as "ON"; any other value is shown uppercased, for example "Off" as
            // "OFF" or "Blinking" as "BLINKING", with the off icon.
            if (indicatorLED == "Lit") {
                findViewById<TextView>(R.id.textUid).text = "ON"
                imageID = R.drawable.ilo_uid
            }
            else {
                findViewById<TextView>(R.id.textUid).text = indicatorLED.uppercase()
                imageID = R.drawable.ilo_uid_off
            }
            findViewById<Button>(R.id.buttonUID).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, imageID, 0)

            var PowerState = systemObject!!.getString("PowerState")
            imageID = 0
            // The text shows any state uppercased, but only an exact "On" gets the power-on icon;
            // "Off" or a transitional value gets the off icon.
            findViewById<TextView>(R.id.textPowerState).text = PowerState.uppercase()
            when {
                PowerState == "On" -> {
                    imageID = R.drawable.ilo_power_on
                }
                else -> {
                    imageID = R.drawable.ilo_power_off
                }

            }
            findViewById<Button>(R.id.buttonPower).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, imageID, 0)

            // Rebuilding the options menu keeps its power and UID items in step with the state
            // just drawn; the timer is re-armed after every successful draw.
            hideStatus()
            invalidateOptionsMenu()
            startRefreshTimer()
        }
    }

    /**
     * False while nothing is loaded, so only Momentary Press is offered until the first load.
     */
    private fun isPoweredOn(): Boolean {
        return systemObject != null && systemObject?.getString("PowerState") == "On"
    }

    /**
     * The timer is stopped so a scheduled refresh cannot redraw while the LED is changing. On
     * success, the redraw inside waitForUidChange re-arms it; on failure it is restarted here, on
     * the main thread. The audit entry is written before polling.
     */
    private fun turnOffUID() {
        if (!ITmanUtils.ensureSubscribed()) return
        if (!ITmanUtils.requireTier(40)) return
        stopRefreshTimer()
        showStatus("Turning UID off...")
        val requestBody = JsonObject()
        requestBody.addProperty("IndicatorLED", "Off")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                redfishSession.sendPatchRequest(redfishSession.systemPath!!, requestBody)
                AuditLog.logAction("Set UID Off", null, "iLO", redfishSession.serverInfo)
                waitForUidChange("Off")
            } catch (e: Exception) {
                showMessage("Error: ${e.message}")
                withContext(Dispatchers.Main) { startRefreshTimer() }
            }
        }
    }

    /**
     * Unlike turnOffUID, the audit entry is written only after polling succeeds, and an audit
     * failure only shows a message without undoing the change.
     */
    private fun turnOnUID() {
        if (!ITmanUtils.ensureSubscribed()) return
        if (!ITmanUtils.requireTier(40)) return
        stopRefreshTimer()
        showStatus("Turning UID on...")
        val requestBody = JsonObject()
        requestBody.addProperty("IndicatorLED", "Lit")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                redfishSession.sendPatchRequest(redfishSession.systemPath!!, requestBody)
                waitForUidChange("Lit")
            }
            catch (e: Exception) {
                showMessage("Error: ${e.message}")
                withContext(Dispatchers.Main) { startRefreshTimer() }
                return@launch
            }

            try {
                AuditLog.logAction("Set UID On", null, "iLO", redfishSession.serverInfo)
            } catch (e: Exception) {
                showMessage("Error: ${e.message}")
            }
        }
    }

    // Polls the system until the indicator LED reports the requested state
    private suspend fun waitForUidChange(state: String, numChecks: Int = 6) {
        // Each check reloads systemObject, so the redraw below uses the latest read without
        // fetching again.
        withContext(Dispatchers.IO) {
            loadSystemObject()
            if (systemObject!!.getString("IndicatorLED") == state) {
                withContext(Dispatchers.Main) {
                    getSystemStatus(false)
                }
                return@withContext
            }

            // When the checks run out, the redraw still happens, so the status message is hidden
            // and the timer is re-armed.
            if (numChecks <= 0) {
                getSystemStatus(false)
                return@withContext
            }

            // Each retry waits 1000/numChecks ms, so the default 6 gives waits of 166, 200, 250,
            // 333, 500 and 1000 ms: seven checks over about 2.45 s. If the LED never reaches the
            // state, the status is redrawn from the last read.
            delay(1000L / numChecks)
            waitForUidChange(state, numChecks - 1)
        }
    }

    /**
     * Firmware names ending in "4", such as "iLO 4", select console version 4; any other name
     * selects 5. Behind a tunnel, the websocket URL uses localhost and the tunnel port that
     * connect stored. The cookie may still be null if the JSON login failed.
     */
    private fun connectConsole(){
        if (!::managerObject.isInitialized) return
        val firmwareVersion = managerObject.getString("FirmwareVersion").substringBefore(" v")

        val serverInfo = Service()
        serverInfo.setProperty("type", "ilo")
        serverInfo.setProperty("url", "wss://${redfishSession.hostname}:${redfishSession.port}/wss/ircport")
        serverInfo.setProperty("cookie", cookie)
        serverInfo.setProperty("version", if(firmwareVersion.endsWith("4")) 4 else 5)

        val intent = Intent(this, RemoteDesktopActivity::class.java)
        intent.putExtra("serverInfo", serverInfo)
        startActivity(intent)
    }

    /**
     * Only IOException is caught here, which leaves the previous object in place. Errors from the
     * manager and chassis loads propagate to the caller's catch.
     */
    private fun loadSystemObject() {
        try {
            systemObject = redfishSession.sendGetRequest(redfishSession.systemPath!!)
        }catch (e: IOException) {
            showMessageAndFinish(e.message)
        }
    }

    /**
     * The path is set by getSystemPaths; loadManagerObject and loadChassisObject must not run
     * before it.
     */
    private fun loadManagerObject() {
        managerObject = redfishSession.sendGetRequest(redfishSession.managerPath!!)
    }

    private fun loadChassisObject() {
        chassisObject = redfishSession.sendGetRequest(redfishSession.chassisPath!!)
    }

    /**
     * The tunnel replaces hostname and port before login, so every later URL goes through it:
     * Redfish, the JSON login, the thumbnail and the console. Missing keychain fields become null
     * credentials. An IOException from the tunnel or the login finishes the activity.
     */
    private fun connect(keychainItem: JsonObject?) {
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.loading), true)
            redfishSession = RedfishSession()
            redfishSession.invalidServerMessage = "Invalid server response, perhaps this is not a valid server.  You must be connecting to an HP Gen 8 or higher server with iLO 4 or higher."

            redfishSession.serverInfo = serverInfo
            redfishSession.configHostname(serverInfo.getStringProperty("hostname"))

            var agentId = serverInfo.getStringProperty("Agent", null)
            try {
                if (agentId != null) {
                    val port = TunnelManager.createTunnel(agentId, redfishSession.hostname, redfishSession.port, "tcp")
                    redfishSession.port = port
                    redfishSession.hostname = "localhost"
                }
                redfishSession.userName = keychainItem?.get("login")?.asString
                redfishSession.password = keychainItem?.get("password")?.asString
                redfishSession.login()
                // The paths are loaded before the cookie login, and the screenshot is fetched only
                // at the end of loadCookie.
                CoroutineScope(Dispatchers.IO).launch {
                    getSystemPaths()
                    loadCookie(keychainItem)
                }
            }catch (e: IOException) {
                showMessageAndFinish(e.message)
            }
        }
    }

    /**
     * The URL reuses the session's protocol, host and port; authentication comes from the cookie
     * header. Failures are only printed, so the previous image stays, and the connection is closed
     * in every case.
     */
    private suspend fun loadScreenshot() {
        val url = "${redfishSession.httpProtocol}://${redfishSession.hostname}:${redfishSession.port}/images/thumbnail.bmp"
        val conn = ITmanUtils.createHTTPConnection(url, true)
        conn.requestMethod = "GET"
        conn.setRequestProperty("Content-Type", "image/png")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Cookie", cookie)
        try {
            bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            withContext(Dispatchers.Main) {

                findViewById<ImageView>(R.id.imageScreenshot).setImageBitmap(bitmap)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * This POST is a login separate from the Redfish session, used only to obtain the web cookie;
     * the whole Set-Cookie header value is stored as is.
     */
    private suspend fun loadCookie(keychainItem: JsonObject?) {
        val urlEndpoint = "/json/login_session"
        val url = "${redfishSession.httpProtocol}://${redfishSession.hostname}:${redfishSession.port}${urlEndpoint}"
        val conn = ITmanUtils.createHTTPConnection(url, true)
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")

        val jsonObject = JsonObject()
        jsonObject.addProperty("method", "login")
        jsonObject.addProperty("user_login", keychainItem?.get("login")?.asString)
        jsonObject.addProperty("password", keychainItem?.get("password")?.asString)

        // doOutput must be set before the body is written, and the body is written before connect
        // sends the request.
        conn.doOutput = true
        try {
            conn.outputStream.write(jsonObject.toString().toByteArray(Charset.forName("UTF-8")))
            conn.connect()
            Log.d("Response", conn.responseMessage + " - " + conn.responseCode)
            cookie = conn.getHeaderField("Set-Cookie")
            loadScreenshot()
        } catch (e: Exception) {
            e.printStackTrace()
            // The message mentions the screenshot, but it also covers a failed cookie login, since
            // the screenshot is loaded only after the cookie.
            showMessage("Failed to get screenshot: $e")
        }
    }

    private fun powerButtonPress(idPowerPress : Int) {
        if (!ITmanUtils.ensureSubscribed()) return
        if (!ITmanUtils.requireTier(40)) return
        stopRefreshTimer()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val requestBody = JsonObject()
                // The ids 0, 1 and 2 map to PushPowerButton, ForceOff and ForceRestart; any other
                // id, including 3, sends PowerCycle.
                requestBody.addProperty("ResetType", when (idPowerPress) {
                    0 -> "PushPowerButton"
                    1 -> "ForceOff"
                    2 -> "ForceRestart"
                    else -> "PowerCycle"
                })
                redfishSession.sendPostRequest(powerButtonPath, requestBody)
                // The redraw right after the post may still show the old power state; the timer it
                // re-arms picks up the change 10 seconds later.
                getSystemStatus()
            } catch (e: Exception) {
                showMessage("Error: ${e.message}")
                withContext(Dispatchers.Main) { startRefreshTimer() }
            }
        }

    }

    /**
     * The ids here are the contract with onOptionsItemSelected: 0..3 are power actions, 4 turns
     * the UID off and 5 turns it on. The UID items share order 4 with Connect to Console.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menu.add(0, 0, 0, "Momentary Press")?.setIcon(R.drawable.ilo_power_on)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        if (systemObject != null && isPoweredOn()) {
            menu?.add(0, 1, 1, "Press and Hold")?.setIcon(R.drawable.ilo_power_on)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu?.add(0, 2, 2, "Reset")?.setIcon(R.drawable.ilo_power_on)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu?.add(0, 3, 3, "Cold Boot")?.setIcon(R.drawable.ilo_power_on)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        if (systemObject != null) {
            // If the system has no IndicatorLED property, no UID item is added.
            if (systemObject!!.get("IndicatorLED") != null) {
                val indicatorLED: String = systemObject!!.getString("IndicatorLED")
                when {
                    indicatorLED == "Lit" -> {
                        menu?.add(0,4,4,"Turn OFF UID Indicator")?.setIcon(R.drawable.ilo_uid)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    }
                    else -> {
                        menu?.add(0,5,4,"Turn ON UID Indicator")?.setIcon(R.drawable.ilo_uid)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    }
                }
            }
        }
        menu?.add(0,R.id.action_connect,4,"Connect to Console")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo)
        serverInfo = intent.getSerializableExtra("serverInfo") as Service

        // Connecting starts only after the user picks or enters credentials; cancelling closes the
        // screen.
        Keychain.showLogin(this, serverInfo, arrayOf("password"), arrayOf("login", "password"), object: Keychain.KeychainListener {
            override fun onSelected(keychainItem: JsonObject?, useTemporarily: Boolean) {
                connect(keychainItem)
            }
            override fun onCancel() {
                this@HpIloActivity.finish()
            }
        })
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // A pull-to-refresh reloads all three objects and redraws, then clears the spinner on the
        // main thread.
        swipeLayout.setOnRefreshListener {
            swipeLayout.isRefreshing = true
            CoroutineScope(Dispatchers.IO).launch {
                getSystemStatus(true)
                withContext(Dispatchers.Main) {
                    swipeLayout.isRefreshing = false
                }
            }
        }
    }

    /**
     * The base result is returned whatever was handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_connect)
            connectConsole()
        else if (item.itemId in 0..3)
            confirmPower(item.itemId)
        else if (item.itemId == 4)
            turnOffUID()
        else if (item.itemId == 5)
            turnOnUID()


        return super.onOptionsItemSelected(item)
    }

    /**
     * Each start bumps the id the callback captures. For example, start gives id 1, stop clears
     * the flag, and a new start gives id 2. When the first callback fires after 10 s, 1 does not
     * equal 2, so only the second callback can refresh, and only while running is true.
     */
    fun startRefreshTimer() {
        if (!waitingToRefresh) {
            waitingToRefresh = true
            val timerId = ++refreshTimerId
            ITmanUtils.runInBackground(10_000) {
                if (waitingToRefresh && timerId == refreshTimerId) {
                    waitingToRefresh = false
                    if (running) forceRefresh()
                }
            }
        }
    }
    /**
     * The id is not bumped here; a pending callback is cancelled only because it sees the flag
     * cleared.
     */
    fun stopRefreshTimer() {
        if (waitingToRefresh) waitingToRefresh = false
    }
}
