/*
 * Opens a remote Windows file as text for editing and writes it back. onCreate parses the file
 * JSON from the intent and starts loadFile on the IO dispatcher. loadFile reads the file's bytes
 * through PowerShell, then switches to Main to fill the EditText, show it and set the title. The
 * save action runs only when ITmanUtils.ensureSubscribed returns true. It sends the text back with
 * set-content, records an audit entry and finishes. Line endings become LF on load and CRLF again
 * on save.
 */
package net.garnelia.windows.fileexplorer

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View.VISIBLE
import android.widget.EditText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class WindowsFileOpenActivity : BaseActivity() {
    val editText: EditText by lazy { findViewById(R.id.editText) }

    private lateinit var windowsAPI: WindowsAPI
    lateinit var file: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_windows_file_open)

        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        file = JsonParser.parseString(intent.getStringExtra("file")).asJsonObject
        title = getString(R.string.loading)
        showStatus(getString(R.string.loading))

        CoroutineScope(Dispatchers.IO).launch {
            loadFile()
        }
    }

    private suspend fun loadFile() {
        try {
            // -ReadCount 0 makes Get-Content emit all the bytes as one array, so the first element
            // of the response holds the whole file.
            val fileBytes = windowsAPI.sendPowershellCommandRaw("get-content -encoding byte -ReadCount 0 -path ${WindowsAPI.escapePSArg(file["Name"].asString)}")
            Log.i("Windows", "File response: $fileBytes")
            withContext(Dispatchers.Main) {
                // When the response is empty, the editor stays blank but is still shown and titled
                // below.
                if (fileBytes.size() != 0) {
                    val json = fileBytes[0].asJsonArray
                    val bytes = ByteArray(json.size())
                    // asByte narrows each number to a signed byte, so values 128 to 255 wrap to
                    // negatives with the same bit pattern. For example, 200 becomes -56.
                    for (i in 0 until json.size()) { bytes[i] = json[i].asByte }

                    // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                    val content: String = String(bytes)
                    // CRLF becomes LF for editing, and save reverses this.
                    editText.setText(content.replace("\r\n","\n"))
                }

                editText.visibility = VISIBLE
                title = file["Name"].asString
                editText.requestFocus()
                hideStatus()
            }
        } catch (e: Exception) {
            Log.e("Windows", Log.getStackTraceString(e))
            showMessageAndFinish(getString(R.string.error, e.message))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            if (ITmanUtils.ensureSubscribed()) { save() }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun save() {
        showStatus(getString(R.string.saving))
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var content = editText.text.toString()
                // Empty text is written as it is. Otherwise every LF turns back into CRLF, e.g.
                // "a\nb" is sent as "a\r\nb".
                if (content.isNotEmpty()) {
                    content = content.replace("\n", "\r\n")
                }

                windowsAPI.sendPowershellCommand("set-content -Path ${WindowsAPI.escapePSArg(file["Name"].asString)} -Value ${WindowsAPI.escapePSArg(content)}")
                // The audit entry is written only after set-content returns without throwing. It
                // uses the escaped path as the target.
                AuditLog.logAction("Saved File", WindowsAPI.escapePSArg(file["Name"].asString), "Windows File Explorer", windowsAPI.serverInfo)
                finish()
            } catch (e: Exception) {
                Log.e("Windows", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, e.message))
            }
        }
    }
}
