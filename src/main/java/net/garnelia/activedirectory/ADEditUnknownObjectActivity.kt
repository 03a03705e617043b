/*
 * Edits an Active Directory object that has no dedicated editor, using two tabs: a general
 * fragment and the raw attribute editor. onCreate reads the entry and server from the intent,
 * reuses any fragments restored by the fragment manager, and links the tab strip to the pager.
 * Saving does no field checks. performSave runs in the background, merges both fragments'
 * modifications into one LDAP modify of the entry's DN, and on success writes an audit entry and
 * finishes with RESULT_OK. Deleting is confirmed through a dialog before the inherited delete
 * runs.
 */
package net.garnelia.activedirectory

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import com.unboundid.ldap.sdk.Entry
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.Modification

import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils

class ADEditUnknownObjectActivity : ADEditObjectActivity() {
    /**
     * performSave reads its modifications list, and the adapter returns this same instance for
     * position 0.
     */
    private lateinit var fragmentGeneral: ADEditUnknownObjectGeneralFragment
    private lateinit var viewPager: ViewPager2

    override fun save()
    {
        // Unlike the group editor, there is no validation or subscription check before the
        // background save.
        ITmanUtils.runInBackground { performSave(this) }
    }

    private fun confirmDelete()
    {
        // The DELETE button is tinted only after show(), since the dialog creates its buttons when
        // shown.
        AlertDialog.Builder(this)
            .setMessage("Are you sure you want to delete the computer ${entry.getAttributeValue("name")} ?")
            .setPositiveButton(
                "DELETE"
            ) { di, which -> onConfirmDeleteClicked(this, di, which) }
            .setNegativeButton("NO", null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        setContentView(R.layout.activity_viewpager2)
        super.onCreate(savedInstanceState)
        // These are non-null casts, so a missing extra makes this line throw instead of storing
        // null.
        entry = intent.getSerializableExtra("entry") as Entry
        serverInfo = intent.getSerializableExtra("serverInfo") as Service
        actionBar?.setDisplayHomeAsUpEnabled(true)
        fragmentGeneral = ADEditUnknownObjectGeneralFragment().also { it.activity = this }
        fragmentAttributeEditor = ADAttributeEditorFragment().also {it.activity = this}
        // After a restore the pager keeps the fragments the fragment manager recreated, so those
        // instances are used instead and given the activity.
        for (f in supportFragmentManager.fragments) {
            when (f) {
                is ADEditUnknownObjectGeneralFragment -> { fragmentGeneral = f; f.activity = this }
                is ADAttributeEditorFragment -> { fragmentAttributeEditor = f; f.activity = this }
            }
        }
        viewPager = findViewById<ViewPager2>(R.id.pager)
        // There are two pages: position 0 is the general fragment and any other position is the
        // attribute editor, matching configureTabTitle.
        viewPager.adapter = object : FragmentStateAdapter(this)
        {
            override fun getItemCount(): Int
            {
                return 2
            }

            override fun createFragment(position: Int): Fragment
            {
                println("Position: $position")
                return when (position)
                {
                    0 -> fragmentGeneral
                    else -> fragmentAttributeEditor!!
                }
            }
        }
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        val tabLayoutMediator = TabLayoutMediator(
            tabLayout, viewPager
        ) { tab, position -> configureTabTitle(tab, position) }
        tabLayoutMediator.attach()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener
        {
            override fun onTabSelected(tab: TabLayout.Tab)
            {
                // Passing false moves straight to the tapped page without animating.
                viewPager.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab)
            {
            }

            override fun onTabReselected(tab: TabLayout.Tab)
            {
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_ad_edit_unknown_object, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId)
    {
        // The up arrow closes the activity without saving.
        android.R.id.home -> { finish(); true }
        R.id.action_save ->
        {
            save()
            true
        }

        R.id.action_move ->
        {
            showMove()
            true
        }
        R.id.action_delete ->
        {
            confirmDelete()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object
    {
        @JvmStatic
        fun onConfirmDeleteClicked(activity: ADEditUnknownObjectActivity, di: DialogInterface, which: Int)
        {
            // Deletes first, then logs the object's name as loaded.
            activity.delete()
            AuditLog.logAction(
                "Deleted Object",
                activity.entry.getAttributeValue("name"),
                "Active Directory",
                activity.serverInfo
            )
        }

        fun configureTabTitle(tab: TabLayout.Tab, position: Int)
        {
            tab.text = if (position == 0) "General"
            else "Attribute Editor"
        }


            @JvmStatic
            fun performSave(activity: ADEditUnknownObjectActivity)
            {
                var message: String
                var tag: String
                try
                {

                    // General changes come first, then attribute editor changes, and all are sent
                    // together in one request.
                    val modifications = mutableListOf<Modification>()
                    if (activity.fragmentGeneral != null) modifications.addAll(activity.fragmentGeneral!!.modifications)
                    if (activity.fragmentAttributeEditor != null && !activity.fragmentAttributeEditor!!.updatedAttributes.isEmpty()) modifications.addAll(
                        activity.fragmentAttributeEditor!!.updatedAttributes
                    )
                    // An empty list shows a message and leaves the activity open; nothing is sent.
                    if (!modifications.isEmpty())
                    {
                        activity.showStatus("Saving Modifications to Server")
                        ADUtils.getConnection(activity.serverInfo)
                            .modify(activity.entry.dn, modifications)
                        AuditLog.logAction(
                            "Saved Group",
                            activity.entry.getAttributeValue("name"),
                            "Active Directory",
                            activity.serverInfo
                        )
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    } else activity.showMessage("No modifications to save")
                    // Returning here on both success and the empty case keeps the logging below
                    // for thrown exceptions only.
                    return
                } catch (e: LDAPException)
                {
                    // LDAPException is caught before Exception so LDAP failures get their own log
                    // tag.
                    message = e.toString()
                    tag = "LDAP error"
                } catch (e: Exception)
                {
                    message = e.toString()
                    tag = "Error"
                }
                // The detail goes only to the debug log under the chosen tag; the user sees the
                // generic text.
                Log.d(tag, message)
                activity.showMessage("Error saving")
            }

    }
}
