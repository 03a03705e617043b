/*
 * Shows and controls a SQL Server Agent Windows service through WMI. onCreate reads the serialized
 * intent data, parses the agent's JSON from it and shows its State. The options menu then offers
 * Stop when that State is "Running" and Start otherwise. Start and stop run in an IO coroutine
 * that calls the WMI service method and then refresh. Refresh re-queries Win32_Service by the
 * agent's Name and, on the main thread, replaces the shared agent object, updates the status text
 * and rebuilds the menu. The three open methods pass the same intent data on to the job history,
 * jobs and log screens.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlServerAgentActivity : BaseActivity() {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Holds the latest known service row, which the menu, the start and stop calls and refresh all
     * read; refresh replaces it only on the main thread.
     */
    private lateinit var agent: JsonObject
    suspend private fun refresh()
    {
        showStatus("Loading...")
        try
        {
            // The Name comes from the current agent object and goes through escapeWMIarg before it
            // is joined into the query string.
            val query = "SELECT Name,DisplayName,State,Description,PathName,StartMode,State,AcceptStop,AcceptPause FROM Win32_Service WHERE Name="+WindowsAPI.escapeWMIarg(agent.get("Name").asString)
            val agents = windowsAPI.wmiQuery(query, "root\\cimv2")
            // Only the first row is used; any exception here lands in the catch below, which
            // leaves agent unchanged.
            val newAgent = agents.get(0).asJsonObject
            withContext(Dispatchers.Main)
            {
                agent = newAgent
                val statusText: TextView = findViewById(R.id.statusText)
                statusText.text = agent.get("State").asString
                hideStatus()
                invalidateOptionsMenu()
            }
        }
        catch (e: Exception)
        {
            hideStatus()
            withContext(Dispatchers.Main)
            {
                showMessage("Error: $e")
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_agent)
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        // An instance without an agent service has no "agent" entry.
        val agentJson = intentData.get("agent") as String?
        if (agentJson == null) {
            showMessageAndFinish("This instance has no SQL Server Agent")
            // Returning here skips parsing, so agent is never assigned on this path.
            return
        }
        agent = JsonParser.parseString(agentJson).asJsonObject
        val statusText: TextView = findViewById(R.id.statusText)
        statusText.text = agent.get("State").asString

        // Rebuilds the menu so its single item matches the State just shown.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val id = if (agent.get("State").asString == "Running") { R.id.action_stop } else {R.id.action_start}
        val title = if (agent.get("State").asString == "Running") { "Stop SQL Server Agent" } else {"Start SQL Server Agent"}
        val item = menu.add(Menu.NONE, id, Menu.NONE, title)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return super.onCreateOptionsMenu(menu)
    }
    private fun startAgent() {
        showStatus("Starting Agent")
        val mainScope = CoroutineScope(Dispatchers.IO)
        mainScope.launch {
            try {
                windowsAPI.wmiStartService(agent)
                // Refresh runs in the same coroutine, so the new State is read only after the WMI
                // call has returned.
                hideStatus()
                refresh()
            } catch (e: Exception) {
                hideStatus()
                withContext(Dispatchers.Main)
                {
                    showMessage("Error: $e")
                }
            }
        }
    }
    private fun stopAgent() {
        showStatus("Stopping Agent")
        val mainScope = CoroutineScope(Dispatchers.IO)
        mainScope.launch {
            try {
                windowsAPI.wmiStopService(agent)
                hideStatus()
                refresh()
            } catch (e: Exception) {
                hideStatus()
                withContext(Dispatchers.Main)
                {
                    showMessage("Error: $e")
                }
            }
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_start -> { startAgent(); }
            R.id.action_stop -> {
                // Only stopping asks for confirmation; starting runs at once.
                confirm("Are you sure you want to stop the server agent?") { stopAgent(); }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    fun openJobHistory(v: View)
    {
        val intent = Intent(this, SqlJobHistoryActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
    fun openJobs(v: View)
    {
        val intent = Intent(this, SqlJobsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
    fun openLogs(v: View)
    {
        val logType = 2
        // The value is stored in the shared intent data before it is sent, so SqlLogsActivity
        // receives it, and it stays set for any later screen opened with this same object.
        intentData.set("logType", logType)
        val intent = Intent(this, SqlLogsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
