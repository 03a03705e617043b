/*
 * Shows the temperature readings of a resource whose path arrives in the extra "tempPath", one row
 * per sensor with its name, its Celsius reading with physical context, and a status icon. A status
 * message shows until the load finishes. A coroutine on IO fetches the resource, drops sensors
 * marked Absent, then installs the list and hides the status on Main. The job is kept so that
 * onDestroy can cancel it.
 */
package net.garnelia.redfish.ilo

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getArray
import net.garnelia.utils.getInt
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloTemperaturesActivity : BaseActivity()
{
	lateinit var redfishSession : RedfishSession
	lateinit var recyclerView : RecyclerView
	/**
	 * Set in onCreate and cancelled in onDestroy.
	 */
	private var loadJob : Job? = null

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_recyclerview)

		redfishSession = intent.getSerializableExtra("redfish") as RedfishSession

		// This stays visible until loadTemperatures finishes; it also stays if the "tempPath"
		// extra is missing.
		showStatus(getString(R.string.loading))
		val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
		recyclerView.setHasFixedSize(true)
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.adapter = Adapter()
		recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		this.recyclerView = recyclerView

		loadJob = CoroutineScope(Dispatchers.IO).launch {
			loadTemperatures()
		}
	}

	override fun onDestroy()
	{
		// Cancellation takes effect at the coroutine's next suspension point, such as withContext.
		// A finished load then never writes into this destroyed activity's views.
		loadJob?.cancel()
		super.onDestroy()
	}

	private suspend fun loadTemperatures()
	{
		// With no path the load stops here, leaving the adapter empty and the status showing.
		val tempPath = intent.getStringExtra("tempPath") ?: return
		val json = redfishSession.sendGetRequest(tempPath)
		val list = ITmanUtils.toObjectArray(json.getArray("Temperatures"))
			.toMutableList()
		// Only entries whose Status.State is exactly "Absent" are dropped. Sensors in any other
		// state are kept.
		list.removeAll { temp -> temp.getObject("Status").getString("State") == "Absent" }

		// The list is replaced and the redraw requested together on the main thread, because
		// RecyclerView must only be touched from there.
		withContext(Dispatchers.Main) {
			(recyclerView.adapter as HpIloTemperaturesActivity.Adapter).temps = list
			recyclerView.adapter?.notifyDataSetChanged()
			hideStatus()
		}
	}

	/**
	 * The empty default gives zero rows until the loaded list is assigned.
	 */
	inner class Adapter(var temps : List<JsonObject> = mutableListOf()) : RecyclerView.Adapter<RecyclerViewHolder>()
	{
		override fun getItemCount() = temps.size

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder
		{
			val view = layoutInflater.inflate(R.layout.row_two_lines, parent, false)
			return RecyclerViewHolder(view)
		}

		@SuppressLint("SetTextI18n")
		override fun onBindViewHolder(viewholder: RecyclerViewHolder, position: Int)
		{
			val temp = temps[position]

			viewholder.itemView.findViewById<TextView>(R.id.textView)
				.text = temp.getString("Name")
			// For example, ReadingCelsius 42 with PhysicalContext "CPU" shows "42ºC - CPU".
			viewholder.itemView.findViewById<TextView>(R.id.textView2)
				.text = "${temp.getInt("ReadingCelsius")}ºC - ${temp.getString("PhysicalContext")}"
			viewholder.itemView.findViewById<ImageView>(R.id.imageView)
				.setImageResource(getIloStatusImage(temp))
		}
	}
}
