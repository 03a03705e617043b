/*
 * Shows the details of one processor whose JSON arrives as a string in the "processor" intent
 * extra. onCreate parses it, titles the screen with its Id and fills each text field from the
 * standard properties or the HP OEM block.
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.getArray
import net.garnelia.utils.getInt
import net.garnelia.utils.getLong
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloProcessorActivity : BaseActivity() {
	lateinit var processor: JsonObject

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_hp_ilo_processor)
		processor = JsonParser.parseString(intent.getStringExtra("processor")).asJsonObject
		setTitle("Processor " + processor.getString("Id"))
		findViewById<TextView>(R.id.textModel).text = processor.getString("Model")
		findViewById<TextView>(R.id.textStatus).text = getIloStatus(processor)
		findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(processor));
		val oem = getOemHp(processor)
		// Rated speed is read from the OEM block, not the standard properties; 2400 is shown as
		// "2400 MHz".
		findViewById<TextView>(R.id.textSpeed).text = oem.getInt("RatedSpeedMHz").toString() + " MHz"
		val totalCores = processor.getInt("TotalCores")
		val coresEnabled = oem.getInt("CoresEnabled")
		val threads = processor.getInt("TotalThreads")
		// Enabled cores come from the OEM block and totals from the standard fields; for example,
		// 6 enabled of 8 cores with 16 threads gives "6/8 cores; 16 threads".
		findViewById<TextView>(R.id.textExecution).text = coresEnabled.toString() + "/" + totalCores.toString() + " cores; " + threads.toString() + " threads"
		findViewById<TextView>(R.id.textTechnology).text = processor.getString("InstructionSet")
		// The OEM Cache array is read by position, so entries 0, 1 and 2 fill the L1, L2 and L3
		// rows in that order.
		findViewById<TextView>(R.id.textL1Cache).text = oem.getArray("Cache").getObject(0).getLong("InstalledSizeKB").toString() + " KB"
		findViewById<TextView>(R.id.textL2Cache).text = oem.getArray("Cache").getObject(1).getLong("InstalledSizeKB").toString() + " KB"
		findViewById<TextView>(R.id.textL3Cache).text = oem.getArray("Cache").getObject(2).getLong("InstalledSizeKB").toString() + " KB"
	}

}
