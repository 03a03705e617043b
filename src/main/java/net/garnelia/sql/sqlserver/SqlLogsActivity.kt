/*
 * Lists the SQL Server error logs of the instance named in the intent data by running
 * xp_enumerrorlogs through a PowerShell Invoke-Sqlcmd call on the remote Windows host. Rows are
 * sorted by archive number and shown with a name and a reformatted date. Tapping a row stores that
 * log's label and archive number in the shared intent data and opens SqlLogActivity. onCreate
 * reads intentData, windowsAPI and logType before it calls super.onCreate.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlLogsActivity: ItemListActivity<JsonObject>(R.layout.row_two_lines) {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Defaults to 1 and is replaced by an Int "logType" from the intent data when one is present;
     * it becomes the argument of xp_enumerrorlogs.
     */
    private var logType: Int = 1

    override suspend fun refresh() {
        val command = "xp_enumerrorlogs $logType"
        // The query runs in a new coroutine on the IO dispatcher, so refresh returns before items
        // are set.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Ordered by archive number, so the current log (0) comes first
                val result = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(command)).sortedWith(Comparator { e1, e2 -> e1.asJsonObject.get("Archive #").asInt.compareTo(e2.asJsonObject.get("Archive #").asInt) }).map { it.asJsonObject }.toList()
                Log.d("SQLDebug", result.toString())
                items = result
                doneRefreshing()
            } catch (e:Exception) {
                // A failure hides the status and shows the exception text on the main thread.
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error loading: $e")
                }
            }
        }
    }

    private fun getDate(item: JsonObject): String {
        // The 24-hour "MM/dd/yyyy HH:mm" value is reformatted to 12-hour time with seconds, e.g.
        // "03/05/2021 14:30" becomes "03/05/2021 02:30:00 PM"; a Date in another shape throws
        // ParseException.
        val date = SimpleDateFormat("MM/dd/yyyy HH:mm").parse(item.get("Date").asString)
        val formatter = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
        return formatter.format(date!!)
    }

    private fun getLogName(item: JsonObject): String {
        // Gives labels such as "Current 03/05/2021 02:30:00 PM".
        return getName(item) + " " + getDate(item)
    }

    private fun getName(item: JsonObject): String {
        // Archive 0 is labelled "Current"; any other number n gives "Archive #n".
        return if (item.get("Archive #").asInt == 0) "Current" else "Archive #" + item.get("Archive #").asString
    }
    
    private fun openLog(item: JsonObject) {
        intentData.set("log", getLogName(item))
        intentData.set("archiveNo", item.get("Archive #").asInt)
        val intent = Intent(this@SqlLogsActivity, SqlLogActivity::class.java)
        // The same intentData object is passed on, so the log screen also receives windowsAPI,
        // name and the two keys just set.
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    override fun onBindView(view: View, item: JsonObject) {
        view.findViewById<TextView>(R.id.textView).text = getName(item)
        view.findViewById<TextView>(R.id.textView2).text = getDate(item)
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.sql_logs)
        view.setOnClickListener { openLog(item) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        if (intentData.get("logType") != null)
            logType = intentData.get("logType") as Int
        super.onCreate(savedInstanceState)
    }
}
