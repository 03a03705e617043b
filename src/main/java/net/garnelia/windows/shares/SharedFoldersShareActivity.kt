/*
 * Shows one Windows SMB share from a remote server and lets the user edit it: change its user
 * limit and description, open its folder in the file explorer, stop sharing it, and add, change or
 * remove access entries for accounts. The share JSON and the WindowsAPI connection come in through
 * the intent. onCreate fills the header and then loads the access list on an IO coroutine through
 * getShareAccess, which swaps the adapter's data on the main thread. Tapping a row or choosing a
 * searched account opens PermissionsDialog, whose callbacks send PowerShell commands and then
 * reload the list. On success, save and stopSharing set result 99 and finish.
 */
package net.garnelia.windows.shares

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.windows.WindowsAPI
import net.garnelia.windows.fileexplorer.WindowsFileListActivity

class SharedFoldersShareActivity : BaseActivity() {
	lateinit var windowsAPI: WindowsAPI
	lateinit var share: JsonObject
	private lateinit var recyclerView: RecyclerView
	/**
	 * Filled by getUsers on an IO thread, and findNames reads it, so a search must wait for the
	 * loading job. After a failed load it is an empty list, which makes the next add-user attempt
	 * load it again.
	 */
	private lateinit var users: List<String>
	/**
	 * Stays null until getGroups succeeds, so a failed load is retried on the next add-user
	 * attempt.
	 */
	private var groups: List<String>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_shared_folders_share)

		windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
		// updateUI, save and the menu later read the Name, Path, Description and MaximumAllowed
		// keys of this object.
		share = JsonParser.parseString(intent.getStringExtra("share")).asJsonObject

		val recyclerView = this.findViewById<RecyclerView>(R.id.recyclerView)
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.adapter = adapter
		recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		this.recyclerView = recyclerView

		// The header is filled before the access list is requested, so the details show at once
		// while the list shows its loading row.
		updateUI()

		// getShareAccess switches to the main thread itself for adapter updates, so launching it
		// on IO is enough.
		CoroutineScope(Dispatchers.IO).launch {
			getShareAccess()
		}
	}

	/**
	 * Created when the activity is constructed, before onCreate attaches it, so getShareAccess
	 * always has an adapter to update.
	 */
	val adapter = Adapter()

	inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder>() {
		// null while loading, which shows a single loading row
		var permissions: JsonArray? = null

		override fun getItemCount(): Int {
			// While loading there is one item, the loading row. After a failed load the array is
			// empty, so the list shows no rows at all.
			return permissions?.size() ?: 1
		}

		// Type 0 is the loading row and type 1 a permission row. Once data arrives, every row has
		// type 1.
		override fun getItemViewType(position: Int): Int {
			if (permissions == null) {
				return 0
			} else {
				return 1
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
			if (viewType == 1) {
				return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_one_line, parent, false))
			} else {
				return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_loading, parent, false))
			}
		}

		override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
			// The loading row has no entry to show, so binding stops here.
			val permission = permissions?.get(position)?.asJsonObject ?: return

			val textView: TextView = holder.itemView.findViewById(R.id.textView)
			textView.text = permission.get("AccountName").asString
			holder.itemView.setOnClickListener {
				val permissionType = permission.get("AccessRight").asString
				// Maps the entry to the checkbox the dialog starts on. For example, AccessRight
				// "Change" with AccessControlType "Deny" gives checkChangeDeny, and any right
				// other than Full or Change, such as "Read", maps to a read box.
				val id = when (permissionType) {
					"Full" -> {
						if (permission.get("AccessControlType").asString == "Allow") {
							R.id.checkFullControlAccess
						} else {
							R.id.checkFullControlDeny
						}
					}
					"Change" -> {
						if (permission.get("AccessControlType").asString == "Allow") {
							R.id.checkChangeAccess
						} else {
							R.id.checkChangeDeny
						}
					}
					else -> {
						if (permission.get("AccessControlType").asString == "Allow") {
							R.id.checkRAccess
						} else {
							R.id.checkRDeny
						}
					}
				}
				val dialog: PermissionsDialog = PermissionsDialog(startId = id,
					name = permission.get("AccountName").asString,
					deleteListener = DialogInterface.OnClickListener { _, _ ->
						confirm("Are you sure you want to delete this permission?", Runnable {
							showStatus("Deleting")
							CoroutineScope(Dispatchers.IO).launch {
								try {
									val accountName = permission.get("AccountName").asString
									val shareName = share.get("Name").asString

									// The account's entry is revoked from the share, and then the
									// list is reloaded from the server.
									val removeCommand = if (permission.get("AccessControlType").asString == "Allow") "Revoke-SmbShareAccess" else "Unblock-SmbShareAccess"
									// Example: an allow entry for an account on share "Docs" sends
									// Revoke-SmbShareAccess with the escaped share name, the
									// escaped account name and -Force. A deny entry sends
									// Unblock-SmbShareAccess instead.
									windowsAPI.sendPowershellCommand(removeCommand + " -Name " + WindowsAPI.escapePSArg(shareName) + " -AccountName " + WindowsAPI.escapePSArg(accountName) + " -Force")
									AuditLog.logAction("Removed permission", shareName, "Windows Shared Folders", windowsAPI.serverInfo)

									// getShareAccess handles its own errors, so a failed reload
									// shows a message, while a failed removal goes to
									// showMessageAndFinish.
									getShareAccess()
									hideStatus()
									showMessage("Deleted permission")
								} catch (e: Exception) {
									e.printStackTrace()
									showMessageAndFinish(e)
								}
							}
						})
					},
					updateListener = { allow: Boolean, access: String ->
						showStatus(getString(R.string.saving))
						CoroutineScope(Dispatchers.IO).launch {
							try {
								val shareName = WindowsAPI.escapePSArg(share.get("Name").asString)
								val accountName = WindowsAPI.escapePSArg(permission.get("AccountName").asString)
								// "delete" removes the account's entry (Revoke for an allow, Unblock
								// for a deny). Allow grants the chosen level, after unblocking a
								// deny. Deny runs Block-SmbShareAccess without an access right,
								// so the chosen deny level is not sent.
								val denied = permission.get("AccessControlType").asString != "Allow"
								// Example: if the existing entry is a deny and the user saves
								// Change allow, the Unblock runs first and then Grant with
								// -AccessRight Change.
								if (allow && denied)
									windowsAPI.sendPowershellCommand("Unblock-SmbShareAccess -Name $shareName -AccountName $accountName -Force")
								val command = when {
									// The delete branch picks Unblock or Revoke from the entry's
									// existing type, not from the dialog's choice.
									access == "delete" -> (if (denied) "Unblock" else "Revoke") + "-SmbShareAccess -Name $shareName -AccountName $accountName -Force"
									allow -> "Grant-SmbShareAccess -Name $shareName -AccountName $accountName -AccessRight $access -Force"
									else -> "Block-SmbShareAccess -Name $shareName -AccountName $accountName -Force"
								}
								windowsAPI.sendPowershellCommand(command)
								getShareAccess()
								hideStatus()
							} catch (e: Exception) {
								e.printStackTrace()
								showMessageAndFinish(e)
							}
						}
					}
				)

				dialog.show(supportFragmentManager, "Permissions Dialog")
			}
		}

		// Resolved from the theme the first time it is read and kept afterwards.
		val clickable: TypedValue by lazy {
			val value = TypedValue()
			theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
			value
		}
	}

	/**
	 * Looks up the share's folder as a Win32_Directory row and opens the file list with it as
	 * "parent". It also passes a drive object named after the last path segment: "C:\Data\Reports"
	 * gives "Reports", and a path with no backslash passes whole.
	 */
	private fun open() {
		@Suppress("BlockingMethodInNonBlockingContext")
		fun getFiles(path: String): JsonElement {
			// If no directory matches, get(0) throws, and the catch below shows it as an error.
			return windowsAPI.wmiQuery("Select * From Win32_Directory WHERE Name=" + WindowsAPI.escapeWMIarg(path), "root\\cimv2").get(0)
		}

		showStatus(getString(R.string.loading))
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val path = share.get("Path").asString
				val fileSystemInfo = getFiles(path)

				val intent = Intent(this@SharedFoldersShareActivity, WindowsFileListActivity::class.java)
				val drive = JsonObject()
				drive.addProperty("Name", path.substringAfterLast("\\"))
				intent.putExtra("parent", fileSystemInfo.toString())
				intent.putExtra("drive", drive.toString())
				intent.putExtra("windowsAPI", windowsAPI)
				hideStatus()
				startActivity(intent)
			} catch (e: Exception) {
				e.printStackTrace()
				hideStatus()
				showMessage("Error opening share: $e")
			}
		}
	}

	/**
	 * Six checkboxes cover allow and deny for Full, Change and Read. setCheckboxes keeps them
	 * consistent, Save turns the checked boxes into one updateListener call, and creating hides
	 * the Delete button.
	 */
	class PermissionsDialog(val creating: Boolean = false, val startId: Int, val name: String, private val deleteListener: DialogInterface.OnClickListener, private val updateListener: (Boolean, String) -> Unit) : DialogFragment(), View.OnClickListener {
		private lateinit var checkFullControlAccess: CheckBox
		private lateinit var checkFullControlDeny: CheckBox
		private lateinit var checkChangeAccess: CheckBox
		private lateinit var checkChangeDeny: CheckBox
		private lateinit var checkReadAccess: CheckBox
		private lateinit var checkReadDeny: CheckBox

		/**
		 * Keeps the ladder: Full allow ticks Change and Read allow, Change allow ticks Read allow,
		 * and the deny side works the same way; any allow choice clears every deny box and the
		 * reverse. Each branch runs on every click, whether the box was just checked or unchecked,
		 * so unchecking Full allow still leaves Change and Read allow ticked. The read branches
		 * leave their own box as the click set it.
		 */
		private fun setCheckboxes(newlyCheckedId: Int?) {
			if (newlyCheckedId == R.id.checkFullControlAccess) {
				checkFullControlDeny.isChecked = false
				checkChangeDeny.isChecked = false
				checkReadDeny.isChecked = false
				checkChangeAccess.isChecked = true
				checkReadAccess.isChecked = true
			} else if (newlyCheckedId == R.id.checkFullControlDeny) {
				checkChangeDeny.isChecked = true
				checkReadDeny.isChecked = true
				checkFullControlAccess.isChecked = false
				checkChangeAccess.isChecked = false
				checkReadAccess.isChecked = false
			} else if (newlyCheckedId == R.id.checkChangeAccess) {
				checkFullControlDeny.isChecked = false
				checkChangeDeny.isChecked = false
				checkReadDeny.isChecked = false
				checkFullControlAccess.isChecked = false
				checkReadAccess.isChecked = true
			} else if (newlyCheckedId == R.id.checkChangeDeny) {
				checkFullControlDeny.isChecked = false
				checkReadDeny.isChecked = true
				checkFullControlAccess.isChecked = false
				checkChangeAccess.isChecked = false
				checkReadAccess.isChecked = false
			} else if (newlyCheckedId == R.id.checkRAccess) {
				checkFullControlDeny.isChecked = false
				checkChangeDeny.isChecked = false
				checkReadDeny.isChecked = false
				checkFullControlAccess.isChecked = false
				checkChangeAccess.isChecked = false
			} else if (newlyCheckedId == R.id.checkRDeny) {
				checkFullControlDeny.isChecked = false
				checkChangeDeny.isChecked = false
				checkFullControlAccess.isChecked = false
				checkChangeAccess.isChecked = false
				checkReadAccess.isChecked = false
			}
		}

		override fun onClick(view: View?) {
			// The id is null only for a null view, which matches no branch and changes nothing.
			setCheckboxes(view?.id)
		}

		// The fragment manager restores the dialog through this constructor after the screen is
		// rebuilt. The restored dialog has lost its callbacks, so it closes.
		constructor() : this(startId = 0, name = "", deleteListener = DialogInterface.OnClickListener { _, _ -> }, updateListener = { _, _ -> })

		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)
			// showsDialog is cleared before dismiss so no dialog is built for the restored
			// instance, whose startId is the placeholder 0.
			if (savedInstanceState != null) { showsDialog = false; dismiss() }
		}

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val activity = activity ?: throw IllegalStateException("Activity cannot be null?")
			val inflater = activity.layoutInflater
			val dialogView = inflater.inflate(R.layout.dialog_windows_share_permissions, null)
			checkFullControlAccess = dialogView.findViewById<View?>(R.id.checkFullControlAccess) as CheckBox
			checkFullControlAccess.setOnClickListener(this)
			checkFullControlDeny = dialogView.findViewById<View?>(R.id.checkFullControlDeny) as CheckBox
			checkFullControlDeny.setOnClickListener(this)
			checkChangeAccess = dialogView.findViewById<View?>(R.id.checkChangeAccess) as CheckBox
			checkChangeAccess.setOnClickListener(this)
			checkChangeDeny = dialogView.findViewById<View?>(R.id.checkChangeDeny) as CheckBox
			checkChangeDeny.setOnClickListener(this)
			checkReadAccess = dialogView.findViewById<View?>(R.id.checkRAccess) as CheckBox
			checkReadAccess.setOnClickListener(this)
			checkReadDeny = dialogView.findViewById<View?>(R.id.checkRDeny) as CheckBox
			checkReadDeny.setOnClickListener(this)

			// startId must be one of the six checkbox ids in this layout. Otherwise the lookup
			// returns null and this line throws.
			dialogView.findViewById<CheckBox>(startId).isChecked = true
			// Applies the ladder to the start box, so an entry that starts as Full allow also
			// shows Change and Read allow ticked.
			setCheckboxes(startId)
			val builder = AlertDialog.Builder(activity)
				.setView(dialogView)
				.setTitle("Permissions for " + name.substringAfterLast('\\'))
				.setPositiveButton("Save") { _: DialogInterface, _: Int ->
					if (checkFullControlAccess.isChecked) {
						updateListener(true, "Full")
					} else if (checkChangeAccess.isChecked) {
						updateListener(true, "Change")
					} else if (checkReadAccess.isChecked) {
						updateListener(true, "Read")
					}
					else if (checkFullControlDeny.isChecked) {
						updateListener(false, "Full")
					} else if (checkChangeDeny.isChecked) {
						updateListener(false, "Change")
					} else if (checkReadDeny.isChecked) {
						updateListener(false, "Read")
					} else {
						updateListener(false, "delete")
					}
				}
				.setNeutralButton("Cancel", null)
			// Set only for accounts chosen in showUserDialog, which have no entry yet to delete.
			if (!creating) {
				builder.setNegativeButton("Delete", deleteListener)
			}
			return builder.create()
		}
	}

	private fun updateUI() {
		title = share.get("Name").asString
		setText(R.id.textName, share.get("Name").asString)
		setText(R.id.textPath, share.get("Path").asString)
		setText(R.id.textDescription, share.get("Description").asString)
		// A JSON null limit leaves the field as the layout set it. A number such as 10 is shown as
		// "10".
		if (!share.get("MaximumAllowed").isJsonNull) {
			val limit = share.get("MaximumAllowed").asInt
			setText(R.id.editUserLimit, limit.toString())
		}
	}

	/**
	 * Any failure replaces the loading row with an empty list and shows a message, so the list
	 * never stays stuck on loading.
	 */
	suspend fun getShareAccess() {
		try {
			// This runs on an IO thread. The adapter data is replaced and notified on the main
			// thread.
			val array = windowsAPI.sendPowershellCommand("Get-SmbShareAccess -name " + WindowsAPI.escapePSArg(share.get("Name").asString))
			withContext(Dispatchers.Main) {
				adapter.permissions = array
				adapter.notifyDataSetChanged()
			}
		} catch (e: Exception) {
			Log.e("Windows", Log.getStackTraceString(e))
			withContext(Dispatchers.Main) {
				adapter.permissions = JsonArray()
				adapter.notifyDataSetChanged()
			}
			showMessage("Error loading file share permissions: $e")
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, R.id.action_save, 0, "SAVE").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

		val path = share.get("Path").asString
		// Open is offered only when there is a path, because open() looks the folder up by it.
		if (path.isNotEmpty()) {
			menu.add(0, R.id.action_open, 1, "OPEN").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		}

		menu.add(0, R.id.action_delete, 2, "STOP SHARING").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_save -> save()
			R.id.action_open -> open()
			R.id.action_delete -> stopSharing()
		}

		// Each handled item still falls through to the superclass, whose return value is used.
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Reads the share's Win32_Share row again by name and redraws the header on the main thread. A
	 * failure goes to showMessageAndFinish.
	 */
	private suspend fun refresh() {
		@Suppress("BlockingMethodInNonBlockingContext")
		fun getData(): JsonObject {
			val name = share.get("Name").asString
			return windowsAPI.wmiQuery("SELECT * FROM Win32_Share WHERE Name=" + WindowsAPI.escapeWMIarg(name), "root\\cimv2").get(0).asJsonObject
		}

		try {
			share = getData()
			hideStatus()
			withContext(Dispatchers.Main) {
				updateUI()
			}
		} catch (e: Exception) {
			e.printStackTrace()
			showMessageAndFinish(e)
		}
	}

	/**
	 * Builds a two-statement PowerShell script: it loads the share's WMI object into $c and then
	 * calls SetShareInfo with the user limit and the escaped description. For example, a limit of
	 * "10" gives SetShareInfo(10, ...), and an empty field gives 4294967295.
	 */
	private fun save() {
		if (!ITmanUtils.ensureSubscribed()) return

		showStatus(getString(R.string.saving))
		CoroutineScope(Dispatchers.IO).launch {
			val name = share.get("Name").asString
			try {
				// The "$" + "c" split keeps Kotlin from reading $c as a string template, so the
				// PowerShell variable reaches the script as written.
				var command = "$" + "c = Get-WmiObject -Namespace " + WindowsAPI.escapePSArg("root\\cimv2") + " -Query " + WindowsAPI.escapePSArg("SELECT * FROM Win32_Share WHERE Name=" + WindowsAPI.escapeWMIarg(name)) + ";$" + "c.SetShareInfo("
				// 4294967295 means no user limit
				if (getViewText(R.id.editUserLimit).isNotEmpty()) {
					command += ITmanUtils.parseInt(getViewText(R.id.editUserLimit))
				} else {
					command += "4294967295"
				}
				command += ", " + WindowsAPI.escapePSArg(getViewText(R.id.textDescription)) + ")"

				val result = windowsAPI.sendPowershellCommand(command)

				println("Result $result")

				// Result 99 tells the calling screen that the share changed. It is set only on
				// success.
				setResult(99)
				AuditLog.logAction("Saved", name, "Windows Shared Folders", windowsAPI.serverInfo)
				finish()
			} catch (e: Exception) {
				e.printStackTrace()
				println(e)
				showMessageAndFinish(e)
			}
		}
	}

	private fun stopSharing() {
		if (!ITmanUtils.ensureSubscribed()) return

		showStatus("Stopping...")
		CoroutineScope(Dispatchers.IO).launch {
			// Takes the current share reference once, so the name used for the call and for the
			// log stay the same even if the field is replaced meanwhile.
			val share = share
			val name = share.get("Name").asString
			try {
				// Calls the Delete method of the matching Win32_Share with no arguments, which
				// removes the share.
				windowsAPI.wmiCall("SELECT * FROM Win32_Share WHERE Name=" + WindowsAPI.escapeWMIarg(name), "Delete", JsonObject(), "root\\cimv2")

				setResult(99)
				AuditLog.logAction("Stopped Sharing", name, "Windows Shared Folders", windowsAPI.serverInfo)
				finish()
			} catch (e: Exception) {
				println(e)
				showMessageAndFinish(e)
			}
		}
	}

	fun onClickAddUser(@Suppress("UNUSED_PARAMETER") view: View) {
		// The account lists start loading as soon as the dialog opens, while the user types. The
		// Search button joins this job before it matches names.
		val job: Job = CoroutineScope(Dispatchers.IO).launch {
			// Loads if the list was never loaded, or if it is empty after an earlier failure.
			if (!this@SharedFoldersShareActivity::users.isInitialized) {
				getUsers()
			} else if (users.isEmpty()) {
				getUsers()
			}
			if (groups == null) getGroups()
		}

		val layout = LinearLayout(this)
		layout.orientation = LinearLayout.VERTICAL
		val view = EditText(this)
		view.id = R.id.editText
		view.setSingleLine(true)
		view.hint = "Enter search..."
		layout.addView(view)
		AlertDialog.Builder(this)
			.setTitle("Add user account")
			.setView(layout)
			.setPositiveButton("Search") { _, _ ->
				val idName = layout.findViewById<EditText>(R.id.editText).text.toString()
				CoroutineScope(Dispatchers.IO).launch {
					// wait until the account lists are loaded
					job.join()
					// Runs the name match on this IO coroutine. showUserDialog switches to the
					// main thread to show the results.
					showUserDialog(idName)
				}
			}
			.setNeutralButton("Cancel", null)
			.create().show()
	}

	suspend fun showUserDialog(text: String) {
		val names = findNames(text).toTypedArray()

		withContext(Dispatchers.Main) {
			val builder = AlertDialog.Builder(this@SharedFoldersShareActivity)
				.setTitle("Choose User Account")
				.setItems(names) { _, index: Int ->
					val selected = names[index]
					val permissionsDialog = PermissionsDialog(creating = true,
						startId = R.id.checkFullControlAccess,
						name = selected,
						deleteListener = DialogInterface.OnClickListener { _, _ -> },
						updateListener = { allow: Boolean, access: String ->
							showStatus(getString(R.string.saving))
							CoroutineScope(Dispatchers.IO).launch {
								try {
									val shareName = WindowsAPI.escapePSArg(share.get("Name").asString)
									val accountName = WindowsAPI.escapePSArg(names[index])
									val command = when {
										// A new account has no existing entry, so delete always
										// uses Revoke. It is reached only when Save is pressed
										// with every box clear.
										access == "delete" -> "Revoke-SmbShareAccess -Name $shareName -AccountName $accountName -Force"
										allow -> "Grant-SmbShareAccess -Name $shareName -AccountName $accountName -AccessRight $access -Force"
										else -> "Block-SmbShareAccess -Name $shareName -AccountName $accountName -Force"
									}
									windowsAPI.sendPowershellCommand(command)
									getShareAccess()
									hideStatus()
								} catch (e: Exception) {
									e.printStackTrace()
									showMessageAndFinish(e)
								}
							}
						})
					permissionsDialog.show(supportFragmentManager, "New Share")
				}
				.setNeutralButton("Cancel", null)
			val dialog = builder.create()
			hideStatus()
			dialog.show()
		}
	}

	/**
	 * Matches are case-insensitive prefixes, listed as users, then groups, then "Everyone". An
	 * empty search returns every name, and duplicates are kept. For example, "ev" returns
	 * "Everyone" plus any account or group starting with those letters.
	 */
	private fun findNames(search: String): List<String> {
		val list = ArrayList<String>()
		for (user in users) {
			if (user.startsWith(search, true)) list.add(user)
		}
		if (groups != null) {
			for (group in groups!!) {
				if (group.startsWith(search, true)) list.add(group)
			}
		}

		val everyone = "Everyone"
		if (everyone.startsWith(search, true)) list.add(everyone)
		return list
	}

	private fun getUsers() {
		try {
			// The Caption of each Win32_UserAccount is the name shown in the search and sent as
			// -AccountName.
			val script = "Get-WmiObject -Class Win32_userAccount -NameSpace " + WindowsAPI.escapePSArg("root\\cimv2") + " | Select Caption"
			val accounts = windowsAPI.sendPowershellTask(script)
			val accountList = ArrayList<String>(accounts.size())
			for (i in 0 until accounts.size()) {
				val account = accounts.get(i).asJsonObject
				accountList.add(account.get("Caption").asString)
			}
			users = accountList
		} catch (e: Exception) {
			Log.e("Windows", Log.getStackTraceString(e))
			// An empty list after a failure makes onClickAddUser reload the users on the next
			// attempt.
			users = listOf()
		}
	}

	private fun getGroups() {
		try {
			// Only security groups are listed, by their Name property. On failure the field stays
			// null and searches show only users and "Everyone".
			val groups = windowsAPI.sendPowershellTask("Get-ADGroup -Filter " + WindowsAPI.escapePSArg("GroupCategory -eq \"Security\""))
			val groupList = ArrayList<String>(groups.size())
			for (i in 0 until groups.size()) {
				val account = groups.get(i).asJsonObject
				groupList.add(account.get("Name").asString)
			}
			this.groups = groupList
		} catch (e: Exception) {
			Log.e("Windows", Log.getStackTraceString(e))
		}
	}
}
