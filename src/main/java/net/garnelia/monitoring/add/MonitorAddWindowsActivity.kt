/*
 * Provides the form for adding or editing a Windows monitor as a JSON object. save() checks the
 * hostname, the credential, any text the chosen metric needs, the connector and the failure value.
 * It then writes the monitor properties and encrypts the credential into "authData" before handing
 * over to the base save. onCreate() loads the spinners and shows or hides fields as the metric
 * changes. When an existing monitor is passed in, it fills the form from the saved values.
 */
package net.garnelia.monitoring.add

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class MonitorAddWindowsActivity : MonitorAddActivity() {
    /**
     * The order matters: save() and the listener test positions, not names. Positions 2 to 6 and 9
     * need a text value, and 0 to 2 show the failure fields.
     */
    private val metrics = arrayOf(
        "CPU",
        "Memory",
        "Disk Space",
        "Event Logs",
        "Service",
        "Process",
        "Scheduled Task",
        "Windows Updates",
        "AD Locked Users",
        "Powershell Command"
    )
    /**
     * Matches metrics index for index and gives the label for the text field. An empty entry
     * belongs to a metric with no text field.
     */
    private val metricName = arrayOf("", "", "Drive:", "Log:", "Service:", "Process Name:", "Task Name:", "", "", "Command:")

    private val textMetric: TextView by lazy { findViewById(R.id.textDrive) }
    private val editMetric: EditText by lazy { findViewById(R.id.editDrive) }
    private val textFailConditions: TextView by lazy { findViewById(R.id.textFailureConditions) }
    private val textFail: TextView by lazy { findViewById(R.id.textFailTime) }
    private val editFail: EditText by lazy { findViewById(R.id.editFailTime) }
    private val spinnerMetric: Spinner by lazy { findViewById(R.id.spinnerMetric) }
    private val spinnerAuth: Spinner by lazy { findViewById(R.id.spinnerAuth) }

    /**
     * Comes from the chosen credential in save(), or from the saved monitor when editing. It also
     * serves as the source of the encryption key.
     */
    private var authID: String? = null
    /**
     * Is set in onCreate only when editing a monitor that has "auth", and otherwise by the
     * encryption step in save().
     */
    private lateinit var authData: String

    /**
     * Each failed check shows an error or message and returns early, so super.save() is reached
     * only when every check passes.
     */
    override fun save() {
        val editHostname = findViewById<EditText>(R.id.editHostname)
        val hostLen = editHostname.text.toString().trim().length
        if (hostLen == 0) { editHostname.error = "Hostname is required"; editHostname.requestFocus(); return }
        // Position 0 of the credential spinner counts as no selection.
        if (spinnerAuth.selectedItemPosition == 0 || spinnerAuth.selectedItem == null) { showMessage("You must select saved Credentials in order to monitor a Windows server."); return }
        if (spinnerMetric.selectedItemPosition in 2..6 || spinnerMetric.selectedItemPosition == 9) {
            if (editMetric.text.trim { it <= ' ' }.isEmpty()) {
                // The else branch can only be position 9, Powershell Command.
                val metricStr = when (spinnerMetric.selectedItemPosition) {
                    2 -> "Drive"
                    3 -> "Log"
                    4 -> "Service"
                    5 -> "Process"
                    6 -> "Task"
                    else -> "Command"
                }
                editMetric.error = "$metricStr is required"
                editMetric.requestFocus()
                return
            }
        }
        val agentIndex = (findViewById<Spinner>(R.id.spinnerAgent)).selectedItemPosition
        // Agent position 0 also counts as no connector chosen.
        if (agentIndex == 0) { showMessage("You must select a Private Network Connector in order to monitor a Windows server."); return }
        if (monitor == null) {
            monitor = JsonObject()
            monitor!!.addProperty("type", "windows")
        }
        if (editFail.text.isNotEmpty()) {
            val failTime = ITmanUtils.parseInt(editFail.text.toString())
            // The 0 to 100 range is enforced only for positions 0 to 3. For example, 101 is
            // rejected for CPU, but any parsed value is stored for Service.
            if (spinnerMetric.selectedItemPosition < 4 && (failTime < 0 || failTime >= 101)) { editFail.error = "Must be between 0% and 100%"; editFail.requestFocus(); return }
            monitor!!.addProperty("failureTime", failTime)
        }
        monitor!!.addProperty("host", editHostname.text.toString().trim())
        monitor!!.addProperty("metric", spinnerMetric.selectedItem.toString())
        // Copies the metric's text into its own key. Process also gets a "pscommand" that runs
        // Get-Process on the name, passed through WindowsAPI.escapePSArg.
        when (spinnerMetric.selectedItemPosition) {
            2 -> saveStringProperty(R.id.editDrive, "drive")
            3 -> saveStringProperty(R.id.editDrive, "log")
            4 -> saveStringProperty(R.id.editDrive, "service")
            5 -> {
                monitor!!.addProperty("pscommand", "Get-Process -Name ${WindowsAPI.escapePSArg(editMetric.text.toString())}")
                saveStringProperty(R.id.editDrive, "process")
            }
            6 -> saveStringProperty(R.id.editDrive, "taskname")
            9 -> saveStringProperty(R.id.editDrive, "pscommand")
        }
        // The selected credential item is a JsonObject with "authID", "login" and "password" and
        // an optional "domain".
        val authJson = spinnerAuth.selectedItem as JsonObject
        authID = authJson["authID"].asString
        monitor!!.addProperty("auth", authID)

        val domain = if (authJson.has("domain")) authJson["domain"].asString else ""
        val login = authJson["login"].asString
        // Builds "domain\login:password". For example, domain "LAB", login "admin" and password
        // "pw" give "LAB\admin:pw". Without a domain the string starts with a backslash.
        var authDataInput = "$domain\\$login:${authJson["password"].asString}"
        // a login that already carries a domain is used as is
        if (domain == "" && login.contains("\\")) authDataInput = login + ":" + authJson["password"].asString
        try {
            // The key is the first 32 characters of authID. A shorter authID throws here, and the
            // catch then leaves "authData" out.
            val key = authID?.substring(0,32)?.toByteArray()
            val input = authDataInput.toByteArray()
            authData = Base64.encodeToString(Keychain.encrypt(key, input), Base64.NO_WRAP)
            monitor!!.addProperty("authData", authData)
        } catch (e: Exception) {
            // A failure is only printed, and the save still goes ahead without a new "authData".
            e.printStackTrace()
        }
        super.save()
        // Reads "agent" from the monitor, so that property must be set by this point. If the
        // monitor has no name, the hostname is logged instead.
        AuditLog.logAction("Saved Windows", editHostname.text.toString(), "Monitoring", if (monitor!!.has("name")) monitor!!["name"].asString else editHostname.text.toString(), monitor!!["agent"].asString)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_monitor_add_windows)
        super.onCreate(savedInstanceState)
        TunnelManager.loadAgentsSpinner(this, monitor, true, true)
        addSpinnerItems(spinnerMetric, metrics, 0)
        // With a "monitor" extra present, the code treats monitor as already filled and non-null.
        if (intent.getStringExtra("monitor") != null && monitor!!.has("auth")) {
            authID = monitor!!["auth"].asString
            authData = monitor!!["authData"].asString
        }
        Keychain.loadAuthSpinner(this, spinnerAuth, authID, arrayOf("password"), "Required")
        // Hidden until a metric that needs text is selected.
        textMetric.visibility = View.GONE
        editMetric.visibility = View.GONE
        spinnerMetric.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only Disk Space and Event Logs get a default value, "C:" or "Application". The
                // other text metrics keep whatever text is already in the field.
                if (position in 2..6 || position == 9) {
                    textMetric.text = metricName[position]
                    textMetric.visibility = View.VISIBLE
                    editMetric.visibility = View.VISIBLE
                    // The saved drive or log comes back with its own metric; another metric starts from its default.
                    val saved = if (intent.getStringExtra("monitor") != null && monitor?.get("metric")?.asString == metrics[position]) monitor?.get(if (position == 2) "drive" else "log")?.asString else null
                    if (position == 2) editMetric.setText(saved ?: "C:") else if (position == 3) editMetric.setText(saved ?: "Application")
                } else {
                    textMetric.visibility = View.GONE
                    editMetric.visibility = View.GONE
                }
                // The failure fields are shown only for CPU, Memory and Disk Space.
                if (position in 0..2) {
                    textFailConditions.visibility = View.VISIBLE
                    textFail.visibility = View.VISIBLE
                    editFail.visibility = View.VISIBLE
                } else {
                    textFailConditions.visibility = View.GONE
                    textFail.visibility = View.GONE
                    editFail.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // editing an existing monitor: fill in its saved values
        if (intent.getStringExtra("monitor") != null) {
            setTitle("Edit Windows Monitor")
            val m = monitor!!
            setText(R.id.editHostname, m["host"].asString)
            val metric = m["metric"].asString
            // Changing the selection calls the listener, which may run after the code below. For
            // Disk Space and Event Logs it puts back the saved value itself rather than the
            // default.
            spinnerMetric.setSelection(ITmanUtils.indexOf(metrics, metric))
            when (metric) {
                "Powershell Command" -> if (m.has("pscommand")) editMetric.setText(m["pscommand"].asString)
                "Event Logs" -> if (m.has("log")) editMetric.setText(m["log"].asString)
                "Disk Space" -> if (m.has("drive")) editMetric.setText(m["drive"].asString)
                "Service" -> if (m.has("service")) editMetric.setText(m["service"].asString)
                "Scheduled Task" -> if (m.has("taskname")) editMetric.setText(m["taskname"].asString)
                "Process" -> if (m.has("process")) editMetric.setText(m["process"].asString)
            }
        } else {
            setTitle("Add Windows Monitor")
        }
    }
}
