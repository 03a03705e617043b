/*
 * Lets the user add or edit an iDRAC server entry. onCreate fills the form from an optional
 * "serverInfo" Service and loads the agent and auth spinners. save() checks the hostname and
 * writes the form's values onto that Service, creating one in the given folder if needed. It then
 * links the chosen keychain item, stores the Service through ServiceStore, logs the action and
 * finishes with RESULT_OK.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.services.Service
import net.garnelia.services.ServiceStore

class AddDellDracServer : BaseActivity() {

    /**
     * Null when adding a server; save() then creates it, and a later save after a failed check
     * reuses that same object.
     */
    var serverInfo: Service? = null
    var folder: Service? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_dell_drac_server)

        serverInfo = intent.getSerializableExtra("serverInfo") as? Service
        folder = intent.getSerializableExtra("folder") as? Service

        if (serverInfo != null) {
            findViewById<EditText>(R.id.editTextDisplayName)
                .setText(serverInfo?.getStringProperty("name"))
            findViewById<EditText>(R.id.editTextHostname)
                .setText(serverInfo?.getStringProperty("hostname"))
            // The shared switch defaults to on when the stored Service has no "shared" value.
            findViewById<Switch>(R.id.switchShared).isChecked =
                serverInfo?.getBooleanProperty("shared") ?: true
        }

        TunnelManager.loadAgentsSpinner(this, serverInfo)

        // An item already linked to the existing Service wins over one passed in the intent.
        val keychainItem = Keychain.getItemId(serverInfo) ?: intent.getStringExtra("keychainItem")
        Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerAuth), keychainItem, arrayOf("password"))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_server_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                save()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun save() {
        // The Service is created before the hostname checks, so it exists even when save() returns
        // early.
        if (serverInfo == null) {
            serverInfo = Service(folder)
        }
        val hostnameEdit = findViewById<EditText>(R.id.editTextHostname)
        val hostname = hostnameEdit.text
        // Blank means empty or whitespace only; the error stays on the field and nothing is saved.
        if (hostname.isNullOrBlank()) {
            hostnameEdit.error = "Hostname Required"
            hostnameEdit.requestFocus()
            return
        }
        // The limit counts the raw text, surrounding spaces included, while the stored value is
        // trimmed below.
        if (hostnameEdit.text.length > 100) {
            hostnameEdit.error = "Length cannot be greater than 100"
            hostnameEdit.requestFocus()
            return
        }
        serverInfo!!.setProperty("hostname", hostnameEdit.text.toString().trim())
        serverInfo!!.setProperty("shared", findViewById<Switch>(R.id.switchShared).isChecked)
        serverInfo!!.setProperty("type", "DRAC")

        val authSpinner = findViewById<Spinner>(R.id.spinnerAuth)
        // Position 0 counts as no selection, so the service is saved with a null keychain item.
        if (authSpinner.selectedItemPosition > 0) {
            val selectedAuthItem = authSpinner.selectedItem as JsonObject
            Keychain.saveItemForService(selectedAuthItem, serverInfo)
        } else {
            Keychain.saveItemForService(null, serverInfo)
        }

        val displayNameEdit = findViewById<TextView>(R.id.editTextDisplayName)
        val displayName = displayNameEdit.text
        // A blank display name is stored as null rather than as an empty string.
        if (!displayName.isNullOrBlank()) {
            serverInfo!!.setProperty("name", displayNameEdit.text.toString())
        } else {
            serverInfo!!.setProperty("name", null)
        }
        val agentSpinner = findViewById<Spinner>(R.id.spinnerAgent)
        val agent = agentSpinner.selectedItem as String
        // The "None" entry maps to a null "Agent"; any other label is stored as it is shown.
        serverInfo!!.setProperty("Agent", if (agent == "None") null else agent)

        // The Service is persisted and logged before RESULT_OK is set, so the caller sees the
        // saved entry.
        ServiceStore.save(serverInfo)
        // The audit entry uses the raw display name text, which may be blank.
        AuditLog.logAction("Saved", displayNameEdit.text.toString(), "iDRAC", serverInfo)
        setResult(RESULT_OK)
        finish()
    }
}
