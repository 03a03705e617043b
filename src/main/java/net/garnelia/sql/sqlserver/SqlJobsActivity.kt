/*
 * Lists the SQL Server Agent jobs of the instance named in the intent data by running
 * get-sqlagentjob through the WindowsAPI carried in that same data, and opens a detail screen when
 * a job is tapped. refresh works on the IO dispatcher: it turns each result element into a
 * JsonObject, stores them in items and calls doneRefreshing. Any exception instead hides the
 * status and shows the error on the main thread.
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

class SqlJobsActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {

    private lateinit var windowsAPI: WindowsAPI
    private lateinit var intentData : IntentDataModel

    override fun onBindView(view: View, item: JsonObject) {
        val textView : TextView = view.findViewById(R.id.textView)
        textView.text = item.get("Name").asString
        val imageView : ImageView = view.findViewById(R.id.imageView)

        imageView.setImageResource(R.drawable.sql_job)

        view.setOnClickListener { openJob(item) }

    }

    /**
     * Writes the job's JSON text into the shared intentData under "job" and forwards that same
     * model to SqlJobActivity.
     */
    private fun openJob(item: JsonObject) {
        intentData.set("job",item.toString())
        val intent = Intent(this, SqlJobActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                // The instance name is escaped before it is joined into the command. An element
                // that isn't a JSON object makes asJsonObject throw, which ends in the catch.
                val jsonElements = windowsAPI.sendPowershellCommand("get-sqlagentjob -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String))
                val items = jsonElements.map { it.asJsonObject }.toList()
                Log.d("SQLDebug", items.toString())
                this@SqlJobsActivity.items = items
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
        // Both lateinit fields are filled before super.onCreate, so base-class setup can read them
        // without an UninitializedPropertyAccessException.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel

        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        super.onCreate(savedInstanceState)
    }
}
