/*
 * Edits one Active Directory user over LDAP, working from the entry, server info and lockout
 * duration passed in the launching intent. onCreate builds five tab fragments in a ViewPager2, and
 * the menu routes to save, delete, disable or enable, password reset, move and unlock. Each of
 * disable, enable, reset, unlock and save checks ensureSubscribed, shows a status, runs its LDAP
 * requests in runInBackground and writes an AuditLog entry on success. Save, disable, enable and
 * unlock then set RESULT_OK and finish, while exceptions are shown with showMessage and the
 * activity stays open. save reads the field values held by the fragments and turns them into
 * modifications.
 */
package net.garnelia.activedirectory

import android.app.Activity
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
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.Modification
import com.unboundid.ldap.sdk.ModificationType
import com.unboundid.ldap.sdk.ModifyDNRequest
import com.unboundid.ldap.sdk.RDN
import com.unboundid.ldap.sdk.Entry
import com.unboundid.util.StaticUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.nio.charset.Charset
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils

class ADEditUserActivity : ADEditObjectActivity() {
    /**
     * The four fragment fields and fragmentAttributeEditor are filled in onCreate, either with new
     * instances or with the ones the fragment manager restored, and save reads its input from
     * them.
     */
    private lateinit var fragmentGeneral: ADEditUserGeneralFragment
    private lateinit var fragmentAccount: ADEditUserAccountFragment
    private lateinit var fragmentMemberOf: ADEditUserMemberOfFragment
    private lateinit var fragmentEmails: ADEditUserEmailsFragment
    private lateinit var viewPager: ViewPager2
    /**
     * Comes from the intent and defaults to 0; it is only used by ADUtils.isLocked to decide
     * whether the title starts with LOCKED.
     */
    private var lockoutDuration: Long = 0

    /**
     * Asks before calling delete(), and the AuditLog entry is written right after delete()
     * returns.
     */
    fun confirmDelete() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to delete the user " + entry.getAttributeValue("name") + " ?")
        builder.setPositiveButton("DELETE") { _, _ ->
            delete()
            AuditLog.logAction("Deleted User", entry.getDN(), "Active Directory", serverInfo)
        }
        builder.setNegativeButton("NO", null)

