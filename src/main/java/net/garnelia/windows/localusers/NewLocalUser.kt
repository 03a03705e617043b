/*
 * Provides the screen for creating, editing, resetting the password of, or deleting a local
 * Windows account on the machine behind a WindowsAPI. onCreate reads the WindowsAPI from the
 * intent. An optional "user" JSON extra switches the screen into edit mode: it fills the form,
 * hides the password inputs and adds the reset and delete menu items, and saving then goes to
 * update instead of save. Each action builds one PowerShell string against the ADSI WinNT
 * provider, quoting every value with escapePSArg. It sends that string on an IO coroutine, writes
 * an AuditLog entry, and on success sets result 99 before finishing.
 */
package net.garnelia.windows.localusers

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class NewLocalUser : BaseActivity() {
   /**
    * Only initialized in edit mode; resetPassword, update and delete read it, and they are
    * reachable only through menu items added when the "user" extra exists.
    */
   lateinit var user: JsonObject
   lateinit var windowsAPI: WindowsAPI

   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_windows_new_local_user)
      // Required extra; the cast throws if it is missing, so every launch must supply a
      // WindowsAPI.
      windowsAPI = intent.getSerializableExtra("windowsApi") as WindowsAPI
      if (intent.hasExtra("user")) {
         user = JsonParser.parseString(intent.getStringExtra("user")).asJsonObject
         println("User: $user")
         // Password fields only apply when creating a new user
         findViewById<TextView>(R.id.labelPassword).visibility = View.GONE
         findViewById<TextView>(R.id.textPassword).visibility = View.GONE
         findViewById<TextView>(R.id.textPasswordConfirm).visibility = View.GONE
         findViewById<EditText>(R.id.editPassword).visibility = View.GONE
         findViewById<EditText>(R.id.editPasswordConfirm).visibility = View.GONE
         // Each account property arrives as a JSON array whose first element holds the value, so
         // the fields read element 0.
         if (user.notJsonNull("Name")) {
            actionBar?.title = user.get("Name").asString
            findViewById<EditText>(R.id.editUsername).setText(user.get("Name").asJsonArray.get(0).asString)
         }
         if (user.notJsonNull("FullName")) {
            findViewById<EditText>(R.id.editFullName).setText(user.get("FullName").asJsonArray.get(0).asString)
         }
         if (user.notJsonNull("Description")) {
            findViewById<EditText>(R.id.editDescription).setText(user.get("Description").asJsonArray.get(0).asString)
         }
         if (user.notJsonNull("UserFlags")) {
            // The masks set the checkbox matching each flag, e.g. 65602 (0x10042) checks
            // cant-change (0x40), never-expires (0x10000) and disabled (2).
            val userFlags = user.get("UserFlags").asJsonArray.get(0).asInt
            findViewById<CheckBox>(R.id.checkboxCantChange).isChecked = (userFlags and 0x40) > 0
            findViewById<CheckBox>(R.id.checkboxNeverExpires).isChecked = (0x10000 and userFlags) > 0
            findViewById<CheckBox>(R.id.checkboxDisabled).isChecked = (userFlags and 2) > 0
         }
         // Any nonzero value checks the box; zero or a missing key leaves it unchecked.
         if (user.notJsonNull("PasswordExpired")) {
            findViewById<CheckBox>(R.id.checkboxPasswordChange).isChecked =
                    user.get("PasswordExpired").asJsonArray.get(0).asInt != 0
         }
         // 0x10 is the lockout flag
         if ((user.get("UserFlags").asJsonArray.get(0).asInt and 0x10) > 0) {
            findViewById<CheckBox>(R.id.checkboxLocked).isChecked = true
            // The locked box becomes usable only for a locked account, so the user can uncheck it,
            // and update then writes IsAccountLocked = 0.
            findViewById<CheckBox>(R.id.checkboxLocked).isEnabled = true
         }
         setTitle("User")
      }
      // Requiring a password change excludes both cant-change and never-expires, so a click clears
      // them whatever state the box ends in.
      findViewById<CheckBox>(R.id.checkboxPasswordChange).setOnClickListener {
         findViewById<CheckBox>(R.id.checkboxCantChange).isChecked = false
         findViewById<CheckBox>(R.id.checkboxNeverExpires).isChecked = false
      }
      // The two listeners below keep the reverse rule: checking either option clears the
      // password-change box.
      findViewById<CheckBox>(R.id.checkboxCantChange).setOnClickListener {
         findViewById<CheckBox>(R.id.checkboxPasswordChange).isChecked = false
      }
      findViewById<CheckBox>(R.id.checkboxNeverExpires).setOnClickListener {
         findViewById<CheckBox>(R.id.checkboxPasswordChange).isChecked = false
      }
   }

   override fun onCreateOptionsMenu(menu: Menu?): Boolean {
      menu?.add(0, R.id.action_save, 0, "SAVE")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
      if (intent.hasExtra("user")) {
         // Reset and delete need an existing account, so they appear only in edit mode.
         menu?.add(0, R.id.action_reset_password, 1, "RESET PASSWORD")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
         menu?.add(0, R.id.action_delete, 2, "DELETE")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
      }
      return super.onCreateOptionsMenu(menu)
   }

   override fun onOptionsItemSelected(item: MenuItem): Boolean {
      when (item.itemId) {
         R.id.action_delete -> delete()
         R.id.action_reset_password -> showResetPassword()
         // The same SAVE item creates or updates depending on whether the screen was opened with a
         // user.
         R.id.action_save -> if (intent.hasExtra("user")) update() else save()
      }
      return super.onOptionsItemSelected(item)
   }

   private fun resetPassword(password: String) {
      // Binds to the account by its name at load time and discards SetPassword's output with >
      // $null, so any failure reaches the catch only as an exception from sendPowershellCommand.
      CoroutineScope(Dispatchers.IO).launch {
         showStatus("Resetting password...")
         try {
            windowsAPI.sendPowershellCommand(
                    "([adsi](\"WinNT://\$env:COMPUTERNAME/\" + " + WindowsAPI.escapePSArg(user.get("Name").asJsonArray.get(0).asString) +
                            ")).SetPassword(" + WindowsAPI.escapePSArg(password) + ") > \$null"
            )
            AuditLog.logAction("Set Password", user.get("Name").asString, "Windows Local Users & Groups", windowsAPI.serverInfo)
            showMessage("Password reset.")
         } catch (e: Exception) {
            e.printStackTrace()
            showMessage("Failed to change password: $e")
         }
      }
   }

   private fun save() {
      // Only account creation is gated by the subscription check.
      if (!ITmanUtils.ensureSubscribed()) {
         return
      }
      val editName = findViewById<EditText>(R.id.editUsername)
      if (editName.text.isBlank()) {
         editName.error = "Username required."
         editName.requestFocus()
         return
      }
      val editPassword = findViewById<EditText>(R.id.editPassword)
      val confirmPassword = findViewById<EditText>(R.id.editPasswordConfirm).text.toString()
      // Two empty fields match, so this check on its own does not demand a password.
      if (editPassword.text.toString() != confirmPassword) {
         editPassword.error = "Password's must match."
         editPassword.requestFocus()
         return
      }
      CoroutineScope(Dispatchers.IO).launch {
         showStatus(getString(R.string.saving))
         val fullName = findViewById<EditText>(R.id.editFullName).text.toString()
         val description = findViewById<EditText>(R.id.editDescription).text.toString()
         val disabled = findViewById<CheckBox>(R.id.checkboxDisabled).isChecked
         // Creates the account object, sets its password and starts UserFlags at 2 (disabled) or
         // 0. Optional steps are appended after that. For example, name "bob", no full name or
         // description, never-expires checked gives Create, SetPassword, UserFlags = 0, then -bor
         // 65536, then SetInfo.
         var command = "\$c = ([adsi]\"WinNT://\$env:COMPUTERNAME\").Create(${WindowsAPI.escapePSArg("User")}, " +
                 "${WindowsAPI.escapePSArg(editName.text.toString())});\$c.SetPassword(" +
                 "${WindowsAPI.escapePSArg(editPassword.text.toString())}) > \$null;\$c.UserFlags.value = " +
                 "${if (disabled) 2 else 0};"
         // Blank full name and description are skipped rather than written as empty values.
         if (!fullName.isBlank()) {
            command += "\$c.Put(${WindowsAPI.escapePSArg("FullName")}, ${WindowsAPI.escapePSArg(fullName)}) > \$null;"
         }
         if (!description.isBlank()) {
            command += "\$c.Put(${WindowsAPI.escapePSArg("Description")}, ${WindowsAPI.escapePSArg(description)}) > \$null;"
         }
         if (findViewById<CheckBox>(R.id.checkboxNeverExpires).isChecked) {
            command += "\$c.UserFlags.value = \$c.UserFlags.value -bor 65536;"
         }
         // SetInfo must come last because it commits every change made to $c; any step appended
         // after it would not be saved.
         command += "\$c.SetInfo()"
         try {
            println("Response " + windowsAPI.sendPowershellCommand(command))
            AuditLog.logAction("New User", editName.text.toString(), "Windows Local Users & Groups", windowsAPI.serverInfo)
            // The caller receives 99 only after the command returned without throwing.
            setResult(99)
            showMessageAndFinish("User created.")
         } catch (e: Exception) {
            e.printStackTrace()
            showMessage("Error creating user: $e")
         }
      }
   }

   private fun update() {
      val editPassword = findViewById<EditText>(R.id.editPassword)
      val confirmPassword = findViewById<EditText>(R.id.editPasswordConfirm).text.toString()
      if (editPassword.text.toString() != confirmPassword) {
         editPassword.error = "Password's must match."
         editPassword.requestFocus()
         return
      }
      CoroutineScope(Dispatchers.IO).launch {
         showStatus(getString(R.string.saving))
         val username = findViewById<EditText>(R.id.editUsername).text.toString()
         val fullName = findViewById<EditText>(R.id.editFullName).text.toString()
         val description = findViewById<EditText>(R.id.editDescription).text.toString()
         val disabled = findViewById<CheckBox>(R.id.checkboxDisabled).isChecked
         // The account is bound by its original name, so a rename takes effect through
         // psbase.rename before SetInfo. Description and full name are always written, so clearing
         // a field clears it on the account. 8388543 is 0x7FFFFF minus 0x40 and 8323071 is
         // 0x7FFFFF minus 0x10000, so each -band clears one flag and keeps the other low 23 bits.
         val command = "\$c = [adsi](\"WinNT://\$env:COMPUTERNAME/\" + " + WindowsAPI.escapePSArg(user.get("Name").asJsonArray.get(0).asString) +
                 ");\$c.Put(${WindowsAPI.escapePSArg("Description")}, ${WindowsAPI.escapePSArg(description)}) > \$null;" +
                 "\$c.Put(${WindowsAPI.escapePSArg("FullName")}, ${WindowsAPI.escapePSArg(fullName)}) > \$null;" +
                 "\$c.AccountDisabled = ${if (disabled) 2 else 0};" +
                 "\$c.PasswordExpired = ${if (findViewById<CheckBox>(R.id.checkboxPasswordChange).isChecked) "1" else "0"};" +
                 "\$c.UserFlags.value = \$c.UserFlags.value " +
                 (if (findViewById<CheckBox>(R.id.checkboxCantChange).isChecked) "-bor 64" else "-band 8388543") +
                 ";\$c.UserFlags.value = \$c.UserFlags.value " +
                 (if (findViewById<CheckBox>(R.id.checkboxNeverExpires).isChecked) "-bor 65536" else "-band 8323071") +
                 ";" +
                 (if (!findViewById<CheckBox>(R.id.checkboxLocked).isChecked) "\$c.IsAccountLocked = 0;" else "") +
                 (if (user.get("Name").asString != username) "\$c.psbase.rename(${WindowsAPI.escapePSArg(username)});" else "") +
                 "\$c.SetInfo()"
         // Unlike resetPassword, the audit entry records the username as typed, which may be the
         // new name after a rename.
         try {
            windowsAPI.sendPowershellCommand(command)
            AuditLog.logAction("Save User", username, "Windows Local Users & Groups", windowsAPI.serverInfo)
            setResult(99)
            showMessageAndFinish("User saved.")
         } catch (e: Exception) {
            e.printStackTrace()
            showMessage("Error saving user: $e")
         }
      }
   }

   private fun delete() {
      // Nothing is sent until the user confirms; the command deletes by the name loaded into user.
      confirm("Are you sure you want to delete this user?") {
         CoroutineScope(Dispatchers.IO).launch {
            showStatus("Deleting user...")
            try {
               windowsAPI.sendPowershellCommand(
                       "([adsi]\"WinNT://\$env:COMPUTERNAME\").Delete(" + WindowsAPI.escapePSArg("user") + ", " +
                               WindowsAPI.escapePSArg(user.get("Name").asString) + ") > \$null"
               )
               // The log and the success message follow only a command that returned without
               // throwing.
               AuditLog.logAction("Delete User", user.get("Name").asString, "Windows Local Users & Groups", windowsAPI.serverInfo)
               setResult(99)
               showMessageAndFinish("User deleted.")
            } catch (e: Exception) {
               e.printStackTrace()
               showMessage("Error deleting user: $e")
            }
         }
      }
   }

   /**
    * Builds the two-field dialog in code. Validation runs inside the positive click, and the
    * dialog closes after RESET even on a mismatch, so the user must reopen it to try again.
    */
   private fun showResetPassword() {
      val layout = LinearLayout(this)
      layout.orientation = LinearLayout.VERTICAL
      val password = EditText(this)
      password.setSingleLine(true)
      // The password variation masks the typed characters in both fields.
      password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      password.hint = "New Password"
      val confirmPassword = EditText(this)
      confirmPassword.setSingleLine(true)
      confirmPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      confirmPassword.hint = "Confirm Password"
      layout.addView(password)
      layout.addView(confirmPassword)
      // getButton is called after show() because the dialog's buttons exist only once it is shown;
      // the RESET label is then colored red.
      AlertDialog.Builder(this)
              .setTitle("Reset Password")
              .setView(layout)
              .setCancelable(false)
              .setPositiveButton("RESET") { _, _ ->
                 if (password.text.isEmpty()) {
                    showMessage("You must enter a password!")
                 } else if (password.text.toString() == confirmPassword.text.toString()) {
                    resetPassword(password.text.toString())
                 } else {
                    showMessage("The confirm password does not match!")
                 }
              }
              .setNegativeButton("CANCEL") { dialog, _ -> dialog.cancel() }
              .show()
              .getButton(AlertDialog.BUTTON_POSITIVE)
              .setTextColor(Color.RED)
   }

}
