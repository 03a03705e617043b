/*
 * Lists the SQL Server instances on a Windows host and opens a detail screen for the chosen one.
 * The WindowsAPI handle comes from the launching intent. refresh loads every Windows service
 * through it, keeps the database engine services, pairs each with its agent service and names it
 * after the host. The list is then sorted by name, and each row shows a state icon; a tap forwards
 * the handle and both service records to SqlServerActivity.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlInstancesActivity() : ItemListActivity<SqlInstanceData>(R.layout.row_two_lines) {
    companion object {
        const val REFRESH_CODE = 400
    }
    private lateinit var windowsAPI:WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both assignments come before super.onCreate, so they are already set if the base setup
        // reads them.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        showSearch = false
        super.onCreate(savedInstanceState)
    }

    override fun onItemClick(item: SqlInstanceData) {
        startInstanceActivity(item)
    }

    private fun startInstanceActivity(data: SqlInstanceData) {
        // Service records travel as JSON strings; the agent entry is null when no matching agent
        // service was found.
        val intentData = IntentDataModel()
        intentData.set("windowsAPI", windowsAPI)
        intentData.set("service", data.service.toString())
        intentData.set("agent", data.agentService?.toString())
        intentData.set("name", data.name)
        val intent = Intent(this, net.garnelia.sql.sqlserver.SqlServerActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    override suspend fun refresh() {
        // Starts a separate IO coroutine and returns without waiting, so refresh finishes before
        // the list is filled; doneRefreshing marks the real end.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val wmiResults = windowsAPI.loadServices()
                Log.d("SQLDebug", wmiResults.toString())
                val services = ArrayList<JsonElement>()
                for (element in wmiResults) {
                    val svcName = element.asJsonObject.get("Name").asString
                    // The default instance runs as MSSQLSERVER and named instances as
                    // MSSQL$<instance>; all other services are dropped.
                    if (svcName == "MSSQLSERVER" || svcName.startsWith("MSSQL$")) {
                        services.add(element)
                    }
                }
                for (service in services) {
                    Log.d("SQLDebug", service.toString())
                }
                val convertedData = ArrayList<SqlInstanceData>()
                for (i in 0 until services.size) {
                    // Named instances have their own agent service, the default instance uses SQLSERVERAGENT
                    var findName = "SQLSERVERAGENT"
                    val svcName = services[i].asJsonObject.get("Name").asString
                    // MSSQL$SQLEXPRESS gives SQLAgent$SQLEXPRESS; the scan below keeps the last
                    // service with that name, or null if none matches.
                    if (svcName.contains("$")) findName = "SQLAgent$" + svcName.substringAfter("$")
                    var agentSvc: JsonElement? = null
                    for (element in wmiResults) {
                        if (element.asJsonObject.get("Name").asString == findName) {
                            agentSvc = element
                        }
                    }
                    convertedData.add(
                        SqlInstanceData(
                            services[i].asJsonObject,
                            agentSvc?.asJsonObject,
                            getInstanceNameFromService(services[i])
                        )
                    )
                }
                items = convertedData
                sortItems()
                doneRefreshing()
            } catch (e: Exception) {
                // Any failure, such as a service without a Name, closes the screen with the error
                // text.
                showMessageAndFinish("Error getting sql instances: " + e.toString())
            }
        }
    }


    override fun sortItems() {
        // Null names compare as empty strings and so sort first; items must already be set.
        items = items!!.sortedWith { e1, e2 -> (e1.name ?: "").compareTo(e2.name ?: "") }
    }

    override fun onBindView(view: View, item: SqlInstanceData) {
        val preview = view.findViewById<ImageView>(R.id.imageView)
        preview.setImageResource(R.drawable.sql_database)
        val height = ITmanUtils.convertDpToPixel(48.0f, this).toInt()
        val lpPreview = RelativeLayout.LayoutParams(height + 20, height)
        preview.layoutParams = lpPreview

        val setupButton = view.findViewById<ImageView>(R.id.imageViewStatus)
        // States other than Running, Stopped and Paused fall back to the unknown icon.
        val checkDrawable = when (item.service.get("State").asString) {
            "Running" -> R.drawable.sql_start
            "Stopped" -> R.drawable.sql_stop
            "Paused" -> R.drawable.sql_pause
            else -> R.drawable.drac_unknown
        }
        setupButton.setImageResource(checkDrawable)
        view.findViewById<TextView>(R.id.textView).text = item.name
        view.findViewById<TextView>(R.id.textView2).text = item.service.get("State").asString
    }

    /**
     * With host db01, MSSQLSERVER gives DB01 and MSSQL$SQLEXPRESS gives DB01\SQLEXPRESS; a named
     * instance whose suffix is MSSQLSERVER also maps to the bare host name.
     */
    private fun getInstanceNameFromService(svc:JsonElement) : String {
        var name = svc.asJsonObject.get("Name").asString
        if(name.indexOf("$") != -1) name = name.substringAfter("$")
        if(name == "MSSQLSERVER") {
            return windowsAPI.serverInfo.getStringProperty("hostname").uppercase()
        } else
            return windowsAPI.serverInfo.getStringProperty("hostname").uppercase() + "\\" + name
    }
}
