/*
 * Lets the user pick a group of SQL Server functions and opens SqlFunctionsActivity for it. Each
 * handler writes a list of quoted type codes under "functionTypes" in the shared intent data, then
 * passes that same object on. The codes carry their own quotes so the next screen can join them
 * straight into an IN clause.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.View

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlFunctionTypesActivity : BaseActivity() {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_function_types)
        // The starting intent must carry an IntentDataModel under "intentData", or this cast
        // throws.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
    }

    fun openAggregateFunctions(view: View) {
        // Each handler overwrites the same key, so only the last choice travels with the intent.
        intentData["functionTypes"] = listOf("'AF'")
        val intent = Intent(this, SqlFunctionsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    fun openScalarFunctions(view: View) {
        intentData["functionTypes"] = listOf("'FS'", "'FN'")
        val intent = Intent(this, SqlFunctionsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    fun openTableFunctions(view: View) {
        intentData["functionTypes"] = listOf("'IF'", "'TF'")
        val intent = Intent(this, SqlFunctionsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
