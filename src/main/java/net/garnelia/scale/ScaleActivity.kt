/*
 * Shows a cluster dashboard with RAM, disk, IOPS and latency gauges, a node strip, monitor graphs
 * and a searchable list of virtual machines grouped by tag, each with a details dialog and a power
 * menu. onCreate reads the Service extra, wires the views, registers the activity on the
 * ScaleSession singleton and observes its virDomains, nodes and virDomainStats LiveData. It then
 * works on an IO coroutine: it logs in through the keychain if the session is not connected, and
 * it loads the monitors. Each observer recomputes gauge values or feeds the inner Adapter, which
 * flattens tag groups into header and VM rows and tracks which rows are collapsed. Logging in runs
 * connect, then the keychain callback, then connectToServer, which sets credentials, may open a
 * tunnel, connects and reads the cluster version. finish destroys the session.
 */
package net.garnelia.scale

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.monitoring.MonitorViewActivity
import net.garnelia.scale.controlcenter.ScaleControlCenterActivity
import net.garnelia.scale.thrift.Drive
import net.garnelia.scale.thrift.EInvalidCredentials
import net.garnelia.scale.thrift.NodeNetworkStatus
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainState
import net.garnelia.scale.thrift.VirDomainUIState
import net.garnelia.scale.vms.ScaleCreateVMActivity
import net.garnelia.scale.vms.ScaleReplicatedVMDialog
import net.garnelia.scale.vms.ScaleSnapshotsActivity
import net.garnelia.scale.vms.ScaleVMPowerMenu
import net.garnelia.scale.vms.ScaleVmDialog
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder

class ScaleActivity : BaseActivity() {
    /**
     * Assigned in onCreate before observeLiveData runs, because the nodes and stats observers
     * write straight into these gauges.
     */
    lateinit var ramGauge: ScaleGaugeView
    lateinit var diskGauge: ScaleGaugeView
    lateinit var iopsGauge: ScaleGaugeView
    lateinit var latGauge: ScaleGaugeView
    private lateinit var cpuGauge: ScaleGaugeView
    lateinit var nodeViewLayout: LinearLayout
    /**
     * Highest IOPS sum seen while this activity lives, in the same milli units as the stats; it is
     * the 100% mark of the IOPS gauge.
     */
    private var peakIops = 0f
    /**
     * Starts above zero so the latency gauge's division by it has a nonzero divisor before any
     * latency arrives; it grows to the largest latency sum seen.
     */
    private var peakLat = 0.01
    /**
     * Set only when a VM that is not replicated is tapped; the stats observer pushes the matching
     * VM's stats into it.
     */
    private var vmDialog: ScaleVmDialog? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Lazy, so findViewById runs on first use in a click handler, after setContentView has
     * inflated the layout.
     */
    private val nodeButton: RadioGroup by lazy { findViewById<RadioGroup>(R.id.buttonNodes) }
    /**
     * onClickNodeButton walks this list to switch every node view between RAM and disk drawing.
     */
    val nodeViews: MutableList<ScaleNodeView> = ArrayList()
    private val recyclerViewAdapter = Adapter()
    lateinit var serverInfo: Service
    /**
     * Rebuilt from empty on each nodes update, keyed by node uuid in the order the nodes arrive;
     * nodes without a uuid share the key "" and the last one's list wins.
     */
    lateinit var nodeVms: MutableMap<String, MutableList<VirDomain>>
    /**
     * The textNodes and textVMState click handlers test isInitialized before reading these two
     * fields, and show a retry message while they are unset.
     */
    lateinit var nodeMonitor: JsonObject
    lateinit var vmsMonitor: JsonObject
    /**
     * Holds the keychain item chosen at login; connectToServer stores it before reading the login
     * and password fields from it.
     */
    lateinit var keychain: JsonObject
    /**
     * Fixed when the activity is constructed; every monitor graph loader asks for data starting
     * 3600000 ms (one hour) before this instant.
     */
    var startTime: Long = System.currentTimeMillis()

