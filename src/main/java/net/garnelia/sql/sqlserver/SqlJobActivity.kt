/*
 * Shows one SQL Server Agent job and lets the user start, enable, disable, rename or delete it by
 * sending PowerShell commands through WindowsAPI. onCreate reads the serialized IntentDataModel,
 * takes the WindowsAPI and the job's JSON text from it, parses that text into the job field and
 * fills the views. Each menu action builds a call to an msdb stored procedure keyed by JobID and
 * wraps it in Invoke-Sqlcmd against the instance stored under "name". The action runs on an IO
 * coroutine and then re-fetches the job with get-sqlagentjob, which replaces job, redraws the
 * views and rebuilds the menu on the main thread.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI
import java.text.SimpleDateFormat
import java.util.Date

class SqlJobActivity : BaseActivity() {

    internal lateinit var windowsAPI: WindowsAPI
    private lateinit var intentData: IntentDataModel
    /**
     * Current snapshot of the job as PowerShell returned it; every action reads JobID or Name from
     * here, and refresh swaps in a new object.
     */
    private lateinit var job: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_job)

        // Both casts throw if the extra or its entries are missing or of another type, so the
        // launching screen must supply "intentData", "windowsAPI" and "job".
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI

        // Parse job passed from intent
        val job: String? = intentData["job"] as String
        // The local job shadows the field, so this.job is needed to assign the parsed object; a
        // missing "job" entry fails the cast or the !!.
        this.job = JsonParser.parseString(job!!).asJsonObject
        updateUI()
        // The menu label depends on job, so the menu is rebuilt once job is set.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 0, 0, "Start").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // The label follows IsEnabled, and onOptionsItemSelected dispatches on this exact text: a
        // true IsEnabled gives "Disable", which leads to disableJob.
        menu.add(0, 1, 1, if (job["IsEnabled"].asBoolean) "Disable" else "Enable").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 2, 2, "Rename").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 2, 2, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items are matched by title, not id, so each title here must equal the text added in
        // onCreateOptionsMenu.
        val title = item.title
        if (title == "Start") {
            startJob()
        } else if (title == "Disable") {
            disableJob()
        } else if (title == "Enable") {
            enableJob()
        } else if (title == "Rename") {
            renameJob()
        } else if (title == "Delete") {
            // deleteJob runs only from the confirm callback, after the user accepts.
            confirm("Are you sure you want to delete this job?") { deleteJob() }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateUI() {
        findViewById<TextView>(R.id.textName).text = job["Name"]?.asString
        findViewById<TextView>(R.id.textOwner).text = job["OwnerLoginName"]?.asString
        findViewById<TextView>(R.id.textCategory).text = job["Category"]?.asString
        findViewById<TextView>(R.id.textDescription).text = job["Description"]?.asString ?: ""
        // A job without IsEnabled shows as checked.
        findViewById<CheckBox>(R.id.checkEnabled).isChecked = job["IsEnabled"]?.asBoolean ?: true
        findViewById<TextView>(R.id.textCreated).text = getFormattedDate(job["DateCreated"]?.asString)
        findViewById<TextView>(R.id.textLastModified).text = getFormattedDate(job["DateLastModified"]?.asString)
        findViewById<TextView>(R.id.textLastExecuted).text = getFormattedDate(job["LastRunDate"]?.asString)
    }

    fun openJobHistory(view: View) {
        // Writes the job name into the same intentData this activity keeps using, then passes the
        // whole model on to the history screen.
        intentData["jobName"] = job["Name"].asString
        val historyIntent = Intent(this@SqlJobActivity, SqlJobHistoryActivity::class.java)
        historyIntent.putExtra("intentData", intentData)
        startActivity(historyIntent)
    }

    /**
     * The value is read as seconds since the epoch and multiplied by 1000 for Date, so "90"
     * becomes 90000 ms; formatting uses the device's default locale and time zone. Text that is
     * not a number shows the exception text in the view instead.
     */
    private fun getFormattedDate(_dateString: String?): String {
        if (_dateString == null) return ""
        try {
            return SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(Date(_dateString.toLong() * 1000))
        } catch (ex: Exception) {
            return ex.toString()
        }
    }

    private suspend fun refresh() {
        refresh(job["Name"]?.asString)
    }

    /**
     * Runs off the main thread; the first element of the result becomes the new job, and an empty
     * result throws at get(0) and ends in the error message.
     */
    private suspend fun refresh(_name: String?) {
        showStatus("Refreshing...")

        // Single quotes are doubled to stay inside the PowerShell string literal
        val command = "get-sqlagentjob -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -Name '${_name?.replace("'", "''")}'"
        try {
            val newJob = windowsAPI.sendPowershellCommand(command).get(0).asJsonObject
            withContext(Dispatchers.Main) {
                job = newJob
                updateUI()
                hideStatus()
                invalidateOptionsMenu()
            }
        } catch (ex: Exception) {
            hideStatus()
            withContext(Dispatchers.Main) {
                showMessage("Error: $ex")
            }
        }
    }

    private fun startJob() {
        // JobID is escaped as a SQL string inside the query, and the whole query is escaped again
        // as a PowerShell argument, giving two layers of quoting.
        val query = "msdb.dbo.sp_start_job @job_id = ${WindowsAPI.escapeSQLString(job["JobID"].asString)}"
        showStatus("Starting...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                hideStatus()
                // The command's output is ignored; the follow-up refresh is what brings the job's
                // new state into the UI.
                refresh()
            } catch (ex: Exception) {
                hideStatus()
                showMessage("Error: $ex")
            }
        }
    }

    private fun enableJob() {
        // Same pattern as startJob, with @enabled = 1 turning the job on; disableJob sends 0.
        val query = "msdb.dbo.sp_update_job @job_id = ${WindowsAPI.escapeSQLString(job["JobID"].asString)},@enabled = 1"
        showStatus("Starting...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                hideStatus()
                refresh()
            } catch (ex: Exception) {
                hideStatus()
                showMessage("Error: $ex")
            }
        }
    }

    private fun disableJob() {
        val query = "msdb.dbo.sp_update_job @job_id = ${WindowsAPI.escapeSQLString(job["JobID"].asString)},@enabled = 0"
        showStatus("Starting...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                hideStatus()
                refresh()
            } catch (ex: Exception) {
                hideStatus()
                showMessage("Error: $ex")
            }
        }
    }

    private fun renameJob() {
        // The dialog opens with the current name, and an empty or null answer does nothing.
        inputDialog("Rename Job", job["Name"].asString) { newName ->
            if (!newName.isNullOrEmpty()) {
                val query = "msdb.dbo.sp_update_job @job_id = ${WindowsAPI.escapeSQLString(job["JobID"].asString)},@new_name = ${WindowsAPI.escapeSQLString(newName)}"
                showStatus("Renaming...")
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                        hideStatus()
                        // Refreshes by the new name, because the lookup uses -Name and the old
                        // name no longer matches.
                        refresh(newName)
                    } catch (ex: Exception) {
                        hideStatus()
                        showMessage("Error: $ex")
                    }
                }
            }
        }
    }

    private fun deleteJob() {
        val query = "msdb.dbo.sp_delete_job @job_id = ${WindowsAPI.escapeSQLString(job["JobID"].asString)}"
        showStatus("Deleting...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                hideStatus()
                // The job no longer exists, so there is nothing left to refresh.
                setResult(ItemListActivity.REFRESH_CODE)
                // Returns ItemListActivity.REFRESH_CODE as the result, then shows the message and
                // closes this screen.
                showMessageAndFinish("Deleted!")
            } catch (ex: Exception) {
                hideStatus()
                showMessage("Error: $ex")
            }
        }
    }
}
