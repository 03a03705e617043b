/*
 * Shows and edits the access rules of one Windows file or folder on a remote machine by sending
 * PowerShell commands through WindowsAPI. Loading runs get-acl on the item's Caption, renames two
 * numeric rights values and hands the JSON array to the inner Adapter, which shows a single
 * loading row until the array arrives. Tapping a row or adding a member opens PermissionDialog,
 * whose save and delete callbacks build a FileSystemAccessRule command, run it on the IO
 * dispatcher and then call loadPermissions again to refresh the list. The companion object
 * converts between "Applies to" spinner positions and inheritance and propagation flag strings,
 * for both reading and writing rules. windowsAPI and item must be assigned before the view is
 * created, because onCreateView starts loading at once.
 */
package net.garnelia.windows.fileexplorer

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.windows.WindowsAPI

class WindowsFilePropertiesPermissions : Fragment() {
	lateinit var recyclerView: RecyclerView
	lateinit var windowsAPI: WindowsAPI
	/**
	 * Only two keys are read: "Caption", the path given to get-acl and set-acl, and "ObjectClass",
	 * which decides isFolder.
	 */
	lateinit var item: JsonObject
	lateinit var permissionsAdapter: Adapter
	/**
	 * Both stay null until fetched, and searchForUsersDialog fetches only while they are null, so
	 * a successful fetch is reused by every later search and a failed one is retried next time.
	 */
	private var userNames: List<String>? = null
	private var groups: List<String>? = null
	/**
	 * A folder gets inheritance and propagation arguments in its rule commands and an "Applies to"
	 * label and spinner; a file gets neither.
	 */
	val isFolder by lazy {
		item.get("ObjectClass").asString == "Win32_Directory"
	}

	/**
	 * Matches are case-insensitive substrings over users, then groups, then the fixed "Everyone"
	 * entry, so an empty search returns every name. A name that is both a user and a group is
	 * added twice. The result is sorted without regard to case.
	 */
	fun findNames(search: String): List<String> {
		return ArrayList<String>().apply {
			userNames?.forEach {
				if (it.contains(search, true))
					add(it)
			}
			groups?.forEach {
				if (it.contains(search, true))
					add(it)
			}
			if ("Everyone".contains(search, true))
				add("Everyone")
		}.apply { sortWith(String.CASE_INSENSITIVE_ORDER) }
	}

