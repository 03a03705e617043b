/*
 * Lists the sessions on a remote Windows server and lets the user message or log off one of them.
 * refresh runs qwinsta through windowsAPI, cuts each output line at fixed column positions into a
 * WindowsSession, and hands the list to the ItemListActivity base class through items. That base
 * class then uses onBindView, sortItems and searchFilter on the list. Logoff and messaging both
 * check the subscription and tier 20, run the command on an IO coroutine and write an AuditLog
 * entry only after the command succeeds.
 */
package net.garnelia.windows

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity

class WindowsSessionsActivity : ItemListActivity<WindowsSessionsActivity.WindowsSession>(R.layout.row_one_line) {
    lateinit var windowsAPI: WindowsAPI
    /**
     * Turns qwinsta's short state codes into display words; onBindView shows any code not in this
     * map unchanged.
     */
    val friendlyStates = hashMapOf("Conn" to "Connected", "Disc" to "Disconnected", "Down" to "Terminated")

    override fun onCreate(savedInstanceState: Bundle?) {
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        // The index of each label is the sortField value that sortItems handles: 0 is id, 1 is
        // username, 2 is state.
        sortMethods = arrayOf("Session ID", "User", "Status")
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        try {
            val lines = windowsAPI.sendPowershellCommand("qwinsta")
            var sessions = ArrayList<WindowsSession>()

            // qwinsta prints its sessions as fixed-width columns
            lines.forEach {
                // Any line shorter than 68 characters throws in slice or substring, so blank and
                // truncated lines are logged and skipped rather than ending the refresh.
                try {
                    // Ranges are inclusive, so 1..17 takes 17 characters; character 0 of each line
                    // is never read.
                    var name = it.asString.slice(1..17).trim()
                    var username = it.asString.slice(19..37).trim()
                    // The header row has text in this column, so toInt throws and the header is
                    // dropped like any other unparseable line.
                    var id = it.asString.slice(39..46).trim().toInt()
                    var state = it.asString.slice(48..54).trim()
                    var type = it.asString.slice(56..66).trim()
                    var device = it.asString.substring(68).trim()
                    sessions.add(WindowsSession(name, username, id, state, type, device))
                } catch (e: Exception) {
                    Log.w("Windows", Log.getStackTraceString(e))
                }
            }

            // items is replaced in one step after every line is parsed; if the command itself
            // fails, the activity shows the error and finishes instead.
            items = sessions
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Windows", Log.getStackTraceString(e))
            showMessageAndFinish(getString(R.string.error, e.message))
        }
    }

    /**
     * Prefers the username and falls back to the session name; for example id 2 with an empty
     * username and name "console" gives "2 - console".
     */
    fun getSessionName(item: WindowsSession) : String {
        var label = item.id.toString() + " - "

        if (item.username != "")
            label += item.username
        else
            label += item.name

        return label
    }

    override fun onItemClick(item: WindowsSession) {
        AlertDialog.Builder(this)
            .setTitle("Session - " + getSessionName(item))
            .setPositiveButton("Send Message") { _, _ -> showMessageDialog(item) }
            .setNeutralButton("Logoff User") { _, _ -> logoffUser(item) }
            .setNegativeButton("CANCEL") { _, _ -> }
            .create().show()
    }

    fun logoffUser(item: WindowsSession) {
        if (!ITmanUtils.ensureSubscribed()) return
        if (!ITmanUtils.requireTier(20)) return

        // The command and the following refresh run off the main thread; hideStatus is called only
        // after the list has reloaded, so the status stays up until the new state is shown.
        CoroutineScope(Dispatchers.IO).launch {
            showStatus("Logging off user...")

            try {
                windowsAPI.sendPowershellCommand("logoff ${item.id}")
                refresh()
                hideStatus()
                AuditLog.logAction("Logoff User Session", getSessionName(item), "Windows", windowsAPI.serverInfo)
            } catch (e: Exception) {
                showMessage(getString(R.string.error, e.message))
            }

        }
    }

    /**
     * Only the session name is searched, case-insensitively, so typing a username does not match.
     */
    override fun searchFilter(t: WindowsSession, searchText: String) = t.name.lowercase().contains(searchText.lowercase())

    override fun onBindView(view: View, item: WindowsSession) {
        view.findViewById<TextView>(R.id.textView).setText(getSessionName(item))
        if (friendlyStates[item.state] != null)
            view.findViewById<TextView>(R.id.textView2).setText(friendlyStates[item.state])
        else
            view.findViewById<TextView>(R.id.textView2).setText(item.state)

        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.win_user_sessions)
    }

    override fun sortItems() {
        when (sortField) {
            // items!! assumes a refresh has already set the list; any sortField outside 0..2
            // leaves the order as it is.
            0 -> items = items!!.sortedBy { it.id }
            1 -> items = items!!.sortedBy{ it.username.lowercase() }
            2 -> items = items!!.sortedBy { it.state }
            else -> {}
        }
    }

    private fun showMessageDialog(session: WindowsSession) {
        var layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val titleText = EditText(this).apply {
            isSingleLine = false

            // The heading is prefilled with the sender and the local time but stays editable, and
            // it counts toward the length limit.
            val formattedTime = java.text.SimpleDateFormat("M/d/yyyy h:mm:ss a", java.util.Locale.getDefault()).format(java.util.Date())
            setText("Message from: " + windowsAPI.login + ", Sent: " + formattedTime)
        }
        val text = EditText(this).apply {
            isSingleLine = false
        }

        layout.addView(titleText)
        layout.addView(TextView(this).apply {
            setText("Message (Required)")
        })
        layout.addView(text)

        var padding = ITmanUtils.convertDpToPixel(8f, this).toInt()
        layout.setPadding(padding, padding, padding, padding)

        AlertDialog.Builder(this)
            .setTitle("Send Message")
            .setView(layout)
            .setPositiveButton("SEND") { _, _ ->
                if (text.text.toString() == "") {
                    // The empty check covers only the body; an empty heading is allowed.
                    showMessage("You must enter a message!")
                    return@setPositiveButton
                }

                if (!ITmanUtils.ensureSubscribed()) return@setPositiveButton
                if (!ITmanUtils.requireTier(20)) return@setPositiveButton

                CoroutineScope(Dispatchers.IO).launch {
                    // The total counts the heading, two CRLF pairs and the body; a 60-character
                    // heading leaves 256 - 60 - 4 = 192 characters for the body.
                    var msg = titleText.text.toString() + "\r\n\r\n" + text.text.toString()
                    if (msg.length > 256) {
                        showMessage("Message length cannot be greater than 256 characters.")
                        return@launch
                    }
                    showStatus("Sending message...")

                    try {
                        // escapePSArg keeps the whole multi-line text together as the message
                        // argument of msg for this session id.
                        windowsAPI.sendPowershellCommand("msg ${session.id} ${WindowsAPI.escapePSArg(msg)}")
                        hideStatus()
                        AuditLog.logAction("Send Message", session.username, "Windows", windowsAPI.serverInfo)
                    } catch (e: Exception) {
                        showMessage(getString(R.string.error, e.message))
                    }
                }
            }
            .setNegativeButton("CANCEL") { _, _ -> }
            .create().show()
    }

    /**
     * Holds one parsed qwinsta row; id is the number used by the logoff and msg commands.
     */
    data class WindowsSession(val name: String, val username: String, val id: Int, val state: String, val type: String, val device: String)
}
