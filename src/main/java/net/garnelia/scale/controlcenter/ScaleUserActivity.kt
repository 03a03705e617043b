/*
 * Creates, edits and deletes a user account for the scale service. onCreate picks the mode from
 * whether the intent carries a serialized User: if it does, the fields and selectedRoles are
 * filled from it; if not, the password fields are shown and the user property stays unset, which
 * onCreateOptionsMenu uses to offer Create instead of Save, Delete and Change Password. Roles load
 * on an IO coroutine, and the roles dialog edits selectedRoles in place. Server calls run on
 * Dispatchers.IO, report through showStatus and showMessage, and set result 99 before finishing
 * when they succeed.
 */
package net.garnelia.scale.controlcenter

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.login.DialogClickDispatcher
import net.garnelia.monitoring.OnClickDispatcher
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.Role
import net.garnelia.scale.thrift.User
import net.garnelia.utils.RecyclerViewHolder

class ScaleUserActivity: BaseActivity() {
    /**
     * Assigned only by getRoles. If loading fails it stays unset, and onTextRolesClick checks
     * isInitialized so the roles dialog never opens.
     */
    internal lateinit var roles: List<Role>
    /**
     * Holds role UUIDs, not names. onCreate assigns it in both branches before anything reads it.
     * Requests get a toList copy, so later toggles don't change a User already built.
     */
    lateinit var selectedRoles: MutableList<String>
    private lateinit var textRoles: TextView
    /**
     * Whether this is initialized decides which menu items onCreateOptionsMenu adds. delete, save
     * and the password dialog all assume it is set.
     */
    lateinit var user: User

