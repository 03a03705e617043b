/*
 * Loads and lists the voltage readings of a Redfish service. onCreate takes the session from the
 * intent, and refresh walks three GETs in order: the Chassis collection, its first member, then
 * that member's Power resource. The Voltages array becomes the list items, which onBindView shows
 * as rows with a name, a health string and an icon. Any failure in that chain is logged and the
 * screen is closed with a message.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject

import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracVoltagesActivity: ItemListActivity<JsonObject>(R.layout.row_one_line)
{
    private lateinit var redfishSession: RedfishSession
    lateinit var powerObject: JsonObject

    override fun onBindView(view: View, item: JsonObject)
    {
        view.findViewById<TextView>(R.id.textView).text = item.getString("Name")
        view.findViewById<TextView>(R.id.textView2).text = item.getObject("Status").getString("Health")
        // Only "OK" and "Warning" get their own icons; any other health value, such as "Critical",
        // shows the error icon.
        view.findViewById<ImageView>(R.id.imageView).setImageResource(if (item.getObject("Status").getString("Health") == "OK") R.drawable.drac_check else if (item.getObject("Status").getString("Health") == "Warning") R.drawable.drac_warning else R.drawable.drac_error)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The lateinit session is assigned before super.onCreate, so it is already set if the base
        // class's onCreate uses it.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh()
    {
        try
        {
            val chassisObject = redfishSession.sendGetRequest("/redfish/v1/Chassis/")
            // Only the first entry of Members is followed, so any further chassis are not listed.
            val chassis = chassisObject.getArray("Members").getObject(0).getString("@odata.id")
            val chassisMembersObject = redfishSession.sendGetRequest(chassis)
            val powerLink = chassisMembersObject.getObject("Power").getString("@odata.id")
            powerObject = redfishSession.sendGetRequest(powerLink)
            this.items = ITmanUtils.toObjectArray(powerObject.getArray("Voltages")).toList()
            doneRefreshing()
        }
        catch(e: Exception)
        {
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessageAndFinish("Error loading voltages: ${e.message}")
        }
    }
}
