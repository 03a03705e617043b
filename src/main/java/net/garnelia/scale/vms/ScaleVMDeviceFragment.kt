/*
 * Shows a virtual machine's block and network devices in one list, with its CPU count and memory,
 * and lets the user insert or eject ISO media in CD-ROM drives. onCreateView observes the
 * session's current VM, and each value is handed to onDomainLoaded, which fills the adapter's two
 * lists and redraws. Tapping an empty CD-ROM row runs injectDisk, which reads the ISOs on an IO
 * coroutine and then shows a picker on the main thread whose choice goes to onIsoSelected. Tapping
 * a loaded CD-ROM row asks for confirmation before ejectDisk. Both paths change the block device,
 * send it through the session, refresh, and report the result through the hosting BaseActivity.
 */
package net.garnelia.scale.vms

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.ISO
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainBlockDevice
import net.garnelia.scale.thrift.VirDomainBlockDeviceCacheMode
import net.garnelia.scale.thrift.VirDomainBlockDeviceType
import net.garnelia.scale.thrift.VirDomainNetDevice
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder

class ScaleVMDeviceFragment : Fragment() {
	private lateinit var layout: View
	private lateinit var recyclerView: RecyclerView
	private val recyclerViewAdapter = Adapter()
	private var uuid: String? = null

	/**
	 * Presents both lists as one flat sequence: positions below blockDevs.size are block devices
	 * and the rest are network devices, so with 2 block and 1 network device the count is 3 and
	 * position 2 maps to netDevs[0].
	 */
	inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		var blockDevs : List<VirDomainBlockDevice> = listOf()
		var netDevs : List<VirDomainNetDevice> = listOf()

		/**
		 * Type 1 marks block devices and 2 network devices, though onCreateViewHolder ignores the
		 * type and inflates the same row layout for both.
		 */
		override fun getItemViewType(position: Int): Int {
			return if (position < blockDevs.size) {
				1
			} else 2
		}

