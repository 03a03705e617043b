/*
 * Shows a form for one Windows DNS record, either filled from a record passed in as JSON for
 * editing or blank for creating, and sends the change to the server as a PowerShell command.
 * onCreate reads the intent extras and sets the labels, field visibility and the full name shown.
 * The options menu then routes to save or delete. Both build a command string from the zone, type
 * and record fields, run it through WindowsAPI on the IO dispatcher, and on success return
 * RESULT_OK and finish. Whether record is null decides between creating and editing.
 */
package net.garnelia.windows.dns

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class DNSRecordActivity : BaseActivity() {

    /**
     * Zone name from the intent, or empty when absent; it is the fallback suffix for the full name
     * and is stripped from owner names to get zone-relative names.
     */
    lateinit var zone: String
    private lateinit var editFQDN: EditText
    /**
     * Comes from a serializable extra that the activity requires: with the extra missing, the cast
     * in onCreate throws.
     */
    lateinit var windowsApi: WindowsAPI

    /**
     * Null while creating. When editing it holds the parsed record, whose OwnerName and
     * PSComputerName are read again by save and delete.
     */
    var record: JsonObject? = null
    /**
     * Record type string from the intent, defaulting to A; it selects labels, the target field
     * name and which command is built.
     */
    lateinit var type: String
    /**
     * Set in onCreate only when editing, and in save. The delete dialog reads name and target, and
     * delete is only offered for an existing record.
     */
    private lateinit var name: String
    private lateinit var domainName: String
    private lateinit var target: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dns_record)
        zone = intent.getStringExtra("zone") ?: ""
        windowsApi = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        type = intent.getStringExtra("type") ?: "A"

        editFQDN = findViewById(R.id.editFQDN)

        editFQDN.setText(zone)
        if (intent.hasExtra("record")) {
            record = JsonParser.parseString(intent.getStringExtra("record")).asJsonObject
            println("Record $record")
            name = record!!["OwnerName"].asString.removeSuffix(".")
            domainName = record!!["DomainName"].asString
            // MX records keep their target in MailExchange; every other type reads RecordData.
            val targetField = if (type == "MX") "MailExchange" else "RecordData"
            target = record!![targetField].asString

            // An existing record is titled by its owner name, and the name field is locked so the
            // record being edited cannot be renamed here.
            title = name
            val editName = findViewById<TextView>(R.id.editName)
            editName.text = name
            editName.isEnabled = false
            editName.isActivated = false

            val editTarget = findViewById<TextView>(R.id.editTarget)
            editTarget.text = target
            // The owner name is already the full name, domain included.
            editFQDN.setText(name)

            if (type == "MX") {
                val editPriority = findViewById<EditText>(R.id.editPriority)
                editPriority.setText(record!!["Preference"].asInt.toString())
            }


        } else {
            domainName = intent.getStringExtra("domain") ?: ""
            if (!domainName.isBlank()) {
                editFQDN.setText(domainName)
            }
            // A gives "New Host", CNAME "New Alias", MX "New Mail Exchanger", any other type "New
            // Record".
            title = "New " + when(type) {
                "A" -> "Host"
                "CNAME" -> "Alias"
                "MX" -> "Mail Exchanger"
                else -> "Record"
            }

            val editName = findViewById<TextView>(R.id.editName)
            editName.addTextChangedListener(object:TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    val suffix = if (domainName.isNotBlank()) domainName else zone
                    editFQDN.setText("$editable.$suffix")
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }


        val textTarget = findViewById<TextView>(R.id.textTarget)
        textTarget.text = getString(when (type) {
            "A" -> R.string.field_ipv4_address
            else -> R.string.field_target_host
        })

        val textName = findViewById<TextView>(R.id.textName)
        textName.text = getString(when (type) {
            "CNAME" -> R.string.field_alias_name
            "MX" -> R.string.field_hostname
            else -> R.string.field_display_name
        })


        // The priority label and field are made visible only for MX.
        if (type == "MX") {
            findViewById<View>(R.id.textPriority).visibility = View.VISIBLE
            findViewById<View>(R.id.editPriority).visibility = View.VISIBLE
        }

        // Existing records of types other than A, CNAME or MX can be viewed but not edited here:
        // the name stays disabled and the target row is hidden.
        if (record != null &&
            !(type == "A" || type == "CNAME" || type == "MX")) {
            findViewById<EditText>(R.id.editName).isEnabled = false
            findViewById<TextView>(R.id.textTarget).visibility = View.GONE
            findViewById<EditText>(R.id.editTarget).visibility = View.GONE
        }
    }

    /**
     * Checks name, then target, then (for MX only) priority; the first empty field gets an error
     * and focus, and the method returns before any server call.
     */
    private fun save() {
        val editName = findViewById<TextView>(R.id.editName)
        if (editName.length() == 0) {
            editName.error = "Name can't be empty"
            editName.requestFocus()
            return
        }

        // When editing, this is the disabled field holding the stored name, so the name does not
        // change.
        name = editName.text.toString()

        val editTarget = findViewById<TextView>(R.id.editTarget)
        if (editTarget.length() == 0) {
            editTarget.error = "IP can't be empty"
            editTarget.requestFocus()
            return
        }
        target = editTarget.text.toString()

        val editPriority = findViewById<TextView>(R.id.editPriority)
        if (type == "MX" && editPriority.length() == 0) {
            editPriority.error = "Priority can't be empty"
            editPriority.requestFocus()
            return
        }

        showStatus(getString(if (record != null) R.string.saving else R.string.creating))
        // The command runs off the main thread; both branches hide the status in finally, whether
        // the call succeeded or threw.
        CoroutineScope(Dispatchers.IO).launch {


            if (record != null) {
                val resultRecord = record!!
                println("Record $resultRecord")
                try {
                    var command : String
                    command = "\$OldObj = Get-DnsServerResourceRecord -Name ${
                        WindowsAPI.escapePSArg(resultRecord["OwnerName"].asString.removeSuffix(".$zone"))} "+
                            "-ZoneName ${WindowsAPI.escapePSArg(zone)} " +
                            "-RRType $type " +
                            "-ComputerName ${WindowsAPI.escapePSArg(resultRecord["PSComputerName"].asString)};"

                    command += "\$NewObj = \$OldObj.Clone();" +
                            when (type) {
                                "A" -> "\$NewObj.RecordData.IPv4Address = [System.Net.IPAddress]::parse(${WindowsAPI.escapePSArg(target)});"
                                "MX" -> "\$NewObj.RecordData.MailExchange = ${WindowsAPI.escapePSArg(target)};" +
                                        "\$NewObj.RecordData.Preference = ${WindowsAPI.escapePSArg(editPriority.text.toString())};"
                                "CNAME" -> "\$NewObj.RecordData.HostNameAlias = ${WindowsAPI.escapePSArg(target)};"
                                else -> ""
                            } +
                            "Set-DnsServerResourceRecord -NewInputObject \$NewObj -OldInputObject \$OldObj" +
                            " -ComputerName ${WindowsAPI.escapePSArg(resultRecord["PSComputerName"].asString)}" +
                            " -ZoneName ${WindowsAPI.escapePSArg(zone)}"
                    // Only reached if the call did not throw; the response is printed and
                    // otherwise unused.
                    val response = windowsApi.sendPowershellCommand(command)
                    print("Response $response")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                catch(ex: Exception) {
                    ex.printStackTrace()
                    showMessage("Error saving DNS record; $ex")
                } finally {
                    hideStatus()
                }
            } else {
                try {
                    // Relative host name: the new name plus the domain part below the zone, if any
                    val hostName = name + if (domainName.isBlank()) "" else "." + domainName.removeSuffix(".$zone")
                    // With name mail, domain sub.example.com and zone example.com, the relative
                    // name is mail.sub; with a blank domain it is just mail.
                    val command = when(type) {
                        "A" -> "Add-DnsServerResourceRecordA -ZoneName ${WindowsAPI.escapePSArg(zone)} -Name ${WindowsAPI.escapePSArg(hostName)}" +
                                " -AllowUpdateAny -IPv4Address ${WindowsAPI.escapePSArg(target)}"
                        "CNAME" -> "Add-DnsServerResourceRecordCName -ZoneName ${WindowsAPI.escapePSArg(zone)} -Name ${WindowsAPI.escapePSArg(hostName)}" +
                                " -HostNameAlias ${WindowsAPI.escapePSArg(target)}"
                        "MX" -> "Add-DnsServerResourceRecordMX -ZoneName ${WindowsAPI.escapePSArg(zone)} -Name ${WindowsAPI.escapePSArg(hostName)}" +
                                " -MailExchange ${WindowsAPI.escapePSArg(target)} -Preference ${WindowsAPI.escapePSArg(editPriority.text.toString())}"
                        else -> ""
                    }
                    val response = windowsApi.sendPowershellCommand(command)
                    print("Response: $response")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                catch(ex: Exception) {
                    ex.printStackTrace()
                    showMessage("Error creating DNS record: $ex")
                } finally {
                    hideStatus()
                }
            }
        }
    }

    /**
     * Asks for confirmation with the name and target, with the delete button coloured red; nothing
     * is sent unless ensureSubscribed returns true.
     */
    private fun delete() {
        AlertDialog.Builder(this)
            .setMessage("FQDN: $name\n\nIP:$target")
            .setPositiveButton("DELETE") { _, _ ->
                if (ITmanUtils.ensureSubscribed()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        showStatus(getString(R.string.deleting))
                        try {
                            val resultRecord = record!!

                            // Removes by zone, type, zone-relative owner name and the computer the
                            // record came from, with -Force.
                            var command = "Remove-DnsServerResourceRecord -ZoneName ${WindowsAPI.escapePSArg(zone)} -RRType $type " +
                                     "-Name ${WindowsAPI.escapePSArg(resultRecord["OwnerName"].asString.removeSuffix(".$zone"))} " +
                                     "-ComputerName ${WindowsAPI.escapePSArg(resultRecord["PSComputerName"].asString)} -Force"
                            val res = windowsApi.sendPowershellCommand(command)
                            println("Response $res")

                            // The audit entry is written only after the remove call returned
                            // without throwing; any failure shows the error and closes the
                            // activity.
                            AuditLog.logAction("Deleted Record", resultRecord["OwnerName"].asString, "Windows DNS Manager", windowsApi.serverInfo)
                            setResult(Activity.RESULT_OK)
                            finish()
                        } catch(ex: Exception) {
                            ex.printStackTrace()
                            showMessageAndFinish(ex)
                        }
                    }
                }
            }
            .setNegativeButton("CANCEL", null)
            .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The save item reads Save when editing and Create otherwise; delete is added only for an
        // existing record.
        menu?.add(0, R.id.action_save,0, if (record != null) "Save" else "Create")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        if (record != null) {
            menu?.add(0, R.id.action_delete, 1, "delete")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_save -> save()
            R.id.action_delete -> delete()
        }
        // The chosen action runs first; the superclass result is still returned for every item.
        return super.onOptionsItemSelected(item)
    }
}