    /**
     * Returns true when the server has no "monitorId" property, since nothing is then expected. If
     * the monitor is found, the cached monitor list is loaded and the group's monitors are shown
     * on the main thread. On a miss, the first call fetches monitors from the server and retries
     * once with refresh set; a second miss returns false, which onCreate turns into
     * showMessageAndFinish. The cached list is asserted non-null.
     */
    private suspend fun loadMonitors(refresh: Boolean = false): Boolean {
        val monitorId = serverInfo.getStringProperty("monitorId") ?: return true
        val monitor = MonitorUtils.getMonitor(monitorId)
        if (monitor != null) {
            val monitors = MonitorUtils.loadMonitorsFromCache()
            val monitorArray = MonitorUtils.getGroupMonitors(monitor, monitors!!)
            withContext(Dispatchers.Main) {
                showMonitors(monitorArray)
            }
            return true
        }
        if (!refresh) {
            MonitorUtils.getMonitorsFromServer()
            return loadMonitors(true)
        }
        return false
    }

    /**
     * Registers three observers tied to this activity's lifecycle. It is called from onCreate and
     * again after editing the server, following ScaleSession.destroy, so that the observers are
     * attached to whatever instance getInstance then returns.
     */
    private fun observeLiveData() {
        val session = ScaleSession.getInstance()
        // Each new VM list replaces the adapter's data with a full refresh. The label shows
        // running over total; for example, 3 of 5 VMs with uiState RUNNING gives "VMs 3/5".
        session.virDomains.observe(this) { vms ->
            recyclerViewAdapter.setVms(vms)
            recyclerViewAdapter.notifyDataSetChanged()
            val textVM = findViewById<TextView>(R.id.textVMState)
            textVM.text = "VMs " + recyclerViewAdapter.getRunningCount() + "/" + recyclerViewAdapter.getVms().size
            // keep the VM shown in the dialog up to date
            val currentVM = ScaleSession.getInstance().currentVmForDialog.value
            // Matches the dialog's VM by uuid and re-posts the fresh object from the new list; a
            // null or empty uuid, or no match, leaves the dialog's value as it was.
            var uuid: String? = null
            if (currentVM != null) {
                uuid = currentVM.uuid
            }
            if (!uuid.isNullOrEmpty()) {
                for (vm in vms) {
                    if (uuid == vm.uuid) {
                        ScaleSession.getInstance().currentVmForDialog.value = vm
                        break
                    }
                }
            }
        }
        // Groups VMs per node by comparing nodeUUID with the node's uuid. It reads virDomains'
        // current value, so the groups reflect whichever VM list was last posted.
        session.nodes.observe(this) { nodes ->
            nodeVms = LinkedHashMap()
            if (nodes.isNotEmpty()) {
                var onlineNodes = 0
                // get vms for each node
                for (node in nodes) {
                    val vmList = ArrayList<VirDomain>()
                    val uuid = node.uuid ?: ""
                    val vms = ScaleSession.getInstance().virDomains.value
                    if (vms != null) {
                        for (vm in vms) {
                            if (vm.nodeUUID == uuid) {
                                vmList.add(vm)
                            }
                        }
                    }
                    nodeVms[uuid] = vmList
                    if (node.networkStatus == NodeNetworkStatus.ONLINE) {
                        onlineNodes++
                    }
                }
                // The online count is handed to showNodes wrapped in an IntRef.
                showNodes(nodes, Ref.IntRef().apply { element = onlineNodes })
                CoroutineScope(Dispatchers.Main).launch {
                    findViewById<TextView>(R.id.textNodes).text = "Nodes " + onlineNodes + "/" + nodes.size
                }
                // accumulate memory
                var usedMem = 0L
                // Total memory is the sum of node memSize, with null counted as 0. Used memory
                // adds each node's system usage, and further down the memory of every VM whose
                // state is RUNNING. Storage counts only each drive's "scribe" disk.
                var totalMem: Long = 0
                var usedStorage: Long = 0
                var capacityStorage: Long = 0
                for (node in nodes) {
                    totalMem += if (node.memSize != null) node.memSize!! else 0
                    usedMem += if (node.systemMemUsageBytes != null) node.systemMemUsageBytes!! else 0
                    node.drives?.forEach { drive: Drive ->
                        val disk = drive.disks?.get("scribe")
                        capacityStorage += disk?.capacityBytes ?: 0L
                        usedStorage += disk?.usedBytes ?: 0L
                    }
                }
                // VMs memory
                val vms = ScaleSession.getInstance().virDomains
                vms.value?.forEach { vm: VirDomain ->
                    if (vm.state == VirDomainState.RUNNING) {
                        usedMem += vm.mem ?: 0L
                    }
                }
                ramGauge.mTextDetail = ScaleSession.formatMem(usedMem) + "/" + ScaleSession.formatMem(totalMem)
                // A zero total shows 0% instead of dividing by zero. For example, 6 GiB used of 16
                // GiB gives progress 100*6/16 = 37 by integer division, while the text rounds 37.5
                // to 38, so the decimals shown are always zero.
                if (totalMem == 0L) {
                    ramGauge.mProgress = 0
                    ramGauge.mTextInfo = "0.0%"
                } else {
                    ramGauge.mProgress = (100 * usedMem / totalMem).toInt()
                    ramGauge.mTextInfo = ITmanUtils.formatDigits(
                        round(usedMem * 100.0f / totalMem).toDouble(),
                        2
                    ) + "%"
                }
                ramGauge.invalidate()
                diskGauge.mTextDetail = ScaleSession.formatDisk(usedStorage) + "/" +
                    ScaleSession.formatDisk(capacityStorage)
                // The disk gauge follows the same rule as RAM: zero capacity shows 0%, otherwise
                // integer progress and a whole-number percentage text.
                if (capacityStorage == 0L) {
                    diskGauge.mProgress = 0
                    diskGauge.mTextInfo = "0.0%"
                } else {
                    diskGauge.mProgress = (100 * usedStorage / capacityStorage).toInt()
                    diskGauge.mTextInfo = ITmanUtils.formatDigits(
                        round(usedStorage * 100.0f / capacityStorage).toDouble(),
                        2
                    ) + "%"
                }
                diskGauge.invalidate()
            }
        }
        // Only VMs that the adapter's list marks RUNNING count. iopsSum adds milli-reads and
        // milli-writes per second over every rate entry of every vsd. Each VM's latency adds its
        // mean read and write microseconds, and latSum totals them across VMs.
        session.virDomainStats.observe(this) { virDomainStats ->
            var latSum = 0.0
            val latList = ArrayList<Double>()
            var iopsSum = 0.0
            for (vmStats in virDomainStats) {
                val vm = getVm(vmStats.uuid)
                if (vm?.state == VirDomainState.RUNNING) {
                    var lat = 0.0
                    if (vmStats.vsdStats != null) {
                        for (stat in vmStats.vsdStats) {
                            if (stat.rates != null) {
                                for (ioStat in stat.rates) {
                                    iopsSum += ioStat.millireadsPerSecond ?: 0L
                                    iopsSum += ioStat.milliwritesPerSecond ?: 0L
                                    lat += ioStat.meanReadLatencyMicroseconds ?: 0
                                    lat += ioStat.meanWriteLatencyMicroseconds ?: 0
                                }
                            }
                        }
                    }
                    latList.add(lat)
                }
            }
            for (item in latList) {
                latSum += item
            }
            // IOPS
            val iops = iopsSum.toFloat()
            // Peaks are raised before use, so each gauge's progress stays within 0 to 100 of its
            // own peak.
            peakIops = if (peakIops < iops) iops else peakIops
            peakLat = if (peakLat < latSum) latSum else peakLat
            // LAT
            latGauge.mProgress = (100 * latSum / peakLat).toInt()
            latGauge.mTextInfo =
                (if (latSum < 1000) ITmanUtils.formatDigits(
                    latSum.toFloat().toDouble(),
                    3
                ) + " \u03BCs" else ITmanUtils.formatDigits(
                    (latSum.toFloat() / 1000).toDouble(),
                    3
                ) + " ms")
            latGauge.invalidate()

            // IOPS
            iopsGauge.mTextInfo = ITmanUtils.formatDigits((iops / 1000).toDouble(), 3)
            iopsGauge.mTextDetail = "PEAK: " + ITmanUtils.formatDigits((peakIops / 1000).toDouble(), 3)
            iopsGauge.mProgress = (100 * iopsSum / peakIops).toInt()
            iopsGauge.invalidate()
            val currentVM = ScaleSession.getInstance().currentVmForDialog.value
            var uuid: String? = null
            if (currentVM != null) {
                uuid = currentVM.uuid
            }
            if (!uuid.isNullOrEmpty()) {
                // Only the first stats entry whose uuid matches the VM shown in the dialog is
                // passed to vmDialog; a replicated-VM dialog never receives stats.
                val stat = virDomainStats.firstOrNull { it.uuid == uuid }
                if (stat != null) {
                    vmDialog?.updateVmStats(stat)
                }
            }
        }
    }

