/*
 * Shows one delivery group, passed as a JSON string in the launching intent, on a four-tab pager,
 * and lets the user enable or disable it, switch maintenance mode, and add users or machines. Each
 * menu action hands a companion helper to ITmanUtils.runInBackground; the helper sends a
 * PowerShell command through the WindowsAPI, writes an audit entry and then refreshes. Enable,
 * disable and maintenance changes end in reloadDeliveryGroup, which replaces the deliveryGroup
 * field with the server's copy. It then updates the details tab and rebuilds the options menu on
 * the UI thread, so the visible actions follow the new Enabled and InMaintenanceMode values.
 * Additions refresh only the matching tab.
 */
package net.garnelia.windows.xenapp

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class XenAppDeliveryGroupActivity : BaseActivity() {
    /**
     * Deserialized from the "windowsAPI" intent extra; every command goes through it, and its
     * serverInfo is passed to each audit entry.
     */
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Holds the group's JSON; its Name, Uid, Enabled and InMaintenanceMode fields are read here.
     * reloadDeliveryGroup reassigns it from a background thread.
     */
    lateinit var deliveryGroup: JsonObject
    /**
     * The four tab fragments are kept in fields so the companion helpers can call refresh or
     * updateUI on them after a command.
     */
    private lateinit var detailsFragment: XenAppDeliveryGroupDetailsFragment
    private lateinit var machinesFragment: XenAppMachinesFragment
    private lateinit var usersFragment: XenAppUsersFragment
    private lateinit var applicationsFragment: XenAppApplicationsFragment
    private lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewpager2)
        // The launching intent must carry a WindowsAPI under "windowsAPI"; the non-null cast
        // throws otherwise.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        // The "deliveryGroup" extra must hold a JSON object text; asJsonObject throws for an array
        // or a primitive.
        deliveryGroup = JsonParser.parseString(intent.getStringExtra("deliveryGroup")).asJsonObject
        // After recreation the pager restores its fragments under the tags "f" + position, so
        // those instances are reused when present.
        detailsFragment = supportFragmentManager.findFragmentByTag("f0") as? XenAppDeliveryGroupDetailsFragment
            ?: XenAppDeliveryGroupDetailsFragment()
        // Only the details fragment gets a back reference here. It is set again on a reused
        // instance after recreation.
        detailsFragment.parentActivity = this
        // Lookups run in a different order from the pager, but each tag still matches its
        // position: users is "f1" and machines is "f2".
        machinesFragment = supportFragmentManager.findFragmentByTag("f2") as? XenAppMachinesFragment
            ?: XenAppMachinesFragment()
        usersFragment = supportFragmentManager.findFragmentByTag("f1") as? XenAppUsersFragment
            ?: XenAppUsersFragment()
        applicationsFragment = supportFragmentManager.findFragmentByTag("f3") as? XenAppApplicationsFragment
            ?: XenAppApplicationsFragment()

        viewPager = findViewById(R.id.pager)

        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                // Must equal the number of branches in createFragment and in the tab title
                // mapping.
                return 4
            }

            // Each position returns the same instance held in the fields. The order must match
            // the tab titles in the mediator below.
            override fun createFragment(position: Int): Fragment {
                println("Position: $position")

                return when (position) {
                    // The position order is Details, Users, Machines, Applications; the else
                    // branch covers position 3.
                    0 -> detailsFragment
                    1 -> usersFragment
                    2 -> machinesFragment
                    else -> applicationsFragment
                }
            }
        }

