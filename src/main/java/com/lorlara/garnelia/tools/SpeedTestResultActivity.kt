/*
 * Runs a speed test between the agent and destination passed in by the settings screen. It starts
 * the test in the background when created, then updates the speed text and needle as messages
 * arrive. handleMessage routes each message by type: START fills in ping, provider and location,
 * DOWNLOAD and UPLOAD show running speeds, and FINISHED shows the final speeds. Two flags keep the
 * phases moving one way.
 */
package com.lorlara.garnelia.tools

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.monitoring.add.MonitorAddSpeedTestActivity
import com.lorlara.garnelia.utils.AppUtils
import f.a.a.WebSocketClient

class SpeedTestResultActivity: BaseActivity() {

    /**
     * Set on the first UPLOAD message; from then on DOWNLOAD messages are ignored, so late
     * download values cannot overwrite the upload display.
     */
    private var uploadDone = false
    /**
     * Set by FINISHED; afterwards UPLOAD messages are ignored, so the final speeds stay on screen.
     */
    private var completed = false

    lateinit var agent: String
    lateinit var dest: String
    lateinit var webSocketClient: WebSocketClient

    /**
     * Float formatting turns this into the label "50.0 Mbs".
     */
    var maxNeedleSpeed = 50F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test_result)
        val locationTextView = findViewById<TextView>(R.id.textViewFromNetworkLocation)
        locationTextView.text = intent.getStringExtra("speed_test_from")

        agent = intent.getStringExtra("speed_test_from")
        dest = intent.getStringExtra("speed_test_to")

        val maxSpeed = findViewById<TextView>(R.id.textViewMaxNeedleSpeed)
        maxSpeed.text = "$maxNeedleSpeed Mbs"

        startSpeedTest()
    }

    override fun onDestroy() {
        // The lateinit client is never assigned in this class, so the check avoids an access
        // exception if none was set before the screen is destroyed.
        if (::webSocketClient.isInitialized) {
            webSocketClient.c()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.speedtest_result, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_add_monitor) {
            webSocketClient.c()
            val addSpeedTestActivity = Intent(this, MonitorAddSpeedTestActivity::class.java)
            // The agent and destination are passed on so the new monitor uses the same pair that
            // was tested.
            addSpeedTestActivity.putExtra("agent", agent)
            addSpeedTestActivity.putExtra("dest", dest)
            startActivity(addSpeedTestActivity)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A message for a phase that has already ended matches no branch and is dropped. START and
     * FINISHED carry JSON, while DOWNLOAD and UPLOAD carry a number string.
     */
    fun handleMessage(message: String, messageType: SpeedTestMessageType) {

        if (messageType == SpeedTestMessageType.DOWNLOAD && !uploadDone) {
            // Only the first six characters are shown, so "93.45217" displays as "93.452 Mbs",
            // while the needle gets the full parsed value.
            setViewText(R.id.textViewCurrentSpeed, "Download ${message.substring(0, 6)} Mbs")
            setViewText(R.id.textViewDownloadSpeedNumber, "${message.substring(0, 6)} Mbs")
            updateNeedle(message.toFloat())
        } else if (messageType == SpeedTestMessageType.UPLOAD && !completed) {
            setViewText(R.id.textViewCurrentSpeed, "Upload ${message.substring(0, 6)} Mbs")
            setViewText(R.id.textViewUploadSpeedNumber, "${message.substring(0, 6)} Mbs")
            updateNeedle(message.toFloat())
            uploadDone = true
        } else if (messageType == SpeedTestMessageType.START) {
            val json = JsonParser().parse(message) as JsonObject
            val ping = json["bestPing"].asString
            // Ping is cut to five characters, so "12.3456" becomes "12.34 ms".
            setViewText(R.id.textViewPingNumber, "${ping.substring(0, 5)} ms")
            setViewText(R.id.textViewProviderString, json["sponsor"].asString)
            setViewText(R.id.textViewLocationString, json["name"].asString)

        } else if (messageType == SpeedTestMessageType.FINISHED) {
            val json = JsonParser().parse(message) as JsonObject
            val speeds = json.getAsJsonObject("speeds")
            setViewText(R.id.textViewCurrentSpeed, "Complete")
            setViewText(R.id.textViewDownloadSpeedNumber, "${speeds["download"].asString} Mbs")
            setViewText(R.id.textViewUploadSpeedNumber, "${speeds["upload"].asString} Mbs")
            updateNeedle(0F)

            completed = true
        }

    }

    fun updateNeedle(speed: Float) {
        // Drawing the needle is posted to the UI thread through NeedleUpdateTask rather than done
        // here.
        AppUtils.runOnUiThread(NeedleUpdateTask(this, speed))
    }

    fun startSpeedTest() {
        AppUtils.runInBackground(StartSpeedTestTask(this))
    }
}
