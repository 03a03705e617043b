/*
 * Shows a server's rack location from Redfish data passed in by the launching intent. onCreate
 * parses the chassis and system JSON strings and takes the chassis's HP OEM block. It fills five
 * fields from Location.LocationInRack, or "Unknown" when that object is absent, and takes the UUID
 * from the system object.
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getInt
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloLocationActivity : BaseActivity()
{
    /**
     * Set only in onCreate, so reading these earlier throws for an uninitialized lateinit
     * property.
     */
    lateinit var redfishSession: RedfishSession
    lateinit var chassisObject: JsonObject
    lateinit var systemObject: JsonObject

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo_location)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        // asJsonObject throws if the extra holds JSON that is not an object.
        chassisObject = JsonParser.parseString(intent.getStringExtra("chassis")).asJsonObject
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject

        ITmanUtils.log(chassisObject)
        val oemHp = getOemHp(chassisObject)
        // Without LocationInRack, every rack field reads "Unknown" instead of reading missing
        // keys.
        if (!oemHp.getObject("Location").has("LocationInRack"))
        {
            setText(R.id.textIdentifier, "Unknown")
            setText(R.id.textPartNumber, "Unknown")
            setText(R.id.textDescription, "Unknown")
            setText(R.id.textHeight, "Unknown")
            setText(R.id.textLocation, "Unknown")
        }
        else
        {
            val locationObject = oemHp.get("Location").asJsonObject.getObject("LocationInRack")
            setText(R.id.textIdentifier, locationObject.getInt("TagVersion").toString())
            setText(R.id.textPartNumber, locationObject.getString("RackLdsPartNumber"))
            setText(R.id.textDescription, locationObject.getString("RackLdsProductDescription"))
            setText(R.id.textHeight, locationObject.getInt("RackUHeight").toString())
            setText(R.id.textLocation, locationObject.getInt("ULocation").toString())
        }
        // Runs after both branches, so the UUID shows even when the rack location is unknown.
        setText(R.id.textUUID, systemObject.getString("UUID"))
    }
}
