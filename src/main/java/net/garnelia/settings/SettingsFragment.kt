/*
 * Builds the settings screen from locally stored values and handles its actions: editing the API
 * server address, exporting the device log by e-mail, opening two-factor setup behind a password
 * check, and toggling the app lock. Password checks and file work run in coroutines on the IO
 * dispatcher, and lock changes are written to both LocalSettings and ServerSettings. The lock
 * switch is first put back to its old state and only moved to the new state after confirmation or
 * a correct password. Each time code sets it, the fragment's listener is detached so the change
 * does not fire onCheckedChanged again.
 */
package net.garnelia.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import net.garnelia.BaseActivity
import net.garnelia.DialogClickDispatcher
import net.garnelia.HostLookupTask
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.activedirectory.MiscViewClickDispatcher
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.ServerSettings

class SettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * Dumps the current logcat buffer into a file in the app's private files directory and opens a
     * mail chooser with that file attached and app version, device and log size in the body.
     */
    private fun generateLogFile() {
        (activity as BaseActivity).showStatus("Generating log files..", true)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The -d flag makes logcat dump what it has and exit, so readLines below reaches
                // the end of the stream instead of waiting for new entries.
                val process = Runtime.getRuntime().exec("logcat -d")
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))

                val log = StringBuilder()

                // Every line gets its own newline, so the text ends with one, and log.length
                // counts characters, not encoded bytes.
                for (line in bufferedReader.readLines()) {
                    log.append(line)
                    log.append("\n")
                }

                // The file name is fixed and FileOutputStream truncates it, so each export
                // replaces the previous one.
                val outputFile = File(requireActivity().filesDir, "itmanagerlog.txt")
                val outputStream = FileOutputStream(outputFile)
                try {
                    outputStream.write(log.toString().toByteArray())
                    outputStream.flush()
                } finally {
                    outputStream.close()
                }

                // A content URI is needed to share a private file; the authority string has to
                // match a FileProvider declared with that authority, or getUriForFile throws.
                val tmpUri = FileProvider.getUriForFile(requireActivity(), "net.garnelia.fileprovider", outputFile)

                (activity as BaseActivity).hideStatus()

                val intent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:support@admindesk.example"))
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "AdminDesk.example App Logs")
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@admindesk.example"))
                    .putExtra(
                        Intent.EXTRA_TEXT,
                        "AdminDesk.example Version: " + ITmanUtils.getAppVersion() + "\n" +
                                "Device: " + MainActivity.getDeviceName() + " / " + Build.VERSION.RELEASE + "\n" +
                                "Log File Size: " + log.length + "\n" +
                                "Log File URL: " + tmpUri
                    )
                    .putExtra(Intent.EXTRA_STREAM, tmpUri)
                // These flags let whichever app the user picks in the chooser open the attached
                // URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (e: IOException) {
                e.printStackTrace()

                (activity as BaseActivity).showMessage(getString(R.string.error, e.message))
            }
        }
    }

    /**
     * The setup screen opens only if ITmanUtils.checkPassword returns true; a false result does
     * nothing, and thrown exceptions are shown as an error message.
     */
    private fun open2FASettings() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (ITmanUtils.checkPassword(
                        activity as BaseActivity,
                        "Please enter password to change 2FA settings:"
                    )
                ) {
                    val intent = Intent(activity, TwoFactorSetupActivity::class.java)
                    // Whatever the setup screen returns, the method label and the lock switch are
                    // re-read from the stored settings.
                    (activity as BaseActivity).launchActivity(intent) { _, _ ->
                        if (LocalSettings.getBoolean("twostep", false)) {
                            // Safe calls skip the update if the fragment is no longer attached to
                            // an activity.
                            activity?.findViewById<TextView>(R.id.textMethod)?.let {
                                it.text =
                                    LocalSettings.getString("twostepMethod", "None")
                            }
                        } else {
                            activity?.findViewById<TextView>(R.id.textMethod)?.let { it.text = getString(R.string.none) }
                        }

                        // The lock switch is re-read only while two-step is on; otherwise it keeps
                        // whatever it showed before.
                        if (LocalSettings.getBoolean("twostep", false)) {
                            val remoteSSHCheckBox = activity?.findViewById<Switch>(R.id.switchPasswordLock)!!
                            remoteSSHCheckBox.setOnCheckedChangeListener(null)
                            remoteSSHCheckBox.isChecked = LocalSettings.getBoolean("lock", false)
                            remoteSSHCheckBox.setOnCheckedChangeListener(this@SettingsFragment)
                        }
                    }
                }
            } catch (t: Exception) {
                (activity as BaseActivity).showMessage(getString(R.string.error, t.message))
            }
        }
    }

    /**
     * Turning the switch on asks for confirmation, turning it off asks for the password; in both
     * cases the visible state is reverted at once and set to the final state only by the success
     * path.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val checkBox = buttonView as Switch
        val newState = checkBox.isChecked

        // Setting isChecked from code fires this listener, so it is removed first to avoid calling
        // this method again.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = !newState
        checkBox.setOnCheckedChangeListener(this)

        // For example, if the user turns the switch on, newState is true, the switch is shown off
        // again, and a confirmation dialog is opened with the switch and this fragment.
        if (newState) {
            (activity as BaseActivity).confirm(
                "Are you sure you want to require a password everytime you open the AdminDesk.example app?",
                HostLookupTask(checkBox, this, 7)
            )
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    if (ITmanUtils.checkPassword(
                            activity as BaseActivity,
                            "Please enter password to confirm disabling Logout On Exit:"
                        )
                    ) {
                        AuditLog.logAction("Removed Logout On Exit")

                        LocalSettings.setBoolean("lock", false)
                        ServerSettings.set("lockapp", "false")

                        // View changes have to happen on the main thread, while this coroutine
                        // runs on IO.
                        withContext(Dispatchers.Main) {
                            checkBox.setOnCheckedChangeListener(null)
                            checkBox.isChecked = false
                            checkBox.setOnCheckedChangeListener(this@SettingsFragment)
                        }
                    }
                } catch (e: Exception) {
                    (activity as BaseActivity).showMessage(e)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun saveApiServerFromDialog(editServer: EditText, dialog: DialogInterface, id: Int) {
            // The address is stored both in memory for current requests and in LocalSettings so it
            // is kept for later runs.
            ITmanUtils.API_SERVER = editServer.text.toString()
            LocalSettings.setString("apiServer", editServer.text.toString())
        }

        @JvmStatic
        fun handleApiDialogLongClick(fragment: SettingsFragment, view: View): Boolean {
            fragment.showEditAPIDialog()
            return true
        }

        @JvmStatic
        fun handleLogLongClick(fragment: SettingsFragment, view: View): Boolean {
            fragment.generateLogFile()
            // Returns false, unlike the API dialog handler, so the long press is reported as not
            // consumed.
            return false
        }

        @JvmStatic
        fun handleLockEnabled(checkBox: Switch, fragment: SettingsFragment) {
            // Saves the lock locally and on the server, logs it, then shows the switch as on
            // without firing the listener.
            LocalSettings.setBoolean("lock", true)
            ServerSettings.set("lockapp", "true")

            AuditLog.logAction("Saved Logout On Exit")

            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener(fragment)
        }

        @JvmStatic
        fun handleTwoFactorClick(fragment: SettingsFragment, view: View) {
            fragment.open2FASettings()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_settings, container, false)

        // With no stored expiry, the current time is shown.
        val date = LocalSettings.getDate("expiry", Date())
        // The quoted 'at' is literal text, and h with a gives a 12-hour clock, so 15:07 is shown
        // as 3:07 PM.
        val dateFormat: DateFormat = SimpleDateFormat("MMMM dd, yyyy 'at' h:mm a")
        dateFormat.timeZone = TimeZone.getDefault()

        root.findViewById<TextView>(R.id.textEmail).text = LocalSettings.getString("login_email", "")
        root.findViewById<TextView>(R.id.textExpiry).text = dateFormat.format(date)
        root.findViewById<TextView>(R.id.textVersion).text = "AdminDesk.example " + ITmanUtils.getAppVersion()
        // A stored true shows "Cursor: Direct Touch"; false or no value shows "Cursor: Relative".
        root.findViewById<Button>(R.id.buttonCursorMode).text = "Cursor: " + (if (LocalSettings.getBoolean("cursorMovement", false)) "Direct Touch" else "Relative")
         root.findViewById<View>(R.id.textVersion).setOnLongClickListener(SettingsLongClickListener(this, 0))
        root.findViewById<Button>(R.id.buttonTwoFactor).setOnClickListener(MiscViewClickDispatcher(6, this))

        if (LocalSettings.getBoolean("twostep", false)) {
            // The fallback here is "app", while the refresh after two-factor setup falls back to
            // "None".
            root.findViewById<TextView>(R.id.textMethod).text = LocalSettings.getString("twostepMethod", "app")
        } else {
            root.findViewById<TextView>(R.id.textMethod).text = getString(R.string.none)
        }

        val cursorModeCheckBox = root.findViewById<Switch>(R.id.switchPasswordLock)
        // The stored state is applied before the listener is attached, so opening the screen does
        // not start a confirmation or password prompt.
        cursorModeCheckBox.isChecked = LocalSettings.getBoolean("lock", false)
        cursorModeCheckBox.setOnCheckedChangeListener(this)

        root.findViewById<Button>(R.id.buttonSupport).setOnLongClickListener(SettingsLongClickListener(this, 1))

        ITmanUtils.ensureSubscribed()

        return root
    }

    /**
     * The dialog is shown only when ITmanUtils.wasInstalledFromGooglePlayStore() returns false;
     * otherwise nothing happens.
     */
    private fun showEditAPIDialog() {
        val installer = requireActivity().packageManager.packageInstaller

        if (!ITmanUtils.wasInstalledFromGooglePlayStore()) {
            val layout = requireActivity().layoutInflater.inflate(R.layout.dialog_secret, null, false)
            val editServer = layout.findViewById<EditText>(R.id.editServer)
            editServer.setText(ITmanUtils.API_SERVER)
            // OK saves through DialogClickDispatcher with the edit field, and Reset restores the
            // address from the string resource.
            AlertDialog.Builder(activity).setView(layout)
                .setPositiveButton("OK", DialogClickDispatcher(5, editServer)).setNegativeButton(
                    "Reset"
                ) { dialog, id ->
                    ITmanUtils.API_SERVER = getString(R.string.api_server)
                    // Reset writes the resource value to LocalSettings too, so the default is also
                    // used on later runs.
                    LocalSettings.setString("apiServer", getString(R.string.api_server))
                }.create().show()
        }
    }
}
