/*
 * Shows a dialog listing saved scripts so the user can pick one to send or open a screen to create
 * a new one. onCreateDialog starts loadScripts, which reads the "scripts" setting with
 * ServerSettings.get on an IO coroutine and parses it as a JSON array. Back on the main thread it
 * replaces the contents of the shared scripts list, clears the loading flag and refreshes
 * ScriptAdapter. The adapter always shows at least one row: a loading row while the list is empty
 * and loading is true, otherwise one row per script or an empty-state message. Tapping a row
 * passes the script and its position to sendScript and dismisses the dialog, while the positive
 * button opens NewScriptActivity and reloads the scripts when a result comes back.
 */
package net.garnelia.remotedesktop

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.terminal.NewScriptActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.ServerSettings

class ScriptDialog(
    val scripts: MutableList<JsonObject>,
    val sendScript: (JsonObject, Int) -> Unit
) : DialogFragment() {

    /**
     * True until the first load finishes; when scripts is empty, it decides between the loading
     * row and the "No scripts found." text.
     */
    private var loading: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The load runs asynchronously, and its main-thread callback only runs after this method
        // has returned, so scriptAdapter is assigned by then.
        loadScripts()
        val dialog = this
        scriptAdapter = ScriptAdapter(dialog)
        val activity = activity
        return if (activity != null) {
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.activity_recyclerview, null, false)
            val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = scriptAdapter
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
            recyclerView.addItemDecoration(dividerItemDecoration)
            AlertDialog.Builder(context)
                .setView(view)
                .setTitle("Scripts")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("New Script") { dialogInterface, i ->
                    onNewScriptClicked(dialog, dialogInterface, i)
                }
                .create()
        } else {
            throw IllegalArgumentException("This isn't supposed to be null.")
        }
    }

    lateinit var scriptAdapter: ScriptAdapter

    private fun loadScripts() {
        val dialog = this
        CoroutineScope(Dispatchers.IO).launch {
            val scriptsString = ServerSettings.get("scripts")
            // A missing or empty setting yields an empty list; otherwise the stored string must
            // parse as a JSON array of objects.
            val loaded = if (!scriptsString.isNullOrEmpty()) {
                ITmanUtils.toObjectArray(JsonParser.parseString(scriptsString).asJsonArray).asList()
            } else {
                emptyList<JsonObject>()
            }
            withContext(Dispatchers.Main) {
                // Clearing before addAll replaces the list rather than appending, so reloading
                // after a new script does not duplicate entries.
                scripts.clear()
                scripts.addAll(loaded)
                loading = false
                dialog.scriptAdapter.notifyDataSetChanged()
            }
        }
    }

    inner class ScriptAdapter(val dialog: DialogFragment) : RecyclerView.Adapter<RecyclerViewHolder>() {

        override fun getItemCount(): Int {
            val size = scripts.size
            // With zero scripts the count is 1, so a placeholder row can show; with three scripts
            // it is 3.
            return if (size < 1) 1 else size
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1, the loading row, is used only while nothing is loaded yet; once loading is
            // false, an empty list uses type 0 so the one-line row can show the empty message.
            return if (scripts.isEmpty() && loading) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            return if (viewType == 0) {
                val inflater = layoutInflater
                val view = inflater.inflate(R.layout.row_one_line, parent, false)
                RecyclerViewHolder(view)
            } else {
                val inflater = layoutInflater
                val view = inflater.inflate(R.layout.row_loading, parent, false)
                RecyclerViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val itemsIsEmpty = scripts.isEmpty()
            if (!itemsIsEmpty) {
                val item = scripts[position]
                val textView: TextView
                // Uses the title when it is present and non-blank; otherwise it shows the "script"
                // field cut at the '\n' character by ITmanUtils.substringBefore.
                val str = if (ITmanUtils.notJsonNull(item, "title") && !item.get("title").asString.isNullOrBlank()) {
                    textView = holder.itemView.findViewById<View>(R.id.textView) as TextView
                    item.get("title").asString
                } else {
                    textView = holder.itemView.findViewById<View>(R.id.textView) as TextView
                    ITmanUtils.substringBefore(item.get("script").asString, '\n')
                }
                textView.text = str
                // The listener captures the item and position from this bind, hands them to
                // sendScript, then closes the dialog.
                holder.itemView.setOnClickListener {
                    sendScript(item, position)
                    dialog.dismiss()
                }
            } else {
                // While still loading, the loading row needs no text.
                if (!loading) {
                    (holder.itemView.findViewById<View>(R.id.textView) as TextView).text = "No scripts found."
                }
            }
        }
    }

    companion object {
        private fun onNewScriptResult(dialog: ScriptDialog, resultCode: Int, data: Intent?) {
            // Any result from NewScriptActivity triggers a full reload; loading is already false
            // by then, so an empty list shows the empty message rather than the loading row.
            dialog.loadScripts()
        }

        private fun onNewScriptClicked(dialog: ScriptDialog, dialogInterface: DialogInterface, i: Int) {
            val intent = Intent(dialog.context, NewScriptActivity::class.java)
            // Requires the host activity to be a BaseActivity, whose launchActivity passes the
            // result code and data to the lambda.
            val activityCasted = (dialog.activity as BaseActivity)
            val lambda = { resultCode: Int, data: Intent? ->
                run {
                    onNewScriptResult(dialog, resultCode, data)
                }
            }
            activityCasted.launchActivity(intent, lambda)
        }
    }
}
