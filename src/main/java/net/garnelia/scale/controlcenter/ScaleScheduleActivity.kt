/*
 * Shows one snapshot schedule passed in by the schedules list: its name in a text field and each
 * recurrence rule as a four-line row in a RecyclerView. onCreate reads the schedule from the
 * intent extra, then builds the adapter. The adapter formats each rule's start time with the
 * activity's shared date formats and its retention with formatDur.
 */
package net.garnelia.scale.controlcenter

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.thrift.VirDomainSnapshotRecurrenceRule
import net.garnelia.scale.thrift.VirDomainSnapshotSchedule
import net.garnelia.utils.RecyclerViewHolder

class ScaleScheduleActivity : BaseActivity() {
    private lateinit var schedule : VirDomainSnapshotSchedule
    private lateinit var recyclerView : RecyclerView
    private lateinit var adapter : Adapter
    /**
     * Parses rule start times as 24-hour date-time text; outputDateFormat then prints 12-hour time
     * with AM/PM, so 14:30:00 becomes 02:30 PM.
     */
    private val inputDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val outputDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd hh:mm a")

    /**
     * Picks only the largest whole unit and truncates the rest: 90000 seconds is at least 86400
     * but below 604800, so it prints 1 Day(s); anything under 60 prints 0 Minute(s).
     */
    private fun formatDur(seconds: Long) : String {
        val f = StringBuilder()
        when {
            seconds >= 60*60*24*7 -> {
                f.append(seconds / (60*60*24*7))
                f.append(" Week(s)")
            }
            seconds >= 60*60*24 -> {
                f.append(seconds / (60*60*24))
                f.append(" Day(s)")
            }
            seconds >= 60*60 -> {
                f.append(seconds / (60*60))
                f.append(" Hour(s)")
            }
            else -> {
                f.append(seconds / 60)
                f.append(" Minute(s)")
            }
        }
        return f.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scale_schedule)
        // The key must match the one ScaleSchedulesActivity uses; a missing extra makes this cast
        // fail, and the activity crashes in onCreate.
        schedule = intent.getSerializableExtra("schedule") as VirDomainSnapshotSchedule
        // A schedule with no rules gives an empty list rather than null.
        adapter = Adapter(schedule.rrules ?: listOf())
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ScaleScheduleActivity)
            adapter = this@ScaleScheduleActivity.adapter
            addItemDecoration(DividerItemDecoration(this@ScaleScheduleActivity, DividerItemDecoration.VERTICAL))
            recyclerView = this
        }
        findViewById<TextView>(R.id.editName).text = schedule.name
    }

    inner class Adapter(var list: List<VirDomainSnapshotRecurrenceRule>) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_four_texts, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val rule = list[position]
            holder.itemView.findViewById<TextView>(R.id.text1).text = "Rule Name"
            holder.itemView.findViewById<TextView>(R.id.textLine1).text = rule.name
            holder.itemView.findViewById<TextView>(R.id.text2).text = "Start"
            holder.itemView.findViewById<TextView>(R.id.textLine2).text = try {
                // A null dtstart or unparsable text throws inside the try, so only this row shows
                // the fallback label instead of the whole list failing.
                outputDateFormat.format(java.util.Date(inputDateFormat.parse(rule.dtstart!!)!!.time))
            } catch(e : Exception) {
                Log.w("Scale", "Error paring date: $e")
                "Unkown start date"
            }
            holder.itemView.findViewById<TextView>(R.id.text3).text = "Frequency"
            holder.itemView.findViewById<TextView>(R.id.textLine3).text = rule.rrule
            holder.itemView.findViewById<TextView>(R.id.text4).text = "Keep For"
            // A missing retention is treated as zero seconds and so shows 0 Minute(s).
            holder.itemView.findViewById<TextView>(R.id.textLine4).text = formatDur(rule.localRetentionDurationSeconds ?: 0)
        }
    }
}
