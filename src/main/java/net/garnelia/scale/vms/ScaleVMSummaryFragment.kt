/*
 * Shows the VM selected in the shared ScaleSession as a description and five gauges. onCreateView
 * binds the views and registers two LiveData observers, one for the selected VM and one for the
 * session's statistics list; both look up this VM's stats by uuid and call updateUI. updateUI
 * colours the gauges by run state, fills CPU and disk figures and scales network and IOPS against
 * peak values. Those peaks are kept in fields across calls. Nothing is drawn until a VM has been
 * set.
 */
package net.garnelia.scale.vms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.garnelia.R
import net.garnelia.scale.ScaleGaugeView
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainBlockDeviceType
import net.garnelia.scale.thrift.VirDomainState
import net.garnelia.scale.thrift.VirDomainStats
import net.garnelia.utils.ITmanUtils

class ScaleVMSummaryFragment : Fragment() {

    private lateinit var textDescription: TextView
    private lateinit var gaugeCpu: ScaleGaugeView
    private lateinit var gaugeIOPS: ScaleGaugeView
    private lateinit var gaugeRx: ScaleGaugeView
    private lateinit var gaugeTx: ScaleGaugeView
    private lateinit var gaugeDisk: ScaleGaugeView
    /**
     * Running maxima of the bit rates and summed IOPS; they are never lowered, and each is the
     * 100% mark for its gauge.
     */
    private var peakRX : Double = 0.0
    private var peakTX : Double = 0.0
    private var peakIOPS : Double = 0.0
    var inflated : Boolean = false
    /**
     * Set by the observer below; stays unset while the session has no selected VM.
     */
    private lateinit var vm: VirDomain
    /**
     * Looked up again by the observers below whenever the VM or the session statistics change.
     */
    var vmStat: VirDomainStats? = null

    /**
     * Returns null when the session has no list or no entry has this VM's uuid; it reads vm, so
     * callers must make sure it is set first.
     */
    private fun findStat(): VirDomainStats? = ScaleSession.getInstance().virDomainStats.value
        ?.firstOrNull { it.uuid == vm.uuid } // Find the first matching stat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_scale_vm_summary, container, false)
        // LiveData delivers only once the view lifecycle is started, so this runs after the views
        // below are assigned.
        ScaleSession.getInstance().currentVmForDialog.observe(viewLifecycleOwner) {
            vm = it
            vmStat = findStat()
            updateUI()
        }
        ScaleSession.getInstance().virDomainStats.observe(viewLifecycleOwner) {
            // Statistics can arrive before any VM is selected, and reading an unset vm would
            // throw.
            if (::vm.isInitialized) {
                vmStat = findStat()
                updateUI()
            }
        }

