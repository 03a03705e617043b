/*
 * Shows a dialog that builds and runs a SQL Server Backup-SqlDatabase PowerShell command for one
 * database through WindowsAPI. If a database view model is passed in, the form is locked to that
 * database. Otherwise it asks the instance for its databases on a background coroutine and fills a
 * spinner with them. selectDB fills the widgets from dbModels and wires the button. The button
 * reads the current widget values and passes them to backup, which runs the command off the main
 * thread and reports the outcome on it.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlDatabaseBackupFragment(private val windowsAPI: WindowsAPI, private val sqlInstanceName: String,
    private val sqlInstanceDirectory: String, private val db: SqlDatabaseViewModel? = null) :
    DialogFragment() {

    companion object {
        /**
         * backup compares these exact strings to choose a switch, so renaming an entry here
         * silently changes the command it builds.
         */
        val BACKUP_TYPES = listOf<String>("Full", "Differential", "Transaction Logs")
    }

    /**
     * dbDest is a default path, <instance directory>\Backup\<name>.bak, which the user can edit in
     * the dialog.
     */
    data class DatabaseBackup(val dbName: String, val dbDest: String) { }

    /**
     * Stays null until loadModel or loadDatabases fills it; selectDB dereferences it with !!, so
     * it must be set before selectDB is called.
     */
    var dbModels: List<DatabaseBackup>? = null
    private lateinit var dbModel: DatabaseBackup
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be assigned before loadModel runs, because selectDB looks up every widget
        // through it.
        rootView = inflater.inflate(net.garnelia.R.layout.activity_sql_backup, container, false)

        loadModel()

        (activity as BaseActivity).runOnUiThreadAfterDelay(35) {
            // Runs after the delay given to runOnUiThreadAfterDelay, so the dialog window already
            // exists when it is stretched to full width.
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        return rootView
    }

    /**
     * Each user value is escaped with escapePSArg. "Differential" adds -Incremental, "Transaction
     * Logs" adds -BackupAction Log, and "Full" adds no switch. Example: database Sales with type
     * Differential builds Backup-SqlDatabase -ServerInstance <inst> -Database Sales -Incremental
     * -BackupFile <dest>.
     */
    private fun backup(dbName: String, backupType: String, destFile: String) {
        Log.d("SQLDebug", dbName + ", " + backupType + ", " + destFile)
        var command = "Backup-SqlDatabase -ServerInstance " + WindowsAPI.escapePSArg(sqlInstanceName) +
                " -Database " + WindowsAPI.escapePSArg(dbName)
        if (backupType == "Differential") {
            command += " -Incremental"
        } else if (backupType == "Transaction Logs") {
            command += " -BackupAction Log"
        }
        command += " -BackupFile " + WindowsAPI.escapePSArg(destFile)
        Log.d("SQLDebug", command)

        val bActivity = activity as BaseActivity
        bActivity.showStatus("Backing up...");

        // The command runs on IO, and UI calls switch back to Main. The dialog is dismissed only
        // on success, so after a failure the user can retry with the same inputs.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand(command)

                withContext(Dispatchers.Main) {
                    bActivity.hideStatus()
                    bActivity.showMessage("The backup of database '" + dbName + "' was created successfully.")
                    dismiss()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    bActivity.hideStatus()
                    bActivity.showMessage("Creating backup failed: " + e)
                }
            }
        }
    }

    private fun loadModel() {
        if (db != null) {
            val name = db.name.value as String
            // Example: instance directory C:\SQL and database Sales give C:\SQL\Backup\Sales.bak.
            val dir = sqlInstanceDirectory + "\\Backup\\" + (db.name.value as String) + ".bak"
            dbModels = listOf(DatabaseBackup(name, dir))
            selectDB(0)
        } else {
            loadDatabases()
        }
    }

    private fun loadDatabases() {
        // Several columns are selected, but only Name is read from each result.
        val command = "get-sqldatabase -serverinstance " + WindowsAPI.escapePSArg(sqlInstanceName) +
                " | select Name,IsSystemObject,Status,Owner,Size,SpaceAvailable,LastBackupDate,LastLogBackupDate"
        val bActivity = activity as BaseActivity
        bActivity.showStatus("Loading databases...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val databases = windowsAPI.sendPowershellCommand(command)

                withContext(Dispatchers.Main) {
                    // Each result element must be a JSON object with a string Name, or the catch
                    // below reports the failure.
                    dbModels = databases.map { DatabaseBackup(it.asJsonObject.get("Name").asString,
                        sqlInstanceDirectory + "\\Backup\\" + it.asJsonObject.get("Name").asString + ".bak") }
                    // When no databases come back, the dialog closes instead of showing an empty
                    // form.
                    if (dbModels != null && !dbModels!!.isEmpty()) {
                        selectDB(0)
                    } else {
                        Log.d("SQLDebug", "No databases to select!")
                        dismiss()
                    }
                    bActivity.hideStatus()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    bActivity.hideStatus()
                    bActivity.showMessage("Getting databases failed: " + e)
                }
            }
        }
    }

    fun selectDB(i: Int) {
        dbModel = dbModels!!.get(i)

        val spDatabase = rootView.findViewById<Spinner>(R.id.textDatabase)
        if (db != null) {
            spDatabase.isEnabled = false
            val adDatabase = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                listOf(dbModel.dbName)
            )
            adDatabase.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spDatabase.adapter = adDatabase
        } else {
            val adDatabase = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                dbModels!!.map { d -> d.dbName })
            adDatabase.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spDatabase.adapter = adDatabase
            spDatabase.setSelection(i)
            spDatabase.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Setting the adapter and setSelection(i) can fire this callback with position
                    // i. This guard stops that from re-entering selectDB, and only a different
                    // choice rebuilds the form for the new index.
                    if (position != i) {
                        selectDB(position)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        val destText = rootView.findViewById<EditText>(R.id.destText)
        // Each selectDB call resets the destination to the selected database's default, which
        // discards any path the user typed.
        destText.setText(dbModel.dbDest, TextView.BufferType.EDITABLE)

        val spType = rootView.findViewById<Spinner>(R.id.spinnerType)
        val adType = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, BACKUP_TYPES)
        adType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // A fresh adapter leaves the type spinner on its first entry, Full, after every database
        // change.
        spType.adapter = adType

        val backButton = rootView.findViewById<Button>(R.id.backupButton)
        backButton.setOnClickListener {
            // Values are read from the widgets rather than from dbModel, so an edited destination
            // path is the one that gets used.
            val selectedDatabase: String = rootView.findViewById<Spinner>(R.id.textDatabase).selectedItem.toString()
            val selectedType: String = rootView.findViewById<Spinner>(R.id.spinnerType).selectedItem.toString()
            val dest = rootView.findViewById<EditText>(R.id.destText).text.toString()
            backup(selectedDatabase, selectedType, dest)
        }
    }
}
