/*
 * Edits an Active Directory entry of any other type with the same two-page layout as the computer
 * editor: General and Attribute Editor pages in a ViewPager, mirrored by action-bar tabs. The
 * entry and its ServerInfo come from the intent. The menu offers delete after confirmation, move
 * and save, and Up closes the activity. Unlike the computer editor, it has no enable or disable
 * action and reads no userAccountControl bits.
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

class ADEditUnknownObjectActivity : ObjectEditActivity(), ActionBar.TabListener {
    private lateinit var mViewPager: ViewPager
    private lateinit var sectionsPagerAdapter: ObjectSectionsAdapter
    private lateinit var fragmentGeneral: ObjectGeneralFragment

    /**
     * The dialog is shown before its DELETE button is fetched and colored red; confirming hands
     * control to DeleteObjectListener.
     */
    private fun showDeleteDialog() {
        //Give the user a confirmation to delete the computer account
        AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the computer " + entry.getAttributeValue("name") + " ?")
                .setPositiveButton("DELETE", DeleteObjectListener(this))
                .setNegativeButton("NO", null).show()
                .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    override fun saveChanges() {
        // Runs SaveObjectCallback straight away, with no AppUtils.canModify() check and no
        // progress shown.
        AppUtils.runInBackground(SaveObjectCallback(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate runs. Page 1 is the page at which the adapter creates the
        // AttributeEditorFragment.
        setContentView(R.layout.activity_ad_edit_object)
        attributeEditorTab = 1

        super.onCreate(savedInstanceState)

        entry = intent.getSerializableExtra("entry") as Entry
        serverInfo = intent.getSerializableExtra("serverInfo") as ServerInfo

        //Set up sections adapter
        sectionsPagerAdapter = ObjectSectionsAdapter(supportFragmentManager)

        //Set up view pager
        mViewPager = findViewById<ViewPager>(R.id.pager)
        mViewPager.adapter = sectionsPagerAdapter

        //Configure action bar
        val actionBar = actionBar
        actionBar?.navigationMode = ActionBar.NAVIGATION_MODE_TABS
        actionBar?.setDisplayHomeAsUpEnabled(true)

        mViewPager.a(ObjectPageChangeListener(this, actionBar))

        // Tabs are added in page order, so each tab's position equals its pager page.
        for (i in 0 until sectionsPagerAdapter.a()) {
            actionBar?.addTab(actionBar.newTab().setText(sectionsPagerAdapter.getPageTitle(i)).setTabListener(this))
        }
    }

    /**
     * The menu is used as inflated, and no item depends on the entry's state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_ad_edit_unknown_object, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_delete -> {
                showDeleteDialog()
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
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onTabReselected(tab: ActionBar.Tab?, transaction: FragmentTransaction?) {}

    override fun onTabSelected(tab: ActionBar.Tab?, transaction: FragmentTransaction?) {
        // A null tab selects page 0.
        mViewPager.currentItem = tab?.position ?: 0
    }

    override fun onTabUnselected(tab: ActionBar.Tab?, transaction: FragmentTransaction?) {}


    inner class ObjectSectionsAdapter(fm: FragmentManager) : H(fm) {

        /**
         * Each call makes a new fragment and keeps it in fragmentGeneral or
         * fragmentAttributeEditor, overwriting the previous one. Every index except 0 yields the
         * attribute editor.
         */
        override fun b(i: Int): Fragment {
            when (i) {
                0 -> {
                    //Create general tab
                    fragmentGeneral = ObjectGeneralFragment()

                    //Pass this activity through to the fragment
                    fragmentGeneral.setActivity(this@ADEditUnknownObjectActivity)

                    return fragmentGeneral
                }
                else -> {
                    fragmentAttributeEditor = AttributeEditorFragment()
                    fragmentAttributeEditor.setActivity(this@ADEditUnknownObjectActivity)
                    return fragmentAttributeEditor
                }
            }
        }

        /**
         * Returns two pages, and getPageTitle names both.
         */
        override fun a(): Int {
            return 2
        }

        /**
         * Positions other than 0 and 1 return null.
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
