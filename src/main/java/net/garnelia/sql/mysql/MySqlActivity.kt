/*
 * Shows a live status dashboard for a MySQL server. After the user picks keychain credentials, it
 * connects through the shared MySqlSession on an IO coroutine. Each refresh runs SHOW VARIABLES
 * and SHOW GLOBAL STATUS, stores the rows, and updates text views and three charts on the main
 * thread. onResume and onPause start and stop a two-second timer through toggleRefreshTimer, but
 * only once a connection exists. Per-second rates come from the two newest status snapshots
 * divided by the difference in their Uptime, and finish always destroys the session.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.keychain.Keychain
import net.garnelia.services.Service
import net.garnelia.sql.MPLiveGraphController
import net.garnelia.utils.ITmanUtils
import java.sql.ResultSet
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class MySqlActivity : BaseActivity() {

    /**
     * A new Timer is created on each start because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private var refreshTimer = Timer()
    private var timerIsOn = false
    /**
     * True between onResume and onPause; connect reads it to decide whether to start the timer
     * once the connection succeeds.
     */
    private var resumed = false
    /**
     * Taken with tryLock, so a refresh that arrives while another is running is dropped rather
     * than queued.
     */
    private val refreshMutex = Mutex()
    /**
     * Stays true until the first updateUi reads log_output.
     */
    private var loggingEnabled = true
    /**
     * Set on the main thread after connect succeeds; onResume starts the timer only when it is
     * true.
     */
    var connected = false
    private lateinit var selectsGraphController: MPLiveGraphController
    private lateinit var trafficGraphController: MPLiveGraphController
    private lateinit var connectionsGraphController: MPLiveGraphController

    private lateinit var serverInfo: Service
    /**
     * Holds server variables by name; each refresh overwrites entries, and nothing ever clears it.
     */
    private val resultVals = HashMap<String, String>()
    /**
     * Holds at most two status snapshots, oldest first.
     */
    private val globalStatus = ArrayList<HashMap<String, String>>()

    private suspend fun refresh() {
        // The early return sits before try, so the finally below only unlocks a mutex this call
        // actually holds.
        if (!refreshMutex.tryLock()) return
        try {
            Log.d("SQLDebug", "Refreshing sql graph data...");
            val variablesResultSet = MySqlSession.instance.executeQuery("SHOW VARIABLES")
            val globalStatusResultSet = MySqlSession.instance.executeQuery("SHOW GLOBAL STATUS")
            // Parsing stays on the calling IO thread; only view updates switch to Main.
            updateResultVals(variablesResultSet)
            updateGlobalStatus(globalStatusResultSet)

            withContext(Dispatchers.Main) {
                hideStatus()
                updateUi()
            }
        } catch (e: Exception) {
            // Any query or UI failure, including a missing status field, ends the activity.
            showMessageAndFinish("Error: $e")
        } finally {
            refreshMutex.unlock()
        }
    }

    /**
     * The timer is toggled on Main so it cannot race onResume and onPause. The direct refresh
     * fills the screen without waiting for the timer's one-second first delay.
     */
    private suspend fun connect() {
        try {
            MySqlSession.instance.connect()
            withContext(Dispatchers.Main) {
                connected = true
                if (resumed) {
                    toggleRefreshTimer()
                }
            }
            refresh()
        } catch (e: Exception) {
            showMessageAndFinish("Error: $e")
        }
    }

    /**
     * Example: Com_select goes from 1000 to 1300 while Uptime goes from 500 to 502, giving (1300 -
     * 1000) / 2 = 150 per second. It returns 0 for index 0, for an index past the end, or when
     * Uptime did not increase. A missing field counts as 0.
     */
    private fun getGlobalStatusValueChange(index: Int, field: String): Float {
        var curValue = 0F
        var prevValue = 0F
        if (globalStatus.size > index) {
            curValue = globalStatus[index][field]?.toFloat() ?: 0F
            if (index > 0) {
                prevValue = globalStatus[index - 1][field]?.toFloat() ?: 0F;
                val curUpTime = globalStatus[index]["Uptime"]?.toFloat() ?: 0F
                val prevUpTime = globalStatus[index-1]["Uptime"]?.toFloat() ?: 0F
                val changePerInterval = curValue - prevValue
                val uptimeDiff = curUpTime - prevUpTime
                if (uptimeDiff > 0) {
                    return changePerInterval / uptimeDiff
                }
            }
        }
        return 0F
    }

    /**
     * Callers check the state before calling, because each call flips it. Each tick launches a new
     * IO coroutine, and refresh's tryLock drops ticks that overlap.
     */
    private fun toggleRefreshTimer() {
        if(timerIsOn){
            refreshTimer.cancel()
        } else {
            refreshTimer = Timer()
            refreshTimer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    Log.d("SQLDebug", "Timer")
                    CoroutineScope(Dispatchers.IO).launch {
                        refresh()
                    }
                }
            }, 1000, 2000)
        }
        timerIsOn = !timerIsOn
    }

    /**
     * A fresh map is built for each snapshot. The local name hides the resultVals field.
     */
    private fun updateGlobalStatus(result: ResultSet) {
        val resultVals = HashMap<String, String>()
        while (result.next()) {
            resultVals[result.getString(1)] = result.getString(2)
        }
        globalStatus.add(resultVals)
        // Only the newest two snapshots are kept, which is all that getGlobalStatusValueChange
        // needs at the last index.
        if (globalStatus.size > 2) {
            globalStatus.removeAt(0)
        }
    }


    private fun updateResultVals(result: ResultSet) {
        while(result.next()) {
            resultVals[result.getString(1)] = result.getString(2)
        }
    }

    /**
     * This needs at least one snapshot, which refresh guarantees by calling updateGlobalStatus
     * first. The !! operators throw if Uptime or Threads_connected is absent, and refresh then
     * catches the error.
     */
    private fun updateUi() {
        findViewById<TextView>(R.id.textHost).text = resultVals["hostname"]
        findViewById<TextView>(R.id.textSocket).text = resultVals["socket"]
        findViewById<TextView>(R.id.textPort).text = resultVals["port"]
        findViewById<TextView>(R.id.textVersion).text = "${resultVals["version"]} (${resultVals["version_comment"]})"
        findViewById<TextView>(R.id.textOS).text = resultVals["version_compile_os"]
        findViewById<TextView>(R.id.textUptime).text = "Uptime: ${ITmanUtils.formatUptime(globalStatus[globalStatus.size-1]["Uptime"]!!)}"
        val connections = globalStatus[globalStatus.size-1]["Threads_connected"]
        findViewById<Button>(R.id.buttonConnectedSessions).text = "Connections: $connections"
        connectionsGraphController.addDataPoint(Entry(0F, connections!!.toFloat()))
        // On the first refresh there is only one snapshot, so selects and traffic show 0.
        val selectsPerSecond = getGlobalStatusValueChange(globalStatus.size - 1, "Com_select")
        findViewById<Button>(R.id.buttonSelectsPerSecond).text = "Selects per second: $selectsPerSecond"
        selectsGraphController.addDataPoint(Entry(0F, selectsPerSecond))
        val traffic = getGlobalStatusValueChange(globalStatus.size - 1, "Bytes_sent")
        // The bytes-per-second value is cut to a Long before formatting.
        findViewById<Button>(R.id.buttonTraffic).text = "Traffic: " + ITmanUtils.formatMem(traffic.toLong()) + "/s"
        trafficGraphController.addDataPoint(Entry((globalStatus.size-1).toFloat(), traffic))

        // openLogs reads this flag to decide whether to warn the user first.
        loggingEnabled = ITmanUtils.containsStringIgnoreCase(resultVals["log_output"], "TABLE")
    }

    /**
     * Every exit path, including errors and a cancelled login, destroys the shared session here.
     */
    override fun finish() {
        MySqlSession.destroy()
        super.finish()
    }

    /**
     * Cancelling the loading status leaves the screen.
     */
    override fun onCancelStatus() {
        super.onCancelStatus()
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actvitiy_mysql)
        showStatus(getString(R.string.loading), true)
        try {

            val selectsChart = findViewById<LineChart>(R.id.selectsChart)
            selectsGraphController = MPLiveGraphController(selectsChart, Color.parseColor("#FFC902"), Color.parseColor("#FFC902"))
            trafficGraphController = MPLiveGraphController(findViewById<LineChart>(R.id.chart), Color.parseColor("#FF8C00"), Color.parseColor("#FF8C00"))
            connectionsGraphController = MPLiveGraphController(findViewById<LineChart>(R.id.connectionsChart), Color.parseColor("#7CC150"), Color.parseColor("#7CC150"))

            // The "serverInfo" extra must be present and a Service. Otherwise the cast throws, and
            // the catch below ends the activity.
            serverInfo = intent.getSerializableExtra("serverInfo") as Service
            Keychain.showLogin(this, serverInfo, arrayOf("password"), arrayOf("login", "password"), object : Keychain.KeychainListener {
                override fun onSelected(keychainItem: JsonObject, customized: Boolean) {
                    // Both fields must be set on the session before connect runs on the IO
                    // coroutine.
                    MySqlSession.instance.serverInfo = serverInfo
                    MySqlSession.instance.keychainItem = keychainItem
                    CoroutineScope(Dispatchers.IO).launch {
                        connect()
                    }
                }

                override fun onCancel() {
                    finish()
                }
            })
        } catch (e: Exception) {
            showMessageAndFinish("Error: $e")
        }
    }

    public override fun onPause() {
        // Only a running timer is stopped; toggling an idle one would start it.
        resumed = false
        if (timerIsOn) {
            toggleRefreshTimer()
        }
        super.onPause()
    }

    /**
     * If the activity is not yet connected, connect starts the timer later, as long as the
     * activity is still resumed.
     */
    public override fun onResume() {
        resumed = true
        if (connected) {
            toggleRefreshTimer()
        }
        super.onResume()
    }

    public fun openUsers(view: View) {
        val intent = Intent(this, MySqlUsersActivity::class.java)
        startActivity(intent)
    }

    public fun openLogs(view: View) {
        // When logs are not stored in a table, the message is shown and its callback opens the
        // logs screen anyway.
        if (loggingEnabled) {
            val intent = Intent(this, MySqlServerLogsActivity::class.java)
            startActivity(intent)
        } else {
            showMessage("Note: logging on this service is not set to be stored in a table. In order to view up to date logs set the system variable 'log_output' to TABLE.") {
                startActivity(Intent(this, MySqlServerLogsActivity::class.java))
            }
        }
    }

    public fun openDatabases(view: View) {
        val intent = Intent(this, MySqlDatabasesActivity::class.java)
        startActivity(intent)
    }

    public fun openConnections(view: View) {
        val intent = Intent(this, MySqlConnectionsActivity::class.java)
        startActivity(intent)
    }
}
