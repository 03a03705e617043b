/*
 * Lists a system's Smart Storage array controllers, one row per controller with its model and a
 * status icon, and opens a detail screen when a row is tapped. onCreate installs the adapter with
 * a null list, so a single loading row shows first. It then starts a coroutine on the IO
 * dispatcher that fetches the collection and its members. The result is handed to the adapter on
 * the main thread. Any exception during the load ends as a long toast showing the exception text.
 */
package net.garnelia.redfish.ilo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getString

class HpIloStorageControllersActivity : BaseActivity()
{
	lateinit var redfishSession : RedfishSession
	lateinit var recyclerView : RecyclerView
	lateinit var controllerAdapter : Adapter

	override fun onCreate(savedInstanceState : Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_recyclerview)

		// The session comes in as the serializable extra "redfish" and is passed on unchanged to
		// each detail screen; if the extra is missing, this cast throws.
		redfishSession = intent.getSerializableExtra("redfish") as RedfishSession

		this.controllerAdapter = Adapter()
		val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.adapter = this.controllerAdapter
		recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		this.recyclerView = recyclerView

		// Every failure in the load, including a null systemPath hitting the !! below, is caught
		// here and shown on Main, since the coroutine itself runs on IO.
		CoroutineScope(Dispatchers.IO).launch {
			try
			{
				loadControllers()
			}
			catch (e : Exception)
			{
				withContext(Dispatchers.Main) {
					Toast.makeText(this@HpIloStorageControllersActivity, e.toString(), Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	private suspend fun loadControllers()
	{
		// The path is joined with no separator added, so systemPath must already end with its own
		// trailing slash.
		val controllerList = redfishSession.sendGetRequest(redfishSession.systemPath!! + "SmartStorage/ArrayControllers/")
		// The members load on the IO thread; the list is assigned and the adapter told to redraw
		// together, on Main.
		val controllers = redfishSession.loadMembers(controllerList)
		withContext(Dispatchers.Main) {
			controllerAdapter.controllers = controllers
			controllerAdapter.notifyDataSetChanged()
		}
	}

	inner class Adapter(var controllers : List<JsonObject>? = null) : RecyclerView.Adapter<RecyclerViewHolder>()
	{
		/**
		 * The view type of the placeholder row; every other row uses LOADING + 1.
		 */
		private val LOADING = 1

		override fun getItemCount() : Int
		{
			// A null list means the load has not finished, so one placeholder row shows. Once
			// loaded, an empty list shows no rows at all.
			if (controllers == null) return 1
			return controllers!!.size
		}

		override fun getItemViewType(position : Int) : Int
		{
			// The type depends on the list state, not on position: while the list is null every
			// row is LOADING, and afterwards every row is a data row.
			if (controllers == null) return LOADING
			return LOADING + 1
		}

		override fun onBindViewHolder(holder : RecyclerViewHolder, position : Int)
		{
			// The placeholder row needs no binding.
			if (controllers != null)
			{
				val controller = controllers!![position]
				holder.itemView.findViewById<TextView>(R.id.textView).text = controller.getString("Model")
				holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(getIloStatusImage(controller))
				holder.itemView.setOnClickListener {
					val intent = Intent(this@HpIloStorageControllersActivity, HpIloStorageControllerActivity::class.java)
					// The controller's JSON travels as its toString text under
					// "storageController", together with the same session.
					intent.putExtra("storageController", controller.toString())
					intent.putExtra("redfish", redfishSession)
					startActivity(intent)
				}
			}
		}

		override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : RecyclerViewHolder
		{
			val view : View
			// The row layout follows the type from getItemViewType.
			if (viewType == LOADING)
			{
				view = layoutInflater.inflate(R.layout.row_loading, parent, false)
			}
			else
			{
				view = layoutInflater.inflate(R.layout.row_one_line, parent, false)
			}
			return RecyclerViewHolder(view)
		}
	}
}
