/*
 * Shows the fields of one audit log entry, which arrives as a JSON string extra named log. Each
 * known key is written to its TextView only when the key is present and not JSON null, so any
 * absent field leaves that view's layout text unchanged.
 */
package net.garnelia.auditlog

import android.os.Bundle
import android.widget.TextView

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.text.SimpleDateFormat
import java.util.Locale

import net.garnelia.BaseActivity
import net.garnelia.R

class AuditLogDetailsActivity : BaseActivity() {
    lateinit var log: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_log_details)

        // The extra must hold a JSON object; any other content makes asJsonObject throw during
        // onCreate.
        log = JsonParser.parseString(intent.getStringExtra("log")).asJsonObject

        // Checking has() alone is not enough, because a key mapped to JSON null would make
        // asString throw.
        if (log.has("Date") && log.get("Date") != JsonNull.INSTANCE) {
            // Uses the list's date pattern with Locale.US, and parses in the device's default time
            // zone. A string that does not match the pattern makes parse throw.
            findViewById<TextView>(R.id.textDate).text =
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS",
                    Locale.US
                ).parse(log.get("Date").asString)!!.toString()
        }
        if (log.has("username") && log.get("username") != JsonNull.INSTANCE) {
            findViewById<TextView>(R.id.textUser).text = log.get("username").asString
        }
        if (log.has("Action") && log.get("Action") != JsonNull.INSTANCE) {
            findViewById<TextView>(R.id.textMain).text = log.get("Action").asString
        }
        if (log.has("Host") && log.get("Host") != JsonNull.INSTANCE) {
            findViewById<TextView>(R.id.textHost).text = log.get("Host").asString
        }
        if (log.has("Service") && log.get("Service") != JsonNull.INSTANCE) {
            findViewById<TextView>(R.id.textServiceType).text = log.get("Service").asString
        }
        if (log.has("AgentName") && log.get("AgentName") != JsonNull.INSTANCE) {
            findViewById<TextView>(R.id.textNetwork).text = log.get("AgentName").asString
        }
        if (log.has("UserAgent") && log.get("UserAgent") != JsonNull.INSTANCE) {
            findViewById<TextView>(R.id.textAgent).text = log.get("UserAgent").asString
        }
    }
}
