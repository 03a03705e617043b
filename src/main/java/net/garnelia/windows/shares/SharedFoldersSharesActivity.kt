/*
 * Lists the host's shares from a Win32_Share WMI query and opens SharedFoldersShareActivity for
 * the tapped share, passing it the share as JSON text and the same WindowsAPI.
 */
package net.garnelia.windows.shares

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SharedFoldersSharesActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {

    override fun onBindView(view: View, item: JsonObject) {
        view.findViewById<TextView>(R.id.textView).text = item["Name"].asString
        val icon = view.findViewById<ImageView>(R.id.imageView)
        icon.setImageResource(R.drawable.win_shares)
        view.setOnClickListener {
            // The share travels as its JSON string, so the receiving activity must parse it back.
            launchActivityForRefresh(Intent(this, SharedFoldersShareActivity::class.java).putExtra("share", item.toString()).putExtra("windowsAPI", windowsAPI))
        }
    }

    private lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        // windowsAPI is set before super.onCreate; if the extra is missing, the cast throws.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        try {
            items = windowsAPI.wmiQuery("select * from Win32_Share", "root\\cimv2").map { it.asJsonObject }
            // doneRefreshing is called only once items holds the query results.
            doneRefreshing()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure shows the error and closes this list.
            showMessageAndFinish(getString(R.string.error, e.message))
        }
    }
}