        val dialog = builder.show()
        // The positive button is looked up after show(), once the dialog has created its buttons,
        // and is colored red to mark it as destructive.
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setTextColor(Color.RED)
    }

    /**
     * Sets the disable bit and keeps every other flag, so 512 becomes 514 and 514 stays 514.
     */
    fun disableAccount() {
        if (ITmanUtils.ensureSubscribed()) {
            showStatus("Disabling account...")
            ITmanUtils.runInBackground {
                try {
                    // 2 = ACCOUNTDISABLE flag of userAccountControl
                    val userAccountControl = entry.getAttributeValueAsInteger("userAccountControl") or 2
                    val modification = Modification(ModificationType.REPLACE, "userAccountControl", "" + userAccountControl)
                    ADUtils.getConnection(serverInfo).modify(entry.getDN(), modification)
                    AuditLog.logAction("Disabled User", entry.getDN(), "Active Directory", serverInfo)
                    setResult(Activity.RESULT_OK)
                    finish()
                } catch (e: Exception) {
                    showMessage(e)
                }
            }
        }
    }

    /**
     * Clears only bit 2 through the inverted mask, so 514 becomes 512 and 512 is left unchanged.
     */
    fun enableAccount() {
        if (ITmanUtils.ensureSubscribed()) {
            showStatus("Enabling account...")
            ITmanUtils.runInBackground {
                try {
                    val userAccountControl = entry.getAttributeValueAsInteger("userAccountControl") and 2.inv()
                    val modification = Modification(ModificationType.REPLACE, "userAccountControl", "" + userAccountControl)
                    ADUtils.getConnection(serverInfo).modify(entry.getDN(), modification)
                    AuditLog.logAction("Enabled User", entry.getDN(), "Active Directory", serverInfo)
                    setResult(Activity.RESULT_OK)
                    finish()
                } catch (e: Exception) {
                    showMessage(e)
                }
            }
        }
    }

    /**
     * The password is wrapped in double quotes and encoded as UTF-16LE, so "ab" is sent as 4
     * characters, or 8 bytes. After success the status is only hidden and the activity stays open
     * without setting a result.
     */
    fun resetPassword(newPassword: String) {
        if (ITmanUtils.ensureSubscribed()) {
            showStatus("Resetting password...")
            ITmanUtils.runInBackground {
                try {
                    // AD expects the quoted password encoded as UTF-16LE
                    val unicodePwd = "\"$newPassword\"".toByteArray(Charset.forName("UTF-16LE"))
                    val modification = Modification(ModificationType.REPLACE, "unicodePwd", unicodePwd)
                    ADUtils.getConnection(serverInfo).modify(entry.getDN(), modification)
                    AuditLog.logAction("Reset Password", entry.getDN(), "Active Directory", serverInfo)
                    hideStatus()
                } catch (e: Exception) {
                    // The error is recognized by searching the exception text for the server's
                    // "unwilling to perform" wording, and then a complexity hint is shown instead
                    // of the raw error.
                    if (e.toString().indexOf("unwilling to perform") != -1) {
                        showMessage("Cannot reset password, perhaps the password does not match the password complexity rules.")
                    } else {
                        showMessage(e)
                    }
                }
            }
        }
    }

    /**
     * The dialog builds two password fields in code. It can't be dismissed from outside, so it
     * closes only through RESET or CANCEL.
     */
    fun showResetPassword() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Reset Password")
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val passwordEditText = EditText(this)
        passwordEditText.setSingleLine(true)
        passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordEditText.hint = "New Password"
        layout.addView(passwordEditText)
        val confirmPasswordEditText = EditText(this)
        confirmPasswordEditText.setSingleLine(true)
        confirmPasswordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmPasswordEditText.hint = "Confirm Password"
        layout.addView(confirmPasswordEditText)
        builder.setView(layout)
        builder.setCancelable(false)
        builder.setPositiveButton("RESET") { _, _ ->
            if (passwordEditText.text.length == 0) {
                showMessage("You must enter a password!")
            } else if (passwordEditText.text.toString() == confirmPasswordEditText.text.toString()) {
                resetPassword(passwordEditText.text.toString())
            } else {
                showMessage("The confirm password does not match!")
            }
        }
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.cancel() }
        val dialog = builder.show()
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setTextColor(Color.RED)
    }

    /**
     * Handles the logon hours click by handing it to the Account fragment, and the view argument
     * is ignored.
     */
    fun clickLogonHours(v: View?) {
        fragmentAccount.showLogonHours()
    }

    fun unlockAccount() {
        if (ITmanUtils.ensureSubscribed()) {
            showStatus("Unlocking account...")
            ITmanUtils.runInBackground {
                try {
                    // The replace sets lockoutTime to "0", which is the step that unlocks the
                    // account here.
                    val modification = Modification(ModificationType.REPLACE, "lockoutTime", "0")
                    ADUtils.getConnection(serverInfo).modify(entry.getDN(), modification)
                    AuditLog.logAction("Unlocked User", entry.getDN(), "Active Directory", serverInfo)
                    setResult(Activity.RESULT_OK)
                    finish()
                } catch (e: Exception) {
                    showMessage(e)
                }
            }
        }
    }

    /**
     * The required-field checks run on the UI thread before any background work. An empty full
     * name, or an empty pre-2000 logon name when that field exists, sets the error, focuses the
     * field and returns without saving.
     */
    override fun save() {
        if (fragmentGeneral.editFullName.text.length == 0) {
            fragmentGeneral.editFullName.error = "Required"
            fragmentGeneral.editFullName.requestFocus()
            return
        }
        if (fragmentAccount.editLogonNamePre2000 != null && fragmentAccount.editLogonNamePre2000.text.length == 0) {
            fragmentAccount.editLogonNamePre2000.error = "Required"
            fragmentAccount.editLogonNamePre2000.requestFocus()
            return
        }
        if (ITmanUtils.ensureSubscribed()) {
            showStatus(getString(R.string.saving))
            ITmanUtils.runInBackground {
                try {
                    val modifications = ArrayList<Modification>()
                    // Every saveModified call gets the same list, so all user-attribute changes
                    // gather in one place before they are sent.
                    saveModified(fragmentGeneral.editFirstName, "givenName", modifications)
                    saveModified(fragmentGeneral.editInitials, "initials", modifications)
                    saveModified(fragmentGeneral.editLastName, "sn", modifications)
                    saveModified(fragmentGeneral.editDisplayName, "displayName", modifications)
                    saveModified(fragmentGeneral.editDescription, "description", modifications)
                    saveModified(fragmentGeneral.editOffice, "physicalDeliveryOfficeName", modifications)
                    saveModified(fragmentGeneral.editTelephone, "telephoneNumber", modifications)
                    saveModified(fragmentGeneral.editEmail, "mail", modifications)
                    saveModified(fragmentGeneral.editWebpage, "wWWHomePage", modifications)
                    saveModified(fragmentGeneral.editNotes, "info", modifications)
                    saveModified(fragmentGeneral.editEmployeeID, "employeeID", modifications)
                    saveModified(fragmentAccount.editLogonNamePre2000, "sAMAccountName", modifications)
                    val originalUserAccountControl: Int = entry.getAttributeValueAsInteger("userAccountControl")
                    // The password and flag checkboxes are handled only when the Account fragment
                    // has its checkbox, tested by the null check.
                    if (fragmentAccount.checkMustChangePassword != null) {
                        var mustChange = fragmentAccount.checkMustChangePassword.isChecked
                        // When never-expires is also checked, must-change is dropped. Checking
                        // both leaves pwdLastSet as it was unless it was "0", and in that case it
                        // is replaced with "-1".
                        if (mustChange && fragmentAccount.checkNeverExpires.isChecked) mustChange = false
                        // pwdLastSet of "0" forces a password change at next logon
                        val origMustChange = "0" == entry.getAttributeValue("pwdLastSet")
                        // pwdLastSet is written only when the wanted state differs from the loaded
                        // one. For example, a loaded value of "0" with the box unchecked gives
                        // true against false, so "-1" is sent.
                        if (mustChange != origMustChange) {
                            modifications.add(Modification(ModificationType.REPLACE, "pwdLastSet", if (mustChange) "0" else "-1"))
                        }
                        // 65536 = DONT_EXPIRE_PASSWORD, 2 = ACCOUNTDISABLE
                        var userAccountControl = updateUserAccountControl(fragmentAccount.checkNeverExpires, originalUserAccountControl, 65536)
                        userAccountControl = updateUserAccountControl(fragmentAccount.checkDisabled, userAccountControl, 2)
                        if (userAccountControl != originalUserAccountControl) {
                            modifications.add(Modification(ModificationType.REPLACE, "userAccountControl", userAccountControl.toString() + ""))
                            println("User account: " + Integer.toBinaryString(userAccountControl))
                        }
                    }

                    // UPN
                    if (fragmentAccount.spinnerDomain != null) {
                        // The logon name and the spinner's domain text are joined with no
                        // separator added between them.
                        val domain = fragmentAccount.spinnerDomain.selectedItem.toString()
                        val logonName = fragmentAccount.editLogonName.text.toString()
                        val value = logonName + domain
                        // An empty logon name deletes userPrincipalName only when the entry has
                        // one, and otherwise nothing is added.
                        if (logonName.length == 0) {
                            if (entry.getAttributeValue("userPrincipalName") != null) {
                                modifications.add(Modification(ModificationType.DELETE, "userPrincipalName"))
                            }
                        }
                        else if (value != entry.getAttributeValue("userPrincipalName")) modifications.add(Modification(ModificationType.REPLACE, "userPrincipalName", value))
                    }

                    // Group membership
                    val groupModifications = fragmentMemberOf.getModifications()

                    if (fragmentAttributeEditor != null) {
                        modifications.addAll(fragmentAttributeEditor.updatedAttributes)
                    }

                    // Group changes count toward the total, so a membership-only edit still saves,
                    // and so does a rename alone. With nothing to save, the activity stays open.
                    val changes = modifications.size + groupModifications.size
                    if (changes == 0 && fragmentGeneral.editFullName.text.toString() == entry.getAttributeValue("name")) {
                        showMessage("No changes to save!")
                        return@runInBackground
                    }

                    // All user-attribute changes go out in one modify request against the user's
                    // DN, and the request is skipped when the list is empty.
                    if (modifications.size > 0) {
                        println("Uploading changes to server")
                        ADUtils.getConnection(serverInfo).modify(entry.getDN(), modifications)
                    }
                    // Each membership change is its own request. The first raw value is used as
                    // the group's DN, and the user's DN is added to or removed from that group's
                    // member attribute with the fragment's modification type. If one request
                    // fails, the loop stops there and the exception goes to showMessage, while
                    // earlier requests stay applied.
                    for (groupModification in groupModifications) {
                        val rawValues = groupModification.rawValues
                        val groups: Array<String> = if (rawValues.size == 0) {
                            StaticUtils.NO_STRINGS
                        } else {
                            Array(rawValues.size) { index -> rawValues[index].stringValue() }
                        }
                        ADUtils.getConnection(serverInfo).modify(groups[0], Modification(groupModification.modificationType, "member", entry.getDN()))
                    }

                    // The rename runs last because it changes the entry's DN, and every earlier
                    // request targets the old DN held in entry.
                    if (fragmentGeneral.editFullName.text.toString() != entry.getAttributeValue("name")) {
                        val connection = ADUtils.getConnection(serverInfo)
                        val dn = entry.getDN()
                        // RDN.toString escapes special characters in the name, so "Smith, Jo"
                        // becomes "cn=Smith\, Jo".
                        val newRDN = RDN("cn", fragmentGeneral.editFullName.text.toString()).toString()
                        // The third argument is true, so the old cn value is removed from the
                        // entry rather than kept as an extra value.
                        val result = connection.modifyDN(ModifyDNRequest(dn, newRDN, true))
                        val resultCode = result.getResultCode().intValue()
                        // 0 = success, 16654 = no operation
                        if (resultCode != 0 && resultCode != 16654) {
                            // Any other result code is thrown here and ends up in the catch below,
                            // which shows the error instead of finishing.
                            throw LDAPException(result)
                        }
                    }
                    // dirty is cleared only after every request has succeeded. The audit entry
                    // uses entry.getDN(), which is still the DN from before any rename.
                    dirty = false
                    AuditLog.logAction("Saved User", entry.getDN(), "Active Directory", serverInfo)
                    setResult(Activity.RESULT_OK)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessage(e)
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_viewpager2)

        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val intent = intent

        // The entry and serverInfo must be present in the intent, because every action reads them.
        entry = intent.getSerializableExtra("entry") as Entry
        serverInfo = intent.getSerializableExtra("serverInfo") as Service
        lockoutDuration = intent.getLongExtra("lockoutDuration", 0)
        println(entry)
        // Bit 2 of userAccountControl marks the account disabled. A locked, disabled user named Jo
        // gets the title "LOCKED DISABLED Jo".
        val disabled = (entry.getAttributeValueAsInteger("userAccountControl") and 2) == 2
        title = (if (ADUtils.isLocked(entry, lockoutDuration)) "LOCKED " else "") +  (if (disabled) "DISABLED " else "") + entry.getAttributeValue("name")

        // New fragment instances are created and given the activity first, and the loop below
        // replaces them with any instances the fragment manager restored.
        fragmentGeneral = ADEditUserGeneralFragment()
        fragmentGeneral.activity = this

        fragmentAccount = ADEditUserAccountFragment()
        fragmentAccount.activity = this

        fragmentMemberOf = ADEditUserMemberOfFragment()
        fragmentMemberOf.activity = this

        fragmentAttributeEditor = ADAttributeEditorFragment()
        fragmentAttributeEditor.activity = this

        fragmentEmails = ADEditUserEmailsFragment()
        fragmentEmails.activity = this

        // After a restore the pager keeps the fragments the fragment manager recreated, so those
        // instances are used instead and given the activity.
        for (f in supportFragmentManager.fragments) {
            when (f) {
                is ADEditUserGeneralFragment -> { fragmentGeneral = f; f.activity = this }
                is ADEditUserAccountFragment -> { fragmentAccount = f; f.activity = this }
                is ADEditUserMemberOfFragment -> { fragmentMemberOf = f; f.activity = this }
                is ADAttributeEditorFragment -> { fragmentAttributeEditor = f; f.activity = this }
                is ADEditUserEmailsFragment -> { fragmentEmails = f; f.activity = this }
            }
        }

        viewPager = findViewById(R.id.pager)
        // createFragment hands back the instances held in the fields, not new ones, so the pages
        // the user edits are the same objects that save reads. Any position above 3 returns the
        // Emails fragment.
        val adapter: FragmentStateAdapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return 5
            }

            override fun createFragment(position: Int): Fragment {
                println("Position: $position")
                return when (position) {
                    0 -> fragmentGeneral
                    1 -> fragmentAccount
                    2 -> fragmentMemberOf
                    3 -> fragmentAttributeEditor
                    else -> fragmentEmails
                }
            }
        }
        viewPager.adapter = adapter

        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        // These labels must stay in the same position order as createFragment, or tabs would name
        // the wrong pages.
        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
            tab.text = when (position) {
                0 -> "General"
                1 -> "Account"
                2 -> "Member Of"
                3 -> "Attribute Editor"
                else -> "Emails"
            }
        }
        val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy)
        tabLayoutMediator.attach()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Passing false jumps straight to the page without the smooth scroll animation.
                viewPager.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Only one of disable and enable is kept, chosen from bit 2 of the entry loaded at launch.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ad_edit_user, menu)
        val disabled = (entry.getAttributeValueAsInteger("userAccountControl") and 2) == 2
        menu.removeItem(if (disabled) R.id.action_disable else R.id.action_enable)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                save()
                return true
            }
            R.id.action_delete -> {
                confirmDelete()
                return true
            }
            R.id.action_disable -> {
                disableAccount()
                return true
            }
            R.id.action_enable -> {
                enableAccount()
                return true
            }
            R.id.action_reset_password -> {
                showResetPassword()
                return true
            }
            R.id.action_move -> {
                showMove()
                return true
            }
            R.id.action_unlock -> {
                unlockAccount()
                return true
            }
            // Up finishes the activity straight away, without saving and without looking at dirty.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        // Items not handled above fall through to the base class, for example anything the base
        // class adds.
        return super.onOptionsItemSelected(item)
    }

    fun addEmail(view: View?) {

    }

    fun editEmail(view: View?) {

    }
    fun removeEmail(view: View?) {

    }
    fun setPrimaryEmail(view: View?) {

    }
    /**
     * Both group handlers pass the click on to the Member Of fragment, whose changes save collects
     * through getModifications.
     */
    fun addGroup(view: View?) {
        fragmentMemberOf.addGroup(view)
    }

    fun removeGroup(view: View?) {
        fragmentMemberOf.removeGroup(view)
    }

    /**
     * Sets the flag when the box is checked and clears it otherwise. With bits 512 and flag 65536,
     * a checked box gives 66048 and an unchecked box gives 512.
     */
    fun updateUserAccountControl(checkbox: CheckBox, bits: Int, flag: Int): Int {
        return if (checkbox.isChecked) bits or flag else bits and flag.inv()
    }
}
