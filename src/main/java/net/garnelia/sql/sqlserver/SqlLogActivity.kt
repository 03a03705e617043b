/*
 * Shows the entries of a SQL Server error log, read by xp_ReadErrorLog through Invoke-Sqlcmd and
 * run with the WindowsAPI from the intent data. onCreate reads the instance, the archive number,
 * the log type and a display name from that data, and keeps the defaults when a key is absent.
 * refresh builds the query and launches it in a new IO scope, then stores the returned rows in
 * items. Each row shows its date, its text and an icon chosen by ErrorLevel. Tapping a row shows
 * the full entry, and search matches on Text.
 */
package net.garnelia.sql.sqlserver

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
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI
import java.text.SimpleDateFormat
import java.util.Date

class SqlLogActivity : ItemListActivity<JsonObject>(R.layout.row_two_lines) {

    private lateinit var windowsAPI: WindowsAPI
    /**
     * Second xp_ReadErrorLog argument. It stays 1 unless intentData supplies "logType".
     */
    private var logType: Int = 1
    /**
     * First xp_ReadErrorLog argument. It stays -1 unless intentData supplies "archiveNo".
     */
    private var archiveNo: Int = -1
    private var log: String = ""
    private lateinit var intentData: IntentDataModel

    override fun onBindView(view: View, item: JsonObject) {
        val textView: TextView = view.findViewById(R.id.textView)
        textView.text = getDate(item)
        view.findViewById<TextView>(R.id.textView2).text = item.get("Text").asString
        val imageView = view.findViewById<ImageView>(R.id.imageView)

        imageView.setImageResource(getImageID(item))

        view.setOnClickListener { openLog(item) }
    }

    /**
     * LogDate is taken as seconds and multiplied by 1000 into the milliseconds Date expects, so
     * 1000 becomes 1,000,000 ms. The pattern uses a 12-hour clock with an AM/PM marker, in the
     * default locale and time zone.
     */
    private fun getDate(item: JsonObject): String {
        val dateSdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
        val date = Date((item.get("LogDate").asLong * 1000L))
        return dateSdf.format(date)
    }

    private fun getImageID(item: JsonObject): Int {
        // A row with no ErrorLevel key gets the info icon. Level 1 gets the error icon, 2 the
        // warning icon, and any other level the info icon.
        if (item.get("ErrorLevel") == null) return R.drawable.info_white_blue
        return when (item.get("ErrorLevel").asInt) {
            1 -> R.drawable.sql_error
            2 -> R.drawable.sql_warning
            else -> R.drawable.info_white_blue
        }
    }

    private fun openLog(item: JsonObject) {
        // Because of the ?. calls, a missing ProcessInfo appears as the text "null". Text is
        // unescaped before it is shown.
        showMessage("Date: " + getDate(item) + "\nLog: " + log + "\nSource: " + item.get("ProcessInfo")?.asString + "\nMessage: \n" + WindowsAPI.unescapePowershellString(item.get("Text")?.asString))
    }

    public override suspend fun refresh() {
        // With the defaults the query reads "xp_ReadErrorLog -1,1, NULL, NULL, NULL, NULL, N'desc'
        // ".
        val query = StringBuilder("xp_ReadErrorLog ").append(archiveNo).append(',')
            .append(logType).append(", NULL, NULL, NULL, NULL, N'desc' ").toString()
        // launch returns at once, so refresh finishes before any rows arrive. Completion is
        // signalled by doneRefreshing or by the error message.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonElements = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(query))
                val items = jsonElements.map { it.asJsonObject }.toList()
                Log.d("SQLDebug", items.toString())
                this@SqlLogActivity.items = items
                doneRefreshing()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error loading: $e")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel

        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        // Each optional key replaces its default only when present. A value of another type throws
        // ClassCastException.
        if (intentData.get("logType") != null) logType = intentData.get("logType") as Int
        if (intentData.get("archiveNo") != null) archiveNo = intentData.get("archiveNo") as Int
        if (intentData.get("log") != null) log = intentData.get("log") as String
        super.onCreate(savedInstanceState)
    }

    override fun searchFilter(t: JsonObject, searchText: String): Boolean {
        // Both sides are lowercased, so matching ignores case, and an empty search matches every
        // row.
        return t.get("Text").asString.lowercase().contains(searchText.lowercase())
    }
}
