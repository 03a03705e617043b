/*
 * Creates or changes an HP iLO server entry kept as a Service. The serverInfo field is set once in
 * onCreate from the "serverInfo" extra and read again in save, so both methods work on the same
 * server. onCreate fills the text fields, the shared switch, the agent spinner and an auth spinner
 * limited to "password". save validates the hostname, copies the form into the Service and saves
 * it with ServerStore. It then writes an audit record labelled "HP iLO Server" and returns result
 * code 1.
 */
package com.lorlara.garnelia.redfish

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.gson.JsonObject
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.NetworkUtils
import com.lorlara.garnelia.R
import com.lorlara.garnelia.Service
import com.lorlara.garnelia.ServerStore
import com.lorlara.garnelia.auditlog.AuditLog
import com.lorlara.garnelia.keychain.KeychainHelper

class AddHpIloServer : BaseActivity() {

    /**
     * Stays null when no Service was passed, which makes save start from a new Service.
     */
    private var serverInfo: Service? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_hp_ilo)

        val obj = intent.getSerializableExtra("serverInfo")
        // A missing or non-Service extra counts as adding a new server.
        serverInfo = if (obj is Service) {
            obj
        } else {
            null
        }

        // Copied to a val so Kotlin can smart-cast it inside the null check.
        val serverInfo = this.serverInfo
        if (serverInfo != null) {
            findViewById<EditText>(R.id.editTextDisplayName).setText(serverInfo.getString("name"))
            findViewById<EditText>(R.id.editTextHostname).setText(serverInfo.getString("hostname"))
            // An unset "shared" value (null) shows the switch as on.
            findViewById<Switch>(R.id.switchShared).isChecked = serverInfo.getBoolean("shared") ?: true
        }

        NetworkUtils.selectAgent(this, serverInfo)

        val auth = findViewById<Spinner>(R.id.spinnerAuth)
        KeychainHelper.populateAuthSpinner(this, auth, KeychainHelper.authMethod(serverInfo), arrayOf("password"))

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_server_menu, menu)
        return true
    }

    /**
     * Home closes without saving. A failed validation keeps the screen open, because save returns
     * before finish.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        return if (id == android.R.id.home) {
            finish()
            true
        } else if (id == R.id.action_save) {
            save()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    fun save() {
        // The edited server, or a new empty Service, is filled with the fields set below. Values of
        // the edited server not set here are kept.
        val serverInfo = this.serverInfo ?: Service()

        val hostname = findViewById<EditText>(R.id.editTextHostname)
        // Whitespace-only text is rejected. The 100-character limit applies to the text as typed,
        // spaces included, and the text is stored untrimmed.
        if (hostname.text.isBlank()) {
            hostname.error = "Hostname Required"
            hostname.requestFocus()
            return
        } else if (hostname.text.length > 100) {
            hostname.error = "Length cannot be greater than 100"
            hostname.requestFocus()
            return
        }
        serverInfo.setString("hostname", hostname.text.toString())
        serverInfo.setBoolean("shared", findViewById<Switch>(R.id.switchShared).isChecked)
        // The type is always overwritten with the iLO string resource, even for an edited server.
        serverInfo.setString("type", getString(R.string.server_type_hp_ilo))
        val auth = findViewById<Spinner>(R.id.spinnerAuth)
        // Position 0 is the "no credentials" entry
        KeychainHelper.a(if (auth.selectedItemPosition > 0) auth.selectedItem as JsonObject else null, serverInfo)

        val displayName = findViewById<TextView>(R.id.editTextDisplayName)
        if (!displayName.text.isBlank()) {
            serverInfo.setString("name", displayName.text.toString())
        } else {
            // A blank display name stores null for "name".
            serverInfo.setString("name", null)
        }

        // Agent is set
        val agent = findViewById<Spinner>(R.id.spinnerAgent).selectedItem as String
        // Choosing "None" stores a null Agent.
        serverInfo.setString("Agent", if (agent == "None") { null } else agent)

        ServerStore.save(serverInfo)

        // Logged only after the store call, using the display text as typed.
        AuditLog.record("Saved", displayName.text.toString(), "HP iLO Server", serverInfo)

        // Result 1 marks a completed save for the caller.
        setResult(1)
        finish()
    }
}
