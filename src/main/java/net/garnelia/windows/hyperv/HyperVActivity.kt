/*
 * Lists the Hyper-V virtual machines of a Windows host. It tries a failover-cluster PowerShell
 * query first, then plain Get-VM, then a WMI query for older hosts. Each row shows a screenshot
 * thumbnail, loaded in the background into a shared map keyed by VM id, next to the name and
 * state. The fallbacks change shared settings on windowsAPI (hyperv2008, hypervNamespace), which
 * later binds and calls then follow. Tapping a row opens a detail screen, and the list reloads
 * when that screen returns RESULT_OK.
 */
package net.garnelia.windows.hyperv

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.TreeMap
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.asObjectList
import net.garnelia.windows.WindowsAPI

class HyperVActivity : ItemListActivity<JsonObject>(R.layout.row_two_lines) {
    private lateinit var windowsAPI: WindowsAPI
    private var refreshTime = System.currentTimeMillis()
    private var clusterVMs: JsonArray? = null
    /**
     * Synchronized because IO coroutines write thumbnails while the main thread reads them during
     * binding.
     */
    private val icons: MutableMap<String, Bitmap> = Collections.synchronizedMap(TreeMap())

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        const val HYPERV_LOG_TAG = "HyperV"
    }

    /**
     * Fetches a 160x120 screenshot, caches it under the VM id, then redraws that row on the main
     * thread. If the error text contains "Invalid" while the namespace still contains "v2", it
     * switches to the older namespace and tries once more. The new namespace has no "v2", so the
     * retry cannot repeat.
     */
    private suspend fun loadIcon(virtualMachine: JsonObject) {
        try {
            val image = windowsAPI.loadHyperVScreenshot(virtualMachine, 160, 120)
            if (image != null) {
                val vmId = windowsAPI.getVMId(virtualMachine)
                icons[vmId] = image
                items?.let {
                    withContext(Dispatchers.Main) {
                        notifyItemChanged(it.indexOf(virtualMachine))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(HYPERV_LOG_TAG, Log.getStackTraceString(e))
            // Retry with the older Hyper-V WMI namespace
            if (e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
                windowsAPI.hypervNamespace = "root\\virtualization"
                loadIcon(virtualMachine)
            }
        }
    }

    override fun onBindView(view: View, item: JsonObject) {
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        val vmId = windowsAPI.getVMId(item)
        // Only non-null images are ever stored, so a row without a thumbnail starts a new load
        // each time it is bound and shows the powered-off placeholder meanwhile.
        if (icons[vmId] != null) {
            imageView.setImageBitmap(icons[vmId])
        } else {
            if (!icons.containsKey(vmId)) {
                CoroutineScope(Dispatchers.IO).launch {
                    loadIcon(item)
                }
            }
            imageView.setImageResource(R.drawable.vmware_vmpoweroffscreen)
        }
        var state: String = windowsAPI.getVMStateName(item)
        // A non-empty cluster result means the rows come from the cluster query. They show name,
        // host and replication, and the status icon keeps the state from getVMStateName.
        if ((clusterVMs?.size() ?: 0) > 0) {
            val name = item.get("Name").asString
            val replicationState = item.get("ReplicationState").asString
            val computerName = item.get("ComputerName").asString
            view.findViewById<TextView>(R.id.textView).text = "$name - $computerName"
            view.findViewById<TextView>(R.id.textView2).text = "Replication: $replicationState"
        } else {
            // WMI rows carry ElementName. Get-VM rows carry Name, and their State field replaces
            // the state from getVMStateName.
            if (windowsAPI.hyperv2008) {
                val name = item.get("ElementName").asString
                view.findViewById<TextView>(R.id.textView).text = name
            } else {
                val name = item.get("Name").asString
                view.findViewById<TextView>(R.id.textView).text = name
                state = item.get("State").asString
            }
            view.findViewById<TextView>(R.id.textView2).text = state
        }

        // Any state other than Running or Off, for example Paused, gets the suspend icon.
        val icon: Int = when (state) {
            "Running" -> R.drawable.vmware_start
            "Off" -> R.drawable.vmware_stop
            else -> R.drawable.vmware_suspend
        }
        view.findViewById<ImageView>(R.id.imageViewStatus).setImageResource(icon)
    }

    override suspend fun refresh() {
        try {
            // Any exception here is ignored. A null or empty result also falls through to the
            // plain Get-VM query below.
            clusterVMs = windowsAPI.sendPowershellCommand("Import-Module FailoverClusters; Get-ClusterNode | ForEach-Object {Get-VM -ComputerName \$_ }")
            if ((clusterVMs != null) && (clusterVMs!!.size() > 0)) {
                items = clusterVMs?.asObjectList()
                refreshTime = System.currentTimeMillis()
                hideStatus()
                doneRefreshing()
                return
            }
        } catch (e: Exception) {
        }
        try {
            val vms = windowsAPI.sendPowershellCommand("Get-VM")
            items = vms.asObjectList()
            refreshTime = System.currentTimeMillis()
            hideStatus()
            doneRefreshing()
        } catch (e : Exception) {
            Log.e(HYPERV_LOG_TAG, Log.getStackTraceString(e))
            // A "not recognized" error switches to the WMI path and sets hyperv2008, so onBindView
            // reads ElementName from then on. Every other error ends the screen with a message.
            if (e.toString().contains("not recognized")) {
                windowsAPI.hyperv2008 = true
                refresh2008()
            } else {
                showMessageAndFinish(e)
            }
        }
    }

    fun refresh2008() {
        try {
            val namespace = windowsAPI.hypervNamespace
            val vms = windowsAPI.wmiQuery("select * from Msvm_ComputerSystem", namespace)
            val vmList = ArrayList<JsonObject>()
            // Index 0 of the WMI result is skipped; the remaining entries are sorted by
            // ElementName.
            for (i in 1 until vms.size()) {
                val vm = vms[i].asJsonObject
                vmList.add(vm)
            }
            items = vmList.sortedBy { it.get("ElementName").asString }
            refreshTime = System.currentTimeMillis()
            doneRefreshing()
        } catch (e : Exception) {
            Log.e(HYPERV_LOG_TAG, Log.getStackTraceString(e))
            // Same namespace fallback as in loadIcon: one retry against root\virtualization, then
            // the error is shown.
            if (e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
                windowsAPI.hypervNamespace = "root\\virtualization"
                refresh2008()
            } else {
                showMessageAndFinish(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so any work the base class starts there finds the
        // lateinit field set.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        super.onCreate(savedInstanceState)
    }

    override fun onItemClick(item: JsonObject) {
        val intent = Intent(this, HypervVirtualMachineActivity::class.java)
        intent.putExtra("windowsAPI", windowsAPI)
        intent.putExtra("virtualMachine", item.toString())
        intent.putExtra("refreshTime", refreshTime)
        val icon = icons[windowsAPI.getVMId(item)]
        if (icon != null) {
            val stream = ByteArrayOutputStream()
            // The thumbnail travels as PNG bytes. PNG is lossless, so the quality value of 100 has
            // no effect.
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream)
            intent.putExtra("icon", stream.toByteArray())
        }
        // The machine screen finishes with RESULT_OK after any change, so that is what reloads the list.
        launchActivity(intent, RESULT_OK) { CoroutineScope(Dispatchers.Main).launch { refresh() } }
    }
}
