/*
 * Creates or edits a MySQL server entry. onCreate takes an optional existing Service and parent
 * folder from the intent, fills the form from the Service, and loads the agent and auth spinners.
 * The save menu action checks the hostname, copies the form into the Service, links the chosen
 * keychain item and persists it through ServiceStore. It then writes an audit entry and finishes
 * with RESULT_OK; serverInfo stays null for a new entry until save creates it under folder.
 */
package net.garnelia.sql.mysql

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

import com.google.gson.JsonObject

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.services.Service
import net.garnelia.services.ServiceStore

class AddMySqlActivity : BaseActivity() {
    var serverInfo: Service? = null
    var folder: Service? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_mysql)

        // The as? casts leave a field null when the extra is missing or not a Service, and a null
        // serverInfo means a new entry.
        serverInfo = intent.getSerializableExtra("serverInfo") as? Service
        folder = intent.getSerializableExtra("folder") as? Service

        if (serverInfo != null) {
            val textDisplayName: EditText = this.findViewById(R.id.editTextDisplayName)
            textDisplayName.setText(serverInfo!!.getStringProperty("name"))

            val textHost: EditText = this.findViewById(R.id.editTextHostname)
            textHost.setText(serverInfo!!.getStringProperty("hostname"))

            val portNum = serverInfo!!.getIntProperty("port")
            val textPort = this.findViewById<EditText>(R.id.editPort)
            textPort.setText(portNum?.toString() ?: "")

            val switchShared = this.findViewById<Switch>(R.id.switchShared)
            // An entry with no stored shared flag shows the switch turned on.
            switchShared.setChecked(serverInfo!!.getBooleanProperty("shared") ?: true)
        }

        TunnelManager.loadAgentsSpinner(this, serverInfo)

        // A keychain item already linked to the service wins, and the intent's keychainItem extra
        // is used only when none is found.
        var keychainItemId = Keychain.getItemId(serverInfo)
        if (keychainItemId == null)
            keychainItemId = intent.getStringExtra("keychainItem")

        Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerAuth), keychainItemId, arrayOf("password"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_server_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                save()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun save() {
        // The Service is created before any check, so after a failed check a later save reuses
        // this same object.
        if (serverInfo == null)
            serverInfo = Service(folder) // Create object to store server info

        val textHost: EditText = this.findViewById(R.id.editTextHostname)
        if (textHost.text.isBlank()) {
            textHost.error = "Hostname Required"
            textHost.requestFocus()
            return
        }
        // The hostname must be non-blank and at most 100 characters; otherwise the field shows the
        // error, takes focus and nothing is stored.
        if (textHost.text.length > 100) {
            textHost.error = "Length cannot be greater than 100"
            textHost.requestFocus()
            return
        }
        serverInfo!!.setProperty("hostname", textHost.text.toString())

        val switchShared: Switch = this.findViewById(R.id.switchShared)
        serverInfo!!.setProperty("shared", switchShared.isChecked)

        // Set type
        serverInfo!!.setProperty("type", getString(R.string.server_type_mysql))

        val portText = this.findViewById<EditText>(R.id.editPort).text.toString()
        // A blank field stores 3306, while "3307" stores 3307.
        serverInfo!!.setProperty("port", if (portText.isNotEmpty()) portText.toInt() else 3306)

        val spinnerAuth = this.findViewById<Spinner>(R.id.spinnerAuth)
        val authIndex = spinnerAuth.selectedItemPosition
        // Position 0 means no credential and unlinks by passing null; other positions hold
        // JsonObject keychain items.
        if (authIndex > 0)
            Keychain.saveItemForService(spinnerAuth.selectedItem as JsonObject, serverInfo!!)
        else
            Keychain.saveItemForService(null, serverInfo!!)

        val textDisplayName: EditText = this.findViewById(R.id.editTextDisplayName)
        if (!textDisplayName.text.isBlank())
            serverInfo!!.setProperty("name", textDisplayName.text.toString())
        else
            serverInfo!!.setProperty("name", null) // Delete name field

        // Save tunnel agent
        val spinner = this.findViewById<Spinner>(R.id.spinnerAgent)
        val agentName = spinner.selectedItem as String
        // The spinner's "None" entry is stored as a null Agent.
        serverInfo!!.setProperty("Agent", if (agentName == "None") null else agentName)

        ServiceStore.save(serverInfo)

        // The raw display name is logged, which may be blank even though name was cleared.
        AuditLog.logAction("Saved", textDisplayName.text.toString(), getString(R.string.server_type_mysql), serverInfo)

        // RESULT_OK tells the caller that the entry was saved.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