// Set up the TabLayout with TabLayoutMediator
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // attach() binds the tabs to the pager's pages, and the lambda names each tab by its
        // position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            // Set the text for each tab here
            tab.text = when (position) {
                0 -> "Details"
                1 -> "Users"
                2 -> "Machines"
                else -> "Applications"
            }
        }.attach()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_xen_app_delivery_group, menu)
        // Only the action that would change the state is shown. For example, InMaintenanceMode
        // true hides "enter" and shows "exit". asBoolean throws if the field is missing.
        if (deliveryGroup.get("InMaintenanceMode").asBoolean) {
            menu.findItem(R.id.action_enter_maintenance).isVisible = false
            menu.findItem(R.id.action_exit_maintenance).isVisible = true
        } else {
            menu.findItem(R.id.action_enter_maintenance).isVisible = true
            menu.findItem(R.id.action_exit_maintenance).isVisible = false
        }
        // The same toggle for Enabled: an enabled group shows only the disable action.
        if (deliveryGroup.get("Enabled").asBoolean) {
            menu.findItem(R.id.action_enable).isVisible = false
            menu.findItem(R.id.action_disable).isVisible = true
        } else {
            menu.findItem(R.id.action_enable).isVisible = true
            menu.findItem(R.id.action_disable).isVisible = false
        }

        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item starts its action and consumes the event; any other id, such as the
        // home button, falls through to super.
        when (item.getItemId()) {
            R.id.action_enable -> {
                enableDeliveryGroup()
                return true
            }
            R.id.action_disable -> {
                disableDeliveryGroup()
                return true
            }
            R.id.action_enter_maintenance -> {
                enterMaintenance()
                return true
            }
            R.id.action_exit_maintenance -> {
                exitMaintenance()
                return true
            }
            R.id.action_add_user -> {
                addUser()
                return true
            }
            R.id.action_add_machine -> {
                addMachine()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun addMachine() {
        // The dialog is opened from the background thread, and its returned text is used there.
        // The subscription check and status message come only after the dialog, inside the helper.
        ITmanUtils.runInBackground { askMachineName(this) }
    }
    fun addUser() {
        ITmanUtils.runInBackground { askUserName(this) }
    }
    fun disableDeliveryGroup() {
        // If ensureSubscribed returns false, nothing is shown or sent.
        if (!ITmanUtils.ensureSubscribed()) { return }
        showStatus("Disabling...")
        // The PowerShell call runs off the UI thread; the status set above stays until a later
        // hideStatus or message.
        ITmanUtils.runInBackground { disableGroup(this) }
    }
    fun enableDeliveryGroup() {
        if (!ITmanUtils.ensureSubscribed()) { return }
        showStatus("Enabling...")
        ITmanUtils.runInBackground { enableGroup(this) }
    }
    fun enterMaintenance() {
        if (!ITmanUtils.ensureSubscribed()) { return }
        showStatus("Turning maintenance mode on...")
        ITmanUtils.runInBackground { enterMaintenanceMode(this) }
    }
    fun exitMaintenance() {
        if (!ITmanUtils.ensureSubscribed()) { return }
        showStatus("Turning maintenance mode off...")
        ITmanUtils.runInBackground { exitMaintenanceMode(this) }
    }
    /**
     * Used after every enable, disable or maintenance change to pull the group's current state
     * back from the server.
     */
    fun refresh() {
        ITmanUtils.runInBackground { reloadDeliveryGroup(this) }
    }

    companion object {
        @JvmStatic
        fun askMachineName(activity: XenAppDeliveryGroupActivity) {

            // A null result means the dialog was dismissed, so no subscription check, status or
            // command follows.
            val machineName = activity.inputDialog("Add machine", true, false, null, 0)
            if (machineName == null) { return }

            if (!ITmanUtils.ensureSubscribed()) { return }
            activity.showStatus("Adding machine...")

            // A second background task does the network call, so this helper returns once the
            // command is queued.
            ITmanUtils.runInBackground { addMachineToGroup(activity, machineName) }
        }

        @JvmStatic
        fun addMachineToGroup(activity: XenAppDeliveryGroupActivity, machineName: String) {
            try {
                // The group is addressed by its integer Uid here, not by its name. For example,
                // Uid 7 gives "Add-BrokerMachine -DesktopGroup 7 -MachineName <escaped name>". The
                // second argument names the snap-in to load.
                activity.windowsAPI.sendPowershellCommandRaw(
                    "Add-BrokerMachine -DesktopGroup " + activity.deliveryGroup.get("Uid").asInt
                            + " -MachineName " + WindowsAPI.escapePSArg(machineName),
                    "Citrix.Broker.Admin.V2",
                    null
                )
                // Refreshes only the machines tab; the details and menu are not reloaded after
                // this change.
                activity.machinesFragment.refresh()
                val deliveryGroupName = WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                // Reached only if the command did not throw, so failed additions are never
                // audited.
                AuditLog.logAction("Added Machine to Delivery Group", deliveryGroupName, "XenApp", activity.windowsAPI.serverInfo)
            } catch (e: Exception) {
                // On failure the error is shown and the activity stays open.
                println(e)
                activity.showMessage(e)
            }
        }

        @JvmStatic
        fun askUserName(activity: XenAppDeliveryGroupActivity) {

            val userName = activity.inputDialog("Add New User", true, false, null, 0)
            if (userName == null) { return }

            if (!ITmanUtils.ensureSubscribed()) { return }
            activity.showStatus("Adding user...")

            ITmanUtils.runInBackground { addUserToGroup(activity, userName) }
        }

        @JvmStatic
        fun addUserToGroup(activity: XenAppDeliveryGroupActivity, userName: String) {
            try {
                // New-BrokerUser returns the created user as a JSON array; its Name is what the
                // access rules are given below.
                val jsonArray = activity.windowsAPI.sendPowershellCommandRaw(
                    "New-BrokerUser -name " + WindowsAPI.escapePSArg(userName),
                    "Citrix.Broker.Admin.V2",
                    null
                )

                // An empty result makes get(0) throw, which the catch below reports.
                val jsonObject = jsonArray.get(0).asJsonObject
                val deliveryGroupName = WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                // The audit entry is written before the access rules change, so it exists even if
                // the next command throws.
                AuditLog.logAction("Added User to Delivery Group", deliveryGroupName, "XenApp", activity.windowsAPI.serverInfo)

                // Every access policy rule of the group is piped into Set-BrokerAccessPolicyRule,
                // so the user is added to all of that group's rules.
                activity.windowsAPI.sendPowershellCommandRaw(
                    "Get-BrokerAccessPolicyRule -DesktopGroupName " + WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                            + " | Set-BrokerAccessPolicyRule -AddIncludedUsers " + WindowsAPI.escapePSArg(jsonObject.get("Name").asString),
                    "Citrix.Broker.Admin.V2",
                    null
                )

                // Refreshes only the users tab.
                activity.usersFragment.refresh()
            } catch (e: Exception) {
                println(e)
                activity.showMessage(e)
            }
        }

        @JvmStatic
        fun disableGroup(activity: XenAppDeliveryGroupActivity) {
            try {
                // Addressed by the escaped group name; the PowerShell variable $false is escaped
                // from Kotlin templating.
                activity.windowsAPI.sendPowershellCommandRaw(
                    "Set-BrokerDesktopGroup -name  " + WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString) + " -Enabled \$false",
                    "Citrix.Broker.Admin.V2",
                    null
                )
                // Only enable and disable mark the result OK, so the launching screen can tell
                // that the group's state changed.
                activity.setResult(Activity.RESULT_OK)
                val deliveryGroupName = WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                AuditLog.logAction("Disabled Delivery Group", deliveryGroupName, "XenApp", activity.windowsAPI.serverInfo)
                // refresh starts another background task; the status message stays until
                // reloadDeliveryGroup hides it.
                activity.refresh()

            } catch (e: java.lang.Exception) {
                println(e)
                activity.showMessage(e)
            }
        }

        @JvmStatic
        fun enableGroup(activity: XenAppDeliveryGroupActivity) {
            try {
                activity.windowsAPI.sendPowershellCommandRaw(
                    "Set-BrokerDesktopGroup -name  " + WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString) + " -Enabled \$true",
                    "Citrix.Broker.Admin.V2",
                    null
                )
                // The same as disableGroup, with -Enabled $true and a different audit text.
                activity.setResult(Activity.RESULT_OK)
                val deliveryGroupName = WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                AuditLog.logAction("Enabled Delivery Group", deliveryGroupName, "XenApp", activity.windowsAPI.serverInfo)
                activity.refresh()

            } catch (e: java.lang.Exception) {
                println(e)
                activity.showMessage(e)
            }
        }

        @JvmStatic
        fun enterMaintenanceMode(activity: XenAppDeliveryGroupActivity) {
            try {
                // Maintenance changes do not call setResult, unlike enable and disable.
                activity.windowsAPI.sendPowershellCommandRaw(
                    "Set-BrokerDesktopGroup -Name " + WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString) + " -InMaintenanceMode \$true",
                    "Citrix.Broker.Admin.V2",
                    null
                )
                val deliveryGroupName = WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                AuditLog.logAction("Turned On Delivery Group Maintenance Mode", deliveryGroupName, "XenApp", activity.windowsAPI.serverInfo)
                activity.refresh()
            } catch (e: java.lang.Exception) {
                println(e)
                activity.showMessage(e)
            }
        }

        @JvmStatic
        fun exitMaintenanceMode(activity: XenAppDeliveryGroupActivity) {
            try {
                activity.windowsAPI.sendPowershellCommandRaw(
                    "Set-BrokerDesktopGroup -Name " + WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString) + " -InMaintenanceMode \$false",
                    "Citrix.Broker.Admin.V2",
                    null
                )
                val deliveryGroupName = WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString)
                AuditLog.logAction("Turned Off Delivery Group Maintenance Mode", deliveryGroupName, "XenApp", activity.windowsAPI.serverInfo)
                // The reload is what flips the menu from "exit" back to "enter".
                activity.refresh()

            } catch (e: java.lang.Exception) {
                println(e)
                activity.showMessage(e)
            }
        }

        @JvmStatic
        fun reloadDeliveryGroup(activity: XenAppDeliveryGroupActivity) {
            try {
                // The group is looked up by its current name, and the first element of the
                // returned array is taken as the new state.
                val jsonArray = activity.windowsAPI.sendPowershellCommandRaw(
                    "Get-BrokerDesktopGroup -Name " + WindowsAPI.escapePSArg(activity.deliveryGroup.get("Name").asString),
                    "Citrix.Broker.Admin.V2",
                    null
                )
                // Replaces the whole JSON object, so later menu builds and commands read the
                // server's values.
                activity.deliveryGroup = jsonArray.get(0).asJsonObject
                activity.hideStatus()
                // Fragment and menu updates must run on the UI thread, while this helper runs in
                // the background.
                activity.runOnUiThread { refreshDetails(activity) }
            } catch (e: Exception) {
                e.printStackTrace()
                // Unlike the other helpers, a failed reload closes the activity after showing the
                // error.
                activity.showMessageAndFinish(e)
            }
        }

        @JvmStatic
        fun refreshDetails(activity: XenAppDeliveryGroupActivity) {
            activity.detailsFragment.updateUI()
            // Makes the system call onCreateOptionsMenu again, so the visible actions follow the
            // reloaded flags.
            activity.invalidateOptionsMenu()
        }
    }
}
