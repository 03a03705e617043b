/*
 * Edits an Active Directory group across three tabs: general fields, membership, and a raw
 * attribute editor, each a fragment that holds a reference back to this activity. onCreate reads
 * the entry and server from the intent, reuses any restored fragments, and wires the tabs to the
 * pager. Saving first checks the two required names on the UI thread. performSave then runs in the
 * background, gathers modifications from all three fragments, sends one LDAP modify and, if the
 * name changed, a rename, and finally writes an audit entry and finishes with RESULT_OK. Deleting
 * goes through a confirmation dialog to the inherited delete.
 */
package net.garnelia.activedirectory

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import com.unboundid.ldap.sdk.Entry
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.Modification
import com.unboundid.ldap.sdk.ModificationType
import com.unboundid.ldap.sdk.RDN
import com.unboundid.ldap.sdk.ResultCode

import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils

class ADEditGroupActivity : ADEditObjectActivity()
{
    /**
     * Set in onCreate before the pager can ask for it; performSave reads its text fields and radio
     * buttons directly.
     */
    private lateinit var fragmentGeneral: ADEditGroupGeneralFragment
    /**
     * Supplies the pending member changes as a list of LDAP modifications, which are merged into
     * the save.
     */
    private lateinit var fragmentMembers: ADEditGroupMembersFragment
    private lateinit var viewPager: ViewPager2

    /**
     * Passes the clicked view unchanged to the members fragment, which decides what to add.
     */
    fun addMember(view: View)
    {
        fragmentMembers.addMember(view)
    }

