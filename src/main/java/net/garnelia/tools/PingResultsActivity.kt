/*
 * Pings the hostname given in the launching intent and shows progress in two ViewPager2 tabs, a
 * summary and a log, which both read this activity's ping and responses. onCreate builds either a
 * PingAgent or a PingDirect from the extras, registers a listener and starts it. Listener results
 * are moved onto the UI thread, added to responses and pushed to both fragments. Each success also
 * moves the hostname to the end of the "Ping Log" preferences set and sets the result to OK. The
 * pause item stops and restarts the same Ping object, using two flags and menu rebuilds to
 * alternate between pausing and resuming.
 */
package net.garnelia.tools

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import java.util.ArrayList
import java.util.LinkedHashSet

class PingResultsActivity : BaseActivity() {
    /**
     * Set to -1 when the intent has no Count extra.
     */
    private var maxCount = 0
    /**
     * Records the pause state the user last asked for.
     */
    private var pauseStarted = false
    /**
     * Set equal to pauseStarted only when the menu is rebuilt. Clicks are ignored while the two
     * flags differ.
     */
    private var pauseFinished = false
    @JvmField var ping:Ping? = null
    /**
     * Holds every success and failure in arrival order. Its size is compared with maxCount to tell
     * when the run is complete.
     */
    @JvmField var responses = ArrayList<PingResponse>()
    var hostname:String? = null
    lateinit var statsFragment:PingResultsStatsFragment
    lateinit var logsFragment:PingResultsLogsFragment
    private lateinit var viewPager:ViewPager2
    override fun finish() {
        // Stops the ping before the activity closes, so no callbacks arrive after it finishes.
        ping!!.stop()
        super.finish()
    }

    override fun onDestroy() {
        // When the activity is finishing, finish has already stopped the ping. This covers
        // destruction that does not go through finish.
        if (!isFinishing) {
            ping?.stop()
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewpager2)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both fragments are created once here and given this activity. The pager adapter then
        // hands out these same instances.
        statsFragment = PingResultsStatsFragment().apply {
            resultsActivity = this@PingResultsActivity
        }
        logsFragment = PingResultsLogsFragment().apply {
            resultsActivity = this@PingResultsActivity
        }
        viewPager = findViewById<ViewPager2>(R.id.pager).apply {
            adapter =
                object : FragmentStateAdapter(this@PingResultsActivity) {
                    // Page 0 is the summary and page 1 is the logs, matching the tab titles below.
                    override fun getItemCount() = 2
                    override fun createFragment(position: Int): Fragment {
                        println("Position: " + position)
                        return if (position==0) statsFragment else logsFragment
                    }
                }
        }



        TabLayoutMediator(findViewById(R.id.tabLayout), viewPager) { tab, position ->
            tab.text = if(position == 0) "Summary" else "Logs"
        }.attach()

        hostname = intent.getStringExtra("Hostname")
        maxCount = intent.getIntExtra("Count", -1)
        ping =
            if (intent.getStringExtra("Agent")!=null) {
                PingAgent(hostname, maxCount,
                    intent.getIntExtra("Timeout", 1),
                    intent.getIntExtra("Size", 52),
                    intent.getBooleanExtra("Frag", false), intent.getStringExtra("Agent"))
            } else {
                PingDirect(hostname, maxCount,
                    intent.getIntExtra("Timeout", 1),
                    intent.getIntExtra("Size", 52),
                    intent.getBooleanExtra("Frag", false))
            }
        // Records the action in the audit log with the ping's address before the ping starts.
        AuditLog.logAction("Ping", ping!!.address, "Tools")

        ping!!.setListener(object:PingListener {
            override fun started(address:String, ip:String) {
                // The IP and address are set on the callback thread; only the fragment refresh is
                // posted to the UI thread.
                ping!!.setIP(ip)
                ping!!.setAddress(address)
                runOnUiThread {
                    statsFragment.setIP()
                }
            }
            override fun error(error:String) {
                println("ERROR: " + error)
                // Any connection error closes the screen after showing a message.
                showMessageAndFinish("Error connecting to hostname")
            }
            override fun timeout() {
                println("Request timeout")
            }
            override fun failed(msg:String) {
                // responses is changed and the adapters are notified only on the UI thread.
                runOnUiThread {
                    val response = PingResponse()
                    response.failed = msg
                    response.isFailed = true
                    responses.add(response)
                    ping!!.updateFailed()
                    logsFragment.adapter?.notifyDataSetChanged()
                    statsFragment.updateFields()
                    if (ping!!.isPaused) {
                        // While paused, stores the number of pings still owed. For example, with
                        // maxCount 10 and 4 responses it stores 6.
                        ping!!.setPausedCount(maxCount - responses.size)
                    }
                    if (responses.size == maxCount) {
                        // Once the last expected reply is in, the menu is rebuilt and the pause
                        // item is hidden.
                        invalidateOptionsMenu()
                    }
                }
            }
            override fun success(response:PingResponse) {
                runOnUiThread {
                    responses.add(response)
                    ping!!.updateSuccess(response)
                    logsFragment.adapter?.notifyDataSetChanged()
                    statsFragment.updateFields()
                    if (ping!!.isPaused) {
                        ping!!.setPausedCount(maxCount - responses.size)
                    }
                    if (responses.size == maxCount) {
                        invalidateOptionsMenu()
                    }
                    // Rebuilds the log by copying the stored set, removing the hostname and adding
                    // it again, so it ends up last. For example, {a,b,c} becomes {b,c,a} when
                    // pinging a. It is written as a new set rather than by changing the set
                    // returned by getStringSet.
                    val log: MutableSet<String?> = LinkedHashSet()
                    // Set on every success so the launching screen's callback gets RESULT_OK once
                    // any reply has arrived.
                    setResult(RESULT_OK)
                    val logged = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).getStringSet("Ping Log", LinkedHashSet<String>())
                    val ed = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).edit()
                    if (logged!!.isNotEmpty()) {
                        log.addAll(logged)
                        log.remove(hostname)
                    }
                    log.add(hostname)
                    ed.putStringSet("Ping Log", log)
                    // commit writes to disk synchronously on the UI thread.
                    ed.commit()
                }
            }

            override fun ended() {
            }
        })
        ping!!.startPing()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ping_results, menu)
        // When the run is complete, the pause item is hidden and neither flag changes.
        if (responses.size == maxCount) {
            menu.findItem(R.id.action_pause).isVisible = false
        } else {
            if (pauseStarted) {
                // Shows the start icon while paused. Copying pauseStarted into pauseFinished here
                // re-enables clicks.
                menu.findItem(R.id.action_pause).setIcon(R.drawable.action_start)
                pauseFinished = true
            } else {
                pauseFinished = false
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_pause -> {
                // Trace from start: both flags are false, so a click stops the ping and sets
                // pauseStarted to true. The menu rebuild then sets pauseFinished to true, so the
                // next click restarts the ping and the rebuild resets both flags to false.
                if (pauseFinished == pauseStarted) {
                    // Does nothing until the ping reports that it has started.
                    if (ping!!.started) {
                        if (pauseFinished) {
                            pauseStarted = false
                            ping!!.startPing()
                        }
                        else
                        {
                            pauseStarted = true
                            ping!!.stop()
                            // Stores the remaining count, which is maxCount minus the responses so
                            // far, for resuming.
                            ping!!.setPausedCount(maxCount - responses.size)
                        }
                        invalidateOptionsMenu()
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
