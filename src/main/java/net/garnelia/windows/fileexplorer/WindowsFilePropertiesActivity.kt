/*
 * Shows a two-tab properties screen for one remote Windows file or directory. onCreate reads the
 * serialized WindowsAPI and the item's JSON from the launching intent, and sets the title from the
 * item's FileName. It then hands both objects to every fragment it can reach: those the fragment
 * manager restored after recreation, and two newly built ones. A ViewPager2 with a
 * FragmentStateAdapter shows General at position 0 and Permissions at position 1, and
 * TabLayoutMediator labels the tabs through configureTab. The General fragment reads item in
 * onCreateView, so these fields must be set before its view is created.
 */
package net.garnelia.windows.fileexplorer

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class WindowsFilePropertiesActivity : BaseActivity() {

    lateinit var windowsAPI: WindowsAPI
    lateinit var item: JsonObject
    lateinit var viewPager: ViewPager2
    lateinit var fragmentGeneral: WindowsFilePropertiesGeneral
    lateinit var fragmentPermissions: WindowsFilePropertiesPermissions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewpager2)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The intent must carry both extras. A missing windowsAPI extra makes this non-null cast
        // throw, and an item string that is not a JSON object makes asJsonObject throw.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        item = JsonParser.parseString(intent.getStringExtra("item")).asJsonObject
        title = item.get("FileName").asString

        // Fragments restored after recreation get item and windowsAPI here.
        for (fragment in supportFragmentManager.fragments) {
            when (fragment) {
                is WindowsFilePropertiesGeneral -> {
                    fragment.item = item
                    fragment.windowsAPI = windowsAPI
                }
                is WindowsFilePropertiesPermissions -> {
                    fragment.item = item
                    fragment.windowsAPI = windowsAPI
                }
            }
        }

        fragmentGeneral = WindowsFilePropertiesGeneral().also {
            it.item = item
            it.windowsAPI = windowsAPI
        }

        fragmentPermissions = WindowsFilePropertiesPermissions().also {
            it.item = item
            it.windowsAPI = windowsAPI
        }

        viewPager = findViewById(R.id.pager)
        viewPager.adapter = object : FragmentStateAdapter(this) {
            // The page count is fixed at two. createFragment and configureTab both map position 0
            // to General and any other position to Permissions, so adding a page means changing
            // all three places together.
            override fun getItemCount(): Int = 2
            override fun createFragment(position: Int): Fragment {
                println("Position: $position")
                return if (position == 0) fragmentGeneral else fragmentPermissions
            }
        }

        TabLayoutMediator(
            findViewById(R.id.tabLayout),
            viewPager
        ) { tab, position -> configureTab(tab, position) }.attach()
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = if (position == 0) "General" else "Permissions"
    }
}
