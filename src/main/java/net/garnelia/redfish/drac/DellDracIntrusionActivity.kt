/*
 * Shows whether the first chassis reports a board intrusion, in a one-line row that first displays
 * a loading placeholder. A background coroutine reads the chassis URI from the Chassis collection,
 * fetches that chassis, and then switches to the main thread to write the sensor value and pick an
 * icon. Any failure along that path logs the stack trace and closes the screen with a message.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracIntrusionActivity : BaseActivity() {
    private lateinit var redfishSession: RedfishSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.row_one_line)
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession

        val textView = findViewById<TextView>(R.id.textView)
        textView.text = "System Board Intrusion"

        val textView2 = findViewById<TextView>(R.id.textView2)
        textView2.text = getString(R.string.loading)

        CoroutineScope(Dispatchers.IO).launch {
            loadIntrusion()
        }
    }

    private suspend fun loadIntrusion() {
        // Only the first member of the Chassis collection is checked; other chassis are ignored.
        try {  // Get Chassis ID
            val chassisId = redfishSession
                .sendGetRequest("/redfish/v1/Chassis/")
                .getArray("Members")
                .getObject(0)
                .getString("@odata.id")
            val chassisObject = redfishSession.sendGetRequest(chassisId)

            withContext(Dispatchers.Main) { // back on the ui thread
                if (chassisObject.has("PhysicalSecurity")) {
                    findViewById<TextView>(R.id.textView2).
                            text = chassisObject.getObject("PhysicalSecurity").getString("IntrusionSensor")
                    // Only the exact value "Normal" shows the check icon; any other reported
                    // sensor value shows the error icon.
                    findViewById<ImageView>(R.id.imageViewRight).
                        setImageResource(if (chassisObject.getObject("PhysicalSecurity").getString("IntrusionSensor") == "Normal")R.drawable.drac_check else R.drawable.drac_error)
                } else {
                    // Without a PhysicalSecurity block, the text reads Unknown and the right-hand
                    // image is left as the layout defines it.
                    findViewById<TextView>(R.id.textView2).text = "Unknown"
                }
            }
        } catch (e: Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            // Covers failures in either GET request and in reading the member list or fields, so
            // the activity ends instead of staying on the loading text.
            showMessageAndFinish("Error loading intrusion info: $e")
        }
    }
}
