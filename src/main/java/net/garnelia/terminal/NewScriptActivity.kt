/*
 * Edits one script, a JSON object with "title" and "script" fields, in two text fields, preloaded
 * from the launching intent's "script" extra when present. The "editable" extra, true by default,
 * enables the fields and decides whether any menu items appear; delete and duplicate also need a
 * "position" extra. Saving rewrites the whole stored "scripts" array on an IO coroutine and
 * returns the new JSON with RESULT_OK. Delete and duplicate only return DELETE or DUPLICATE with
 * the position, without touching the stored array here.
 */
package net.garnelia.terminal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
import android.widget.EditText
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ServerSettings

class NewScriptActivity : BaseActivity() {
	
	/**
	 * Holds the opened entry's JSON when a "script" extra was given; save creates an empty object
	 * if it was never set, and save and duplicate overwrite its fields from the text fields.
	 */
	lateinit var script: JsonObject
	
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_script)
		
		if (intent.hasExtra("script")) {
			// save parses this same extra again to find the stored original, so it must match the
			// stored entry exactly.
			script = JsonParser.parseString(intent.getStringExtra("script")).asJsonObject
			setTextIfNotJsonNull(script, "title", R.id.editTitle)
			setTextIfNotJsonNull(script, "script", R.id.editText)
			findViewById<EditText>(R.id.editTitle).isEnabled = intent.getBooleanExtra("editable", true)
			findViewById<EditText>(R.id.editText).isEnabled = intent.getBooleanExtra("editable", true)
		}
		
    }

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		// In read-only mode no items are added, so the screen can only be viewed.
		if (intent.getBooleanExtra("editable", true)) {
			menu?.add(0, R.id.action_save, 0, "SAVE")?.setShowAsAction(SHOW_AS_ACTION_IF_ROOM)
			if (intent.hasExtra("position")) {
				menu?.add(0, R.id.action_delete, 0, "DELETE")?.setShowAsAction(SHOW_AS_ACTION_IF_ROOM)
				menu?.add(0, R.id.action_copy, 0, "DUPLICATE")?.setShowAsAction(SHOW_AS_ACTION_IF_ROOM)
			}
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.action_copy -> {
				duplicate()
				true
			}
			R.id.action_save -> {
				save()
				true
			}
			R.id.action_delete -> {
				val intent = Intent()
				intent.putExtra("position", getIntent().getIntExtra("position", -1))
				setResult(DELETE, intent)
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * With finishAfter false the array is still stored, but the screen stays open and no result is
	 * set.
	 */
	private fun save(finishAfter: Boolean = true) {
		if (!::script.isInitialized) {
            script = JsonObject()
		}
		val title = findViewById<EditText>(R.id.editTitle).text.toString()
		// A blank title is stored as JSON null rather than as an empty or whitespace string.
		if (title.isNotBlank()) {
			script.addProperty("title", title)
		} else {
			script.add("title", JsonNull.INSTANCE)
		}

		script.addProperty("script", findViewById<EditText>(R.id.editText).text.toString())

		CoroutineScope(Dispatchers.IO).launch {
			showStatus(getString(R.string.saving))
			try {

				val scriptsJson = ServerSettings.get("scripts")
				// A missing setting is treated as an empty array, so the first save creates the
				// list.
				val scripts : JsonArray = JsonParser.parseString(scriptsJson ?: "[]").asJsonArray
				
				if (intent.hasExtra("position")) {
					// With a "position" extra the stored entry that was opened is replaced in place
					// (found by its content, as the list's positions follow its sorted order);
					// without one the script is appended as a new entry.
					scripts.set(scripts.toList().indexOf(JsonParser.parseString(intent.getStringExtra("script"))), script)
				} else {
					scripts.add(script)
				}
				
				ServerSettings.set("scripts", scripts.toString())
				hideStatus()

				if (finishAfter) {
					val intent = Intent()
					// The full saved JSON and the position are returned so the caller can update
					// its own list entry.
					intent.putExtra("script", script.toString())
					if (getIntent().hasExtra("position")) {
						intent.putExtra("position", getIntent().getIntExtra("position", -1))
					}
					setResult(Activity.RESULT_OK, intent)
					showMessageAndFinish("Saved script.")
				}

			} catch (e: java.lang.Exception) {
				e.printStackTrace()
				showMessage("Error saving script: $e")
			}
		}

	}

	/**
	 * Copies the current edits into script and hands it back with DUPLICATE instead of saving it.
	 */
	private fun duplicate() {
		val title = findViewById<EditText>(R.id.editTitle).text.toString()
		if (title.isNotBlank()) {
			script.addProperty("title", title)
		} else {
			script.add("title", JsonNull.INSTANCE)
		}

		script.addProperty("script", findViewById<EditText>(R.id.editText).text.toString())

		val intent = Intent()
		intent.putExtra("script", script.toString())
		if (getIntent().hasExtra("position")) {
			intent.putExtra("position", getIntent().getIntExtra("position", -1))
		}
		setResult(DUPLICATE, intent)
		finish()		
	}

	companion object {
		/**
		 * Custom result codes kept apart from Activity.RESULT_OK.
		 */
		const val DELETE = 123
		const val DUPLICATE = 124
	}
	
}