	/**
	 * Each element of the returned array is one access rule, edited in place before the adapter
	 * receives it. Callers run this off the main thread, and only the notify call is switched to
	 * Main.
	 */
	suspend fun loadPermissions() {
		try {
			val result = windowsAPI.sendPowershellCommand("(get-acl ${WindowsAPI.escapePSArg(item.get("Caption").asString)}).Access")
			result.forEach {
				val json = it.asJsonObject
				val type = json.get("FileSystemRights").asString
				// These two raw values are replaced by names so the row text and the dialog's
				// checkbox parsing recognise them; later commands pass the name back rather than
				// the number.
				if (type == "268435456")
					json.addProperty("FileSystemRights", "FullControl")
				else if (type == "-1610612736")
					json.addProperty("FileSystemRights", "ReadAndExecute")
			}
			// Assigning a non-null array switches the adapter from its single loading row to one
			// row per rule.
			permissionsAdapter.users = result
			withContext(Dispatchers.Main) {
				permissionsAdapter.notifyDataSetChanged()
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
			(activity as BaseActivity).showMessage("Failed loading permissions: " + e)
		}
	}

	private fun searchForUsersDialog() {
		val query = EditText(context).apply { hint = "Enter username" }
		// Fetching starts as soon as the dialog opens, so the names may already be loaded by the
		// time Search is pressed.
		val fetchNames = CoroutineScope(Dispatchers.IO).launch {
			if (userNames == null)
				getUsers()
			if (groups == null)
				getGroups()
		}
		AlertDialog.Builder(context)
			.setView(query)
			.setTitle("Add Member")
			.setNeutralButton("Cancel", null)
			.setPositiveButton("Search") { _, _ ->
				CoroutineScope(Dispatchers.IO).launch {
					(activity as BaseActivity).showStatus("Searching...")
					// Waits for the fetch started above and returns at once if it has already
					// finished; the status stays visible meanwhile.
					fetchNames.join()
					(activity as BaseActivity).hideStatus()
					showUserSelection(findNames(query.text.toString()))
				}
			}
			.create().show()
	}

	/**
	 * An empty list only shows a message. Otherwise picking a name opens PermissionDialog without
	 * an existing permission, so it starts from default values and has no Delete button.
	 */
	private suspend fun showUserSelection(names: List<String>) {
		if (names.isEmpty())
			(activity as BaseActivity).showMessage("No users found.")
		else
			withContext(Dispatchers.Main) {
				AlertDialog.Builder(context)
					.setTitle("Select user ")
					.setNeutralButton("Cancel", null)
					.setItems(names.toTypedArray()) { _, it ->
						PermissionDialog(names[it], isFolder, save = { allow, type, appliesPos ->
							CoroutineScope(Dispatchers.IO).launch {
								(activity as BaseActivity).showStatus("Adding permission...")
								try {
									// Folders use the five-argument rule form (identity, rights,
									// inheritance, propagation, type) and files the three-argument
									// form; every value passes through escapePSArg. For example,
									// position 4 adds "ContainerInherit, ObjectInherit" and
									// "InheritOnly". The rule is set on the fetched ACL, which is
									// then piped to set-acl.
									val command = "\$rule = New-Object System.Security.AccessControl.FileSystemAccessRule(${WindowsAPI.escapePSArg(names[it])},${
										WindowsAPI.escapePSArg(type)},${
										if (isFolder)
											"${WindowsAPI.escapePSArg(getInheritanceValue(appliesPos))},${
												WindowsAPI.escapePSArg(
													getPropagationValue(appliesPos)
												)
											}," else ""
									}${WindowsAPI.escapePSArg(allow)});\$acl = get-acl ${WindowsAPI.escapePSArg(item.get("Caption").asString)};\$acl.setAccessRule(\$rule);\$acl | set-acl ${
										WindowsAPI.escapePSArg(item.get("Caption").asString)
									}"
									windowsAPI.sendPowershellCommand(command)
									// Reloads so the list shows the ACL as the remote machine now
									// holds it.
									loadPermissions()
									(activity as BaseActivity).showMessage("Permission added.")
								}
								catch (e: Exception) {
									e.printStackTrace()
									(activity as BaseActivity).showMessage("Error adding permission: " + e)
								}
							}
						}).show(parentFragmentManager, "Tag")
					}
					.create().show()
			}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val v = layoutInflater.inflate(R.layout.activity_windows_file_permissions, container, false)
		// The adapter must exist before loading starts, because loadPermissions assigns to it.
		permissionsAdapter = Adapter()
		// Until this finishes, the adapter's null users makes it show the loading row.
		CoroutineScope(Dispatchers.IO).launch {
			loadPermissions()
		}
		recyclerView = v.findViewById(R.id.recyclerView)
		recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
		recyclerView.adapter = permissionsAdapter
		recyclerView.addItemDecoration(
			DividerItemDecoration(
				recyclerView.context,
				DividerItemDecoration.VERTICAL
			)
		)
		v.findViewById<Button>(R.id.button).setOnClickListener { searchForUsersDialog() }
		return v
	}

	private fun getGroups() {
		try {
			// A failure here is only printed and leaves groups null, so searches then list users
			// and "Everyone" alone.
			val userResponse = windowsAPI.sendPowershellTask("Get-ADGroup -Filter ${WindowsAPI.escapePSArg("GroupCategory -eq \"Security\"")}")
			groups = (0 until userResponse.size()).map {
				userResponse[it].asJsonObject.get("Name").asString
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun getUsers() {
		try {
			// User names are taken from each account's Caption field.
			val userResponse = windowsAPI.sendPowershellTask("Get-WmiObject -Class Win32_UserAccount -NameSpace ${WindowsAPI.escapePSArg("root\\cimv2")}")
			userNames = (0 until userResponse.size()).map {
				userResponse[it].asJsonObject.get("Caption").asString
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
			(activity as BaseActivity).showMessage("Failed to load users: " + e)
		}
	}

	/**
	 * users is null while loading, which selects view type 0 with the row_loading layout; any
	 * array selects the three-text row layout.
	 */
	inner class Adapter(var users: JsonArray? = null) : RecyclerView.Adapter<RecyclerViewHolder>() {
		override fun getItemViewType(position: Int): Int {
			return if (users == null) 0 else 1
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
			val v =
				if (viewType == 0)
					layoutInflater.inflate(R.layout.row_loading, parent, false)
				else
					layoutInflater.inflate(R.layout.row_three_texts, parent, false)
			return RecyclerViewHolder(v)
		}

		override fun getItemCount(): Int {
			// One row stands for the loading row when users is null; an empty array gives no rows.
			return users?.size() ?: 1
		}

		override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
			users?.let { users ->
				val user = users[position].asJsonObject ?: return
				println("User: " + user)

				if (user.has("IdentityReference") && !user.get("IdentityReference").isJsonNull)
					holder.itemView.findViewById<TextView>(R.id.textMain).text = user.get("IdentityReference").asString

				// The trailing ", Synchronize" is cut for display, so "Modify, Synchronize" with
				// Allow is shown as "Allow: Modify".
				if (user.has("FileSystemRights") && !user.get("FileSystemRights").isJsonNull && user.has("AccessControlType") && !user.get("AccessControlType").isJsonNull) {
					holder.itemView.findViewById<TextView>(R.id.textSecondary).text =
						user.get("AccessControlType").asString + ": " + user.get("FileSystemRights").asString.run { if (endsWith(", Synchronize")) substring(0, length - ", Synchronize".length) else this }
				}

				// The flags map to a label, for example "ContainerInherit, ObjectInherit" with
				// "None" gives position 1, "Folder, subfolders, files".
				if (isFolder)
					holder.itemView.findViewById<TextView>(R.id.textDetails).text =
						appliesTo[getAppliesPosition(
							user.get("InheritanceFlags").asString,
							user.get("PropagationFlags").asString
						)]

				holder.itemView.setOnClickListener {
					PermissionDialog(user.get("IdentityReference").asString, isFolder, user, save = { allow, type, inheritType ->
						CoroutineScope(Dispatchers.IO).launch {
							(activity as BaseActivity).showStatus(getString(R.string.saving))
							try {
								// The old rule is rebuilt from the row's stored values exactly as
								// they were loaded and removed before the new rule from the dialog
								// is set. Both steps act on one ACL object, which is then written
								// back with a single set-acl.
								val command = "\$acl = Get-Acl ${WindowsAPI.escapePSArg(item.get("Caption").asString)};" +
										"\$rule1 = New-Object System.Security.AccessControl.FileSystemAccessRule(${WindowsAPI.escapePSArg(user.get("IdentityReference").asString)},${
											WindowsAPI.escapePSArg(
												user.get("FileSystemRights").asString
											)
										},${
											if (isFolder) "${WindowsAPI.escapePSArg(user.get("InheritanceFlags").asString)},${
												WindowsAPI.escapePSArg(
													user.get("PropagationFlags").asString
												)
											}," else ""
										}${WindowsAPI.escapePSArg(user.get("AccessControlType").asString)});" +
										"\$acl.RemoveAccessRule(\$rule1);" +
										"\$rule2 = New-Object System.Security.AccessControl.FileSystemAccessRule(${WindowsAPI.escapePSArg(user.get("IdentityReference").asString)},${
											WindowsAPI.escapePSArg(
												type
											)
										},${
											if (isFolder) "${WindowsAPI.escapePSArg(getInheritanceValue(inheritType))},${
												WindowsAPI.escapePSArg(
													getPropagationValue(inheritType)
												)
											}," else ""
										}${WindowsAPI.escapePSArg(allow)});" +
										"\$acl.SetAccessRule(\$rule2);" +
										"\$acl | set-acl ${WindowsAPI.escapePSArg(item.get("Caption").asString)}"
								windowsAPI.sendPowershellCommand(command)
								loadPermissions()
								(activity as BaseActivity).hideStatus()
							}
							catch (e: Exception) {
								e.printStackTrace()
								(activity as BaseActivity).showMessage("Error saving: " + e)
							}
						}
					}, delete = {
						(activity as BaseActivity).confirm("Are you sure you want to delete this permission?") {
							// Runs only after the user confirms. It removes a rule built from the
							// row's stored values and passes the ACL to set-acl as a positional
							// argument.
							CoroutineScope(Dispatchers.IO).launch {
								(activity as BaseActivity).showStatus("Removing...")
								try {
									val command =
										"\$acl = Get-Acl ${WindowsAPI.escapePSArg(item.get("Caption").asString)};\$rule = New-Object System.Security.AccessControl.FileSystemAccessRule(${WindowsAPI.escapePSArg(user.get("IdentityReference").asString)},${
											WindowsAPI.escapePSArg(
												user.get("FileSystemRights").asString
											)
										},${
											if (isFolder) "${WindowsAPI.escapePSArg(user.get("InheritanceFlags").asString)},${
												WindowsAPI.escapePSArg(
													user.get("PropagationFlags").asString
												)
											}," else ""
										}${WindowsAPI.escapePSArg(user.get("AccessControlType").asString)});\$acl.RemoveAccessRule(\$rule);set-acl ${
											WindowsAPI.escapePSArg(
												item.get("Caption").asString
											)
										} \$acl"
									windowsAPI.sendPowershellCommand(command)
									loadPermissions()
									(activity as BaseActivity).showMessage("Permission removed.")
								}
								catch (e: Exception) {
									e.printStackTrace()
									(activity as BaseActivity).showMessage("Error removing permission: " + e)
								}
							}
						}
					}).show(parentFragmentManager, "Permission")
				}
			}
		}
	}

	/**
	 * save receives the Allow or Deny text, the rights string from getType and the applies
	 * position. When delete is null, no Delete button is added, which is the case for new members.
	 */
	class PermissionDialog(
		val name: String,
		val isFolder: Boolean,
		val permission: JsonObject? = null,
		val save: (String, String, Int) -> Unit,
		val delete: (() -> Unit)? = null
	) : DialogFragment() {
		private lateinit var checkFullControl: CheckBox
		private lateinit var checkModify: CheckBox
		private lateinit var checkReadAndExecute: CheckBox
		private lateinit var checkRead: CheckBox
		private lateinit var checkWrite: CheckBox
		private lateinit var spinnerType: Spinner
		private lateinit var spinnerApplies: Spinner

		/**
		 * The highest checked level wins, and Write is joined with ReadAndExecute or Read as a
		 * comma list. For example, Write and Read checked gives "Write,Read", and nothing checked
		 * gives "Read".
		 */
		private fun getType(): String {
			return if (checkFullControl.isChecked)
				"FullControl"
			else if (checkModify.isChecked)
				"Modify"
			else if (checkWrite.isChecked)
				"Write" + if (checkReadAndExecute.isChecked) ",ReadAndExecute" else
					if (checkRead.isChecked) ",Read" else ""
			else if (checkReadAndExecute.isChecked)
				"ReadAndExecute"
			else
				"Read"
		}

		private fun updateUI() {
			// Spaces are removed before splitting, so "Modify, Synchronize" becomes "Modify" and
			// "Synchronize", and unknown tokens are ignored. Each known level also checks the
			// lower boxes it implies.
			permission?.get("FileSystemRights")?.asString?.replace(" ", "")?.split(",")?.forEach {
				when (it) {
					"Modify" -> {
						checkModify.isChecked = true
						checkReadAndExecute.isChecked = true
						checkRead.isChecked = true
						checkWrite.isChecked = true
					}
					"ReadAndExecute" -> {
						checkReadAndExecute.isChecked = true
						checkRead.isChecked = true
					}
					"Read" -> checkRead.isChecked = true
					"Write" -> checkWrite.isChecked = true
					"FullControl" -> {
						checkFullControl.isChecked = true
						checkModify.isChecked = true
						checkReadAndExecute.isChecked = true
						checkRead.isChecked = true
						checkWrite.isChecked = true
					}
				}
			}
		}

		// The fragment manager restores the dialog through this constructor after the screen is
		// rebuilt. The restored dialog has lost its callbacks, so it closes.
		constructor() : this("", false, save = { _, _, _ -> })

		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)
			// With showsDialog turned off, the restored fragment builds no dialog before it is
			// dismissed.
			if (savedInstanceState != null) { showsDialog = false; dismiss() }
		}

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			return activity?.let {
                val builder = AlertDialog.Builder(it)
                val view = requireActivity().layoutInflater.inflate(R.layout.dialog_windows_file_permissions, null)

                checkFullControl = view.findViewById(R.id.checkFullControl)
				checkModify = view.findViewById(R.id.checkModify)
				checkReadAndExecute = view.findViewById(R.id.checkReadAndExecute)
				checkRead = view.findViewById(R.id.checkRead)
				checkWrite = view.findViewById(R.id.checkWrite)
				spinnerType = view.findViewById<Spinner>(R.id.spinner).apply {
					adapter =
						ArrayAdapter(GarneLiaApp.currentActivity, android.R.layout.simple_spinner_item, arrayOf("Allow", "Deny"))
							.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
					// Index 1 is Deny. Any other type, including a new permission with no rule,
					// selects Allow.
					setSelection(if (permission?.get("AccessControlType")?.asString == "Deny") 1 else 0)
				}
				// spinnerApplies is only initialised for folders; the Save handler checks this and
				// sends 0 for files.
				if (isFolder) {
					view.findViewById<TextView>(R.id.textFilter).visibility = View.VISIBLE
					spinnerApplies = view.findViewById<Spinner>(R.id.spinnerRole).apply {
						adapter = ArrayAdapter(GarneLiaApp.currentActivity, android.R.layout.simple_spinner_item, appliesTo)
							.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
						visibility = View.VISIBLE
						val inherits = permission?.get("InheritanceFlags")?.asString
						val propagation = permission?.get("PropagationFlags")?.asString
						// A new permission has null flags, which map to position 0, "Folder only".
						setSelection(getAppliesPosition(inherits, propagation))
					}
				}
				// The boxes are filled from the rule before the listeners below are attached, so
				// this first fill sets no other boxes through them.
				updateUI()
				// The listeners keep the boxes consistent. Checking a level checks every level it
				// implies, and unchecking a level clears the levels that imply it. For example,
				// unchecking Read clears FullControl, Modify and ReadAndExecute.
				checkFullControl.setOnCheckedChangeListener { _, isChecked ->
					if (isChecked) {
						checkModify.isChecked = true
						checkReadAndExecute.isChecked = true
						checkRead.isChecked = true
						checkWrite.isChecked = true
					}
				}
				checkModify.setOnCheckedChangeListener { _, isChecked ->
					if (isChecked) {
						checkReadAndExecute.isChecked = true
						checkRead.isChecked = true
						checkWrite.isChecked = true
					}
					else
						checkFullControl.isChecked = false
				}
				checkReadAndExecute.setOnCheckedChangeListener { _, isChecked ->
					if (isChecked)
						checkRead.isChecked = true
					else {
						checkFullControl.isChecked = false
						checkModify.isChecked = false
					}
				}
				checkRead.setOnCheckedChangeListener { _, isChecked ->
					if (!isChecked) {
						checkFullControl.isChecked = false
						checkModify.isChecked = false
						checkReadAndExecute.isChecked = false
					}
				}
				checkWrite.setOnCheckedChangeListener { _, isChecked ->
					if (!isChecked) {
						checkFullControl.isChecked = false
						checkModify.isChecked = false
					}
				}

                builder.setView(view)
					.setTitle(name)
                    .setPositiveButton("Save") { _, _ ->
                        save(spinnerType.selectedItem.toString(), getType(), if (::spinnerApplies.isInitialized) spinnerApplies.selectedItemPosition else 0)
                    }
                    .setNeutralButton("Cancel", null)
			
				// The Delete button appears only for existing rules, whose row passes a delete
				// callback.
				delete?.let { builder.setNegativeButton("Delete") { _, _ -> it() } }

                // Create the AlertDialog object and return it
                builder.create()
            } ?: throw IllegalArgumentException("Activity cannot be null")
		}
	}

	companion object {
		/**
		 * The index of each label is the position used by the three functions below, so the order
		 * must stay in step with them.
		 */
		val appliesTo =
			arrayOf("Folder only", "Folder, subfolders, files", "Folder, subfolders only", "Folder, files only", "Subfolder, files only", "Subfolder only", "Files only")

		/**
		 * The strings are compared exactly, with the ", " separator as stored in each loaded
		 * rule's InheritanceFlags. Null, "None" or any other value gives 0.
		 */
		private fun getAppliesPosition(inherits: String?, propagation: String?) =
			when (inherits) {
				"ObjectInherit" -> if (propagation == "InheritOnly") 6 else 3
				"ContainerInherit, ObjectInherit" -> if (propagation == "InheritOnly") 4 else 1
				"ContainerInherit" -> if (propagation == "InheritOnly") 5 else 2
				else -> 0
			}

		/**
		 * This is the reverse of getAppliesPosition for the inheritance part; position 0 or any
		 * unknown position gives "None".
		 */
		fun getInheritanceValue(pos: Int) =
			when (pos) {
				3, 6 -> "ObjectInherit"
				1, 4 -> "ContainerInherit, ObjectInherit"
				2, 5 -> "ContainerInherit"
				else -> "None"
			}

		/**
		 * Positions 4 to 6 are the labels without the folder itself, so they use InheritOnly.
		 */
		fun getPropagationValue(pos: Int) = if (pos == 4 || pos == 5 || pos == 6) "InheritOnly" else "None"
	}
}