    /**
     * The name in the message is read from the entry as loaded, not from the edited field. The
     * button colour is set after show() because the dialog creates its buttons only when shown.
     * "NO" has no listener, so it only dismisses.
     */
    fun confirmDelete()
    {
        AlertDialog.Builder(this)
        .setMessage("Are you sure you want to delete the group ${entry.getAttributeValue("name")} ?")
        .setPositiveButton("DELETE") { di, which -> onConfirmDeleteClicked(this, di, which) }
        .setNegativeButton("NO", null)
        .show()
        .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)

    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        setContentView(R.layout.activity_viewpager2)
        super.onCreate(savedInstanceState)
        entry = intent.getSerializableExtra("entry") as Entry?
        serverInfo = intent.getSerializableExtra("serverInfo") as Service?
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title shows the group's current name, not the one being typed.
        title = entry.getAttributeValue("name")
        // Fresh fragments are built first so every field is initialised even on a first launch
        // with no saved fragments.
        fragmentGeneral = ADEditGroupGeneralFragment().also { it.activity = this }
        fragmentMembers = ADEditGroupMembersFragment().also { it.activity = this }
        fragmentAttributeEditor = ADAttributeEditorFragment().also {it.activity = this}
        // After a restore the pager keeps the fragments the fragment manager recreated, so those
        // instances are used instead and given the activity.
        for (f in supportFragmentManager.fragments) {
            when (f) {
                is ADEditGroupGeneralFragment -> { fragmentGeneral = f; f.activity = this }
                is ADEditGroupMembersFragment -> { fragmentMembers = f; f.activity = this }
                is ADAttributeEditorFragment -> { fragmentAttributeEditor = f; f.activity = this }
            }
        }
        viewPager = findViewById<ViewPager2>(R.id.pager)
        // The adapter hands out the held instances rather than new ones, so the fields performSave
        // reads are the same fragments the user sees. Positions 0, 1 and 2 must stay in the same
        // order as the titles in configureTabTitle.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 3
            override fun createFragment(position: Int): Fragment
            {
                println("Position: $position")
                return when (position)
                {
                    0 -> fragmentGeneral
                    1 -> fragmentMembers
                    else -> fragmentAttributeEditor!!
                }
            }
        }
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        val tabLayoutMediator = TabLayoutMediator(
            tabLayout, viewPager
        ) { tab, position -> configureTabTitle(tab, position) }
        // attach() needs an adapter already set on the pager, which is why it follows the adapter
        // assignment.
        tabLayoutMediator.attach()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Passing false jumps straight to the tapped page, so going from General to
                // Attribute Editor does not animate through Members.
                viewPager.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.ad_edit_group, menu)
        return true
    }

    /**
     * Unhandled ids, including the home button, fall through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId)
        {
            R.id.action_save ->
            {
                save()
                true
            }
            R.id.action_delete ->
            {
                confirmDelete()
                true
            }
            R.id.action_move ->
            {
                showMove()
                true
            }
            else ->
            {
                super.onOptionsItemSelected(item)
            }
        }

    }

    fun removeMember(view: View)
    {
        fragmentMembers.removeMember(view)
    }

    override fun save()
    {
        // The checks run in order and stop at the first empty field, which gets the error text and
        // focus; nothing is sent until both names are filled.
        if (fragmentGeneral.editGroupName.length() == 0)
        {
            fragmentGeneral.editGroupName.setError("Required")
            fragmentGeneral.editGroupName.requestFocus()
            return
        }
        if (fragmentGeneral.editGroupNamePre2000.length() == 0)
        {
            fragmentGeneral.editGroupNamePre2000.setError("Required")
            fragmentGeneral.editGroupNamePre2000.requestFocus()
            return
        }
        // The background save starts only when ITmanUtils.ensureSubscribed() returns true;
        // otherwise this method does nothing more.
        if (ITmanUtils.ensureSubscribed())
        {
            showStatus(getString(R.string.saving))
            ITmanUtils.runInBackground { performSave(this) }
        }
    }



    companion object
    {

        // Called by the tab mediator for each page; any position other than 0 or 1 is titled as
        // the attribute editor.
        fun configureTabTitle(tab: TabLayout.Tab, position: Int)
        {
            tab.text = when (position)
            {
                0 -> "General"
                1 -> "Members"
                else -> "Attribute Editor"
            }
        }

        @JvmStatic
        fun onConfirmDeleteClicked(activity: ADEditGroupActivity, di: DialogInterface, which: Int)
        {
            // The audit entry is written after delete() returns and uses the name from the entry
            // as loaded.
            activity.delete()
            AuditLog.logAction(
                "Deleted Group",
                activity.entry.getAttributeValue("name"),
                "Active Directory",
                activity.serverInfo
            )
        }


            @JvmStatic


            fun performSave(activity: ADEditGroupActivity)
            {
                // Declared outside the try so the catch can tell whether a group type change was
                // part of the request.
                var oldGroupType = 0
                var newGroupType = 0
                try
                {
                    val fragment = activity.fragmentGeneral
                    val modifications = ArrayList<Modification>()
                    // Each saveModified call compares an edit field with the named attribute and
                    // may add a modification for that attribute to the shared list.
                    activity.saveModified(fragment.editDescription, "description", modifications)
                    activity.saveModified(fragment.editEmail, "mail", modifications)
                    activity.saveModified(fragment.editGroupNamePre2000, "sAMAccountName", modifications)
                    activity.saveModified(fragment.editNotes, "info", modifications)
                    // groupType flags: 2 global, 4 domain local, 8 universal, 0x80000000 security enabled
                    newGroupType = if (fragment.radioGlobal.isChecked) 2
                    else 0
                    // The scope buttons are checked in turn, so a later checked one replaces an
                    // earlier value, and with none checked the scope stays 0. Example: universal
                    // plus security gives 8 or 0x80000000, which is held as the signed Int
                    // -2147483640.
                    if (fragment.radioDomainLocal.isChecked) newGroupType = 4
                    if (fragment.radioUniversal.isChecked) newGroupType = 8
                    if (fragment.radioSecurity.isChecked) newGroupType =
                        newGroupType or 0x80000000.toInt()
                    // Compared as a signed Int, the same form built above, so a security group's
                    // negative value matches.
                    oldGroupType = activity.entry.getAttributeValueAsInteger("groupType")
                    if (newGroupType != oldGroupType)
                    {
                        modifications.add(
                            Modification(
                                ModificationType.REPLACE,
                                "groupType",
                                newGroupType.toString()
                            )
                        )
                    }
                    // Membership and raw attribute changes are appended after the general ones and
                    // sent in the same modify request.
                    modifications.addAll(activity.fragmentMembers.modifications)
                    if (activity.fragmentAttributeEditor != null)
                    {
                        modifications.addAll(activity.fragmentAttributeEditor!!.updatedAttributes)
                    }
                    // The save stops here only when nothing is queued and the name is unchanged;
                    // the activity stays open.
                    if (modifications.size == 0 && fragment.editGroupName.text.toString() == activity.entry.getAttributeValue("name"))
                    {
                        activity.showMessage("No changes to save!")
                        return
                    }
                    // The attribute modify runs before the rename because it targets entry.dn.
                    // After modifyDN, that DN no longer exists. A rename alone sends no modify.
                    if (modifications.size > 0)
                        ADUtils.getConnection(activity.serverInfo).modify(
                            activity.entry.dn,
                            modifications
                        )
                    // Compared with the entry's original name, so a rename is sent only when the
                    // typed name differs.
                    if (fragment.editGroupName.text.toString() != activity.entry.getAttributeValue("name"))
                    {
                        val connection = ADUtils.getConnection(activity.serverInfo)
                        // the new RDN renames the group in place
                        val newDN =
                            RDN("cn", fragment.editGroupName.text.toString()).toString()
                        // Passing true drops the old cn value. No new superior is given, so the
                        // group stays in the same container. Example: typing Sales gives the new
                        // RDN cn=Sales.
                        connection.modifyDN(activity.entry.dn, newDN, true)
                    }
                    activity.dirty = false
                    // The logged name is read from the entry as loaded, so after a rename it is
                    // the old name.
                    AuditLog.logAction(
                        "Saved Group",
                        activity.entry.getAttributeValue("name"),
                        "Active Directory",
                        activity.serverInfo
                    )
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } catch (e: Exception)
                {
                    // Only an UNWILLING_TO_PERFORM result while the group type differs gets the
                    // specific explanation. Any other failure is passed to showMessage as the
                    // exception itself, and the activity stays open.
                    activity.showMessage(
                        if (oldGroupType != newGroupType && e is LDAPException && e.resultCode.intValue() == ResultCode.UNWILLING_TO_PERFORM_INT_VALUE)
                            "A group with primary members cannot change to a security-disabled group."
                        else
                            e
                    )
                }
            }
    }
}
