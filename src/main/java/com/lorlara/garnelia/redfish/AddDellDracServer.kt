/*
 * Adds or edits a Dell iDRAC server record held in a Service. onCreate takes an optional Service
 * from the "serverInfo" extra into the serverInfo field and fills the name, hostname, shared
 * switch, agent spinner and auth spinner from it. The save menu item calls save, which checks the
 * hostname and writes the form back into that same Service, or a fresh one. It then stores the
 * Service through ServerStore, records an audit entry and finishes with result 1. The home button
 * finishes without saving.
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

/**
 * Used to add a DELL iDRAC server that has Redfish features
 */
class AddDellDracServer : BaseActivity() {

    /**
     * Null while adding a server; when editing, save writes into this object.
     */
    private var serverInfo: Service? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_dell_drac_server)

        val obj = intent.getSerializableExtra("serverInfo")
        // Anything other than a Service under that key, including no extra at all, leaves the
        // screen in add mode.
        serverInfo = if (obj is Service) {
            obj
        } else {
            null
        }

        // A local val allows the smart cast from Service?, which the mutable property does not
        // allow.
        val serverInfo = this.serverInfo
        if (serverInfo != null) {
            findViewById<EditText>(R.id.editTextDisplayName).setText(serverInfo.getString("name"))
            findViewById<EditText>(R.id.editTextHostname).setText(serverInfo.getString("hostname"))
            // getBoolean yields null when "shared" is unset, so the switch then shows on.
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
        // Starts from the server passed in, if any, so its other fields are kept; otherwise from
        // an empty Service.
        val serverInfo = this.serverInfo ?: Service()

        val hostname = findViewById<EditText>(R.id.editTextHostname)
        // Every check runs before any field is written, so a rejected save leaves the Service
        // unchanged. Whitespace-only text counts as blank. Length counts untrimmed characters, so
        // 100 characters pass and 101 fail.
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
        serverInfo.setString("type", getString(R.string.server_type_dell_drac))
        val auth = findViewById<Spinner>(R.id.spinnerAuth)
        // Position 0 is the "no credentials" entry
        KeychainHelper.a(if (auth.selectedItemPosition > 0) auth.selectedItem as JsonObject else null, serverInfo)

        val displayName = findViewById<TextView>(R.id.editTextDisplayName)
        if (!displayName.text.isBlank()) {
            serverInfo.setString("name", displayName.text.toString())
        } else {
            // A blank display name is stored as null, which clears any earlier name.
            serverInfo.setString("name", null)
        }

        // Agent is set
        val agent = findViewById<Spinner>(R.id.spinnerAgent).selectedItem as String
        // The "None" entry maps to no agent.
        serverInfo.setString("Agent", if (agent == "None") { null } else agent)

        ServerStore.save(serverInfo)

        // The audit entry gets the display text as typed, which is empty when "name" was just set
        // to null.
        AuditLog.record("Saved", displayName.text.toString(), "DELL iDRAC Server", serverInfo)

        // Result code 1 tells the caller a save happened. The home path finishes without setting a
        // result, which Android reports as cancelled.
        setResult(1)
        finish()
    }
}
