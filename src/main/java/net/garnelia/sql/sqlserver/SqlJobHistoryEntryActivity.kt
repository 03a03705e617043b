/*
 * Shows one job history record, passed in as JSON inside an IntentDataModel, by filling labelled
 * text fields from it. If the record's StepID is 0, it runs a PowerShell job-history query through
 * the WindowsAPI on an IO coroutine for the same job and time window, then lists the returned step
 * rows sorted by StepID. Otherwise the step section is hidden. Tapping a listed step starts this
 * same activity again with that step's JSON as the entry, so the step's details are shown and its
 * step list is hidden.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlJobHistoryEntryActivity : BaseActivity() {
    private lateinit var entry: JsonObject
    lateinit var recyclerView: RecyclerView
    private lateinit var intentData: IntentDataModel
    lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_history_entry)
        // The extra must hold "windowsAPI", "entry" as a JSON string and "name", because the casts
        // here and in loadSteps throw on a missing key or another type.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI
        entry = JsonParser.parseString(intentData["entry"] as String).asJsonObject
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this,
            DividerItemDecoration.VERTICAL))
        updateUI()
        invalidateOptionsMenu()
    }

    private fun updateUI(){
        findViewById<TextView>(R.id.textDate).text = getFormattedDate(entry["RunDate"]?.asString)
        findViewById<TextView>(R.id.textLog).text = "Job History (${entry["JobName"]?.asString})"
        findViewById<TextView>(R.id.textStepID).text = entry["StepID"]?.asString
        findViewById<TextView>(R.id.textServer).text = entry["Server"]?.asString ?: ""
        findViewById<TextView>(R.id.textJobName).text = entry["JobName"]?.asString
        findViewById<TextView>(R.id.textStepName).text = entry["StepName"]?.asString
        findViewById<TextView>(R.id.textDuration).text = entry["RunDuration"]?.asString
        findViewById<TextView>(R.id.textSqlSeverity).text = entry["SqlSeverity"]?.asString
        findViewById<TextView>(R.id.textSqlMessageID).text = entry["SqlMessageID"]?.asString
        findViewById<TextView>(R.id.textOperatorEmailed).text = entry["OperatorEmailed"]?.asString
        findViewById<TextView>(R.id.textOperatorNetSent).text = entry["OperatorNetsent"]?.asString
        findViewById<TextView>(R.id.textOperatorPaged).text = entry["OperatorPaged"]?.asString
        findViewById<TextView>(R.id.textRetriesAttempted).text = entry["RetriesAttempted"]?.asString
        findViewById<TextView>(R.id.textMessage).text = entry["Message"]?.asString
        // Only a StepID of 0 loads steps. Unlike the fields above, this read is not null-safe, so
        // a record without StepID throws here.
        if (entry["StepID"].asInt == 0){
            loadSteps()
        } else {
            hideRecyclerView()
        }
    }

    private fun loadSteps(){
        val textViewLoading = findViewById<TextView>(R.id.textLoadingSteps)
        textViewLoading.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        val startDate = getParsedDate(entry["RunDate"]?.asString)
        // The end of the window is RunDate plus RunDuration, both taken as seconds. For example,
        // RunDate 1000 and RunDuration 60 give 1060. Without RunDate the string "null" is passed,
        // and getParsedDate returns the exception text instead of a date.
        val endDate = getParsedDate(entry["RunDate"]?.asLong?.let { startEntry -> startEntry + entry["RunDuration"].asLong }.toString())
        // Only the server name goes through escapePSArg. JobID and both dates are put into the
        // command as they are.
        var command = "get-sqlagentjobhistory -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -JobId ${entry["JobID"].asString} -StartRunDate $startDate -EndRunDate $endDate"
        Log.d("SQLDebug", command)
        // The query runs on the IO dispatcher, and every view change switches back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonObjects = windowsAPI.sendPowershellCommand(command).map { it.asJsonObject }.toList()
                // Rows with StepID 0 are dropped so that only step rows remain, in ascending
                // StepID order. A row without StepID throws, and the catch below handles it.
                val steps = jsonObjects.filter { it["StepID"].asInt != 0 }.sortedWith(::compareByStepId)
                withContext(Dispatchers.Main){
                    Log.d("SQLDebug", steps.toString())
                    textViewLoading.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    val adapter = StepsAdapter(steps.toMutableList())
                    recyclerView.adapter = adapter
                }
            } catch (exception: Exception){
                withContext(Dispatchers.Main){
                    hideStatus()
                    hideRecyclerView()
                    showMessage("Error loading steps: $exception")
                }
            }
        }
    }

    private fun compareByStepId(a: JsonObject, b: JsonObject): Int{
        val id1: Int =  a["StepID"].asInt
        val id2: Int = b["StepID"].asInt
        return id1.compareTo(id2)
    }

    /**
     * RunDate is read as Unix seconds and multiplied by 1000 for Date's milliseconds. It is shown
     * in 12-hour form with AM/PM, using the device's default time zone. Null input gives an empty
     * string, and a non-numeric value gives the exception's text.
     */
    private fun getFormattedDate(entry: String?): String {
        return entry?.let {
            try {
                val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
                sdf.format(Date(entry.toLong()*1000))
            } catch (e: Exception) {
                e.toString()
            }
        } ?: ""
    }

    /**
     * Takes the same seconds input as getFormattedDate but writes a 24-hour, zone-less
     * yyyy-MM-ddTHH:mm:ss form for the query's date arguments. The time is in the device's default
     * zone.
     */
    private fun getParsedDate(entry: String?): String {
        return entry?.let {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                sdf.format(Date(entry.toLong()*1000))
            } catch (e: Exception) {
                e.toString()
            }
        } ?: ""
    }

    inner class StepsAdapter(var steps: List<JsonObject>) : RecyclerView.Adapter<StepsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_two_lines, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return steps.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val step = steps[position]
            // StepID, RunDate, JobName and Message are read without null checks, so a row lacking
            // one of them throws during binding.
            holder.mainText.text = "${step["StepID"].asString} - ${getFormattedDate(step["RunDate"].asString)} - ${step["JobName"].asString}"
            holder.secondaryText.text = step["Message"].asString
            // Only RunStatus 0 and 1 set an icon; other values clear it.
            when (step["RunStatus"].asInt){
                0 -> holder.image.setImageResource(R.drawable.sql_error)
                1 -> holder.image.setImageResource(R.drawable.signup_check)
                else -> holder.image.setImageDrawable(null)
            }
            holder.itemView.setOnClickListener { openEntry(step) }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mainText: TextView = itemView.findViewById(R.id.textView)
            val secondaryText: TextView = itemView.findViewById(R.id.textView2)
            val image: ImageView = itemView.findViewById(R.id.imageView)
        }
    }

    /**
     * Hides the loading text, the Steps label and the list together, so no empty step section
     * stays on screen.
     */
    fun hideRecyclerView(){
        findViewById<TextView>(R.id.textLoadingSteps).visibility = View.GONE
        findViewById<TextView>(R.id.labelSteps).visibility = View.GONE
        recyclerView.visibility = View.GONE
    }

    private fun openEntry(entry: JsonObject){
        // Overwrites "entry" in this activity's own intentData and keeps name and windowsAPI, so
        // the new screen can query the same server.
        intentData["entry"] = entry.toString()
        val intent = Intent(this@SqlJobHistoryEntryActivity, SqlJobHistoryEntryActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
