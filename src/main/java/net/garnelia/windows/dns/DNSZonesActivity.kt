/*
 * Lists a Windows server's DNS zones and opens the records screen for a tapped zone. The intent's
 * boolean chooses forward or reverse zones, and the WMI query in refresh filters on it. A click
 * passes the same WindowsAPI, plus the zone row as a JSON string, to DNSRecordsActivity.
 */
package net.garnelia.windows.dns

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.asObjectList
import net.garnelia.windows.WindowsAPI

class DNSZonesActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    private lateinit var windowsAPI: WindowsAPI
    private var reverse = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both extras are read before super.onCreate, so windowsAPI and reverse already hold their
        // values if the base class uses them during its own setup.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        reverse = intent.getBooleanExtra("reverse", false)
        super.onCreate(savedInstanceState)
        title = if (reverse) "Reverse Lookup Zones" else "Forward Lookup Zones"
    }

    override suspend fun refresh() {
        try {
            // The Kotlin Boolean interpolates as the literal true or false, e.g. "WHERE
            // Reverse=false" for forward zones.
            val result = windowsAPI.wmiQuery("select * from MicrosoftDNS_Zone WHERE Reverse=$reverse","root\\microsoftdns")
            items = result.asObjectList()
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Windows", Log.getStackTraceString(e))
            showMessageAndFinish(e)
        }
    }

    override fun onBindView(view: View, item: JsonObject) {
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.win_old_folder)
        val textView = view.findViewById<TextView>(R.id.textView)
        val name = item["Name"].asString
        textView.text = name
    }

    override fun onItemClick(item: JsonObject) {
        val intent = Intent(this, DNSRecordsActivity::class.java)
        intent.putExtra("windowsAPI", windowsAPI)
        intent.putExtra("zone", item.toString())
        startActivity(intent)
    }
}