    /**
     * Checks the fields in order and stops at the first failure, putting the error and focus on
     * that field. isBlank rejects whitespace-only text, but the confirmation must match exactly:
     * "abc" against "abc " is a mismatch.
     */
    private fun create() {
        val username = findViewById<EditText>(R.id.editUsername)
        if (username.text.isBlank()) {
            username.error = "You must enter a user name!"
            username.requestFocus()
            return
        }
        val fullName = findViewById<EditText>(R.id.editFullName)
        if (fullName.text.isBlank()) {
            fullName.error = "You must enter a full name!"
            fullName.requestFocus()
            return
        }
        val password = findViewById<EditText>(R.id.editPassword)
        if (password.text.isBlank()) {
            password.error = "You must enter a password!"
            password.requestFocus()
            return
        }
        val passwordConfirm = findViewById<EditText>(R.id.editPasswordConfirm)
        if (passwordConfirm.text.toString() != password.text.toString()) {
            passwordConfirm.error = "Passwords do not match!"
            passwordConfirm.requestFocus()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.saving))
            try {
                // The user property is assigned here, on the IO coroutine, before createUser is
                // called.
                user = User("", username.text.toString(), password.text.toString(), fullName.text.toString(), selectedRoles.toList())
                ScaleSession.getInstance().createUser(user)
                Log.i("Scale", "User created")
                // The result code is set before showMessageAndFinish so the caller receives it
                // when the activity closes.
                setResult(99)
                showMessageAndFinish("User saved.")
            } catch (e: Exception) {
                Log.e("Scale", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
            }
        }
    }

    private fun delete() {
        // Only the confirm callback reaches onDeleteConfirmed, so dismissing the prompt deletes
        // nothing.
        confirm("Are you sure you want to delete ${user.username}?") { onDeleteConfirmed(this) }
    }

    /**
     * Runs on whatever dispatcher the caller uses, IO from onCreate, so readUserRoles stays off
     * the main thread. It switches to Main only for updateRoles, because that touches textRoles.
     */
    private suspend fun getRoles() {
        try {
            roles = ScaleSession.getInstance().readUserRoles()
            withContext(Dispatchers.Main) {
                updateRoles()
            }
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage("Error loading roles: " + ScaleSession.getErrorMessage(e))
        }
    }

    /**
     * Keeps uuid and password from the user object and takes username and full name from the
     * fields. Any password already applied by onChangePasswordClick is therefore sent again.
     */
    private fun save() {
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.saving))
            try {
                val updatedUser = User(user.uuid, findViewById<TextView>(R.id.editUsername).text.toString(), user.password, findViewById<TextView>(R.id.editFullName).text.toString(), selectedRoles.toList())
                ScaleSession.getInstance().updateUser(updatedUser)
                setResult(99)
                showMessageAndFinish("Saved user.")
            } catch (e: Exception) {
                Log.e("Scale", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
            }
        }
    }

    /**
     * Walks roles in server order, not selection order. Selected UUIDs missing from roles drop out
     * of the label. Example: roles A(u1), B(u2), C(u3) with selection [u3, u1] gives "A, C", using
     * joinToString's default ", " separator. A null name shows as "Unknown".
     */
    internal fun updateRoles() {
        val roleNames = mutableListOf<String>()
        for (role in roles) {
            if (selectedRoles.contains(role.uuid)) {
                roleNames.add(role.name ?: "Unknown")
            }
        }
        textRoles.text = roleNames.joinToString { it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scale_user)
        // textRoles must be assigned before the role-loading coroutine starts, because updateRoles
        // writes to it.
        textRoles = findViewById(R.id.textRole)
        if (intent.hasExtra("user")) {
            user = intent.getSerializableExtra("user") as User
            setText(R.id.editUsername, user.username)
            setText(R.id.editFullName, user.fullName)
            selectedRoles = mutableListOf()
            // A null roleUUIDs list leaves the selection empty.
            user.roleUUIDs?.forEach { selectedRoles.add(it) }
        } else {
            // The password and confirmation fields appear only when creating. Editing changes the
            // password through its own dialog.
            findViewById<View>(R.id.textPassword).visibility = View.VISIBLE
            findViewById<View>(R.id.editPassword).visibility = View.VISIBLE
            findViewById<View>(R.id.textPasswordConfirm).visibility = View.VISIBLE
            findViewById<View>(R.id.editPasswordConfirm).visibility = View.VISIBLE
            selectedRoles = mutableListOf()
        }
        // Tapping the roles label opens the selection dialog, which does nothing until roles have
        // loaded.
        textRoles.setOnClickListener { onTextRolesClick(this, it) }

        CoroutineScope(Dispatchers.IO).launch {
            getRoles()
        }
    }

    private fun changePassword() {
        // The Change button is handled by a DialogClickDispatcher holding the inflated view, this
        // activity and code 2. Cancel only dismisses.
        val view = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val builder = AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton("Change", DialogClickDispatcher(view, this, 2))
            .setNegativeButton("Cancel", null)
        val dialog = builder.create()
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // A lateinit check decides the mode, so the menu matches how onCreate set up the screen.
        if (this::user.isInitialized) {
            menu?.add(Menu.NONE, R.id.action_save, 0, "Save")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu?.add(Menu.NONE, R.id.action_delete, 1, "Delete")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu?.add(Menu.NONE, R.id.action_reset_password, 2, "Change Password")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        } else {
            menu?.add(Menu.NONE, R.id.action_add, 0, "Create")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Item ids not listed fall through to the superclass without action here.
        when (item.itemId) {
            R.id.action_add -> create()
            R.id.action_delete -> delete()
            R.id.action_reset_password -> changePassword()
            R.id.action_save -> save()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Reads both fields from the dialog view. Unlike create, this uses isEmpty, so a password
         * of only spaces passes the check here.
         */
        fun onChangePasswordClick(
            view: View,
            activity: ScaleUserActivity,
            di: DialogInterface,
            i: Int,
        ) {
            val password = view.findViewById<EditText>(R.id.editPassword).text.toString()
            val passwordConfirm = view.findViewById<EditText>(R.id.editPasswordConfirm).text.toString()
            if (password.isEmpty()) {
                activity.showMessage("Password cannot be blank")
            } else if (password != passwordConfirm) {
                activity.showMessage("Passwords do not match")
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    activity.showStatus("Updating...")
                    val oldPassword = activity.user.password
                    try {
                        // The new password is written into the shared user object, so a later save
                        // sends it as well. If the request fails, the previous password is put back.
                        activity.user.password = password
                        ScaleSession.getInstance().updateUser(activity.user)
                        activity.showMessage("Password changed")
                    }
                    catch (e: Exception) {
                        activity.user.password = oldPassword
                        Log.e("Scale", Log.getStackTraceString(e))
                        activity.showMessage(activity.getString(R.string.error, ScaleSession.getErrorMessage(e)))
                    }
                }
            }
        }

        fun onDeleteConfirmed(activity: ScaleUserActivity) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A null uuid makes !! throw. The catch turns that into an error message
                    // rather than a crash.
                    ScaleSession.getInstance().deleteUser(activity.user.uuid!!)
                    activity.setResult(99)
                    activity.showMessageAndFinish("User deleted.")
                }
                catch (e: Exception) {
                    activity.showMessage(activity.getString(R.string.error, ScaleSession.getErrorMessage(e)))
                }
            }
        }

        /**
         * Flips the row's membership and check icon at once. The roles label is only rewritten
         * when the dialog is dismissed.
         */
        fun onRoleRowClick(activity: ScaleUserActivity, uuid: String, holder: RecyclerViewHolder, view: View) {
            if (activity.selectedRoles.contains(uuid)) {
                holder.itemView.findViewById<ImageView>(R.id.imageViewRight).setImageResource(0)
                activity.selectedRoles.remove(uuid)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.imageViewRight).setImageResource(R.drawable.signup_check)
                activity.selectedRoles.add(uuid)
            }
        }

        fun onTextRolesClick(activity: ScaleUserActivity, view: View) {
            // Returns silently while roles are still loading or after loading failed.
            if (!activity::roles.isInitialized) return

            val dialogView = activity.layoutInflater.inflate(R.layout.activity_recyclerview, null)
            val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            // The adapter reads activity.roles and selectedRoles live, so each bind reflects the
            // current selection.
            recyclerView.adapter = object : RecyclerView.Adapter<RecyclerViewHolder>() {
                override fun getItemCount(): Int {
                    return activity.roles.size
                }

                override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
                    holder.itemView.findViewById<TextView>(R.id.textView).text = activity.roles[position].name
                    val roleUuid = activity.roles[position].uuid ?: ""
                    // Reset the check mark too, since rows are recycled
                    val icon = if (activity.selectedRoles.contains(roleUuid)) R.drawable.signup_check else 0
                    holder.itemView.findViewById<ImageView>(R.id.imageViewRight).setImageResource(icon)
                    // The click listener gets this row's UUID and holder with code 1, which lets
                    // it toggle the icon on this holder.
                    holder.itemView.setOnClickListener(OnClickDispatcher(activity, roleUuid, holder, 1))
                }

                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int,
                ): RecyclerViewHolder {
                    return RecyclerViewHolder(activity.layoutInflater.inflate(R.layout.row_one_line, parent, false))
                }
            }
            // Update has no listener, so it only closes the dialog. Toggles are already stored in
            // selectedRoles, and any dismissal, including back, refreshes the label through
            // updateRoles, so there is no way to discard them.
            val builder = AlertDialog.Builder(activity)
                .setView(dialogView)
                .setTitle("Roles")
                .setPositiveButton("Update", null)
                .setOnDismissListener { activity.updateRoles() }
            val dialog = builder.create()
            dialog.show()
        }
    }
}
