/*
 * Lists the printers of a Windows host, fetched with a WMI query on Win32_Printer, showing each
 * one's name, state text and a colored status icon. onCreate reads the WindowsAPI from the intent
 * before calling super.onCreate, so it is set by the time the base class starts. refresh replaces
 * the items and signals doneRefreshing, while any failure shows a message and finishes the screen.
 * Tapping a row opens PrinterActivity with that printer and the same API.
 */
package net.garnelia.windows.printers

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

class PrintersActivity : ItemListActivity<JsonObject>(R.layout.row_two_lines) {
    private lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the "windowsAPI" extra is absent, this cast throws and the screen cannot start.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        title = "${windowsAPI.serverInfo.getStringProperty("name", windowsAPI.serverInfo.getStringProperty("hostname"))} - Printers"
        super.onCreate(savedInstanceState)
    }

    override fun onBindView(v: View, item: JsonObject) {
        v.findViewById<TextView>(R.id.textView).text = item.get("Name").asString
        v.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.win_printer)
        v.findViewById<TextView>(R.id.textView2).text = PrinterActivity.getStateName(item)
        // Without a usable PrinterState, the icon stays yellow instead of being mapped.
        if (notJsonNull(item, "PrinterState")) {
            // State 0 shows green, the listed error states red, anything else yellow
            v.findViewById<ImageView>(R.id.imageViewStatus)
                .setImageResource(when (item["PrinterState"].asInt) {
                    0 -> R.drawable.status_green
                    2, 18, 4, 5, 7, 8, 12, 13 -> R.drawable.status_red
                    else -> R.drawable.status_yellow
                })
        } else
            v.findViewById<ImageView>(R.id.imageViewStatus).setImageResource(R.drawable.status_yellow)
        v.setOnClickListener {
            val intent = Intent(this, PrinterActivity::class.java)
            // The printer is handed over as its JSON text.
            intent.putExtra("printer", item.toString())
            intent.putExtra("windowsAPI", windowsAPI)
            launchActivityForRefresh(intent)
        }
    }

    override suspend fun refresh() {
        try {
            items = windowsAPI.wmiQuery("Select * from Win32_Printer", "root\\cimv2").asObjectList()
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Windows", Log.getStackTraceString(e))
            // Only errors whose text contains "Generic failure" get the Print Spooler hint, with
            // the original message appended; any other exception is passed on as is.
            showMessageAndFinish(if (e.toString().contains("Generic failure"))
                "Error: Could not load printers, maybe the Print Spooler service is not running!\n\n${e.message}"
            else
                e)
        }
    }
}
