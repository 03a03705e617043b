/*
 * Provides the add or edit form for an iLO server entry. onCreate fills the fields from a Service
 * passed as "serverInfo" and loads the agent and auth spinners. save checks the hostname, writes
 * the hostname, shared flag, type, credential link, name and agent onto serverInfo, then stores
 * it, writes an audit entry and closes with RESULT_OK. serverInfo is shared between the two
 * methods. When it is null, the entry is new, and save builds it from folder.
 */
package net.garnelia.redfish.ilo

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

class AddHpIloServer: BaseActivity()
{
    var serverInfo: Service? = null
    var folder: Service? = null
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_hp_ilo)
        serverInfo = intent.getSerializableExtra("serverInfo") as? Service
        folder = intent.getSerializableExtra("folder") as? Service
        if (serverInfo != null)
        {
            findViewById<TextView>(R.id.editTextDisplayName).text = serverInfo?.getStringProperty("name")
            findViewById<TextView>(R.id.editTextHostname).text = serverInfo?.getStringProperty("hostname")
            // A missing "shared" property leaves the switch on.
            findViewById<Switch>(R.id.switchShared).isChecked = serverInfo?.getBooleanProperty("shared") ?: true
        }
        TunnelManager.loadAgentsSpinner(this, serverInfo)
        // The credential stored for an existing service wins, and the "keychainItem" extra is only
        // the fallback.
        val keychainId = Keychain.getItemId(serverInfo) ?: intent.getStringExtra("keychainItem")
        Keychain.loadAuthSpinner(this@AddHpIloServer, findViewById<Spinner>(R.id.spinnerAuth), keychainId, arrayOf("password"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.add_server_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when(item.itemId)
        {
            R.id.action_save -> { save(); true }
            android.R.id.home -> { finish(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun save()
    {
        // A new Service is built only when saving, so every later property write targets the same
        // object.
        if (serverInfo == null) serverInfo = Service(folder)
        val hostname = findViewById<EditText>(R.id.editTextHostname)
        if (hostname.text.isBlank())
        {
            hostname.setError("Hostname Required")
            hostname.requestFocus()
            return
        }
        // The length check runs on the untrimmed text, so spaces count. For example, "  host  "
        // passes at 8 characters and is stored as "host".
        if (hostname.text.length > 100)
        {
            hostname.setError("Length cannot be greater than 100")
            hostname.requestFocus()
            return
        }
        serverInfo?.setProperty("hostname", hostname.text.toString().trim())
        serverInfo?.setProperty("shared", findViewById<Switch>(R.id.switchShared).isChecked)
        serverInfo?.setProperty("type", getString(R.string.server_type_hp_ilo))
        val authSpinner = findViewById<Spinner>(R.id.spinnerAuth)
        // Position 0 is the "no credentials" entry
        if (authSpinner.selectedItemPosition > 0) Keychain.saveItemForService(authSpinner.selectedItem as JsonObject, serverInfo)
        else Keychain.saveItemForService(null, serverInfo)
        val displayName = findViewById<TextView>(R.id.editTextDisplayName)
        // A blank display name is stored as null rather than as an empty string.
        if (!displayName.text.isBlank()) serverInfo?.setProperty("name", displayName.text.toString())
        else serverInfo?.setProperty("name", null)
        val agent = findViewById<Spinner>(R.id.spinnerAgent).selectedItem as String
        // The "None" spinner entry is stored as null, so no agent is set.
        serverInfo?.setProperty("Agent", if (agent != "None") agent else null)
        ServiceStore.save(serverInfo)
        // The audit entry uses the raw display-name text, which is empty when no name was given.
        AuditLog.logAction("Saved", displayName.text.toString(), "iLO", serverInfo)
        // Validation failures return before this point, so the activity stays open with the error
        // on the hostname field.
        setResult(RESULT_OK)
        finish()
    }
}
