/*
 * Builds the General tab of the file properties screen from the item JSON and writes edits back to
 * the Windows host as one PowerShell command. onCreateView fills the name, location, type, icon,
 * dates, size and two attribute checkboxes from the item. The name field and the checkboxes are
 * kept as fields so save can read the user's edits later. The Save menu entry runs save only when
 * ITmanUtils.ensureSubscribed returns true. save logs the action, builds an attrib command plus a
 * rename-item command when the name changed, and sends them through windowsAPI in a background
 * task.
 */
package net.garnelia.windows.fileexplorer

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class WindowsFilePropertiesGeneral : Fragment() {

    lateinit var editName: EditText
    lateinit var checkReadOnly: CheckBox
    lateinit var checkHidden: CheckBox
    lateinit var windowsAPI: WindowsAPI
    lateinit var item: JsonObject

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_windows_file_properties, container, false)

        editName = view.findViewById(R.id.editName)
        // Rebuilds the full name from FileName plus Extension, adding a dot only when the
        // extension is not blank. FileName "notes" with Extension "txt" shows "notes.txt", and
        // with "" shows "notes".
        editName.setText(item.get("FileName").asString + if (item.get("Extension").asString.isBlank()) "" else "." + item.get("Extension").asString)

        val textPath = view.findViewById<TextView>(R.id.textLocation)

        textPath.text = item.get("Path")?.asString
        checkReadOnly = view.findViewById(R.id.checkReadOnly)
        // The checkbox shows the inverse of Writeable, so Writeable false means read-only is
        // ticked.
        checkReadOnly.isChecked = !item.get("Writeable").asBoolean

        checkHidden = view.findViewById(R.id.checkHidden)
        checkHidden.isChecked = item.get("Hidden").asBoolean

        val imageView = view.findViewById<ImageView>(R.id.imageView)
        imageView.setImageResource(WindowsFileListAdapter.getImageForFile(item))

        val textType = view.findViewById<TextView>(R.id.textType)
        // Directories are detected by ObjectClass rather than FileType, so a directory always
        // shows "Directory".
        textType.text = if ("Win32_Directory" == item.get("ObjectClass").asString) "Directory" else item.get("FileType").asString

        // The pattern reads the first 14 digits of CreationDate and LastModified as year, month,
        // day, hour, minute and second. parse(String) stops where the pattern ends and ignores any
        // text after it.
        val modifiedDateFormatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val displayDateFormatter = SimpleDateFormat("EEEE, MMMM d yyyy, hh:mm:ss aaa", Locale.getDefault())

        // One try covers both dates. If CreationDate fails to parse, LastModified is never set
        // either, and both keep their layout default.
        try {
            val textCreated = view.findViewById<TextView>(R.id.textCreated)
            val creationDate = modifiedDateFormatter.parse(item.get("CreationDate").asString)!!
            val creationDateStr = displayDateFormatter.format(creationDate)
            textCreated.text = creationDateStr

            val textModified = view.findViewById<TextView>(R.id.textModified)
            val modifiedDate = modifiedDateFormatter.parse(item.get("LastModified").asString)!!
            val modifiedDateStr = displayDateFormatter.format(modifiedDate)
            textModified.text = modifiedDateStr
        } catch (e: Exception) {
            // Do nothing. Failed date will just be stated as blank
        }

        // A JSON null size is left blank instead of showing a value.
        if (!item.get("FileSize").isJsonNull) {
            val size = item.get("FileSize").asLong
            val textSize = view.findViewById<TextView>(R.id.textSize)
            textSize.text = ITmanUtils.formatMem(size, 3) + " (" + ITmanUtils.formatBytes(size) + ")"
        } else {
            val textSize = view.findViewById<TextView>(R.id.textSize)
            textSize.text = ""
        }

        // Opts this fragment into the options menu so onCreateOptionsMenu adds the Save action.
        setHasOptionsMenu(true)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, R.id.action_save, 0, "Save")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                // Returns true whether or not save ran, so the selection is consumed even when
                // ensureSubscribed refuses.
                if (ITmanUtils.ensureSubscribed()) save()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun save() {
        (activity as BaseActivity).showStatus(getString(R.string.saving))

        ITmanUtils.runInBackground {
            try {
                // The audit entry is written before the command is sent, so it is recorded even if
                // sending later throws.
                AuditLog.logAction("Saved File Properties", WindowsAPI.escapePSArg(item.get("Name").asString), "Windows File Explorer", windowsAPI.serverInfo)

                val newName = editName.text.toString()

                val command = StringBuilder()

                // Set the hidden and read-only attributes

                val attribCommand = StringBuilder()
                attribCommand.append("attrib ")
                attribCommand.append(if (checkHidden.isChecked) "+h" else "-h")
                attribCommand.append(' ')

                // Both flags are always sent, either set or cleared, so unchanged boxes reapply
                // the current state. For example, hidden ticked and read-only unticked gives
                // "attrib +h -r <escaped Caption>;".
                attribCommand.append(if (checkReadOnly.isChecked) "+r" else "-r")
                attribCommand.append(' ')

                // Caption is the target path for both commands, passed through escapePSArg. The
                // trailing ';' lets rename-item follow in the same command string.
                attribCommand.append(WindowsAPI.escapePSArg(item.get("Caption").asString))
                attribCommand.append(';')

                command.append(attribCommand)


                // Rename the file (if necessary)

                val renameCommand = StringBuilder()

                val origFileName = item.get("FileName").asString + if (item.get("Extension").asString.isBlank()) "" else "." + item.get("Extension").asString
                // Uses the same FileName plus Extension rule as onCreateView, so an untouched name
                // field adds no rename and only attrib is sent.
                if (newName != origFileName) {
                    renameCommand.append("rename-item")

                    renameCommand.append(" -path ")
                    renameCommand.append(WindowsAPI.escapePSArg(item.get("Caption").asString))
                    renameCommand.append(" -newname ")

                    renameCommand.append(WindowsAPI.escapePSArg(newName))

                    command.append(renameCommand)
                }

                // Run the command and return success or failure

                val response = windowsAPI.sendPowershellCommand(command.toString())

                println("Response; $response")

                (activity as BaseActivity).setResult(Activity.RESULT_OK)
                (activity as BaseActivity).showMessageAndFinish("File properties saved.")
            } catch (e: Exception) {
                (activity as BaseActivity).showMessage("Error saving file properties: $e")
            }
        }
    }
}
