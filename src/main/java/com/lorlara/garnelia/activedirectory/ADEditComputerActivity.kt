/*
 * Edits one Active Directory computer entry, which arrives through the intent together with its
 * ServerInfo. onCreate builds two pages, General and Attribute Editor, shows them in a ViewPager
 * and mirrors them as action-bar tabs; selecting a tab moves the pager. Menu actions delete,
 * disable, enable, move or save the entry. Disable, enable and save show progress and run their
 * callbacks through AppUtils.runInBackground, while delete asks for confirmation first. Bit 0x2 of
 * userAccountControl marks the account as disabled, and it decides both the title prefix and
 * whether the menu offers enable or disable.
 */
package com.lorlara.garnelia.activedirectory

import android.app.ActionBar
import android.app.AlertDialog
import android.app.FragmentTransaction
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.H
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import com.lorlara.garnelia.R
import com.lorlara.garnelia.ServerInfo
import com.lorlara.garnelia.utils.AppUtils
import com.unboundid.ldap.sdk.Entry

class ADEditComputerActivity : com.lorlara.garnelia.activedirectory.ObjectEditActivity(), ActionBar.TabListener {
    private lateinit var mViewPager : ViewPager
    private lateinit var sectionsPagerAdapter : com.lorlara.garnelia.activedirectory.ADEditComputerActivity.ComputerSectionsAdapter
    /**
     * Set by the adapter when it creates page 0.
     */
    private lateinit var fragmentGeneral : GeneralFragment

    /**
     * show() returns the dialog, and its buttons exist only once it is shown, so the DELETE button
     * can be colored red at that point. Confirming hands control to DeleteComputerListener.
     */
    private fun showDeleteDialog() {
        //Give the user a confirmation to delete the computer account
        AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the computer " + entry.getAttributeValue("name") + " ?")
                .setPositiveButton("DELETE", DeleteComputerListener(this))
                .setNegativeButton("NO", null).show()
                .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    private fun disableAccount() {
        // When AppUtils.canModify() is false nothing happens: no progress is shown and no
        // background work starts.
        if (AppUtils.canModify()) {
            showProgress("Disabling account...")
            AppUtils.runInBackground(DisableAccountCallback(this))
        }
    }

    private fun enableAccount() {
        if (AppUtils.canModify()) {
            showProgress("Enabling account...")
            AppUtils.runInBackground(EnableAccountCallback(this))
        }
    }

    override fun saveChanges() {
        if (AppUtils.canModify()) {
            showProgress("Saving...")
            AppUtils.runInBackground(SaveComputerCallback(this))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout and attributeEditorTab are set before super.onCreate runs. Tab 1 is the page
        // at which the adapter creates the AttributeEditorFragment.
        setContentView(R.layout.activity_ad_edit_object)
        attributeEditorTab = 1

        super.onCreate(savedInstanceState)

        entry = intent.getSerializableExtra("entry") as Entry
        serverInfo = intent.getSerializableExtra("serverInfo") as ServerInfo
        // In Kotlin, and binds tighter than ==, so this tests bit 0x2. A value of 4098 (4096 + 2)
        // counts as disabled, while 4096 does not. The !! throws if the attribute is missing.
        val isDisabled = entry.getAttributeValueAsInteger("userAccountControl")!! and 2 == 2

        title = (if (isDisabled) "DISABLED " else "") + entry.getAttributeValue("name")!!

        //Set up sections adapter
        sectionsPagerAdapter = ComputerSectionsAdapter(supportFragmentManager)

        //Set up view pager
        mViewPager = findViewById<ViewPager>(R.id.pager)
        mViewPager.adapter = sectionsPagerAdapter

        //Configure action bar
        val actionBar = actionBar
        actionBar?.navigationMode = ActionBar.NAVIGATION_MODE_TABS
        actionBar?.setDisplayHomeAsUpEnabled(true)

        mViewPager.a(ComputerPageChangeListener(this, actionBar))

        // Adds one tab per page, titled by getPageTitle and in page order, so tab positions match
        // pager positions.
        for (i in 0 until sectionsPagerAdapter.a()) {
            actionBar?.addTab(actionBar.newTab().setText(sectionsPagerAdapter.getPageTitle(i)).setTabListener(this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_ad_edit_computer, menu)

        //Check whether this account is disabled or not
        val isDisabled = entry.getAttributeValueAsInteger("userAccountControl")!! and 0x0002 == 2

        // Only the action that changes the current state stays: a disabled account keeps Enable,
        // and an enabled one keeps Disable.
        menu.removeItem(if (isDisabled) R.id.action_disable else R.id.action_enable)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_delete -> {
                showDeleteDialog()
                true
            }
            R.id.action_disable -> {
                disableAccount()
                true
            }
            R.id.action_enable -> {
                enableAccount()
                true
            }
            R.id.action_move -> {
                moveObject()
                true
            }
            R.id.action_save -> {
                saveChanges()
                true
            }
            // The Up arrow closes the activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onTabReselected(tab: ActionBar.Tab?, transaction: FragmentTransaction?) {}

    override fun onTabSelected(tab: ActionBar.Tab?, transaction: FragmentTransaction?) {
        // A null tab falls back to page 0.
        mViewPager.currentItem = tab?.position ?: 0
    }

    override fun onTabUnselected(tab: ActionBar.Tab?, transaction: FragmentTransaction?) {}


    inner class ComputerSectionsAdapter(fm: FragmentManager) : H(fm) {

        /**
         * Each call builds a new fragment and stores it in fragmentGeneral or
         * fragmentAttributeEditor, so those fields point at the latest one created. Any index
         * other than 0 gives the attribute editor.
         */
        override fun b(i: Int): Fragment {
            when (i) {
                0 -> {
                    //Create general tab
                    fragmentGeneral = GeneralFragment()

                    //Pass this activity through to the fragment
                    fragmentGeneral.setActivity(this@ADEditComputerActivity)

                    return fragmentGeneral
                }
                else -> {
                    fragmentAttributeEditor = AttributeEditorFragment()
                    fragmentAttributeEditor.setActivity(this@ADEditComputerActivity)
                    return fragmentAttributeEditor
                }
            }
        }

        /**
         * Returns two pages, matching the two titles below.
         */
        override fun a(): Int {
            return 2
        }

        /**
         * Titles follow the page order used by b; any other position gives null.
         */
        fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "General"
                1 -> return "Attribute Editor"
            }
            return null
        }
    }

}
