/*
 * Shows the scripts kept as a JSON array under the "scripts" server setting, sorted by display
 * name, and lets the user add, edit, duplicate or delete them through NewScriptActivity. The
 * Adapter's JsonArray is the working list that every action edits in place before notifying the
 * RecyclerView. Most actions then call refresh, which reloads the array from ServerSettings and
 * re-sorts it. Results from NewScriptActivity come back through launchActivity callbacks and are
 * chosen by result code.
 */
package net.garnelia.terminal

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ServerSettings

class ScriptListActivity : BaseActivity() {
    lateinit var scriptAdapter: Adapter
    lateinit var recyclerView: RecyclerView
    lateinit var swipeLayout: SwipeRefreshLayout

    /**
     * When true, finish writes the adapter's array back to the "scripts" setting before the
     * activity closes.
     */
    private var dirty = false

    /**
     * The save runs on an IO coroutine. super.finish is reached only from the success message's
     * callback or through showMessageAndFinish on failure, so the activity stays open until the
     * write has completed or failed.
     */
    override fun finish() {
        if (dirty) {
            CoroutineScope(Dispatchers.IO).launch {
                showStatus(getString(R.string.saving))
                try {
                    ServerSettings.set("scripts", scriptAdapter.scripts.toString())
                    showMessage("Scripts saved.") {
                        super.finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessageAndFinish("Error saving scripts: $e")
                }
            }
        } else {
            super.finish()
        }
    }

    /**
     * The name comes from three checks in order: a non-null title, then the first line of the
     * trimmed script body, then "Unknown". An empty title also falls through to the body. For
     * example, a null title with the script "  echo hi\nls" gives "echo hi".
     */
    fun getDisplayName(script: JsonObject): String {
        var name = if (script.notJsonNull("title")) script["title"].asString else ""
        if (script.notJsonNull("script") && name == "") {
            name = script["script"].asString.trim().split("\n")[0].trim()
        }
        if (name == "") name = "Unknown"
        return name
    }

    /**
     * The refresh flag is passed straight to ServerSettings.get. A null setting is read as an
     * empty array. If parsing throws, the adapter keeps its old array and only the status is
     * hidden. The swipe spinner is cleared in both cases.
     */
    fun refresh(refresh: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = ServerSettings.get("scripts", refresh) ?: "[]"
                println("Scripts: $json")
                val scripts = JsonParser.parseString(json).asJsonArray
                // sortedBy returns a List, so its elements are copied into a new JsonArray for the
                // adapter. Sorting lowercases each name, so "b" and "A" come out as A, b.
                val sortedScripts = scripts.sortedBy {
                    getDisplayName(it.asJsonObject).lowercase()
                }
                val sortedScriptsArray = JsonArray()
                sortedScripts.forEach {
                    sortedScriptsArray.add(it)
                }
                // The whole array is replaced, which is why notifyDataSetChanged is used rather
                // than per-item notifications.
                scriptAdapter.scripts = sortedScriptsArray
                withContext(Dispatchers.Main) {
                    scriptAdapter.notifyDataSetChanged()
                    hideStatus()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { hideStatus() }
            }
            withContext(Dispatchers.Main) { swipeLayout.isRefreshing = false }
        }
    }

    /**
     * The edited script is first stored at its slot. The copy is then appended, persisted, and
     * moved to its sorted place by refresh. With no title and the script "ls -la\necho", the
     * copy's title becomes "Copy - ls -la". This line is not trimmed, unlike in getDisplayName.
     */
    fun copyScript(position: Int, script: JsonObject) {
        try {
            // put the updated one in place
            scriptAdapter.scripts[position] = script
            scriptAdapter.notifyItemChanged(position)

            // add a new one
            val script2 = script.deepCopy()
            val title = if (script.notJsonNull("title"))
                "Copy - " + script["title"].asString
                else "Copy - " + script["script"].asString.substringBefore('\n')
            script2.addProperty("title", title)
            scriptAdapter.scripts.add(script2)
            scriptAdapter.notifyItemInserted(scriptAdapter.itemCount - 1)

            ServerSettings.set("scripts", scriptAdapter.scripts.toString())
            showMessage("Duplicated script.")
            refresh()
        } catch (e: Exception) {
            e.printStackTrace()
            showMessage("Error duplicating script: $e")
        }
    }

    /**
     * The deletion is persisted at once. Removing one entry leaves the remaining order sorted, so
     * no reload follows.
     */
    fun deleteScript(position: Int) {
        try {
            scriptAdapter.scripts.remove(position)
            scriptAdapter.notifyItemRemoved(position)
            ServerSettings.set("scripts", scriptAdapter.scripts.toString())
            showMessage("Script deleted.")
        } catch (e: Exception) {
            e.printStackTrace()
            showMessage("Error deleting script: $e")
        }
    }

    /**
     * The loading status shown here is hidden by the first refresh(true) once it completes or
     * fails.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_refresh_recyclerview)

        showStatus(getString(R.string.loading))

        scriptAdapter = Adapter()

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = scriptAdapter  // Set the adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        swipeLayout = findViewById(R.id.swipeLayout)
        // A pull-to-refresh passes true, the same as the initial load.
        swipeLayout.setOnRefreshListener { refresh(true) }

        refresh(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, R.id.action_add, 0, "Add")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handled = true
        when (item.itemId) {
            R.id.action_add -> {
                val intent = Intent(this, NewScriptActivity::class.java)
                // The new script is appended at the end for immediate display, then refresh
                // re-sorts the list. This callback itself does not write to the setting.
                launchActivity(intent) { resultCode, data ->
                    if (resultCode == RESULT_OK && data != null) {
                        val script = JsonParser.parseString(data.getStringExtra("script")).asJsonObject

                        scriptAdapter.scripts.add(script)
                        scriptAdapter.notifyItemInserted(scriptAdapter.itemCount - 1)
                        refresh()
                    }
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return handled
    }

    /**
     * The position is captured when the editor launches, and all three result paths act on that
     * slot.
     */
    fun openEdit(position: Int, script: JsonObject) {
        val intent = Intent(this, NewScriptActivity::class.java)
        intent.putExtra("script", script.toString())
        intent.putExtra("position", position)
        // 123 = delete requested, 124 = duplicate requested
        launchActivity(intent) { resultCode, data ->
            if (resultCode == RESULT_OK && data != null) {
                saveScript(position, JsonParser.parseString(data.getStringExtra("script")).asJsonObject)
            } else if (resultCode == 123 && data != null) {
                deleteScript(position)
            } else if (resultCode == 124 && data != null) {
                copyScript(position, JsonParser.parseString(data.getStringExtra("script")).asJsonObject)
            }
        }
    }

    /**
     * The entry is replaced in place and shown at once. The refresh that follows then re-sorts the
     * list.
     */
    fun saveScript(position: Int, script: JsonObject) {
        scriptAdapter.scripts[position] = script
        scriptAdapter.notifyItemChanged(position)
        refresh()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * All the activity's edit methods index into and change scripts directly, so its order must
     * match what the RecyclerView was last notified of.
     */
    inner class Adapter(var scripts: JsonArray = JsonArray()) : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.row_one_line, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val script = scripts[position].asJsonObject
            val textView = holder.itemView.findViewById<TextView>(R.id.textView)
            textView.text = getDisplayName(script)

            // The position is read at click time, so it reflects any inserts or removals after
            // binding. The script passed is the object captured when the row was bound.
            holder.itemView.setOnClickListener {
                openEdit(holder.absoluteAdapterPosition, script)
            }
        }

        override fun getItemCount(): Int {
            return scripts.size()
        }
    }
}
