/*
 * Lets a user edit an Active Directory computer entry that arrives as a serialized Entry, together
 * with the Service it was read from. onCreate builds a two-tab pager holding a general fragment
 * and an attribute editor. Both fragments are handed this activity so they can read entry and
 * serverInfo. The options menu routes to save, enable or disable, move, delete and an
 * add-as-service hand-off. Save, enable and disable run in the background, write through
 * ADUtils.getConnection, then set RESULT_OK and finish.
 */
package net.garnelia.activedirectory

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.unboundid.ldap.sdk.Modification
import com.unboundid.ldap.sdk.ModificationType
import com.unboundid.ldap.sdk.Entry

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.AddWindowsActivity

/**
 * Relies on the base class for entry, serverInfo, fragmentAttributeEditor and the status, message,
 * move and delete helpers used below.
 */
class ADEditComputerActivity : ADEditObjectActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var fragmentGeneral: ADEditComputerGeneralFragment

    /**
     * The layout is set before super.onCreate, so the base class's onCreate already runs with
     * R.layout.activity_viewpager2 in place; entry and serverInfo are read from the intent only
     * afterwards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_viewpager2)

        super.onCreate(savedInstanceState)

        // Both extras must be present and of these types, or the casts throw and the activity does
        // not start.
        entry = intent.getSerializableExtra("entry") as Entry
        serverInfo = intent.getSerializableExtra("serverInfo") as Service

        // Bit value 2 of userAccountControl marks the account disabled: 4098 and 2 gives 2, so the
        // title gets the DISABLED prefix, while 4096 and 2 gives 0. A missing attribute throws on
        // the !!.
        val l = (entry.getAttributeValueAsInteger("userAccountControl")!! and 2)
        val isDisabled = l == 2
        val disabledString = if (isDisabled) "DISABLED " else ""
        setTitle("$disabledString${entry.getAttributeValue("name")!!}")

        val actionBar = actionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialize fragments
        fragmentGeneral = ADEditComputerGeneralFragment()
        fragmentGeneral.activity = this

        // The attribute editor lives in the nullable base-class field; save() checks it for null
        // before reading its updatedAttributes.
        fragmentAttributeEditor = ADAttributeEditorFragment()
        fragmentAttributeEditor!!.activity = this

        // After a restore the pager keeps the fragments the fragment manager recreated, so those
        // instances are used instead and given the activity.
        for (f in supportFragmentManager.fragments) {
            when (f) {
                is ADEditComputerGeneralFragment -> { fragmentGeneral = f; f.activity = this }
                is ADAttributeEditorFragment -> { fragmentAttributeEditor = f; f.activity = this }
            }
        }

        // Set up ViewPager2 with FragmentStateAdapter
        viewPager = findViewById(R.id.pager)
        // Position 0 is the general fragment and any other position is the attribute editor; the
        // count of 2 must stay in step with the tab labels below.
        val adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment {
                println("Position: $position")
                return when (position) {
                    0 -> fragmentGeneral
                    else -> fragmentAttributeEditor!!
                }
            }
        }
        viewPager.adapter = adapter

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 0) "General" else "Attribute Editor"
        }.attach()

        // TabLayoutMediator already links tabs and pages; this extra listener makes a tap jump
        // straight to the page without the smooth-scroll animation.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * The menu reflects the disabled bit of entry as loaded, so only one of Enable and Disable
     * appears; both actions finish the activity on success, so the menu is not rebuilt after a
     * change.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, R.id.action_save, 0, "Save")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val l = (entry.getAttributeValueAsInteger("userAccountControl")!! and 2)
        val isDisabled = (l == 2)

        if (isDisabled) {
            menu?.add(0, R.id.action_enable, 1, "Enable")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        } else {
            menu?.add(0, R.id.action_disable, 1, "Disable")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        menu?.add(0, R.id.action_move, 2, "Move...")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu?.add(0, R.id.action_delete, 3, "Delete")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu?.add(0, R.id.action_add_machine, 4, "Add as Service")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    /**
     * Every id handled here returns true; any other id goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_save -> {
                save()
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
            R.id.action_move -> {
                showMove()
                return true
            }
            R.id.action_delete -> {
                confirmDelete()
                return true
            }
            R.id.action_add_machine -> {
                // name and dNSHostName are passed as extras to AddWindowsActivity; either is null
                // when the entry lacks that attribute.
                val intent = Intent(this, AddWindowsActivity::class.java)
                intent.putExtra("name", entry.getAttributeValue("name"))
                intent.putExtra("hostname", entry.getAttributeValue("dNSHostName"))
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns early when ensureSubscribed reports false. Otherwise the three general fields and
     * any attribute-editor changes are gathered in the background into one list and sent as a
     * single modify. An empty list only shows a message and keeps the activity open, and any
     * exception is shown without finishing.
     */
    override fun save() {
        if (!ITmanUtils.ensureSubscribed())
            return
        showStatus(getString(R.string.saving))
        ITmanUtils.runInBackground {
            try {
                val modifications = ArrayList<Modification>()
                // saveModified receives the shared list together with the field and the attribute
                // name it belongs to.
                saveModified(fragmentGeneral.editDNSName, "dNSHostName", modifications)
                saveModified(fragmentGeneral.editDescription, "description", modifications)
                saveModified(fragmentGeneral.editOS, "operatingSystem", modifications)
                if (fragmentAttributeEditor != null && fragmentAttributeEditor!!.updatedAttributes.isNotEmpty()) {
                    modifications.addAll(fragmentAttributeEditor!!.updatedAttributes)
                }
                if (modifications.size == 0) {
                    showMessage("No changes to save!")
                    return@runInBackground
                }
                // All changes go in one modify request against the entry's DN, which LDAP applies
                // as a whole. If the server rejects it, none of the changes apply and the catch
                // below reports the error.
                ADUtils.getConnection(serverInfo).modify(entry.getDN(), modifications)
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                showMessage(e)
            }
        }
    }

    /**
     * Asks before deleting, and the audit entry is written right after delete() returns. getButton
     * is called only after show(), because the dialog's buttons exist only once it is shown.
     */
    private fun confirmDelete() {
        val message = "Are you sure you want to delete the computer ${entry.getAttributeValue("name")}?"

        // Create the AlertDialog
        val alertDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("DELETE") { _, _ ->
                delete()
                AuditLog.logAction("Deleted Computer", entry.getAttributeValue("name"), "Active Directory", serverInfo)
            }
            .setNegativeButton("NO", null)
            .show()

        // Set the positive button color to red
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    private fun disableAccount() {
        if (!ITmanUtils.ensureSubscribed())
            return
        showStatus("Disabling account...")
        ITmanUtils.runInBackground {
            try {
                // Set the ACCOUNTDISABLE flag
                val userAccountControl = entry.getAttributeValueAsInteger("userAccountControl")!! or 2
                // The whole attribute is replaced with a decimal string: 4096 or 2 gives 4098, and
                // a value that already holds bit 2 stays the same.
                val modification = Modification(ModificationType.REPLACE, "userAccountControl", "" + userAccountControl)
                ADUtils.getConnection(serverInfo).modify(entry.getDN(), modification)
                // Reached only when modify did not throw, so failed changes are not logged.
                AuditLog.logAction("Disabled Computer", entry.getAttributeValue("name"), "Active Directory", serverInfo)
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                showMessage(e)
            }
        }
    }

    /**
     * Mirrors disableAccount but clears the bit instead, leaving every other flag as it was.
     */
    private fun enableAccount() {
        if (!ITmanUtils.ensureSubscribed())
            return
        showStatus("Enabling account...")
        ITmanUtils.runInBackground {
            try {
                // Clear the ACCOUNTDISABLE flag
                val userAccountControl = entry.getAttributeValueAsInteger("userAccountControl")!! and 2.inv()
                // and 2.inv() clears only bit 2: 4098 becomes 4096, and 4096 stays 4096.
                val modification = Modification(ModificationType.REPLACE, "userAccountControl", "" + userAccountControl)
                ADUtils.getConnection(serverInfo).modify(entry.getDN(), modification)
                AuditLog.logAction("Enabled Computer", entry.getAttributeValue("name"), "Active Directory", serverInfo)
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                showMessage(e)
            }
        }
    }
}