		override fun getItemCount(): Int {
			return blockDevs.size + netDevs.size
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			if (position < blockDevs.size) {
				val device = blockDevs[position]
				if (device.type == VirDomainBlockDeviceType.IDE_CDROM) {
					holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.scale_cdrom)
					holder.itemView.findViewById<TextView>(R.id.textView).text = if (device.name == "") "(empty)" else device.name
					// Rows are recycled, so a row that last showed a drive's capacity would keep
					// that text unless it is cleared here.
					holder.itemView.findViewById<TextView>(R.id.textView2).text = ""
					holder.itemView.setOnClickListener {
						// An empty name means no media is loaded, so a tap offers insertion;
						// otherwise it offers ejection.
						if (device.name == "")
							injectDisk(device)
						else
							(activity as BaseActivity).confirm("Are you sure you want to eject ${device.name}?") {
								ejectDisk(device)
							}
					}
				}
				else {
					holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.scale_drive)
					// Removes any listener a recycled CD-ROM row left behind, so tapping a plain
					// drive does nothing.
					holder.itemView.setOnClickListener(null)
					// Shows only the text before the first '-', so "ab12-cd34" becomes "ab12"; a
					// null uuid gives empty text.
					holder.itemView.findViewById<TextView>(R.id.textView).text = device.uuid?.substringBefore('-')
					// A missing capacity is formatted as zero.
					holder.itemView.findViewById<TextView>(R.id.textView2).text = ScaleSession.formatDisk(device.capacity ?: 0L)
				}
			}

			else {
				// Network devices are listed after all block devices
				val device = netDevs[position - blockDevs.size]
				holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.scale_net)
				holder.itemView.findViewById<TextView>(R.id.textView).text = device.type.toString()
				holder.itemView.findViewById<TextView>(R.id.textView2).text = "VLAN: ${device.vlan}"
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val row = layoutInflater.inflate(R.layout.row_one_line, parent, false)
			return RecyclerViewHolder(row)

		}
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {

		layout = layoutInflater.inflate(R.layout.fragment_scale_vm_device, container, false)

		recyclerView = layout.findViewById(R.id.recyclerView)
		recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
		recyclerView.adapter = recyclerViewAdapter
		recyclerView.isNestedScrollingEnabled = false

		// Tying the observer to viewLifecycleOwner stops updates once the fragment's view is
		// destroyed, so layout is not touched after that.
		ScaleSession.getInstance().currentVmForDialog.observe(viewLifecycleOwner) {
			onDomainLoaded(it)
		}

		return layout
	}

	/**
	 * Clears the path and sets the cache mode to NONE on the same object the adapter holds, then
	 * sends it to the session and refreshes on an IO coroutine.
	 */
	private fun ejectDisk(device: VirDomainBlockDevice) {
		(activity as BaseActivity).showStatus("Ejecting...")
		CoroutineScope(Dispatchers.IO).launch {
			try {
				device.path = ""
				device.cacheMode = VirDomainBlockDeviceCacheMode.NONE
				ScaleSession.getInstance().updateVirDomainBlockDevice(device)
				ScaleSession.getInstance().refresh()
				(activity as BaseActivity).showMessage("Drive is ejected.")
			} catch (ex: Exception) {
				Log.e("Scale", Log.getStackTraceString(ex))
				(activity as BaseActivity).showMessage("Error ejecting drive: " + ScaleSession.getErrorMessage(ex))
			}
		}
	}

	private fun injectDisk(device: VirDomainBlockDevice) {
		(activity as BaseActivity).showStatus(getString(R.string.loading))
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val isosList = ScaleSession.getInstance().readISO()
				val isos = isosList.map { iso -> iso.name }.toTypedArray()
				// The dialog has to be built and shown on the main thread, so only the ISO read
				// stays on IO.
				withContext(Dispatchers.Main) {
					(activity as BaseActivity).hideStatus()
					AlertDialog.Builder(context)
							.setTitle("Insert Media")
							.setItems(isos) { _, position ->
								onIsoSelected(isosList, position, device)
							}
							.setNeutralButton("Cancel", null)
							.create()
							.show()
				}
			} catch (ex: Exception) {
				Log.e("Scale", Log.getStackTraceString(ex))
				(activity as BaseActivity).showMessage("Error getting drives: " + ScaleSession.getErrorMessage(ex))
			}
		}
	}
	/**
	 * position indexes isosList directly because the names shown in the picker were mapped from
	 * that list in the same order.
	 */
	private fun onIsoSelected(isosList: List<ISO>, position: Int, device: VirDomainBlockDevice) {

		(activity as BaseActivity).showStatus("Inserting...")
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val iso = isosList[position]
				// Sets the device's type, name, path and WRITETHROUGH cache mode from the chosen
				// ISO before sending it to the session.
				device.type = VirDomainBlockDeviceType.IDE_CDROM
				device.name = iso.name
				device.path = iso.path
				device.cacheMode = VirDomainBlockDeviceCacheMode.WRITETHROUGH
				ScaleSession.getInstance().updateVirDomainBlockDevice(device)
				ScaleSession.getInstance().refresh()
				(activity as BaseActivity).showMessage("Drive is inserted.")
			} catch (ex: Exception) {
				Log.e("Scale", Log.getStackTraceString(ex))
				(activity as BaseActivity).showMessage("Error inserting drive: " + ScaleSession.getErrorMessage(ex))
			}
		}
	}

	private fun onDomainLoaded(domain: VirDomain) {
		// CD-ROM drives are sorted before the other block devices
		recyclerViewAdapter.blockDevs = domain.blockDevs?.sortedWith { a, b -> (b.type == VirDomainBlockDeviceType.IDE_CDROM).compareTo(a.type == VirDomainBlockDeviceType.IDE_CDROM)} ?: listOf()
		recyclerViewAdapter.netDevs =domain.netDevs ?: listOf()
		recyclerViewAdapter.notifyDataSetChanged()
		layout.findViewById<TextView>(R.id.textCPU).text = domain.numVCPU.toString() + " cores"
		layout.findViewById<TextView>(R.id.textRamState).text = ITmanUtils.formatMem(domain.mem ?: 0L)
		// A missing uuid is stored as an empty string rather than null.
		uuid = domain.uuid ?: ""
	}

}