        gaugeCpu = view.findViewById<ScaleGaugeView>(R.id.gaugeCpu)!!.apply {
            mProgressStrokeWidth = 16f
        }
        gaugeIOPS = view.findViewById<ScaleGaugeView>(R.id.gaugeIOPS)!!.apply {
            mProgressStrokeWidth = 16f
        }
        gaugeRx = view.findViewById<ScaleGaugeView>(R.id.gaugeRx)!!.apply {
            mProgressStrokeWidth = 16f
        }
        gaugeTx = view.findViewById<ScaleGaugeView>(R.id.gaugeTx)!!.apply {
            mProgressStrokeWidth = 14f
        }
        gaugeDisk = view.findViewById<ScaleGaugeView>(R.id.gaugeDisk)!!.apply {
            mProgressStrokeWidth = 16f
        }
        textDescription = view.findViewById(R.id.textDescription)
        inflated = true
        // Draws at once if a VM is already set; otherwise updateUI returns early.
        updateUI()
        return view
    }
    fun updateUI() {
        // Every step below reads vm, so nothing is touched until the first VM arrives.
        if (!::vm.isInitialized) return
        val backgroundColour : Int
        val progressColour : Int
        if (vm.state != VirDomainState.RUNNING) {
            backgroundColour = 0x594539.inv()
            progressColour = 0xED8F69.inv()
        } else {
            backgroundColour = 0x442747.inv()
            progressColour = 0xBD5CD3.inv()
        }
        gaugeCpu.mBackgroundColour = backgroundColour
        gaugeIOPS.mBackgroundColour = backgroundColour
        gaugeRx.mBackgroundColour = backgroundColour
        gaugeTx.mBackgroundColour = backgroundColour
        gaugeDisk.mBackgroundColour = backgroundColour
        gaugeCpu.mProgressColour = progressColour
        gaugeIOPS.mProgressColour = progressColour
        gaugeRx.mProgressColour = progressColour
        gaugeTx.mProgressColour = progressColour
        gaugeDisk.mProgressColour = progressColour

        textDescription.text = vm.description
        // Without stats the CPU gauge shows zero; the progress is the truncated percentage, so
        // 37.6 gives 37.
        var usage = vmStat?.cpuUsage ?: 0.0
        gaugeCpu.update("CPU", ITmanUtils.formatDigits(usage,2)+"%", vm.numVCPU.toString()+" cores", usage.toInt())

        // These zero values stay only when there are no stats; the block below overwrites them,
        // and gaugeRx alone carries the Net text.
        gaugeIOPS.update("IOPS", "0.0", "peak: 0.0", 0)

        gaugeRx.update("Net", "0 kb", "0.0 kb/s", 0)
        gaugeTx.update("", "", "", 0)

        var diskTotal : Long = 0
        var diskUsed : Long = 0
        // CD-ROM devices are left out, and a missing capacity or allocation counts as 0.
        vm.blockDevs?.forEach {
            if (it.type != VirDomainBlockDeviceType.IDE_CDROM) {
                diskTotal += it.capacity ?: 0
                diskUsed += it.allocation ?: 0
            }
        }
        // With no counted devices the percentage is 0.
        val diskPercent = if (diskTotal > 0) (100*diskUsed).toDouble()/diskTotal else 0.0
        // For example, 50 used of 200 total gives 25.0, shown with three digits and with a
        // progress of 25.
        gaugeDisk.update("Disk", ITmanUtils.formatDigits(diskPercent, 3)+"%",
            ScaleSession.formatDisk(diskUsed) + " / " + ScaleSession.formatDisk(diskTotal), diskPercent.toInt())
        vmStat?.let { stat ->
            val tx: Long = stat.txBitRate ?: 0
            val rx: Long = stat.rxBitRate ?: 0

            // Peaks are raised before scaling, so each ratio stays at most 100; rx of 100 against
            // a peak of 400 gives 25.
            if (tx > peakTX) {
                peakTX = tx.toDouble()
            }
            if (rx > peakRX) {
                peakRX = rx.toDouble()
            }
            // A zero peak means no traffic has been seen yet, so the progress is left as it was.
            if (peakTX != 0.0) {
                gaugeTx.mProgress = ((100 * tx) / peakTX).toInt()
            }
            if (peakRX != 0.0) {
                gaugeRx.mProgress = ((100 * rx) / peakRX).toInt()
            }
            gaugeRx.mTextInfo = ITmanUtils.formatBits(rx.toDouble(), 3)
            gaugeRx.mTextDetail = ITmanUtils.formatBits((tx + rx).toDouble(), 3) + "/s"
            gaugeRx.invalidate()
            gaugeTx.invalidate()

            var iops: Double = 0.0
            // Only the first rate entry of each device is read, in thousandths per second; 1500
            // reads and 500 writes sum to 2000, which is shown as 2.0.
            stat.vsdStats?.forEach {
                val reads: Long = it.rates?.firstOrNull()?.millireadsPerSecond ?: 0
                iops += reads
                val writes: Long = it.rates?.firstOrNull()?.milliwritesPerSecond?: 0
                iops += writes
            }
            if (iops > peakIOPS) {
                peakIOPS = iops;
            }
            gaugeIOPS.update(
                "IOPS",
                (iops / 1000).toString(),
                "peak: " + (peakIOPS / 1000),
                (100 * iops / (if (peakIOPS == 0.0) 1.0 else peakIOPS)).toInt()
            )

        }
    }

}