    /**
     * Linear search over the adapter's full, unfiltered list; no match returns null, which the
     * stats observer treats as a VM that is not running.
     */
    private fun getVm(uuid: String?): VirDomain? {
        for (vm in recyclerViewAdapter.getVms()) {
            if (uuid == vm.uuid) {
                return vm
            }
        }
        return null
    }

    /**
     * readCluster's result drives the header: an empty version leaves the title and version
     * untouched, otherwise both are set together on the main thread from the "name" property and
     * the version.
     */
    private suspend fun updateVersion() {
        val version = ScaleSession.getInstance().readCluster()
        if (version.isEmpty()) {
            return
        }
        withContext(Dispatchers.Main) {
            // update title
            val title = findViewById<TextView>(R.id.textServer)
            title.text = serverInfo.getStringProperty("name")
            showVersion(version)
        }
    }

    /**
     * The session is destroyed on an IO coroutine that is not tied to this activity, and
     * super.finish does not wait for it.
     */
    override fun finish() {
        CoroutineScope(Dispatchers.IO).launch { ScaleSession.destroy() }
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scale)
        // The cast throws if the "serverInfo" extra is missing or is not a Service; every later
        // step reads serverInfo, so it must come first.
        serverInfo = intent.getSerializableExtra("serverInfo") as Service
        // RAM
        ramGauge = findViewById<ScaleGaugeView>(R.id.gaugeRAM).apply { mTextLabel = "RAM" }
        // Disk
        diskGauge = findViewById<ScaleGaugeView>(R.id.gaugeDisk).apply { mTextLabel = "DISK"; mTextInfo = "0%" }
        // IOPS
        iopsGauge = findViewById<ScaleGaugeView>(R.id.gaugeIOPS).apply { mTextLabel = "IOPS"; mTextInfo = "0.0" }
        // LAT
        latGauge = findViewById<ScaleGaugeView>(R.id.gaugeLat).apply { mTextLabel = "LAT"; mTextInfo = "0 ms" }
        nodeViewLayout = findViewById(R.id.linearLayout)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ScaleActivity)
            adapter = recyclerViewAdapter
        }
        val searchBox = findViewById<EditText>(R.id.search)
        // Every text change re-filters the VM list; only afterTextChanged does any work.
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                recyclerViewAdapter.filterVms(s.toString())
            }
        })
        findViewById<TextView>(R.id.textNodes).setOnClickListener {
            if (this::nodeMonitor.isInitialized) {
                val monitorIntent = Intent(this, MonitorViewActivity::class.java)
                monitorIntent.putExtra("monitor", nodeMonitor.toString())
                startActivity(monitorIntent)
            } else {
                showMessage("Node monitor has not been initialized yet. Try again.")
            }
        }
        findViewById<TextView>(R.id.textVMState).setOnClickListener {
            if (this::vmsMonitor.isInitialized) {
                val monitorIntent = Intent(this, MonitorViewActivity::class.java)
                monitorIntent.putExtra("monitor", vmsMonitor.toString())
                startActivity(monitorIntent)
            } else {
                showMessage("VMs monitor has not been initialized yet. Try again.")
            }
        }
        // The activity is registered on the session and the observers attached before connecting,
        // so the first data posted after login already reaches the gauges and list.
        val session = ScaleSession.getInstance()
        session.scaleActivity = this
        observeLiveData()
        // An already connected session is reused without prompting again. If loadMonitors reports
        // failure, the activity shows a message and finishes.
        CoroutineScope(Dispatchers.IO).launch {
            if (!ScaleSession.getInstance().isConnected) {
                connect()
            }
            if (!loadMonitors()) {
                showMessageAndFinish("Cannot find monitors.")
            }
        }
    }

    /**
     * A login or password field that is missing or not a string makes asString throw; the generic
     * handler below reports that and keeps the activity open. Invalid credentials instead close
     * the activity.
     */
    private suspend fun connectToServer(keychainItem: JsonObject) {
        keychain = keychainItem
        try {
            ScaleSession.getInstance().login = keychain["login"].asString
            ScaleSession.getInstance().password = keychain["password"].asString
            ScaleSession.getInstance().hostname = serverInfo.getStringProperty("hostname")
            ScaleSession.getInstance().scaleActivity = this
            val agent = serverInfo.getStringProperty("Agent")
            // Reach the server through a tunnel when it sits behind another agent
            if (agent != null && agent != MainActivity.getDeviceName()) {
                // Through a tunnel, the session's port becomes the tunnel's local port and the
                // hostname becomes localhost, so the error message below reports these replaced
                // values.
                ScaleSession.getInstance().port = TunnelManager.createTunnel(agent, ScaleSession.getInstance().hostname, ScaleSession.getInstance().port, "tcp")
                ScaleSession.getInstance().hostname = "localhost"
            }
            // hideStatus and updateVersion run only after connectThrifty returns without throwing.
            ScaleSession.getInstance().connectThrifty()
            hideStatus()
            updateVersion()
        } catch (e: EInvalidCredentials) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessageAndFinish("Error connecting to server (${ScaleSession.getInstance().hostname}, ${ScaleSession.getInstance().port}): ${e.formattedMsg}")
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
        }
    }

    /**
     * Shows the loading status, then asks the keychain for an item with a password and the login
     * and password fields. A null selection does nothing, and cancelling closes the activity.
     */
    suspend fun connect() {
        showStatus(getString(R.string.loading), true)
        Keychain.showLogin(this, serverInfo, arrayOf("password"),
            arrayOf("login", "password"), object : Keychain.KeychainListener {
                override fun onSelected(selectedObject: JsonObject?, token: Boolean) {
                    if (selectedObject != null) {
                        // Logs in with the selected item; the keychain is stored before the version is read.
                        CoroutineScope(Dispatchers.IO).launch {
                            connectToServer(selectedObject)
                        }
                    }
                }

                override fun onCancel() {
                    finish()
                }
            })
    }

    /**
     * The dialog is dismissed first. After the delete, refresh reloads the session data so that
     * the observers redraw the list; hideStatus runs only on success.
     */
    suspend fun delete(dialog: DialogFragment, uuid: String) {
        dialog.dismiss()
        showStatus(getString(R.string.deleting))
        try {
            ScaleSession.getInstance().deleteVirDomain(uuid)
            ScaleSession.getInstance().refresh()
            hideStatus()
            showMessage("VM deleted")
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
        }
    }

    /**
     * Cancelling the status only hides it while connected; without a connection there is nothing
     * to show, so the activity closes.
     */
    override fun onCancelStatus() {
        if (ScaleSession.getInstance().isConnected) {
            hideStatus()
        } else {
            finish()
        }
    }

    fun onClickCreateVM(view: View) {
        val intent = Intent(this, ScaleCreateVMActivity::class.java)
        // Request code 99; the callback ignores the result and always refreshes the session so a
        // new VM appears.
        launchActivity(intent, 99) { _, _ ->
            CoroutineScope(Dispatchers.IO).launch { ScaleSession.getInstance().refresh() }
        }
    }

    /**
     * Checks the tapped radio button. The RAM button sets mode true and the disk button sets it
     * false on every node view, and each view is redrawn.
     */
    fun onClickNodeButton(view: View) {
        nodeButton.check(view.id)
        if (view.id == R.id.buttonRamMonitor) {
            for (gauge in nodeViews) {
                gauge.mode = true
                gauge.invalidate()
            }
        } else if (view.id == R.id.buttonDiskMonitor) {
            for (gauge in nodeViews) {
                gauge.mode = false
                gauge.invalidate()
            }
        }
    }

    fun onClickOpenControlCenter(view: View) {
        val intent = Intent(this, ScaleControlCenterActivity::class.java)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The EDIT item is added only when the server has a "monitorId" property and a menu
        // exists.
        if (serverInfo.hasProperty("monitorId") && menu != null) {
            val editMI = menu.add(Menu.NONE, R.id.action_edit, Menu.NONE, "EDIT")
            editMI?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_edit) {
            val intent = Intent(this, AddScaleActivity::class.java)
                .putExtra("serverInfo", serverInfo)
            launchActivity(intent) { resultCode, data ->
                if (resultCode == RESULT_OK && data != null && data.hasExtra(getString(R.string.server_info))) {
                    serverInfo = data.getSerializableExtra(getString(R.string.server_info)) as Service
                    ScaleSession.destroy()
                    observeLiveData()
                    CoroutineScope(Dispatchers.IO).launch {
                        // the new session logs in to the saved cluster, as onCreate's does
                        connect()
                        loadMonitors()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun openSnapshots(vm: VirDomain) {
        val intent = Intent(this, ScaleSnapshotsActivity::class.java)
        intent.putExtra("vm", vm)
        startActivity(intent)
    }

    private class VirDomainNameComparator : Comparator<VirDomain> {
        override fun compare(object1: VirDomain, object2: VirDomain): Int {
            return compareValues(object1.name, object2.name)
        }
    }

    private object VmsFilter : (TagListVms) -> Boolean {
        override fun invoke(tagListVms: TagListVms): Boolean {
            return true
        }
    }

    /**
     * One tag group: the tag text and the VMs carrying it, sorted by name when built in setVms.
     */
    data class TagListVms(val vmLists: List<VirDomain>, val tag: String)

    /**
     * Has two modes. While not searching, rows are the tag groups flattened, each a header row
     * (type 2) followed by its VMs (type 1). While searching, rows are the flat filteredVms list,
     * all type 1. visibileView holds one collapse flag per flattened row.
     */
    inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        private var vms: List<VirDomain> = emptyList()
        private var tagListVms: MutableList<TagListVms> = ArrayList()
        private var filteredVms: List<VirDomain> = ArrayList()
        private lateinit var visibileView: BooleanArray
        private var searching = false
        private var runningCount = 0
        private var prevSearchString = ""

        /**
         * The running count uses uiState, while the gauges use state.
         */
        fun setVms(value: List<VirDomain>) {
            this.vms = value
            runningCount = 0
            for (m in value) {
                if (m.uiState == VirDomainUIState.RUNNING) {
                    runningCount++
                }
            }
            val tagListVMsMap = mutableMapOf<String, MutableList<VirDomain>>()
            fun addTagVm(vm: VirDomain, tag: String) {
                if (tagListVMsMap.containsKey(tag)) {
                    tagListVMsMap[tag]!!.add(vm)
                } else {
                    tagListVMsMap[tag] = arrayListOf<VirDomain>(vm)
                }
            }

            // Tags are split on commas with no trimming, and a VM with several tags appears in
            // each group. For example, a with "web,db" and b with "web" gives db:[a] and
            // web:[a,b], which is 2 headers plus 3 VM rows, so 5 rows.
            for (vm in vms) {
                if (vm.tags.isNullOrEmpty()) {
                    addTagVm(vm, "")
                } else {
                    val vmTags = vm.tags!!.split(",")
                    for (vmTag in vmTags) {
                        addTagVm(vm, vmTag)
                    }
                }
            }
            // Clears the previous groups before rebuilding. Keys are sorted by string only when
            // there is more than one.
            tagListVms.removeAll { true }
            for (tag in (
                if (tagListVMsMap.keys.size <= 1) {
                    tagListVMsMap.keys.toList()
                } else {
                    tagListVMsMap.keys.sorted()
                }
            )) {
                tagListVms.add(
                    TagListVms(
                        tagListVMsMap[tag]?.sortedBy { it.name }!!,
                        tag
                    )
                )
            }
            // one row per tag header plus one per VM entry in each tag group
            val size = tagListVms.sumOf { it.vmLists.size } + tagListVms.size
            // Every new list resets all rows to visible, so collapsed groups reopen; an active
            // query is then reapplied to the new list.
            visibileView = BooleanArray(size) { true }
            if (searching) {
                filterVms(prevSearchString)
            }
        }

        /**
         * Maps a flattened row to a TagListVms header or a VirDomain. With db(1 VM) and web(2
         * VMs), rows 0 to 4 are db header, a, web header, a, b. Position 3 lies past offset 2, so
         * listPos 1 gives web's first VM.
         */
        private fun getVm(position: Int): Any? {
            if (searching) {
                return if (position < filteredVms.size) filteredVms[position] else null
            } else {
                var offset = 0
                for (item in tagListVms) {
                    val listPos = position - offset
                    if (listPos == 0) {
                        return item
                    }
                    if (listPos <= item.vmLists.size) {
                        return item.vmLists[listPos - 1]
                    }
                    offset += item.vmLists.size + 1
                }
                return null // Position out of range
            }
        }

        /**
         * A blank or null query ends searching but keeps the last matches and query. Otherwise VM
         * names are matched ignoring case, and the query is remembered so setVms can re-filter.
         */
        fun filterVms(query: String?) {
            if (query.isNullOrBlank()) {
                searching = false
            } else {
                searching = true
                val matches = ArrayList<VirDomain>()
                for (vm in vms) {
                    if (ITmanUtils.containsStringIgnoreCase(vm.name, query)) {
                        matches.add(vm)
                    }
                }
                filteredVms = matches
                prevSearchString = query
            }
            notifyDataSetChanged()
        }

        /**
         * The count must match getVm's layout: one header plus the VMs of each group, or the
         * number of matches while searching.
         */
        override fun getItemCount(): Int {
            if (searching) {
                return filteredVms.size
            } else {
                var count = 0
                for (item in tagListVms) {
                    count += item.vmLists.size + 1
                }
                return count
            }
        }

        /**
         * Follows the same offset walk as getVm; positions past the end and all search rows report
         * the VM type.
         */
        override fun getItemViewType(position: Int): Int {
            if (searching) {
                return 1
            }
            var offset = 0
            for (item in tagListVms) {
                val listPos = position - offset
                if (listPos == 0) {
                    return 2
                }
                if (listPos <= item.vmLists.size) {
                    return 1
                }
                offset += item.vmLists.size + 1
            }
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val viewHolder: RecyclerViewHolder
            if (viewType == 1) {
                val view =
                    layoutInflater.inflate(R.layout.row_scale_vm, parent, false)
                viewHolder = RecyclerViewHolder(view)
            } else {
                val view = layoutInflater
                    .inflate(R.layout.row_vm_tag, parent, false)
                viewHolder = RecyclerViewHolder(view)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val m = getVm(position) ?: return
            // Collapsed rows are still bound, because RecyclerView cannot skip positions, so they
            // are hidden and given 0x0 layout params. The flags are ignored while searching.
            if (searching || ((visibileView.size > position) && (visibileView[position]))) {
                holder.itemView.visibility = View.VISIBLE
                holder.itemView.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            } else {
                holder.itemView.visibility = View.GONE
                holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
                return
            }
            val activity = this@ScaleActivity
            val adapter = this
            if (holder.itemViewType == 2 && m is TagListVms) {
                val listSize = m.vmLists.size
                val text = holder.itemView.findViewById<TextView>(R.id.text)
                // The header shows the group size, followed by " - tag" when the tag is not empty.
                text.text =
                    if (m.tag == "") listSize.toString() else listSize.toString() + " - " + m.tag
                holder.itemView.setOnClickListener {
                    val imageView = holder.itemView.findViewById<ImageView>(R.id.image)
                    val res = activity.resources;
                    // The icon is chosen from the state before toggling: if the first child is
                    // visible, the group is collapsing and gets home_add, otherwise home_minus.
                    imageView.setImageDrawable(
                        res.getDrawable(
                            if (position + 1 < adapter.visibileView.size && adapter.visibileView[position + 1]) R.drawable.home_add
                            else R.drawable.home_minus, null
                        )
                    )
                    // Flips the flags of the listSize rows under this header and redraws only that
                    // range. The position captured at bind time is used.
                    if (position + 1 <= position + listSize) {
                        for (i in position + 1..position + listSize) {
                            if (i < adapter.visibileView.size) {
                                adapter.visibileView[i] = !adapter.visibileView[i]
                            }
                        }
                    }
                    adapter.notifyItemRangeChanged(
                        position + 1,
                        listSize
                    )

                }

            } else if (holder.itemViewType == 1 && m is VirDomain) {
                val textVM = holder.itemView.findViewById<TextView>(R.id.textName)
                textVM.text = m.name
                val textDescription = holder.itemView.findViewById<TextView>(R.id.textDescription)
                textDescription.text = m.description
                // set color
                if (m.uiState != VirDomainUIState.RUNNING) {
                    holder.itemView.setBackgroundColor(
                        resources.getColor(
                            R.color.monitor_gray,
                            null
                        )
                    )
                    holder.itemView.findViewById<View>(R.id.view)
                        .setBackgroundColor(
                            resources.getColor(
                                if (itemCount > position + 1 && getItemViewType(position + 1) == 1) android.R.color.white else R.color.monitor_gray,
                                null
                            )
                        )
                    val btn = holder.itemView.findViewById<ImageView>(R.id.buttonPower)
                    btn.backgroundTintList =
                        ResourcesCompat.getColorStateList(btn.resources, R.color.monitor_gray, null)
                    btn.imageTintList =
                        ResourcesCompat.getColorStateList(
                            btn.resources,
                            R.color.scale_vm_dark_blue,
                            null
                        )
                } else {
                    holder.itemView.setBackgroundColor(
                        resources.getColor(
                            android.R.color.white,
                            null
                        )
                    )
                    holder.itemView.findViewById<View>(R.id.view)
                        .setBackgroundColor(
                            resources.getColor(
                                if (itemCount > position + 1 && getItemViewType(position + 1) == 1) R.color.monitor_gray else android.R.color.white,
                                null
                            )
                        )
                    val btn = holder.itemView.findViewById<ImageView>(R.id.buttonPower)
                    btn.backgroundTintList =
                        ResourcesCompat.getColorStateList(
                            btn.resources,
                            R.color.scale_vm_dark_blue,
                            null
                        )
                    btn.imageTintList =
                        ResourcesCompat.getColorStateList(btn.resources, android.R.color.white, null)
                }
                holder.itemView.setOnClickListener {
                    // Set at once (this runs on the main thread): ScaleVmDialog reads the value when it is constructed.
                    ScaleSession.getInstance().currentVmForDialog.value = m
                    val vDialog: DialogFragment
                    val manager: FragmentManager
                    val tag: String
                    // VMs with a source uuid open ScaleReplicatedVMDialog under the tag "scale".
                    // Other VMs open a new ScaleVmDialog stored in vmDialog, so the stats observer
                    // can update it.
                    if (!m.sourceVirDomainUUID.isNullOrEmpty()) {
                        vDialog = ScaleReplicatedVMDialog()
                        manager = activity.supportFragmentManager
                        tag = "scale"
                    } else {
                        activity.vmDialog = ScaleVmDialog()
                        vDialog = activity.vmDialog!!
                        manager = activity.supportFragmentManager
                        tag = "scale vm"
                    }
                    vDialog.show(manager, tag)
                }
                val btn = holder.itemView.findViewById<ImageButton>(R.id.buttonPower)
                // The power button opens a popup menu for this VM, anchored at the tapped button.
                btn.setOnClickListener { view ->
                    ScaleVMPowerMenu(m, activity, view).show()
                }
            }
        }

        fun setRunningCount(runningCount: Int) {
            this.runningCount = runningCount
        }

        fun getRunningCount(): Int {
            return this.runningCount
        }

        fun getVms(): List<VirDomain> {
            return this.vms
        }
    }

    /**
     * Reads the monitor's id, requests data from one hour before startTime, and draws it in the
     * RAM graph with the extra argument 100. Any failure, including a missing or non-string
     * monitorId, is only logged at debug level and the graph is left unchanged.
     */
    suspend fun loadRamMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphRam).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime, 100)
        } catch (e: Exception) {
            Log.d("Scale", "Ram monitor failed to load, " + e.message)
        }
    }

    /**
     * Same as the RAM loader, but draws into the disk graph, also passing 100.
     */
    suspend fun loadDiskMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphDisk).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime, 100)
        } catch (e: Exception) {
            Log.d("Scale", "Disk monitor failed to load, " + e.message)
        }
    }

    /**
     * Same request as the RAM loader, but updateUi on the IOPS graph is called without the extra
     * argument.
     */
    suspend fun loadIopsMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphIops).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime)
        } catch (e: Exception) {
            Log.d("Scale", "Iops monitor failed to load, " + e.message)
        }
    }

    /**
     * Same request again, drawn into the latency graph without the extra argument; failures are
     * only logged.
     */
    suspend fun loadLatMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphLat).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime)
        } catch (e: Exception) {
            Log.d("Scale", "Lat monitor failed to load, " + e.message)
        }
    }

}
