/*
 * Shows a server's identifier light state from the Redfish system JSON passed in the launching
 * intent, and toggles it from the options menu. updateUI writes the current IndicatorLED value and
 * invalidates the menu, so onCreateOptionsMenu rebuilds the single identifier item with a label
 * that matches the state. Choosing the item sends a PATCH from a background coroutine and records
 * it in the audit log. It then calls refresh, which re-reads the system resource and runs updateUI
 * again.
 */
package net.garnelia.redfish.drac

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getString

class DellDracFrontPanelActivity : BaseActivity() {
    lateinit var redfishSession: RedfishSession
    private lateinit var systemObject: JsonObject
    /**
     * Read only for FirmwareVersion, to pick the value that stops blinking; it is never re-fetched
     * after onCreate.
     */
    lateinit var managerObject: JsonObject

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drac_front_panel)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        // asJsonObject throws if an extra does not parse to a JSON object, so onCreate fails
        // before the screen is filled.
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject
        managerObject = JsonParser.parseString(intent.getStringExtra("manager")).asJsonObject
        updateUI()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only the exact string "Blinking" counts as on; any other value, such as "Lit" or "Off",
        // offers to start blinking. Both branches use R.id.action_uid, so one handler serves
        // either label.
        if (systemObject.getString("IndicatorLED") == "Blinking") {
            menu?.add(Menu.NONE, R.id.action_uid, 7, "Turn Off Indentifier")
                ?.setIcon(R.drawable.dell_drac_identify_system)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        } else {
            menu?.add(Menu.NONE, R.id.action_uid, 8, "Blink Indentifier")
                ?.setIcon(R.drawable.dell_drac_identify_system)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
                R.id.action_uid -> {
                    // Reads the cached object from the last fetch; for example, "Blinking" gives
                    // isCurrentlyOn true and calls changeIndicatorLed(false), while "Off" calls
                    // changeIndicatorLed(true).
                    val current = systemObject.getString("IndicatorLED")
                    val isCurrentlyOn = current == "Blinking"
                    changeIndicatorLed(!isCurrentlyOn)
                }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun changeIndicatorLed(blink: Boolean) {
        // Both checks must pass before any request is made; a failed check returns without a
        // message from this method.
        if (!ITmanUtils.ensureSubscribed()) {
            return
        } else if (!ITmanUtils.requireTier(40)) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
            val json = JsonObject()
            if (blink) {
                showStatus("Setting Identifier Light to Blinking...")
                json.addProperty("IndicatorLED", "Blinking")
                // systemPath!! throws if the session has no system path. The catch below handles
                // that like a network failure: it shows an error and skips refresh.
                redfishSession.sendPatchRequest(redfishSession.systemPath!!, json)
                AuditLog.logAction("Set Identifier Blinking", null, "iDRAC", redfishSession.serverInfo)
                showMessage("Identifier Light set to Blinking")
            } else {
                // Newer firmware expects "Lit" instead of "Off" to stop blinking
                var uid = "Off"
                if (ITmanUtils.compareVersions(managerObject.getString("FirmwareVersion"), "4.21.00.00") > 0) {
                    uid = "Lit"
                }
                showStatus("Setting Identifier Light to $uid...")
                json.addProperty("IndicatorLED", uid)
                redfishSession.sendPatchRequest(redfishSession.systemPath!!, json)
                AuditLog.logAction("Set Identifier $uid", null, "iDRAC", redfishSession.serverInfo)
                showMessage("Identifier Light set to $uid")
            }
            // The label and menu come from the server's reported state, not from the value that
            // was just sent.
            refresh()
            } catch (e: Exception) {
                Log.e("Redfish", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, e.message))
            }
        }
    }

    fun refresh() {
        ITmanUtils.runInBackground {
            try {
                systemObject = redfishSession.sendGetRequest(redfishSession.systemPath!!)
                updateUI()
            } catch (e: Exception) {
                Log.e("Redfish", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, e.message))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateUI() {
        this.setText(R.id.textUid, systemObject.getString("IndicatorLED"))
        // Makes onCreateOptionsMenu run again, so the identifier item's label follows the new
        // state.
        invalidateOptionsMenu()
    }
}
