/*
 * Shows and controls one Dell iDRAC server over Redfish. After the user picks a login, connect
 * builds a RedfishSession (through an agent tunnel when the service has one) and resolves the
 * system and manager paths, and getSystemStatus fills the status views from their JSON. The cached
 * systemObject and managerObject drive the power dialog, the options menu, the identifier light
 * toggle and the detail screens, which receive the session and the JSON as intent extras. Power
 * and LED actions stop the delayed auto-refresh, send their request on an IO coroutine, then
 * reload; each successful status load invalidates the menu and calls startRefreshTimer. Console
 * access enables the iDRAC VNC server with a random password and opens the remote desktop viewer,
 * and finish logs out and wipes the stored session fields.
 */
package net.garnelia.redfish.drac

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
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
import net.garnelia.services.ServiceStore
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ImageActivity
import net.garnelia.utils.StringIconAdapter
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom

class DellDracActivity: BaseActivity() {
    /**
     * Saved service from the launching intent; it supplies the host, agent and cached session
     * fields to connect, and finish clears those fields on it.
     */
    lateinit var serverInfo: Service
    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    /**
     * Null until connect runs; most methods dereference it with !!, so they must only run after a
     * login has been chosen.
     */
    var redfishSession : RedfishSession? = null
    /**
     * Latest system and manager Redfish resources, set by getSystemStatus; both stay null until
     * the first successful load, which is why the click handlers check them first.
     */
    var systemObject : JsonObject? = null
    var managerObject : JsonObject? = null
    /**
     * Last decoded console screenshot, kept so onClickEnlargeImage can hand it to the image
     * viewer; null when no screenshot has loaded.
     */
    private var bitmap : Bitmap? = null
    private lateinit var screenshot : ImageView

    /**
     * Target URI of the system's #ComputerSystem.Reset action; getSystemStatus fills it once and
     * it is blank until then, which makes confirmPowerPress do nothing.
     */
    var powerButtonPath = ""

    /**
     * waitingToRefresh marks a pending auto-refresh; refreshTimerId numbers each scheduled one so
     * only the newest callback acts.
     */
    private var waitingToRefresh = false
    private var refreshTimerId = 0

    /**
     * Menu and dialog labels keyed by Redfish ResetType value; a type missing from this map is
     * left out of the power dialog and menu.
     */
    val friendlyNames = HashMap<String, String>(
        mapOf(
            "GracefulShutdown" to "Graceful Shutdown",
            "ForceOff" to "Power Off System",
            "Nmi" to "NMI(Non Masking Interrupt)",
            "ForceRestart" to "Reset System(warm boot)",
            "PushPowerButton" to "Push Power Button",
            "On" to "Power On",
            "PowerCycle" to "Power Cycle System(cold boot)"
        )
    )

    /**
     * Progress text shown while powerButtonPress runs, keyed the same way as friendlyNames.
     */
    val statuses = HashMap<String, String>(
        mapOf(
            "GracefulShutdown" to "Shutting down...",
            "ForceOff" to "Powering off...",
            "Nmi" to "Performing NMI...",
            "ForceRestart" to "Resetting system...",
            "PushPowerButton" to "Pushing power button...",
            "On" to "Powering on...",
            "PowerCycle" to "Power cycling..."
        )
    )

    /**
     * Display order for reset types. sortedBy uses indexOf, so a type not listed here, such as On,
     * gets -1 and sorts ahead of the listed ones while keeping its relative order.
     */
    private val sortOrder = arrayOf("GracefulShutdown", "ForceOff", "Nmi", "ForceRestart", "PushPowerButton", "PowerCycle")

