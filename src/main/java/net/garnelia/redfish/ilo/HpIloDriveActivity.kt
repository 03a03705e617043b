/*
 * Shows the details of one drive whose Redfish JSON arrives as the "drive" intent extra, filling
 * each text view in onCreate from a field of that object.
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getArray
import net.garnelia.utils.getBoolean
import net.garnelia.utils.getLong
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloDriveActivity : BaseActivity() {
    lateinit var redfishSession: RedfishSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo_drive)
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        drive = JsonParser.parseString(intent.getStringExtra("drive")).asJsonObject
        setText(R.id.textStatus, getIloStatus(drive))
        // When the status is anything other than OK, the text is rewritten with the first
        // DiskDriveStatusReasons entry appended in parentheses.
        if (getIloStatus(drive) != "OK") setText(R.id.textStatus, "${getIloStatus(drive)} (${drive.getArray("DiskDriveStatusReasons").getString(0)})")
        findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(drive))
        setText(R.id.textSerialNumber, drive.getString("SerialNumber"))
        setText(R.id.textModel, drive.getString("Model"))
        setText(R.id.textMediaType, drive.getString("MediaType"))
        // CapacityMiB is converted to bytes in Long arithmetic before formatting. For example,
        // 1024 MiB becomes 1073741824 bytes.
        setText(R.id.textCapacity, ITmanUtils.formatMem(drive.getLong("CapacityMiB")*1024*1024))
        // Location is split on colons. Part 0 is shown as the port and part 2 as the bay, so
        // "1I:1:3" reads Port 1I Bay 3, and part 1 is not used. A value with fewer than three
        // parts throws on the next line.
        val locationItems = drive.getString("Location").split(":")
        setText(R.id.textLocation, "Physical Drive in Port ${locationItems[0]} Bay ${locationItems[2]}")
        setText(R.id.textFirmware, drive.getObject("FirmwareVersion").getObject("Current").getString("VersionString"))
        setText(R.id.textEncryption, if (drive.getBoolean("EncryptedDrive")) "Encrypted" else "Not Encrypted")
    }

    /**
     * This is assigned in onCreate before any read, so lateinit never fails on this path.
     */
    private lateinit var drive: JsonObject
}
