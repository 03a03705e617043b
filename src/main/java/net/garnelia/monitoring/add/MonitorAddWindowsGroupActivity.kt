/*
 * Lets the user add or edit a Windows group monitor: one group record plus a TCP port child and
 * three Windows metric children (CPU, Memory, Disk Space) that share its host, agent, credentials
 * and flags. In edit mode onCreate reads the group from the inherited monitor and its children
 * from a JSON array in the intent, keeping each child object in a field so a later save updates it
 * in place. save checks the host and credential choice on the UI thread. saveFromViews then builds
 * or updates all five objects on a background thread and passes them in one array to
 * MonitorUtils.saveMonitors.
 */
package net.garnelia.monitoring.add

import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.Spinner
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.utils.ITmanUtils
import android.app.Activity

class MonitorAddWindowsGroupActivity : MonitorAddActivity() {
	/**
	 * Id of the chosen credential. It is preset from the saved monitor so the spinner can reselect
	 * it, and overwritten on save.
	 */
	private var authID: String? = null
	/**
	 * Encrypted credential string copied into each metric child. It keeps its loaded value if
	 * encryption fails during save.
	 */
	private var authData: String? = null
	/**
	 * Set from the intent when editing. A field left uninitialized makes saveFromViews create a
	 * fresh child with new parent links.
	 */
	lateinit var portMonitor: JsonObject
	lateinit var cpuMonitor: JsonObject
	lateinit var ramMonitor: JsonObject
	lateinit var diskMonitor: JsonObject

