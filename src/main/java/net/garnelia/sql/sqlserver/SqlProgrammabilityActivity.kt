/*
 * Shows the programmability menu and, from its view click handlers, opens either the
 * function-types screen or the procedures screen. Each handler passes on the same IntentDataModel
 * this screen received, so the next screen keeps the connection data.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.View
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlProgrammabilityActivity: BaseActivity() {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_programmability)
        // A missing or non-IntentDataModel extra makes this cast throw, and the WindowsAPI is then
        // looked up in it by key.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
    }

    fun openFunctions(view: View) {
        val intent = Intent(this, SqlFunctionTypesActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    fun openProcedures(view: View) {
        val intent = Intent(this, SqlProceduresActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
