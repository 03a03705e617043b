/*
 * Menu screen for one SQL Server instance. onCreate takes intentData and its WindowsAPI from the
 * launching intent. Two click handlers use them: one opens a database backup dialog fragment with
 * the instance name and directory, the other opens SqlLogsActivity with the same intent data.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.View
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlManagementActivity: BaseActivity() {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_management)
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
    }

    fun openBackup(view: View) {
        val fm = SqlDatabaseBackupFragment(windowsAPI, intentData.get("name") as String, intentData.get("directory") as String)
        fm.show(supportFragmentManager, "attachDialog")
    }

    fun openLogs(view: View) {
        val intent = Intent(this@SqlManagementActivity, SqlLogsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