	override fun onCreate(savedInstanceState: Bundle?) {
		setContentView(R.layout.activity_monitor_add_windows_group)
		super.onCreate(savedInstanceState)

		if (monitor != null) {
			if (monitor!!.has("auth")) {
				authID = monitor!!["auth"].asString
				if (notJsonNull(monitor, "authData"))
					authData = monitor!!["authData"].asString
			}
			title = "Edit Windows Group Monitor"

			// Children arrive as a JSON string extra and are matched by type, then by metric for
			// windows children. Any other metric is ignored.
			val childMonitors = JsonParser.parseString(intent.getStringExtra("childMonitors")).getAsJsonArray()
			for(jsonElement in childMonitors) {
				if(jsonElement.asJsonObject["type"].asString == "windows") {
					when(jsonElement.asJsonObject["metric"].asString) {
						"CPU" -> {
							cpuMonitor = jsonElement.asJsonObject
							// A failure time stored as JSON null leaves the field blank.
							if(cpuMonitor.has("failureTime") && cpuMonitor["failureTime"] != com.google.gson.JsonNull.INSTANCE)
								findViewById<EditText>(R.id.editCpuFailTime).setText(jsonElement.asJsonObject["failureTime"].asString)
						}
						"Memory" -> {
							ramMonitor = jsonElement.asJsonObject
							if(ramMonitor.has("failureTime") && ramMonitor["failureTime"] != com.google.gson.JsonNull.INSTANCE)
								findViewById<EditText>(R.id.editRamFailTime).setText(jsonElement.asJsonObject["failureTime"].asString)
						}
						"Disk Space" -> {
							diskMonitor = jsonElement.asJsonObject
							if(diskMonitor.has("failureTime") && diskMonitor["failureTime"] != com.google.gson.JsonNull.INSTANCE)
								findViewById<EditText>(R.id.editDiskFailTime).setText(jsonElement.asJsonObject["failureTime"].asString)
						}
					}
				}
				else if(jsonElement.asJsonObject["type"].asString == "tcp") {
					portMonitor = jsonElement.asJsonObject
				}
			}

			loadStringProperty(R.id.editHostname, "host")
		}
		else {
			title = "Add Windows Group Monitor"
		}
		// Only password-type credentials are listed. save treats position 0 as no choice made.
		Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerAuth), authID, arrayOf("password"), "Required")
		TunnelManager.loadAgentsSpinner(this, monitor, true, false)
	}

	override fun save() {
		val hostnameText = findViewById<EditText>(R.id.editHostname)
		val host: String = hostnameText.getText().toString()

		if(host.isBlank()) {
			hostnameText.setError("Hostname is required")
			hostnameText.requestFocus()
			return
		}

		val authSpinner = findViewById<Spinner>(R.id.spinnerAuth)

		if(authSpinner.selectedItemPosition == 0) {
			showMessage("You must select saved Credentials in order to monitor a Windows server.")
			return
		}
		showStatus(getString(R.string.saving))

		// Building and saving run off the UI thread. Any exception, such as toInt on a non-numeric
		// failure time, ends in the error message and the activity stays open.
		ITmanUtils.runInBackground {
			try {
				saveFromViews(hostnameText, authSpinner)
				runOnUiThread {
					hideStatus()
					// RESULT_OK and finish run only after saveFromViews returns without throwing.
					setResult(Activity.RESULT_OK)
					finish()
				}
			}
			catch (e: Exception) {
				e.printStackTrace()
				runOnUiThread {
					hideStatus()
					showMessage("Unable to save the monitor.")
				}
			}
		}
	}

	// Builds the group monitor and its port, CPU, RAM and disk child monitors, then saves them together
	private fun saveFromViews(hostnameText: EditText, authSpinner: Spinner) {
		// A new group gets its type and a random UUID here. Children created below take this
		// monitorId as both parentid and windowsparentid.
		if(monitor == null) {
			monitor = JsonObject()
			monitor!!.addProperty("type", "windowsgroup")
			monitor!!.addProperty("monitorId", UUID.randomUUID().toString())
		}

		// With no parent group, any stored parent id is removed rather than kept.
		if(parentGroup != null) {
			monitor!!.addProperty("parentid", parentGroup!!["monitorId"].asString)
		}
		else {
			monitor!!.remove("parentid")
		}

		saveBoolProperty(R.id.switchShared, "shared")
		saveBoolProperty(R.id.switchPaused, "paused")
		saveStringProperty(R.id.editName, "name")

		monitor!!.addProperty("host", hostnameText.text.toString().trim())
		monitor!!.addProperty("deleted", false)
		val auth = authSpinner.selectedItem as JsonObject
		authID = auth["authID"].asString
		monitor!!.addProperty("auth", authID)

		val domain = if(auth.has("domain")) auth["domain"].asString else ""
		val user = if(notJsonNull(auth, "login")) auth["login"].asString else ""

		// A login that already contains a domain is used as is when no separate domain is set
		var authStr = "$domain\\$user:${auth["password"].asString}"
		// For domain CORP and login alice the string is CORP\alice:secret. With no domain and
		// login CORP\alice it stays CORP\alice:secret instead of gaining a leading backslash.
		if(domain == "" && user.contains("\\"))
			authStr = "$user:${auth["password"].asString}"

		try {
			// The credentials are encrypted with the first 32 characters of the auth ID
			val authIDBytes: ByteArray? = authID?.substring(0, 32)?.toByteArray()
			val authDataBytes: ByteArray = authStr.toByteArray()
			authData = Base64.encodeToString(Keychain.encrypt(authIDBytes, authDataBytes), Base64.NO_WRAP)
			monitor!!.addProperty("authData", authData)
		}
		catch (e: Exception) {
			e.printStackTrace()
		}

		val agentSpinner = findViewById<Spinner>(R.id.spinnerAgent)
		monitor!!.addProperty("agent", agentSpinner.selectedItem.toString())
		monitor!!.add("notify", notifications)
		monitor!!.remove("lastResponse")

		// The port child carries no credentials, only host, agent, flags, notifications and a name
		// taken from the group.
		if(!::portMonitor.isInitialized) {
			portMonitor = JsonObject()
			portMonitor.addProperty("type", "tcp")
			portMonitor.addProperty("parentid", monitor!!["monitorId"].asString)
			portMonitor.addProperty("windowsparentid", monitor!!["monitorId"].asString)
			portMonitor.addProperty("port", 135)
		}
		portMonitor.addProperty("host", hostnameText.text.toString().trim())
		portMonitor.addProperty("agent", agentSpinner.selectedItem.toString())
		// These reads need the paused and shared keys written by saveBoolProperty above, so those
		// calls must run first.
		portMonitor.addProperty("paused", monitor!!["paused"].asBoolean)
		portMonitor.addProperty("shared", monitor!!["shared"].asBoolean)
		portMonitor.add("notify", notifications)
		// A group displayed as Server1 gives children named Server1 (Port), Server1 (CPU), Server1
		// (Ram) and Server1 (Disk).
		portMonitor.addProperty("name", MonitorUtils.getDisplayName(monitor!!) + " (Port)")

		val cpuFailTime = findViewById<EditText>(R.id.editCpuFailTime).text.toString()

		if(!::cpuMonitor.isInitialized) {
			cpuMonitor = JsonObject()
			cpuMonitor.addProperty("type", "windows")
			cpuMonitor.addProperty("metric", "CPU")
			cpuMonitor.addProperty("parentid", monitor!!["monitorId"].asString)
			cpuMonitor.addProperty("windowsparentid", monitor!!["monitorId"].asString)
		}
		cpuMonitor.addProperty("auth", authID)
		cpuMonitor.addProperty("authData", authData)
		cpuMonitor.addProperty("host", hostnameText.text.toString().trim())
		cpuMonitor.addProperty("agent", agentSpinner.selectedItem.toString())
		cpuMonitor.addProperty("paused", monitor!!["paused"].asBoolean)
		cpuMonitor.addProperty("shared", monitor!!["shared"].asBoolean)
		cpuMonitor.addProperty("name", MonitorUtils.getDisplayName(monitor!!) + " (CPU)")
		cpuMonitor.add("notify", notifications)

		// A blank field stores JSON null, which onCreate skips on the next edit. Text such as 12
		// is stored as the number 12, and non-numeric text throws out of saveFromViews before
		// anything is saved.
		if(cpuFailTime.isNotBlank())
			cpuMonitor.addProperty("failureTime", cpuFailTime.toInt())
		else
			cpuMonitor.add("failureTime", JsonNull.INSTANCE)

		val ramFailTime = findViewById<EditText>(R.id.editRamFailTime).text.toString()

		if(!::ramMonitor.isInitialized) {
			ramMonitor = JsonObject()
			ramMonitor.addProperty("type", "windows")
			ramMonitor.addProperty("metric", "Memory")
			ramMonitor.addProperty("parentid", monitor!!["monitorId"].asString)
			ramMonitor.addProperty("windowsparentid", monitor!!["monitorId"].asString)
		}
		ramMonitor.addProperty("auth", authID)
		ramMonitor.addProperty("authData", authData)
		ramMonitor.addProperty("host", hostnameText.text.toString().trim())
		ramMonitor.addProperty("agent", agentSpinner.selectedItem.toString())
		ramMonitor.addProperty("paused", monitor!!["paused"].asBoolean)
		ramMonitor.addProperty("shared", monitor!!["shared"].asBoolean)
		ramMonitor.addProperty("name", MonitorUtils.getDisplayName(monitor!!) + " (Ram)")
		ramMonitor.add("notify", notifications)

		if(ramFailTime.isNotBlank())
			ramMonitor.addProperty("failureTime", ramFailTime.toInt())
		else
			ramMonitor.add("failureTime", JsonNull.INSTANCE)

		val diskFailTime = findViewById<EditText>(R.id.editDiskFailTime).text.toString()

		if(!::diskMonitor.isInitialized) {
			diskMonitor = JsonObject()
			diskMonitor.addProperty("type", "windows")
			diskMonitor.addProperty("metric", "Disk Space")
			diskMonitor.addProperty("parentid", monitor!!["monitorId"].asString)
			diskMonitor.addProperty("windowsparentid", monitor!!["monitorId"].asString)
		}
		diskMonitor.addProperty("auth", authID)
		diskMonitor.addProperty("authData", authData)
		diskMonitor.addProperty("host", hostnameText.text.toString().trim())
		diskMonitor.addProperty("agent", agentSpinner.selectedItem.toString())
		// The disk child is set to drive C: on every save, for both new and existing children.
		diskMonitor.addProperty("drive", "C:")
		diskMonitor.addProperty("paused", monitor!!["paused"].asBoolean)
		diskMonitor.addProperty("shared", monitor!!["shared"].asBoolean)
		diskMonitor.addProperty("name", MonitorUtils.getDisplayName(monitor!!) + " (Disk)")
		diskMonitor.add("notify", notifications)

		if(diskFailTime.isNotBlank())
			diskMonitor.addProperty("failureTime", diskFailTime.toInt())
		else
			diskMonitor.add("failureTime", JsonNull.INSTANCE)

		// The group goes first, followed by its children, and all five are handed to saveMonitors
		// in one call.
		val monitors = JsonArray()
		monitors.add(monitor)
		monitors.add(portMonitor)
		monitors.add(cpuMonitor)
		monitors.add(ramMonitor)
		monitors.add(diskMonitor)

		MonitorUtils.saveMonitors(monitors)
	}
}
