/*
 * Lets the user pick a boot source override for a Redfish system and sends it back with a PATCH.
 * onCreate fills the method spinner from the system JSON passed in the intent and preselects the
 * current override target. The SAVE menu item calls save, which builds a Boot body from the
 * spinner's choice on an IO coroutine and sends it through the RedfishSession. A successful PATCH
 * sets RESULT_OK before the activity finishes.
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Spinner
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloBootOptionsActivity  : BaseActivity() {
    lateinit var redfishSession: RedfishSession
    lateinit var systemObject: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo_boot)
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject
        val target = systemObject.getObject("Boot").getString("BootSourceOverrideTarget")
        // The choices come from BootSourceOverrideSupported when it is present, and otherwise from
        // the Redfish AllowableValues annotation. With neither key, the spinner gets no items. The
        // current target's position is passed as the selection, and indexOf gives -1 when the
        // target is not in the list.
        if (systemObject.getObject("Boot").has("BootSourceOverrideSupported")) {
            val methods = ITmanUtils.toStringArray(systemObject.getObject("Boot").getArray("BootSourceOverrideSupported"))
            addSpinnerItems(R.id.spinnerMethod, methods, methods.indexOf(target))
        } else if (systemObject.get("Boot").asJsonObject.has("BootSourceOverrideTarget@Redfish.AllowableValues")) {
            val methods = ITmanUtils.toStringArray(systemObject.getObject("Boot").getArray("BootSourceOverrideTarget@Redfish.AllowableValues"))
            addSpinnerItems(R.id.spinnerMethod, methods, methods.indexOf(target))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The item reuses the action_save id, which onOptionsItemSelected checks to start save.
        menu?.add(0, R.id.action_save, 0, "SAVE")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) save()
        return super.onOptionsItemSelected(item)
    }

    private fun save() {
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.saving))
            try {
                val method = findViewById<Spinner>(R.id.spinnerMethod).selectedItem.toString()
                val body = JsonObject()
                val bootOverrideObject = JsonObject()
                // Choosing "None" turns the override off rather than sending None as a target. Any
                // other choice is sent with Enabled set to Once, so the override applies only to
                // the next boot.
                if (method == "None") {
                    bootOverrideObject.addProperty("BootSourceOverrideEnabled", "Disabled")
                } else {
                    bootOverrideObject.addProperty("BootSourceOverrideEnabled", "Once")
                    bootOverrideObject.addProperty("BootSourceOverrideTarget", method)
                }
                body.add("Boot", bootOverrideObject)
                val systemPath = redfishSession.systemPath
                // A null systemPath makes !! throw, which lands in the catch below and is reported
                // as a failed change.
                redfishSession.sendPatchRequest(systemPath!!, body)
                setResult(RESULT_OK)
                this@HpIloBootOptionsActivity.showMessageAndFinish("Boot option changed.")
            } catch (e: Exception) {
                e.printStackTrace()
                this@HpIloBootOptionsActivity.showMessage("Boot option failed to change: ${e.message}")
            }
            // This runs after both the success branch and the failure branch, so the saving status
            // is cleared either way.
            this@HpIloBootOptionsActivity.hideStatus()
        }
    }
}
