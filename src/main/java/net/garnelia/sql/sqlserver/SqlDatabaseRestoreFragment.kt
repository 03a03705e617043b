/*
 * Shows a dialog that lists a SQL Server database's backup history and restores the rows the user
 * ticks. loadBackups queries msdb through PowerShell Invoke-Sqlcmd on the Windows host. It trims
 * the result to the latest full backup and the logs after it, and tags each row with a
 * BoxIsChecked flag. RestoreListAdapter shows those rows and writes checkbox changes back into the
 * same JsonObjects, so onRestoreClicked can filter them. restore then turns the ticked rows into
 * one T-SQL batch, optionally wrapped in single-user mode and preceded by a tail-log backup, and
 * sends it as a single command.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class SqlDatabaseRestoreFragment(
    private val databaseInstance: SqlDatabaseViewModel,
    private val windowsAPI: WindowsAPI
) : DialogFragment() {

    /**
     * Rows come back newest first because of ORDER BY backup_finish_date DESC, and the returned
     * list is oldest first, starting at the most recent full backup. If no row has type D, every
     * row is kept.
     */
    private suspend fun loadBackups(): List<JsonObject> {
        val query = "SELECT physical_device_name, device_type, bs.* FROM msdb.dbo.backupmediafamily bmf JOIN msdb.dbo.backupset bs ON bs.media_set_id = bmf.media_set_id WHERE bs.database_name = ${WindowsAPI.escapeSQLString(databaseInstance.name.value)} ORDER BY backup_finish_date DESC;"
        Log.d("SQLDebug", query)
        // The database name is embedded as an escaped SQL string, then the whole query is escaped
        // again as a PowerShell argument; the reply is read as an array of row objects.
        val json = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(databaseInstance.sqlInstanceName.value)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
        Log.d("SQLDebug", json.toString())
        // Walk from newest to oldest up to the latest full backup; rows end up oldest first
        val logsList = mutableListOf<JsonObject>()
        // Example: rows arriving as L3, L2, D1, D0 yield D1, L2, L3, and the loop stops before D0.
        for (i in 0..<json.size()) {
            val row = json.get(i).asJsonObject
            logsList.add(0, row)
            if (json.get(i).asJsonObject.get("type") != null && json.get(i).asJsonObject.get("type").asString=="D") {
                break
            }
        }

        // Keep one log backup per first LSN; one with a different fork point replaces the previous entry
        var previousFirstLSN: String = ""
        var previousForkPoint: String = ""
        val filteredList = mutableListOf<JsonObject>()
        // A log that repeats the previous log's first_lsn with the same fork_point_lsn is dropped
        // outright. Non-log rows are added unchanged and do not update the tracked LSN values.
        for (log in logsList) {
            if (log["type"].asString=="L") {
                if (previousFirstLSN == log["first_lsn"].asString) {
                    if (previousForkPoint != log["fork_point_lsn"].asString) {
                        filteredList.removeAt(filteredList.size-1)
                        filteredList.add(log)
                    }
                } else {
                    filteredList.add(log)
                }
                previousFirstLSN = log["first_lsn"].asString
                previousForkPoint = log["fork_point_lsn"].asString
            } else {
                filteredList.add(log)
            }
        }

        // Every row starts ticked; the adapter reads and updates this property, and
        // onRestoreClicked filters on it.
        for (log in filteredList) {
            log.addProperty("BoxIsChecked", true)
        }
        Log.d("SQLDebug", "Filtered: ")
        Log.d("SQLDebug", filteredList.size.toString())
        Log.d("SQLDebug", logsList.size.toString())
        Log.d("SQLDebug", filteredList.toString())
        return filteredList
    }

    /**
     * Builds one batch and sends it in a single Invoke-Sqlcmd call, so the statements run in
     * order: optional SINGLE_USER, optional tail-log backup, the restores, then optional
     * MULTI_USER. The backups list is expected oldest first.
     */
    suspend fun restore(backups: List<JsonObject>, kickConnections: Boolean, keepLogChain: Boolean) {
        val outputFile = "${databaseInstance.name.value}_LogBackup_${SqlDatabaseActivity.getDateTime()}"
        // The tail-log file goes into the instance's Backup folder, named after the database and
        // the current time.
        val fullFilePath = "${databaseInstance.instanceDirectory.value}\\Backup\\${outputFile}.bak"
        var query = ""
        if (kickConnections) {
            query += "ALTER DATABASE ${WindowsAPI.escapeSQLName(databaseInstance.name.value)} SET SINGLE_USER WITH ROLLBACK IMMEDIATE\n"
        }
        if (keepLogChain) {
            // WITH NORECOVERY leaves the database in the restoring state after the tail backup, so
            // the RESTORE statements that follow can apply. Single quotes are doubled for the
            // N'...' literals.
            query += "BACKUP LOG ${WindowsAPI.escapeSQLName(databaseInstance.name.value)} TO DISK = N'${fullFilePath.replace("'", "''")}' WITH NOFORMAT, NOINIT, NAME= N'${outputFile.replace("'", "''")}', NOSKIP, NOREWIND, NOUNLOAD, NORECOVERY, STATS = 5\n"
        }
        // Example: types D, I, L, L give index 3, so rows 0 and 2 get NORECOVERY and row 3
        // recovers. If no row is D or L, the value is -1 and no RESTORE is emitted.
        val lastRestoreIndex = backups.indexOfLast { it["type"].asString == "D" || it["type"].asString == "L" }
        for ((i, backup) in backups.withIndex()) {
            // Rows of any type other than D or L add nothing to the batch.
            if (backup["type"].asString == "D") {
                query += "RESTORE DATABASE "
            } else if (backup["type"].asString == "L") {
                query += "RESTORE LOG "
            } else {
                continue
            }
            // FILE takes the row's position, which selects the backup set inside the media file.
            query += "${WindowsAPI.escapeSQLName(databaseInstance.name.value)} FROM DISK = N'${backup["physical_device_name"].asString.replace("'", "''")}' WITH FILE = ${backup["position"].asInt}, "
            // Only the last restored item in the list omits NORECOVERY and brings the database online.
            // Earlier items stay restoring so later logs can still apply. The list is expected
            // oldest first, as loadBackups returns it.
            query += if (i == lastRestoreIndex) "NOUNLOAD, STATS = 5\n" else "NORECOVERY, NOUNLOAD, STATS = 5\n"
        }
        if (kickConnections) {
            // Returns the database to multi-user access at the end of the same batch.
            query += "ALTER DATABASE ${WindowsAPI.escapeSQLName(databaseInstance.name.value)} SET MULTI_USER"
        }
        Log.d("SQLDebug", query)
        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(databaseInstance.sqlInstanceName.value)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
    }

    /**
     * The list starts empty and is replaced once loadBackups finishes on the IO dispatcher; a load
     * error is only logged, and the dialog is closed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_sql_restore, container, false)
        view.findViewById<TextView>(R.id.textDatabaseDest).text = databaseInstance.name.value
        view.findViewById<TextView>(R.id.textDatabase).text = databaseInstance.name.value
        view.findViewById<TextView>(R.id.textRestoreDest).text = "The last backup taken (" + databaseInstance.backupDate.value + ")"

        view.findViewById<RecyclerView>(R.id.backupSetsRecycler).adapter = RestoreListAdapter(listOf())
        view.findViewById<RecyclerView>(R.id.backupSetsRecycler).layoutManager = LinearLayoutManager(context)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val backups = loadBackups()
                withContext(Dispatchers.Main) {
                    // A fresh adapter holds the loaded rows, and onRestoreClicked later reads them
                    // back through this adapter.
                    view.findViewById<RecyclerView>(R.id.backupSetsRecycler).adapter = RestoreListAdapter(backups)
                }
            } catch (e: Exception) {
                Log.d("SQLDebug", "Error loading backups: $e")
                dismiss()
            }
        }
        view.findViewById<Button>(R.id.restoreButton).setOnClickListener { onRestoreClicked(view) }

        (activity as BaseActivity).runOnUiThreadAfterDelay(35) {
            // The width is applied through the activity's delayed UI runner rather than directly
            // inside onCreateView.
            setDialogMatchWidth()
        }
        return view
    }

    private fun setDialogMatchWidth() {
        // Set dialog window to match parent width while height wraps content
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,  // width
            ViewGroup.LayoutParams.WRAP_CONTENT   // height
        )
    }

    /**
     * Collects the ticked rows before dismissing, and keeps the activity reference so the
     * coroutine can still report status after the dialog is gone.
     */
    private fun onRestoreClicked(view: View) {
        val adapter = view.findViewById<RecyclerView>(R.id.backupSetsRecycler).adapter as RestoreListAdapter
        val mutableCheckedBackups = adapter.backups.filter { it["BoxIsChecked"].asBoolean }.toMutableList()

        val dbActivity: SqlDatabaseActivity = activity as SqlDatabaseActivity
        dismiss()
        if (mutableCheckedBackups.isEmpty()) {
            dbActivity.showMessage("No backups selected")
            return
        }
        dbActivity.showStatus("Restoring...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The switches are read from the dismissed dialog's view, which the lambda still
                // holds.
                val kickConnections = view.findViewById<Switch>(R.id.switchConnections).isChecked
                val tailLog = view.findViewById<Switch>(R.id.switchTailLog).isChecked
                restore(mutableCheckedBackups, kickConnections, tailLog)
                // The activity refreshes after the restore completes, before the status indicator
                // is hidden.
                dbActivity.refresh()
                withContext(Dispatchers.Main) {
                    dbActivity.hideStatus()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    dbActivity.hideStatus()
                    dbActivity.showMessage("Error: $e")
                }
            }
        }
    }

    /**
     * Binds one row per backup and stores checkbox state inside the JsonObjects themselves, so the
     * selection survives view recycling.
     */
    inner class RestoreListAdapter(var backups: List<JsonObject>) : RecyclerView.Adapter<RestoreListAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mainText: TextView = itemView.findViewById(R.id.textMain)
            val secondaryText: TextView = itemView.findViewById(R.id.textSecondary)
            val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_two_texts, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = backups.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = backups[position]
            val type = when (item["type"].asString) {
                "D" -> "Database"
                "L" -> "Log"
                else -> item["type"].asString
            }
            // The row text shows the backup-set position, a readable type and the backup name;
            // types other than D and L show their raw code.
            holder.mainText.text = "${item["position"].asString} - $type - ${item["name"].asString}"
            holder.secondaryText.text = "${SqlDatabaseActivity.getDateTime(item["backup_finish_date"].asString)} - ${ITmanUtils.formatMem(item["backup_size"].asLong)}"
            // Clearing the listener first keeps the checked state set for this row from firing the
            // listener left over from the holder's previous row.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = item["BoxIsChecked"].asBoolean
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                try {
                    // The position is fixed at bind time and indexes the same list that the
                    // restore filter reads.
                    backups[position].addProperty("BoxIsChecked", isChecked)
                } catch (e: Exception) {
                    Log.d("SQLDebug", "Error checking box: $e")
                }
            }
        }
    }
}
