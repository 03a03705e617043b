/*
 * Runs a network speed test from a chosen agent and shows its progress as text and as a needle
 * gauge. onCreate reads the agent and destination from the intent, then start() hands a Runnable
 * to ITmanUtils.runInBackground; that Runnable opens a tunnel to the agent and connects a
 * WebSocket through it. Each JSON message is sorted by its keys into a SpeedTestResponseType and
 * passed to success(), which updates the views and the needle. The flags isUploading and
 * isComplete are set as the phases arrive, and they stop late readings from overwriting a later
 * phase.
 */
package net.garnelia.tools

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URI

import org.java_websocket.client.WebSocketClient
import org.json.JSONException

import org.java_websocket.handshake.ServerHandshake

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.monitoring.add.MonitorAddSpeedTestActivity
import net.garnelia.utils.ITmanUtils

class SpeedTestResultActivity : BaseActivity() {
    internal val SPEEDTEST_LOG_TAG : String = "Speedtest"
    lateinit var webSocketClient : WebSocketClient
    lateinit var agent : String
    lateinit var dest : String
    var isUploading : Boolean = false
    var isComplete : Boolean = false
    /**
     * Full-scale value of the gauge in Mbs. It starts at 50 and is only ever doubled, so it can
     * only grow while the activity lives.
     */
    var maxNeedleSpeed : Float = 50f


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_add, Menu.NONE, "Add Monitor").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test_result)
        findViewById<TextView>(R.id.textViewFromNetworkLocation).text = intent.getStringExtra("speed_test_from")

        // Both extras are required: the !! throws if either is missing, before any tunnel is
        // opened.
        agent = intent.getStringExtra("speed_test_from")!!
        dest = intent.getStringExtra("speed_test_to")!!

        findViewById<TextView>(R.id.textViewMaxNeedleSpeed).text = maxNeedleSpeed.toString()+" Mbs"
        start()
    }

    override fun onDestroy() {
        // The client is assigned only after a tunnel succeeds, so it can still be uninitialized
        // here after an early exit or a failed tunnel.
        if(this::webSocketClient.isInitialized) {
            webSocketClient.close()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_add) {
            if(this::webSocketClient.isInitialized) {
                // closeBlocking waits until the socket has closed, so the running test stops
                // before the monitor screen opens.
                webSocketClient.closeBlocking()
            }
            var intent = Intent(this, MonitorAddSpeedTestActivity::class.java)
            intent.putExtra("agent", agent)
            intent.putExtra("dest", dest)
            startActivity(intent)

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun start() {
        ITmanUtils.runInBackground(startSpeedTest())
    }

    private fun startSpeedTest() = Runnable {
        try {
            val hostPort = TunnelManager.createTunnel(agent, "localhost", 4153, "tcp")
            // A returned port equal to the requested remote port 4153 is treated as a failed
            // tunnel. Any other value is used as the local port to connect to.
            if(hostPort == 4153) {
                showMessageAndFinish("Error connecting to "+agent+". Are you sure it is online?")
            }
            else {
                var path = "wss://localhost:"+hostPort+"/speedtest?maxtime="+10*1000 // 10s
                // No server parameter is added for "Internet". Otherwise the destination agent's
                // directAddress is read from the JSON string held in its AgentInfo field and
                // appended.
                if(dest != "Internet") {
                    val remoteAgent = TunnelManager.getAgent(dest)!!
                    val destAgentInfo = JsonParser.parseString(remoteAgent.get("AgentInfo").asString).asJsonObject
                    val directAddress = destAgentInfo.get("directAddress").asString
                    path+= "&server="+directAddress
                }
                Log.i(
                        SPEEDTEST_LOG_TAG,
                        path
                )

                webSocketClient = object : WebSocketClient(URI(path)) {
                    override fun onOpen(handshakedata: ServerHandshake) {
                        Log.i(SPEEDTEST_LOG_TAG, "onOpen speedtest: " + handshakedata.httpStatusMessage)
                    }

                    // The order of the checks decides the type. A message that has both download
                    // and upload counts as download. START and FINISHED get the whole message, and
                    // a message matching no key is ignored. Any exception here is logged and shown
                    // without ending the activity.
                    override fun onMessage(message: String) {
                        try {
                            val jsonOutput: JsonObject = JsonParser.parseString(message).asJsonObject
                            if (jsonOutput.has("download")) {
                                success(jsonOutput.get("download").asString, SpeedTestResponseType.DOWNLOAD)
                            } else if (jsonOutput.has("upload")) {
                                success(jsonOutput.get("upload").asString, SpeedTestResponseType.UPLOAD)
                            } else if (jsonOutput.has("bestPing")) {
                                success(message, SpeedTestResponseType.START)
                            } else if (jsonOutput.has("speeds")) {
                                success(message, SpeedTestResponseType.FINISHED)
                            } else if (jsonOutput.has("errno")) {
                                val error = jsonOutput.get("errno").asString
                                // ENOTFOUND ends the activity with a reachability hint. Any other
                                // errno is only shown, and the screen stays open.
                                if(error == "ENOTFOUND") {
                                    showMessageAndFinish("The selected GarneLia.net Enterprise servers could not contact each " +
                                            "other to measure the speed, please ensure that "+agent+" is able to " +
                                            "contact "+dest+".")

                                }
                                else {
                                    showMessage(getString(R.string.error, error))
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(SPEEDTEST_LOG_TAG, Log.getStackTraceString(e))
                            showMessage(getString(R.string.error, e.message))
                        }
                    }

                    override fun onClose(code: Int, reason: String, remote: Boolean) {
                        Log.i(SPEEDTEST_LOG_TAG, "On close: "+reason+" "+code+" "+remote)
                    }

                    override fun onError(ex: Exception) {
                        Log.e(SPEEDTEST_LOG_TAG, Log.getStackTraceString(ex))
                    }
                }
                // The factory must be set before connect(), because the wss connection uses it for
                // its TLS handshake.
                webSocketClient.setSocketFactory(ITmanUtils.getSSLFactory())
                webSocketClient.connect()
            }
        } catch (e: Exception) {
            Log.e(SPEEDTEST_LOG_TAG, Log.getStackTraceString(e))
            // A failure while creating the tunnel, looking up the destination agent or building
            // the URI ends the activity.
            showMessageAndFinish(getString(R.string.error, e.message))
        }
    }

    fun success(output: String, type: SpeedTestResponseType) {
        // Speeds are shown cut to six characters, so "93.456789" becomes "93.456 Mbs", while the
        // needle gets the full parsed value. Non-numeric text makes toFloat throw, and onMessage
        // catches that.
        if(type == SpeedTestResponseType.DOWNLOAD && !isUploading) {
            setText(R.id.textViewCurrentSpeed, "Download " + output.take(6) + " Mbs")
            setText(R.id.textViewDownloadSpeedNumber, output.take(6)+" Mbs")
            changeNeedleRotation(output.toFloat())
        }
        else if(type == SpeedTestResponseType.UPLOAD && !isComplete) {
            setText(R.id.textViewCurrentSpeed, "Upload " + output.take(6) + " Mbs")
            setText(R.id.textViewUploadSpeedNumber, output.take(6)+" Mbs")
            changeNeedleRotation(output.toFloat())
            // Once an upload reading has arrived, later download readings are ignored.
            isUploading = true
        }
        else if(type == SpeedTestResponseType.START) {
            val jsonOutput: JsonObject = JsonParser.parseString(output).asJsonObject
            // Ping is cut to five characters, so "12.3456" becomes "12.34 ms".
            setText(R.id.textViewPingNumber, jsonOutput.get("bestPing").asString.take(5)+" ms")
            setText(R.id.textViewProviderString, jsonOutput.get("sponsor").asString)
            setText(R.id.textViewLocationString, jsonOutput.get("name").asString)
        }
        else if(type == SpeedTestResponseType.FINISHED) {
            val jsonOutput: JsonObject = JsonParser.parseString(output).asJsonObject
            val speeds : JsonObject = jsonOutput.getAsJsonObject("speeds")
            setText(R.id.textViewCurrentSpeed, "Complete")
            setText(R.id.textViewDownloadSpeedNumber, speeds.get("download").asString + " Mbs")
            setText(R.id.textViewUploadSpeedNumber, speeds.get("upload").asString + " Mbs")
            changeNeedleRotation(0f)
            // After this point, upload readings are ignored too. The needle was reset to 0 just
            // above, but the scale stays as large as it grew.
            isComplete = true
        }
    }

    private fun changeNeedleRotation(output: Float) {
        // Runs on the UI thread because readings arrive from socket callbacks. With a maximum of
        // 50, a reading of 130 doubles the maximum to 100 and then to 200. The angle is then
        // 130/200*270 = 175.5 degrees, with 270 degrees as full scale.
        runOnUiThread(Runnable() {
            // The scale doubles until the reading fits under the current maximum and never shrinks
            // back during the test.
            while(output > maxNeedleSpeed) {
                maxNeedleSpeed *= 2
                findViewById<TextView>(R.id.textViewMaxNeedleSpeed).text = maxNeedleSpeed.toString()+" Mbs"
            }
            findViewById<ImageView>(R.id.needle).animate().rotation(output/maxNeedleSpeed * 270).setDuration(
                200L).start()
        })
    }

    enum class SpeedTestResponseType() {
        START, DOWNLOAD, UPLOAD, FINISHED
    }
}
