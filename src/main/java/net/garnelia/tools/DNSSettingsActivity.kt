/*
 * Lets the user enter a hostname, an optional server and a record type, then opens
 * DNSResultsActivity with them as extras. It also lists earlier queries, which are kept as the
 * "DNS Log" string set in the "GarneLiaPrefs" preferences. That list is read in onCreate and read
 * again whenever a results screen launched from here returns, or after clearLog empties it.
 * Tapping a row runs that hostname again with an empty server and the currently checked type. The
 * adapter list and the logged field are always refreshed from the same set, so one row position
 * indexes both.
 */
package net.garnelia.tools

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import java.util.ArrayList
import java.util.LinkedHashSet

class DNSSettingsActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Starts empty and is filled in onCreate, before it is attached to the RecyclerView.
     */
    private val adapter = Adapter(ArrayList())
    /**
     * Lazy so that findViewById runs only on first use, after setContentView has set the layout.
     */
    private val editHostname by lazy { findViewById<EditText>(R.id.editHostname) }
    private val editServer by lazy { findViewById<EditText>(R.id.editServer) }
    private val dnsTypes by lazy { findViewById<RadioGroup>(R.id.DNStypes) }
    /**
     * The last log set that was read. Row clicks index it by position, so it is replaced every
     * time previousQueries is.
     */
    var logged: Set<String>? = null
    /**
     * The View parameter is not used. An empty set is stored and then read back, so the list and
     * logged both match what is stored. apply writes to disk later, but the in-memory preferences
     * already return the new value.
     */
    fun clearLog(view:View) {
        GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE)
            .edit().putStringSet("DNS Log", LinkedHashSet<String>()).apply()
        val logged = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).getStringSet("DNS Log", LinkedHashSet<String>())
        adapter.previousQueries = logged?.toMutableList() ?: ArrayList<String>()
        adapter.notifyDataSetChanged()
        this.logged = logged
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dns_settings)
        // "Any" is selected by default, so the Type extra holds that button's id until the user
        // picks another.
        dnsTypes.check(R.id.checkAny)
        val logged = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).getStringSet("DNS Log", LinkedHashSet<String>())
        // getStringSet can return null, in which case the list stays empty.
        logged?.let { adapter.previousQueries.addAll(it) }
        this.logged = logged
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@DNSSettingsActivity)
            adapter = this@DNSSettingsActivity.adapter
            addItemDecoration(DividerItemDecoration(this@DNSSettingsActivity, DividerItemDecoration.VERTICAL))
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ping_settings, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Uses the ping_settings menu, whose start item begins the lookup.
            R.id.action_startPing -> {
                // Nothing is launched unless ensureSubscribed returns true; either way the item
                // counts as handled.
                if(ITmanUtils.ensureSubscribed()) {
                    val hostname = editHostname.text.toString()
                    if (hostname.isEmpty()) {
                        editHostname.error = "You must enter a hostname"
                        editHostname.requestFocus()
                    } else if (hostname.length <= 253) {
                        val server = editServer.text.toString()

                        val i = Intent(this, DNSResultsActivity::class.java)
                        .putExtra("Hostname", hostname)
                        .putExtra("Server", server)
                        .putExtra("Type", dnsTypes.checkedRadioButtonId)
                        // The callback ignores the request and result codes and reloads the log
                        // every time the results screen returns.
                        launchActivity(i, 1) { _, _ ->
                            // Reload the query log once the results screen returns
                            val logged = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).getStringSet("DNS Log", LinkedHashSet<String>())
                            logged?.let {
                                // Copies the set into a new mutable list rather than keeping a
                                // reference to the stored set.
                                adapter.previousQueries = it.toTypedArray().toMutableList()
                                adapter.notifyDataSetChanged()
                            }
                            this.logged = logged
                        }
                        return true
                    } else {
                        editHostname.error = "Hostname is too long"
                        editHostname.requestFocus()
                    }
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * An inner class so it can reach layoutInflater, dnsTypes, launchActivity and the logged field
     * of the activity.
     */
    inner class Adapter(var previousQueries: MutableList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return previousQueries.size
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.row_one_line, parent, false)
            // Reuses ItemListActivity.ViewHolder for the one-line row layout.
            return ItemListActivity.ViewHolder(view)
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.apply {
                findViewById<TextView>(R.id.textView).text = previousQueries[position]
                // Set again on every bind, so the listener always captures the row's current
                // position.
                setOnClickListener {
                    val i = Intent(this@DNSSettingsActivity, DNSResultsActivity::class.java)
                        .putExtra("Hostname", logged!!.toTypedArray()[position])
                        .putExtra("Server", "")
                        .putExtra("Type", dnsTypes.checkedRadioButtonId)
                    launchActivity(i, 1) { _, _ ->
                        // Reload the query log once the results screen returns
                        val logged = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).getStringSet("DNS Log", LinkedHashSet<String>())
                        logged?.let {
                            adapter.previousQueries = it.toTypedArray().toMutableList()
                            adapter.notifyDataSetChanged()
                        }
                        this@DNSSettingsActivity.logged = logged
                    }
                }
            }
        }
    }
}