    /**
     * Sends a PATCH of IndicatorLED to the system resource, then reloads status and reports the
     * value the server now returns. It does nothing unless both ITmanUtils checks pass, and it
     * stops the auto-refresh so a timed reload cannot overlap the change.
     */
    private fun changeIndicatorLed(led : Boolean) {
        if (!ITmanUtils.ensureSubscribed() || !ITmanUtils.requireTier(40)) return
        stopRefreshTimer()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payload = JsonObject()
                if (led) {
                    showStatus("Setting Identifier Light to Blinking...")
                    payload.addProperty("IndicatorLED", "Blinking")
                    redfishSession!!.sendPatchRequest(redfishSession!!.systemPath!!, payload)
                } else {
                    val setTo = if (ITmanUtils.compareVersions(managerObject!!.getString("FirmwareVersion"), "4.21.00.00") > 0) "Lit" else "Off"

                    showStatus("Setting Identifier Light to $setTo...")
                    payload.addProperty("IndicatorLED", setTo)
                    redfishSession!!.sendPatchRequest(redfishSession!!.systemPath!!, payload)
                }
                // Reload so systemObject holds the value the iDRAC accepted; getSystemStatus
                // handles its own errors and does not throw back here.
                getSystemStatus()
            } catch(e : Exception) {
                Log.e("Redfish", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, e.message))
                return@launch
            }

            // Kept in a separate try so that a logging or lookup failure after a successful PATCH
            // is reported apart from the request itself.
            try {
                AuditLog.logAction("Set Identifier ${systemObject!!.getString("IndicatorLED")}", null, "iDRAC", redfishSession!!.serverInfo)
                showMessage("Identifier Light set to ${systemObject!!.getString("IndicatorLED")}")
            } catch (e: Exception) {
                Log.e("Redfish", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, e.message))
            }
        }
    }

    /**
     * Asks before any reset. If the reset target has not been read yet, the confirmation is
     * silently dropped.
     */
    private fun confirmPowerPress(type : String) {

        confirm("Are you sure you want to perform a ${friendlyNames[type]}?") {
            if (!powerButtonPath.isBlank())
                powerButtonPress(type)
        }
    }

    /**
     * Shows a status that enableVncServer checks before opening the viewer, and runs the network
     * step on an IO coroutine.
     */
    private fun connectConsole() {
        stopRefreshTimer()
        showStatus("Connecting to console...", true)

        CoroutineScope(Dispatchers.IO).launch {
            enableVncServer()
        }
    }

    /**
     * Reads the system resource, then the manager resource, and caches both before touching the
     * UI. The view updates run on the main thread; afterwards it ends the swipe spinner,
     * invalidates the options menu so onCreateOptionsMenu rebuilds from the new power state, and
     * schedules the next auto-refresh. Any failure, including a missing JSON field, shows the
     * error and finishes the activity.
     */
    suspend fun getSystemStatus() {
        try {
            val systemObject = redfishSession!!.sendGetRequest(redfishSession!!.systemPath!!)
            this.systemObject = systemObject

            val managerObject = redfishSession!!.sendGetRequest(redfishSession!!.managerPath!!)
            this.managerObject = managerObject

            // Only the first load extracts the reset target; later loads keep it.
            if (powerButtonPath.isBlank())
                powerButtonPath = systemObject.getObject("Actions").getObject("#ComputerSystem.Reset").getString("target")

            withContext(Dispatchers.Main) {
                val textHostname = findViewById<TextView>(R.id.textHostname)
                textHostname.text = systemObject.getString("HostName")

                val textPowerState = findViewById<TextView>(R.id.textPowerState)
                textPowerState.text = systemObject.getString("PowerState")

                val textModel = findViewById<TextView>(R.id.textModel)
                textModel.text = systemObject.getString("Model")

                val textServiceTag = findViewById<TextView>(R.id.textServiceTag)
                textServiceTag.text = systemObject.getString("SKU")

                val textBiosVersion = findViewById<TextView>(R.id.textBiosVersion)
                textBiosVersion.text = systemObject.getString("BiosVersion")

                val textFirmwareVersion = findViewById<TextView>(R.id.textFirmwareVersion)
                textFirmwareVersion.text = managerObject.getString("FirmwareVersion")

                val textIndicator = findViewById<TextView>(R.id.textIndicator)
                textIndicator.text = systemObject.getString("IndicatorLED")

                val imagePowerState = findViewById<ImageView>(R.id.imagePowerState)
                // Any PowerState other than On, such as Off, shows the off icon.
                if (systemObject.getString("PowerState") == "On")
                    imagePowerState.setImageResource(R.drawable.drac_power_on)
                else
                    imagePowerState.setImageResource(R.drawable.drac_power_off)

                val systemHealth = systemObject.getObject("Status").getString("Health")
                val textSystemHealth = findViewById<TextView>(R.id.textSystemHealth)
                textSystemHealth.text = systemHealth
                // OK maps to green, Warning to orange, and every other value, including Critical,
                // to red.
                textSystemHealth.setTextColor(ContextCompat.getColor(this@DellDracActivity, when(systemHealth) {
                    "OK" -> R.color.garnelia_green
                    "Warning" -> R.color.garnelia_orange
                    else -> R.color.monitor_red
                }))

                if (systemHealth == "OK")
                    findViewById<ImageView>(R.id.imageSystemHealth).setImageResource(R.drawable.drac_check)
                else
                    findViewById<ImageView>(R.id.imageSystemHealth).setImageResource(R.drawable.drac_warning)

                // Storage health comes from Dell's OEM extension of the system resource rather
                // than the standard Status block, and is colored by the same rule.
                val storageHealth = systemObject.getObject("Oem").getObject("Dell").getObject("DellSystem").getString("StorageRollupStatus")
                val textStorageHealth = findViewById<TextView>(R.id.textStorageHealth)
                textStorageHealth.text = storageHealth
                textStorageHealth.setTextColor(ContextCompat.getColor(this@DellDracActivity, when(storageHealth) {
                    "OK" -> R.color.garnelia_green
                    "Warning" -> R.color.garnelia_orange
                    else -> R.color.monitor_red
                }))

                if (storageHealth == "OK")
                    findViewById<ImageView>(R.id.imageStorageHealth).setImageResource(R.drawable.drac_check)
                else
                    findViewById<ImageView>(R.id.imageStorageHealth).setImageResource(R.drawable.drac_warning)

                swipeRefreshLayout.isRefreshing = false
                invalidateOptionsMenu()
                // startRefreshTimer returns early if a refresh is already pending, so repeated
                // loads do not stack timers.
                startRefreshTimer()
            }

        } catch(e : Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessageAndFinish("Error connecting to server: " + e.message)
        }
    }

    /**
     * Fetches the iDRAC console preview image over a direct HTTP connection, using the session's
     * cookie and XSRF token, because it is not a Redfish resource. Without a cookie it returns at
     * once. Failures are only logged, leaving the previous image in place, and the connection is
     * closed in every case.
     */
    private suspend fun loadScreenshot() {
        val session = redfishSession!!
        if (session.cookie == null)
            return

        val protocol = session.httpProtocol
        val hostname = session.hostname

        val connection = ITmanUtils.createHTTPConnection("$protocol://$hostname:${session.port}/capconsole/scapture0.png", true)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Cookie", session.cookie)
        connection.setRequestProperty("XSRF-TOKEN", session.xsrfToken)
        try {
            // decodeStream returns null for data it cannot decode; in that case the view is
            // cleared and enlarging does nothing.
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            this.bitmap = bitmap

            withContext(Dispatchers.Main) {
                val screenshot = findViewById<ImageView>(R.id.imageScreenshot)
                screenshot.setImageBitmap(bitmap)
            }

        } catch(e : Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
        } finally {
            connection.disconnect()
        }
     }

    /**
     * Posts the chosen ResetType to the reset target on an IO coroutine. PowerCycle is not sent as
     * such: it sends ForceOff, polls status until the system is no longer On, then sends On. On
     * success and on failure, the message's callback triggers a full refresh.
     */
    private fun powerButtonPress(type : String) {
        if (!ITmanUtils.ensureSubscribed() || !ITmanUtils.requireTier(40)) return
        stopRefreshTimer()
        CoroutineScope(Dispatchers.IO).launch {
            val payload = JsonObject()
            showStatus(statuses[type])
            try {
                if (type != "PowerCycle") {
                    payload.addProperty("ResetType", type)
                    redfishSession!!.sendPostRequest(powerButtonPath, payload)
                } else {
                    // The same payload object is reused; adding ResetType again replaces the
                    // earlier value, so the second POST sends On.
                    payload.addProperty("ResetType", "ForceOff")
                    redfishSession!!.sendPostRequest(powerButtonPath, payload)
                    // Wait until the system reports it is off before powering it back on; after
                    // 60 checks, about a minute, it gives up and reports an error.
                    var checks = 60
                    // Each pass relies on getSystemStatus replacing systemObject with a fresh
                    // PowerState.
                    while (systemObject!!.getString("PowerState") == "On") {
                        // If the activity is closing, it stops without sending On, which leaves
                        // the system off.
                        if (isFinishing) return@launch
                        if (checks-- == 0) throw IOException("The system did not power off.")
                        delay(1000)
                        getSystemStatus()
                    }
                    payload.addProperty("ResetType", "On")
                    redfishSession!!.sendPostRequest(powerButtonPath, payload)
                }
                // Fixed pause before reporting success; forceRefresh then reads the server's state
                // again.
                delay(5000)
                hideStatus()
                AuditLog.logAction(friendlyNames[type], null, "iDRAC", redfishSession!!.serverInfo)
                showMessage("System has been set to " + friendlyNames[type] + " successfully!", Runnable { forceRefresh() })
            } catch (e: Exception) {
                showMessage("Error in powerButtonPress: $e", Runnable { forceRefresh() })
            }
        }
    }

    /**
     * Builds a string of length characters from a 62-symbol pool using SecureRandom, so an
     * 8-character result has 62^8 possible values; it is used for the VNC password.
     */
    private fun randomAlphaNumericString(length: Int): String {
        val charPool = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val random = SecureRandom()
        return (1..length)
            .map { random.nextInt(charPool.size) }
            .map(charPool::get)
            .joinToString("")
    }

    /**
     * Clears waitingToRefresh first so that the startRefreshTimer call at the end of
     * getSystemStatus can schedule a new timer, then reloads status and the screenshot in
     * sequence.
     */
    fun forceRefresh() {
        CoroutineScope(Dispatchers.IO).launch {
            waitingToRefresh = false
            getSystemStatus()
            loadScreenshot()
        }
    }

    /**
     * Builds the session from the saved service. The cached session token, XSRF token, cookie and
     * ST2 are reused, and login runs only when no token is stored. When an agent is configured,
     * the session is pointed at a local tunnel before any request. Any failure shows the error and
     * finishes; hideStatus runs either way.
     */
    suspend fun connect(login: JsonObject?) {
        showStatus(getString(R.string.loading), true)

        try {

            var session = RedfishSession()
            this.redfishSession = session

            session.isDRAC = true
            session.serverInfo = serverInfo
            session.invalidServerMessage = "Invalid server response, perhaps this is not a valid server.  You must be connecting to an Dell Gen 12 or higher server with iDRAC 7 or higher."
            session.configHostname(serverInfo.getStringProperty("hostname"))
            session.userName = login?.get("login")?.asString
            session.password = login?.get("password")?.asString
            session.authToken = serverInfo.getStringProperty("session", null)
            session.xsrfToken = serverInfo.getStringProperty("xsrf", null)
            session.cookie = serverInfo.getStringProperty("cookie", null)
            session.st2 = serverInfo.getStringProperty("ST2", null)

            val tunnelHost = serverInfo.getStringProperty("Agent", null)
            if (tunnelHost != null) {
                // The tunnel is opened to the host and port parsed from the saved hostname. The
                // session is then redirected to localhost on the returned local port, so login and
                // every later request go through the agent.
                val tunnelPort = TunnelManager.createTunnel(tunnelHost, session.hostname, session.port, "tcp")

                session.port = tunnelPort
                session.hostname = "localhost"
            }

            if (session.authToken == null)
                session.login()

            // Paths must be resolved before the status and screenshot requests, which rely on
            // systemPath and managerPath.
            getSystemPaths()
            loadScreenshot()
        } catch(e : Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessageAndFinish(getString(R.string.error, e.message))
        }

        hideStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drac)

        // The activity needs a Service extra; a missing or different extra makes this cast throw.
        serverInfo = (intent.getSerializableExtra("serverInfo") as Service)

        Keychain.showLogin(this, serverInfo, arrayOf("password"), arrayOf("login", "password"),
            object : Keychain.KeychainListener {
                override fun onSelected(login: JsonObject, newLogin: Boolean) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // connect does network work, so it runs on an IO coroutine rather than in
                        // the callback.
                        connect(login)
                    }
                }

                override fun onCancel() {
                    finish()
                }
            })

        swipeRefreshLayout = findViewById(R.id.swipeLayout)
        // A pull-to-refresh reloads status and screenshot immediately, independently of the
        // auto-refresh timer.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            forceRefresh()
        }

        screenshot = findViewById<ImageView>(R.id.imageScreenshot)
    }

    /**
     * Opens the remote desktop viewer on a VNC bookmark built on the fly; port 5901 and the
     * password must match what enableVncServer has just configured on the iDRAC.
     */
    private fun connectVNC(password : String) {

        var bookmark = Service()
        bookmark.setProperty("type", "vnc")
        // The host as the session parses it (an https://host:port entry gives host); the session's
        // own is localhost once an agent tunnels it, and the viewer tunnels through the agent itself.
        bookmark.setProperty("hostname", RedfishSession().also { it.configHostname(serverInfo.getStringProperty("hostname")) }.hostname)
        if (serverInfo.hasProperty("Agent"))
            bookmark.setProperty("Agent", serverInfo.getStringProperty("Agent"))
        bookmark.setProperty("port", 5901)
        bookmark.setProperty("password", password)
        bookmark.setProperty("skipauth", true)
        bookmark.setProperty("retry", true)
        val intent = Intent(this, RemoteDesktopActivity::class.java)

        intent.putExtra("serverInfo", bookmark)

        this.startActivity(intent)
    }

    /**
     * Enables the iDRAC VNC server through the iDRAC configuration endpoint, using a new random
     * 8-character password on port 5901. It requires the web session cookie; without it nothing
     * happens and the connecting status stays up. The viewer opens only if isShowingStatus() still
     * returns true after the PUT, and errors are shown as a message.
     */
    private suspend fun enableVncServer() {
        val session = redfishSession!!
        if (session.cookie == null)
            return

        val password = randomAlphaNumericString(8)

        val body = JsonObject()
        val vncServer = JsonObject()
        vncServer.addProperty("Enable", "Enabled")
        vncServer.addProperty("Port", "5901")
        vncServer.addProperty("Password", password)
        body.add("iDRAC.VNCServer", vncServer)

        try {
            session.sendDRACRequest("/sysmgmt/2012/server/configgroup/iDRAC.VNCServer", "PUT", body)
            if (isShowingStatus())
                connectVNC(password)
        } catch(e: Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, e.message))
        }
    }

    /**
     * Takes the first member of the Systems and Managers collections as this session's system and
     * manager; an empty collection throws, which connect reports before finishing. It then
     * performs the first status load.
     */
    private suspend fun getSystemPaths() {
        val session = redfishSession!!
        var members = session.sendGetRequest("/redfish/v1/Systems/").getArray("Members")
        session.systemPath = members.getObject(0).getString("@odata.id")

        members = session.sendGetRequest("/redfish/v1/Managers/").getArray("Members")
        session.managerPath = members.getObject(0).getString("@odata.id")

        getSystemStatus()

        hideStatus()
    }

    private suspend fun loadVncServer(password : String) {
        val session = redfishSession!!
        if (session.cookie == null)
            return

        try {
            val output = session.sendDRACRequest("/sysmgmt/2012/server/configgroup/iDRAC.VNCServer", "GET", null)

            Log.i("Redfish", "Output: $output")

            val isEnabled = output.getObject("iDRAC.VNCServer").getString("Enable")
            if (isEnabled == "Enabled")
                connectVNC(password)

        } catch(e: Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
        }
    }

    /**
     * Schedules one auto-refresh through runInBackground. Each call takes a new id, and the
     * callback acts only if its id is still the newest and nothing has cleared waitingToRefresh.
     * For example, start (id 1), stop, start (id 2): callback 1 sees 1 != 2 and does nothing. The
     * refresh itself runs only while running is true.
     */
    private fun startRefreshTimer() {
        if (waitingToRefresh == true)
            return

        waitingToRefresh = true
        val timerId = ++refreshTimerId

        ITmanUtils.runInBackground(10000, Runnable {
            if (waitingToRefresh && timerId == refreshTimerId) {
                waitingToRefresh = false
                if (running)
                forceRefresh()
            }
        })
    }

    /**
     * Only clears the flag; the scheduled callback still fires but then finds waitingToRefresh
     * false.
     */
    private fun stopRefreshTimer() {
        if (waitingToRefresh)
            waitingToRefresh = false
    }

    /**
     * The logout runs in the background while super.finish proceeds at once. The inner try lets a
     * failed logout still clear and save the stored fields, so the next connect logs in again.
     */
    override fun finish() {
        // Log out of the iDRAC session and clear the saved session data
        ITmanUtils.runInBackground {
            if (redfishSession != null) {
                try {
                    try { redfishSession!!.logout() } catch (e: Exception) { Log.e("Redfish", Log.getStackTraceString(e)) }
                    serverInfo.setProperty("session", null)
                    serverInfo.setProperty("xsrf", null)
                    serverInfo.setProperty("cookie", null)
                    serverInfo.setProperty("ST2", null)
                    ServiceStore.save(serverInfo)
                } catch (e: Exception) {
                    Log.e("Redfish", Log.getStackTraceString(e))
                }
            }
        }
        super.finish()
    }

    /**
     * Sends the cached screenshot to ImageActivity as PNG bytes; it does nothing until a
     * screenshot has loaded.
     */
    fun onClickEnlargeImage(v : View) {
        if (bitmap != null) {
            val intent = Intent(this, ImageActivity::class.java)
            val stream = ByteArrayOutputStream()
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
            intent.putExtra("image", stream.toByteArray())
            startActivity(intent)
        }
    }

    /**
     * Toggles the light: one reported as Blinking is turned off, and any other state starts it
     * blinking.
     */
    fun onClickIdentifier(v : View) {
        if (systemObject != null)
            changeIndicatorLed(systemObject!!.getString("IndicatorLED") != "Blinking")
    }

    /**
     * When the system is on, offers the allowed reset types except On in a dialog, and each choice
     * is confirmed before it runs. In any other state it powers on directly, without confirmation.
     */
    fun onClickPower(v : View) {
        try {
            if (systemObject == null) {
                showMessage("Not done loading.")
                return
            }

            val system = systemObject!!
            if (system.getString("PowerState") == "On") {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select Power Option")

                // Reset types come from the AllowableValues list of the system's reset action, so
                // only types the server advertises are offered.
                val allowedTypes = ITmanUtils.toStringArray(system.getObject("Actions").getObject("#ComputerSystem.Reset").getArray("ResetType@Redfish.AllowableValues")).toList()
                if (allowedTypes.isEmpty()) {
                    showMessage("Error: Allowed Types not found")
                    return
                }

                val types = allowedTypes.sortedBy { sortOrder.indexOf(it) }
                // Indices into resetTypes match the adapter rows, because every kept type has a
                // friendly name.
                val resetTypes = types.filter { it != "On" && friendlyNames[it] != null }
                builder.setAdapter(StringIconAdapter(this, resetTypes.mapNotNull { friendlyNames[it] }.toTypedArray(), null), { _, i ->
                    confirmPowerPress(resetTypes[i])
                })

                builder.setNegativeButton("CANCEL", null)
                builder.show()
            } else {
                powerButtonPress("On")
            }
        } catch (e: Exception) {
            showMessage("Error in OnClickPower: $e")
        }
    }

    fun onClickShowBootOptions(v : View) {
        if (systemObject != null) {
            val intent = Intent(this, DellDracBootOptionsActivity::class.java)
            // The detail screens get the session and the cached JSON as a string, so they start
            // from the data already loaded here.
            intent.putExtra("redfish", redfishSession)
            intent.putExtra("system", systemObject.toString())
            // Reloads status only when the boot options screen returns RESULT_OK.
            launchActivity(intent, RESULT_OK) {
                CoroutineScope(Dispatchers.IO).launch {
                    showStatus(getString(R.string.loading))
                    getSystemStatus()
                }
            }
        }
    }

    fun onClickShowLogs(v : View) {
        if (managerObject != null) {
            val intent = Intent(this, DellDracSystemEventLogsActivity::class.java)
            intent.putExtra("redfish", redfishSession)
            intent.putExtra("manager", managerObject.toString())
            startActivity(intent)
        }
    }

    fun onClickShowStorage(v : View) {
        if (systemObject != null) {
            val intent = Intent(this, DellDracStorageControllersActivity::class.java)
            intent.putExtra("redfish", redfishSession)
            intent.putExtra("system", systemObject.toString())
            startActivity(intent)
        }
    }

    fun onClickShowSystemInfo(v : View) {
        if (systemObject != null && managerObject != null) {
            val intent = Intent(this, DellDracSystemInfoActivity::class.java)
            intent.putExtra("redfish", redfishSession)
            intent.putExtra("system", systemObject.toString())
            intent.putExtra("manager", managerObject.toString())
            startActivity(intent)
        }
    }

    /**
     * Power items are added only once systemObject has loaded; getSystemStatus invalidates the
     * menu so this runs again. Reset types get ids from 100 upward, in the same sorted and
     * filtered order that onOptionsItemSelected rebuilds, and Power On gets 99.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (systemObject != null) {
            val system = systemObject!!
            if (system.getString("PowerState") == "On") {
                val allowedTypes = ITmanUtils.toStringArray(system.getObject("Actions").getObject("#ComputerSystem.Reset").getArray("ResetType@Redfish.AllowableValues")).toList()
                val types = allowedTypes.sortedBy { sortOrder.indexOf(it) }
                val resetTypes = types.filter { it != "On" }
                // For allowed values On, ForceOff, GracefulShutdown and Nmi, sorting gives On,
                // GracefulShutdown, ForceOff, Nmi; dropping On yields ids 100, 101 and 102 in that
                // order.
                var itemId = 100
                for (allowedType in resetTypes.filter { friendlyNames[it] != null }) {
                    menu?.add(Menu.NONE, itemId, Menu.NONE, friendlyNames[allowedType])?.setIcon(R.drawable.dell_drac_power_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    itemId++
                }
            } else {
                menu?.add(Menu.NONE, 99, Menu.NONE, friendlyNames["On"])?.setIcon(R.drawable.dell_drac_power_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }

            // Orders 8 and 9 place these after the power items, which use order 0.
            menu?.add(Menu.NONE, net.garnelia.R.id.action_uid, 8, "Identify System")?.setIcon(R.drawable.dell_drac_identify_system)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu?.add(Menu.NONE, net.garnelia.R.id.action_connect, 9, "Connect to Console")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Recomputes the same type list as onCreateOptionsMenu so that the item id minus 100 indexes
     * it; an id past the end is ignored. Every branch still falls through to the base handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val system = systemObject!!
        val allowedTypes = ITmanUtils.toStringArray(system.getObject("Actions").getObject("#ComputerSystem.Reset").getArray("ResetType@Redfish.AllowableValues")).toList()
        val names = allowedTypes.sortedBy { sortOrder.indexOf(it) }.filter { it != "On" && friendlyNames[it] != null }
        if (item.itemId == R.id.action_uid) {
            if (system.getString("IndicatorLED") == "Blinking") {
                changeIndicatorLed(false)
            } else {
                changeIndicatorLed(true)
            }
        } else if (item.itemId == R.id.action_connect) {
            connectConsole()
        } else if (item.itemId == 98) {
            confirmPowerPress("PowerCycle")
        } else if (item.itemId == 99) {
            powerButtonPress("On")
        } else if (item.itemId >= 100 && item.itemId - 100 < names.size) {
            confirmPowerPress(names[item.itemId - 100])
        }
        return super.onOptionsItemSelected(item)
    }
}
