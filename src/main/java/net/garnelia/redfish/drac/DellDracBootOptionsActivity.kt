/*
 * Edits the one-time boot override of a Redfish system. onCreate needs a "redfish" session extra
 * and a "system" JSON extra, and fills two spinners: the boot targets from the system's allowable
 * values and an Enabled/Disabled state. The Save menu item calls save(), which sends a PATCH with
 * the chosen values to the session's system path on an IO coroutine and finishes the screen if it
 * succeeds.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Spinner
import com.google.gson.JsonArray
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

class DellDracBootOptionsActivity : BaseActivity() {
    /**
     * Set in onCreate from the intent; save() also needs its systemPath to be non-null.
     */
    private lateinit var redfishSession: RedfishSession
    lateinit var systemObject: JsonObject

    private fun save() {
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.saving))
            try {
                val boot = JsonObject()
                boot.addProperty("BootSourceOverrideTarget", findViewById<Spinner>(R.id.spinnerMethod).selectedItem.toString())
                // Reverses the onCreate mapping: "Enabled" is sent as "Once", and any other choice
                // is sent as "Disabled".
                boot.addProperty("BootSourceOverrideEnabled",
                    when (findViewById<Spinner>(R.id.spinnerEnabled).selectedItem.toString()) {
                        "Enabled" -> "Once"
                        else -> "Disabled"
                    }
                )
                println("Boot: $boot")
                val body = JsonObject()
                body.add("Boot", boot)
                // For example, the body is
                // {"Boot":{"BootSourceOverrideTarget":"Pxe","BootSourceOverrideEnabled":"Once"}}.
                redfishSession.sendPatchRequest(redfishSession.systemPath!!, body)
                hideStatus()
                showMessageAndFinish("Boot override changed.")
            } catch (e: Exception) {
                Log.e("Redfish", Log.getStackTraceString(e))
                showMessage("Failed to save boot order.")
            }
        }
    }

    private fun checkJsonArrayEquals(array1: JsonArray, array2: JsonArray): Boolean {
        if (array1.size() != array2.size())
            return false
        for (i in 0..<array1.size()) {
            if (array1[i] != array2[i])
                return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drac_boot)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject

        val options = ITmanUtils.toStringArray(systemObject.getObject("Boot").getArray("BootSourceOverrideTarget@Redfish.AllowableValues"))
        val current = systemObject.getObject("Boot").getString("BootSourceOverrideTarget")
        addSpinnerItems(R.id.spinnerMethod, options, options.indexOf(current))

        val stateOptions = listOf("Enabled", "Disabled")
        // A state other than "Once", "Enabled" or "Disabled", such as "Continuous", also gives
        // index -1.
        var state = systemObject.getObject("Boot").getString("BootSourceOverrideEnabled")
        // "Once" is shown as "Enabled" in the spinner
        if (state == "Once")
            state = "Enabled"
        addSpinnerItems(R.id.spinnerEnabled, stateOptions.toTypedArray(), stateOptions.indexOf(state))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The Save item is added in code, not from a menu resource, but it uses the same
        // R.id.action_save id.
        menu?.add(0, R.id.action_save, 0, "SAVE")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After starting save(), control still falls through to the base class, which gives the
        // return value.
        if (item.itemId == R.id.action_save) {
            save()
        }
        return super.onOptionsItemSelected(item)
    }

}
