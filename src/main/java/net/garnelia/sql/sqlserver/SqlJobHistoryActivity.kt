/*
 * Shows SQL Server Agent job history for one instance, optionally narrowed to one job, and opens
 * an entry screen for a tapped row. A shared IntentDataModel from the launching intent holds the
 * API handle, the instance name and an optional job name. refresh runs a PowerShell history query,
 * keeps only job outcome rows and orders them newest first. Each row shows the run time, job name,
 * message and a status icon.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI
import java.text.SimpleDateFormat
import java.util.Date

class SqlJobHistoryActivity() : ItemListActivity<JsonObject>(R.layout.row_two_lines) {
    private lateinit var intentData:IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    private var jobName:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        // Without a jobName entry the query covers every job on the instance.
        if(intentData.get("jobName") != null) jobName = intentData.get("jobName") as String
        super.onCreate(savedInstanceState)
    }

    override fun onItemClick(item: JsonObject) {
        // The same intentData is reused, so each tap overwrites its entry and passes the handle
        // and instance name along unchanged.
        intentData.set("entry", item.toString())
        val intent = Intent(this, SqlJobHistoryEntryActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    override fun onBindView(view: View, item: JsonObject) {
        view.findViewById<TextView>(R.id.textView).text = getFormattedDate(item.get("RunDate").asString) + " - " + item.get("JobName").asString

        view.findViewById<TextView>(R.id.textView2).text = item.get("Message").asString
        val statusView = view.findViewById<ImageView>(R.id.imageView)
        if (statusView != null) {
            // Other RunStatus values clear the icon here.
            when(item.get("RunStatus").asInt) {
                0 -> statusView.setImageResource(R.drawable.sql_error)
                1 -> statusView.setImageResource(R.drawable.signup_check)
                else -> statusView.setImageDrawable(null)
            }
        }

    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                var query = "get-sqlagentjobhistory -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String)
                if(jobName != null) query += " -JobName "  + WindowsAPI.escapePSArg(jobName)
                var jsonResult = ArrayList<JsonObject>()
                for (item in windowsAPI.sendPowershellCommand(query)) {
                    jsonResult.add(item.asJsonObject)
                }
                val filteredArray = ArrayList<JsonObject>()
                for (item in jsonResult.reversed()) {
                    // Only the per-run summary rows are kept; individual step rows are dropped.
                    if (item.get("StepName").asString == "(Job outcome)") {
                        filteredArray.add(item)
                    }
                }
                // Newest runs first, same run date ordered by job name
                val sortedArray = filteredArray.sortedWith { e1, e2 ->
                    if(e1.get("RunDate").asString == e2.get("RunDate").asString)
                        // Rows with equal RunDate strings fall back to job name order; otherwise
                        // the larger RunDate number comes first, so 200 sorts before 150.
                        e1.get("JobName").asString.compareTo(e2.get("JobName").asString)
                    else
                        e2.get("RunDate").asLong.compareTo(e1.get("RunDate").asLong)
                }
                Log.d("SQLDebug", sortedArray.toString())
                items = sortedArray
                doneRefreshing()
            } catch(e:Exception) {
                // The screen stays open after an error, unlike the instance list.
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error loading: " + e.toString())
                }
            }
        }
    }

    private fun getFormattedDate(date:String?) : String {
        if(date == null) return ""
        try {
            // RunDate is read as seconds, so it is multiplied by 1000; the pattern uses a 12-hour
            // clock with AM/PM, in the default locale and time zone.
            val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
            val netDate = Date(date.toLong() * 1000)
            return sdf.format(netDate)
        } catch(e:Exception) {
            // A value that is not a number shows the exception text in place of a date.
            return e.toString()
        }
    }
}
