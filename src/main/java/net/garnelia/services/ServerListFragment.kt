/*
 * Shows the services of one folder, or of the top level when the hosting activity's intent carries
 * no "serverInfo" folder, as a list that can be swiped and reordered by dragging. Taps, edits,
 * copies, moves and deletes go to the matching activity or to ServiceStore. The inner adapter
 * draws its rows from serverCache; doSort orders that cache by the "ServiceSort" setting, and
 * servicesChanged reloads it whenever ServiceStore notifies this fragment as a registered
 * listener. Per-type class lookups pick the open and edit screens, some of them only at a
 * subscription tier, and a null class becomes a message to the user. A contextual action mode
 * drives bulk selection, and its actions work on the adapter's multiSelectedItems.
 */
package net.garnelia.services

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.UUID

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.add.AddActivity
import net.garnelia.add.AddFolderActivity
import net.garnelia.add.AddNoteActivity
import net.garnelia.amazon.AddAmazonByAccessKeysActivity
import net.garnelia.auditlog.AuditLog
import net.garnelia.browser.AddBrowserActivity
import net.garnelia.browser.BrowserActivity
import net.garnelia.custom.AddCustomServiceActivity
import net.garnelia.custom.AddOAuthActivity
import net.garnelia.custom.CustomServiceActivity
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.redfish.drac.AddDellDracServer
import net.garnelia.redfish.drac.DellDracActivity
import net.garnelia.redfish.ilo.AddHpIloServer
import net.garnelia.redfish.ilo.HpIloActivity
import net.garnelia.remotedesktop.AddARDActivity
import net.garnelia.remotedesktop.AddVNCActivity
import net.garnelia.remotedesktop.RemoteDesktopActivity
import net.garnelia.scale.AddScaleActivity
import net.garnelia.scale.ScaleActivity
import net.garnelia.scanner.HostInfoActivity
import net.garnelia.sql.mysql.AddMySqlActivity
import net.garnelia.sql.mysql.MySqlActivity
import net.garnelia.terminal.AddTerminalActivity
import net.garnelia.terminal.TerminalActivity
import net.garnelia.utils.BulkEditListAdapter
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.MoveDialog
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.SwipeHelper
import net.garnelia.vmware.AddVMwareActivity
import net.garnelia.vmware.VCenterActivity
import net.garnelia.windows.AddWindowsActivity
import net.garnelia.windows.WindowsActivity
import net.garnelia.xenserver.XenServerAddActivity
import net.garnelia.xenserver.XenServerHostActivity

class ServerListFragment : Fragment(), ServiceStore.ServiceStoreListener {
    /**
     * The folder whose children are listed, read from the activity intent in onCreateView. Null
     * means the top level, which getServices(null) returns.
     */
    private var folder: Service? = null
    private lateinit var textWelcome: TextView
    /**
     * Makes the first updateWelcome call only hide the welcome text, never show it; every call
     * then clears it.
     */
    private var firstOpened = true
    /**
     * Cached user list for owner labels on shared rows. It stays null until the first shared row
     * is bound, and is parsed from the "userCache" setting.
     */
    private var users: JsonArray? = null
    /**
     * The rows in display order; the adapter's item positions and the swipe button indexes both
     * refer to it. It is null until the adapter's init block fills it.
     */
    var serverCache: Array<Service>? = null
    private lateinit var serverAdapter: ServerInfoListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Null until onCreateView builds it, so doSort must check it before changing drag support.
     */
    private var swipeHelper: SwipeHelper? = null
    /**
     * Read once, on first use. Role 1 counts as super admin, and a missing role defaults to 2, so
     * it is false.
     */
    private val isSuperAdmin by lazy { LocalSettings.getInt("role", 2) == 1 }
    private val loginId by lazy { LocalSettings.getInt("loginId", 0) }

    /**
     * Set by changeToMultiEditMode and reset to null wherever the mode ends, so a finished mode is
     * never finished again.
     */
    private var bulkActionMode: ActionMode? = null
    /**
     * While the mode is active, the tab layout is hidden; onDestroyActionMode shows it again,
     * however the mode ends.
     */
    private val bulkActionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Called when the action mode is created; startActionMode() was called
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Inflate a menu resource providing context menu items
            activity?.findViewById<TabLayout>(R.id.tabLayout)?.visibility = View.GONE
            val inflater: MenuInflater = mode.menuInflater
            inflater.inflate(R.menu.context_bulk_edit, menu)
            return true
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_edit -> {
                    clickBulkEdit()
                    true
                }
                // Nothing is deleted until the user confirms. Then each selected item and all of
                // its descendants are removed, selection mode ends, and the list reloads from the
                // store.
                R.id.action_delete -> {
                    (activity as BaseActivity).confirm("Are you sure you want to delete these services/folders?") {
                        deleteServicesAll(serverAdapter.multiSelectedItems)
                        clickBulkEditCancel()
                        bulkActionMode?.finish()
                        bulkActionMode = null
                        servicesChanged()
                    }
                    true
                }
                R.id.action_move -> {
                    showServiceMoveDialog(serverAdapter.multiSelectedItems)
                    true
                }
                R.id.action_select_all -> {
                    // Acts as a toggle. When the selection count already equals the cache size,
                    // everything is deselected; otherwise every row of this folder is selected.
                    // Descendants are not selected here, but clickBulkEdit adds them later.
                    val newList = if (serverAdapter.multiSelectedItems.size == serverCache!!.size)
                    ArrayList<Service>()
                    else serverCache!!.toMutableList()
                    serverAdapter.multiSelectedItems = newList
                    serverAdapter.notifyDataSetChanged()
                    true
                }
                else -> false
            }
        }

        // Called when the user exits the action mode
        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the adapter's selection state for every way the mode can end, including the
            // back gesture, not only the delete and edit paths.
            serverAdapter.changeToNormalMode()
            activity?.findViewById<TabLayout>(R.id.tabLayout)?.visibility = View.VISIBLE
            bulkActionMode = null
        }
    }

    /**
     * Returns the given services followed by all of their descendants, found by recursing through
     * ServiceStore.getServices. For example, [A, B], where A holds C and C holds D, gives [A, B,
     * C, D]. A child that is already in the input appears twice, once for itself and once under
     * its folder.
     */
    fun getFlatServices(services: List<Service>): List<Service> {
        val flat = mutableListOf<Service>()
        flat.addAll(services)
        services.forEach { service ->
            flat.addAll(getFlatServices(ServiceStore.getServices(service).asList()))
        }
        return flat
    }

    /**
     * Children are re-saved with the folder's own parentid before the folder is removed, so they
     * move up one level instead of being orphaned.
     */
    private fun deleteFolderMove(serverInfo: Service) {
        for (child in ServiceStore.getServices(serverInfo)) {
            child.setProperty("parentid", serverInfo.getIntProperty("parentid"))
            ServiceStore.save(child)
        }
        ServiceStore.remove(serverInfo)
        serverAdapter.notifyDataSetChanged()
        activity?.invalidateOptionsMenu()
        updateWelcome()
    }

    /**
     * Removes only this one entry. confirmDeleteServer calls it only for non-folders and empty
     * folders, so no children are left behind.
     */
    private fun deleteServer(serverInfo: Service) {
        ServiceStore.remove(serverInfo)
        serverAdapter.notifyDataSetChanged()
        activity?.invalidateOptionsMenu()
        updateWelcome()
    }

    /**
     * Depth first: each descendant is logged and removed before its parent. No view refresh
     * happens here, so callers must notify the adapter and update the welcome text.
     */
    private fun deleteServiceAll(serverInfo: Service) {
        AuditLog.logAction("Deleted", serverInfo.getStringProperty("name"), serverInfo.getStringProperty("type"), serverInfo)
        for (services in ServiceStore.getServices(serverInfo)) deleteServiceAll(services)
        ServiceStore.remove(serverInfo)
    }

    internal fun deleteServicesAll(services: List<Service>) {
        for (serverInfo in services) deleteServiceAll(serverInfo)

        serverAdapter.notifyDataSetChanged()
        activity?.invalidateOptionsMenu()
        updateWelcome()
    }

    /**
     * Maps a stored service type, compared without case, to its add/edit screen. A null result is
     * either an unknown type or a tier check that failed, and editServer turns it into the same
     * user message either way.
     */
    private fun getClassForEditType(type: String?): Class<*>? {
        if (type == null) return null
        val myClass: Class<*>?
        myClass = if (type.equals("vmware", ignoreCase = true)) {
            // The tier check runs on each lookup. vmware and xenserver need tier 30, office365 and
            // amazon need 20, and custom needs 40.
            if (ITmanUtils.requireTier(30)) AddVMwareActivity::class.java else null
        } else if (type.equals("Folder", ignoreCase = true)) {
            AddFolderActivity::class.java
        } else if (type.equals("office365", ignoreCase = true)) {
            if (ITmanUtils.requireTier(20)) AddOAuthActivity::class.java else null
        } else if (type.equals("xenserver", ignoreCase = true)) {
            if (ITmanUtils.requireTier(30)) XenServerAddActivity::class.java else null
        } else if (type.equals("SSH", ignoreCase = true) || type.equals("Telnet", ignoreCase = true)) {
            AddTerminalActivity::class.java
        } else if (type.equals("vnc", ignoreCase = true)) {
            AddVNCActivity::class.java
        } else if (type.equals("rdp", ignoreCase = true) || type.equals("windows", ignoreCase = true)) {
            AddWindowsActivity::class.java
        } else if (type.equals("ilo", ignoreCase = true)) {
            AddHpIloServer::class.java
        } else if (type.equals("drac", ignoreCase = true)) {
            AddDellDracServer::class.java
        } else if (type.equals("google", ignoreCase = true)){
            AddOAuthActivity::class.java
        } else if (type.equals("hc3", ignoreCase = true)) {
            AddScaleActivity::class.java
        } else if (type.equals("amazon", ignoreCase = true)) {
            if (ITmanUtils.requireTier(20)) AddAmazonByAccessKeysActivity::class.java else null
        } else if (type.equals("custom", ignoreCase = true)) {
            if (ITmanUtils.requireTier(40)) AddCustomServiceActivity::class.java else null
        } else if (type.equals("web", ignoreCase = true)) {
            AddBrowserActivity::class.java
        } else if (type.equals("ard", ignoreCase = true)) {
            AddARDActivity::class.java
        } else if (type.equals("mysql", ignoreCase = true)) {
            AddMySqlActivity::class.java
        } else if (type.equals("note", ignoreCase = true)) {
            AddNoteActivity::class.java
        } else if (type.equals("HOST", ignoreCase = true)) {
            HostInfoActivity::class.java
        } else null
        return myClass
    }

    /**
     * Maps a type to the screen that manages it. amazon, office365 and google all open
     * CustomServiceActivity at tier 20, while custom needs tier 40 for the same activity. vnc and
     * ard share RemoteDesktopActivity.
     */
    private fun getClassForOpenType(type: String?): Class<*>? {
        if (type == null) return null
        val myClass = if (type.equals("vmware", ignoreCase = true)) {
            if (ITmanUtils.requireTier(30)) VCenterActivity::class.java else null
        } else if (type.equals("Folder", ignoreCase = true)) {
            FolderActivity::class.java
        } else if (type.equals("windows", ignoreCase = true) || type.equals("rdp", ignoreCase = true)) {
            WindowsActivity::class.java
        } else if (type.equals("custom", ignoreCase = true)) {
            if (ITmanUtils.requireTier(40)) CustomServiceActivity::class.java else null
        } else if (type.equals("xenserver", ignoreCase = true)) {
            if (ITmanUtils.requireTier(30)) XenServerHostActivity::class.java else null
        } else if (type.equals("SSH", ignoreCase = true) || type.equals("Telnet", ignoreCase = true)) {
            TerminalActivity::class.java
        } else if (type.equals("vnc", ignoreCase = true) || type.equals("ard", ignoreCase = true)) {
            RemoteDesktopActivity::class.java
        } else if (type.equals("amazon", ignoreCase = true)) {
            if (ITmanUtils.requireTier(20)) CustomServiceActivity::class.java else null
        } else if (type.equals("HOST", ignoreCase = true)) {
            HostInfoActivity::class.java
        } else if (type.equals("office365", ignoreCase = true)) {
            if (ITmanUtils.requireTier(20)) CustomServiceActivity::class.java else null
        }else if (type.equals("ilo", ignoreCase = true)) {
            HpIloActivity::class.java
        } else if (type.equals("drac", ignoreCase = true)) {
            DellDracActivity::class.java
        } else if (type.equals("google", ignoreCase = true)){
            if (ITmanUtils.requireTier(20)) CustomServiceActivity::class.java else null
        } else if (type.equals("note", ignoreCase = true)) {
            NoteActivity::class.java
        } else if (type.equals("web", ignoreCase = true)) {
            BrowserActivity::class.java
        } else if (type.equals("hc3", ignoreCase = true)) {
            ScaleActivity::class.java
        } else if (type.equals("mysql", ignoreCase = true)) {
            MySqlActivity::class.java
        } else null
        return myClass
    }

    /**
     * Defaults to "[]", so an empty cache gives an empty array rather than a null one.
     */
    private fun loadUsers() {
        val json = LocalSettings.getString("userCache", "[]")
        users = JsonParser.parseString(json).asJsonArray
    }

    /**
     * Looks at the top-level services, not the current folder's. On the very first call the text
     * is always hidden, and after that it appears only when nothing exists at the top level.
     */
    private fun updateWelcome() {
        if (ServiceStore.getServices(null).isEmpty() && !firstOpened) {
            if (textWelcome.visibility == View.GONE) {
                textWelcome.visibility = View.VISIBLE

                // The 300 ms fade runs only on a change from GONE to VISIBLE, so repeated calls do
                // not restart it.
                val anim: Animation = AlphaAnimation(0f, 1f)
                anim.duration = 300
                textWelcome.startAnimation(anim)
            }
        } else textWelcome.visibility = View.GONE

        firstOpened = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_server_list, container, false)
        setHasOptionsMenu(true)

        // When the opened folder belongs to another login (its LoginID differs from the stored
        // loginId), the add button is hidden.
        folder = activity?.intent?.getSerializableExtra("serverInfo") as Service?
        if (folder != null && folder!!.getIntProperty("LoginID") != LocalSettings.getInt("loginId", 0)) view.findViewById<View>(R.id.add_button).visibility = View.GONE
        // The adapter's init block loads and sorts serverCache. At that moment swipeHelper,
        // textWelcome and serverAdapter are still unset, so doSort skips the drag flags and the
        // notify, and hideWelcome does nothing.
        serverAdapter = ServerInfoListAdapter(view)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.adapter = serverAdapter
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        progressBar = view.findViewById(R.id.progressBar)

        // Drag reordering starts enabled only for manual sort "0"; doSort updates this later when
        // the setting changes.
        swipeHelper = object : SwipeHelper(requireActivity(), recyclerView, LocalSettings.getString("ServiceSort", "0") == "0") {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<SwipeHelper.UnderlayButton>, pos: Int) {
                // Each button looks up its row in serverCache by index when it is clicked, so it
                // acts on whatever service sits at that position at that time. The buttons are, in
                // order: delete, edit, copy and move.
                underlayButtons.add(SwipeHelper.UnderlayButton(
                    ContextCompat.getDrawable(context!!, R.drawable.action_delete)!!,
                    ContextCompat.getColor(context!!, android.R.color.holo_red_dark),
                    {index -> serverCache?.get(index)?.let { confirmDeleteServer(it) } }))
                underlayButtons.add(SwipeHelper.UnderlayButton(
                    ContextCompat.getDrawable(context!!, R.drawable.action_edit)!!,
                    ContextCompat.getColor(context!!, R.color.monitor_orange),
                    { index -> serverCache?.get(index)?.let { editServer(it) } }))
                underlayButtons.add(SwipeHelper.UnderlayButton(
                    ContextCompat.getDrawable(context!!, R.drawable.action_copy)!!,
                    ContextCompat.getColor(context!!, R.color.garnelia_green),
                    { index -> serverCache?.get(index)?.let { copyServer(it) } }))
                underlayButtons.add(SwipeHelper.UnderlayButton(
                    ContextCompat.getDrawable(context!!, R.drawable.action_move)!!,
                    Color.GRAY,
                    { index -> serverCache?.get(index)?.let { showMove(it) } }))

            }
        }

        textWelcome = view.findViewById(R.id.textWelcome)
        textWelcome.text = HtmlCompat.fromHtml("<b>Getting Started</b><br><br>To add your first service to manage, tap the add button.", HtmlCompat.FROM_HTML_MODE_LEGACY)
        textWelcome.visibility = View.GONE
        // This registration is undone in onDestroy, not in onDestroyView, so notifications can
        // still arrive while the fragment has no view.
        ServiceStore.addServiceStoreListener(this)

        swipeRefreshLayout = view.findViewById(R.id.swipeLayout)
        // A pull to refresh only asks the store to reload; the spinner and progress bar are
        // cleared later, in servicesChanged.
        swipeRefreshLayout.setOnRefreshListener { refresh() }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceStore.removeServiceStoreListener(this)
    }

    fun hideWelcome() {
        // Callable before onCreateView, for example from the adapter's init, so it checks that the
        // view field exists first.
        if (this::textWelcome.isInitialized) textWelcome.visibility = View.GONE
    }

    /**
     * "0" is manual order, "1" is by name, "2" is by type. Any other value reloads the store's
     * order, just like manual order outside a shared folder.
     */
    fun doSort() {
        val sort = ITmanUtils.parseInt(LocalSettings.getString("ServiceSort", "0"))
        if (swipeHelper != null) {
            swipeHelper!!.dragEnabled = sort == 0
            swipeHelper!!.updateMovementFlags()
        }

        // A shared folder is always listed by name, even under manual sort.
        val isShared = (sort == 0 && folder != null && folder!!.getBooleanProperty("shared", false)) || sort == 1
        if (serverCache == null) return
        // In the remaining case the cache is reloaded, so it shows ServiceStore's own order and
        // any earlier sort is dropped.
        when {
            isShared -> serverCache?.sortWith { lhs, rhs ->
                Service.getDisplayName(lhs).compareTo(Service.getDisplayName(rhs), ignoreCase = true)
            }
            sort == 2 -> {
                // Type ranking used by sort "2". Types that are not in this list, such as "note"
                // and "mysql", get whatever position ITmanUtils.indexOf gives for a missing entry.
                val order = arrayOf("host", "ard", "vnc", "telnet", "ssh", "web", "google", "amazon", "hc3", "xenserver", "drac", "ilo", "vmware", "windows", "custom", "folder")
                serverCache?.sortWith { s1, s2 ->
                    val type1 = s1.getStringProperty("type")
                    val type2 = s2.getStringProperty("type")

                    // Same type compares by display name. Otherwise type1's position is subtracted
                    // from type2's, so a type later in the order array sorts ahead: folders come
                    // first and host comes last.
                    if (type1.equals(type2, ignoreCase = true)) Service.getDisplayName(s1).compareTo(Service.getDisplayName(s2), ignoreCase = true) else ITmanUtils.indexOf(order, type2.lowercase()) - ITmanUtils.indexOf(order, type1.lowercase())
                }
            }
            else -> serverCache = ServiceStore.getServices(folder)
        }
        // Sorting happens in place, so the adapter must be notified. This check skips the notify
        // during the adapter's own init.
        if (this::serverAdapter.isInitialized) serverAdapter.notifyDataSetChanged()
    }

    /**
     * Positions map directly onto serverCache. The fragment's finishedSendingData is passed in,
     * and it is already set because properties are initialized before onCreateView runs.
     */
    inner class ServerInfoListAdapter(view: View) : BulkEditListAdapter<Service>(view, finishedSendingData) {

        override fun getItemCount(): Int {
            return serverCache?.size ?: 0
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: RecyclerViewHolder, i: Int) {
            // A position beyond a cache that has shrunk leaves the holder unbound instead of
            // throwing.
            val server = serverCache?.get(i) ?: return
            // The row and its checkbox behave the same way: they open the service in normal mode
            // and toggle its selection in multi-edit mode.
            holder.itemView.setOnClickListener {
                if (!multiEditMode) openServer(server) else multiSelectClick(server, holder)
            }
            holder.itemView.findViewById<CheckBox>(R.id.selectedRadioButton)?.setOnClickListener {
                if (!multiEditMode) openServer(server) else multiSelectClick(server, holder)
            }

            val textView = holder.itemView.findViewById<TextView>(R.id.textView)
            var loginName = ""
            // A shared service gets its owner appended in the form " (firstName)". The lookup
            // matches LoginID against each cached user's loginId and falls back to username when
            // firstName is empty. Without a match, no suffix is added.
            if (server.getBooleanProperty("shared", false)) {
                val loginId = server.getIntProperty("LoginID")
                if (users == null) loadUsers()

                val userObjects = ITmanUtils.toObjectArray(users)
                if (userObjects != null) {
                    for (user in userObjects) {
                        if (loginId == user["loginId"].asInt) {
                            loginName = user["firstName"].asString
                            if (loginName.isEmpty()) loginName = user["username"].asString
                            break
                        }
                    }
                }
                if (loginName.isNotEmpty()) loginName = " ($loginName)"
            }

            textView.text = "${Service.getDisplayName(server)}$loginName"

            val type = server.getStringProperty("type")
            val serverImage = holder.itemView.findViewById<ImageView>(R.id.imageView)
            val imageId = when {
                type == null -> R.drawable.scan_host_none
                type.equals("Folder", ignoreCase = true) -> R.drawable.services_folder
                type.equals("vmware", ignoreCase = true) -> R.drawable.services_vmware
                type.equals("custom", ignoreCase = true) -> R.drawable.scan_host
                type.equals("xenserver", ignoreCase = true) -> R.drawable.xencenter_icon
                type.equals("office365", ignoreCase = true) -> R.drawable.office365_icon
                type.equals("Telnet", ignoreCase = true) -> R.drawable.services_telnet
                type.equals("SSH", ignoreCase = true) -> R.drawable.services_ssh
                type.equals("vnc", ignoreCase = true) -> R.drawable.services_vnc
                type.equals("rdp", ignoreCase = true) || type.equals("windows", ignoreCase = true) -> R.drawable.services_windows
                type.equals("ard", ignoreCase = true) -> R.drawable.services_ard
                type.equals("web", ignoreCase = true) -> R.drawable.monitoring_http
                type.equals("amazon", ignoreCase = true) -> R.drawable.amazon_aws
                type.equals("note", ignoreCase = true) -> R.drawable.about_auditlog
                type.equals("HOST", ignoreCase = true) -> R.drawable.scan_host
                // ilo, drac and mysql are compared with string resources, not literals. The mysql
                // comparison is also case-sensitive, unlike the others.
                type.equals(getString(R.string.server_type_hp_ilo), ignoreCase = true) -> R.drawable.services_ilo
                type.equals(getString(R.string.server_type_dell_drac), ignoreCase = true) -> R.drawable.services_dell_drac
                type.equals("google", ignoreCase = true) -> R.drawable.gsuite_logo
                type.equals("hc3", ignoreCase = true) -> R.drawable.scale_icon
                type == getString(R.string.server_type_mysql) -> R.drawable.mysql_icon
                else -> R.drawable.scan_host_none
            }
            serverImage.setImageResource(imageId)

            applyBulkVisuals(server, holder)
        }

        /**
         * A swap happens only when both rows belong to the current login, so other users' shared
         * services cannot be dragged. Only the cache and the view change here; updateServerOrder
         * stores the result.
         */
        fun moveServer(fromPosition: Int, toPosition: Int) {
            val loginId = LocalSettings.getInt("loginId", 0)
            if (serverCache!![toPosition].getIntProperty("LoginID", 0) != loginId || serverCache!![fromPosition].getIntProperty("LoginID", 0) != loginId) return

            val service = serverCache!![fromPosition]
            serverCache!![fromPosition] = serverCache!![toPosition]
            serverCache!![toPosition] = service
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Runs on a background dispatcher. Position 0 is placed relative to the row after it; any
         * other position is placed relative to the row before it, with the opposite flag.
         */
        fun updateServerOrder(position: Int) {
            CoroutineScope(Dispatchers.Default).launch {
                if (position <= 0) ServiceStore.moveLocal(serverCache?.get(0), serverCache?.get(1), false)
                else ServiceStore.moveLocal(serverCache?.get(position), serverCache?.get(position - 1), true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerViewHolder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.row_bulk_server, parent, false)
            return RecyclerViewHolder(itemView)
        }

        /**
         * Runs while the constructor is still executing in onCreateView, so the first cache load
         * and sort happen before the RecyclerView is attached.
         */
        init {
            serverCache = ServiceStore.getServices(folder)
            if (!serverCache.isNullOrEmpty()) hideWelcome()
            doSort()
        }
    }

    /**
     * Unknown or tier-blocked types show a message instead of starting an activity. The service
     * itself is passed to the opened screen as the "serverInfo" extra.
     */
    fun openServer(serverInfo: Service) {
        val type = serverInfo.getStringProperty("type")
        if (type == null) (activity as BaseActivity).showMessage("Unable to open server of unknown type.")

        val intentClass = getClassForOpenType(type)
        if (intentClass != null) {
            ITmanUtils.log("Opening service: $type")
            startActivity(Intent(activity, intentClass).putExtra("serverInfo", serverInfo))
        }
        else (activity as BaseActivity).showMessage("Unable to manage $type server on Android. Ensure you are subscribed to the correct tier.")
    }

    fun refresh() {
        progressBar.visibility = View.VISIBLE
        ServiceStore.forceRefresh()
    }

    /**
     * Copies the stored JSON, not the displayed object, and sends the copy to its edit screen. The
     * copy is renamed to "<display name> - Copy" and gets a fresh uid.
     */
    fun copyServer(serverInfo: Service) {
        val serverObject = ServiceStore.get(serverInfo.id).deepCopy()
        serverObject.addProperty("name", "${Service.getDisplayName(serverInfo)} - Copy")
        serverObject.addProperty("uid", UUID.randomUUID().toString())
        // Ownership, id, timestamps and the dirty flag are removed, so the edit screen receives a
        // service with no id.
        serverObject.remove("LoginID")
        serverObject.remove("id")
        serverObject.remove("CreatedDate")
        serverObject.remove("ModifiedDate")
        serverObject.remove("isDirty")

        // The original's keychain item id goes along as the "keychainItem" extra. An empty string
        // stands for no keychain item; it is not a null.
        val keychainItemId = Keychain.getItemId(serverInfo) ?: ""
        // Case-sensitive, unlike the lookups elsewhere, so only the exact type "hc3" takes this
        // route. Other types go on to editServer.
        if (serverInfo.getStringProperty("type").equals("hc3")) {
            val intent = Intent(activity, AddScaleActivity::class.java)
            val monitorId = serverInfo.getStringProperty("monitorId")

            // The first cached monitor whose monitorId matches the original's is copied through
            // MonitorUtils, and the value it returns becomes the copy's monitorId. When nothing
            // matches, the original monitorId is kept.
            for (monitor in MonitorUtils.loadMonitorsFromCache() ?: JsonArray()) {
                val monitorJson = monitor.asJsonObject
                if (ITmanUtils.notJsonNull(monitorJson, "monitorId") && monitorId == monitor.asJsonObject.get("monitorId").asString) {
                    serverObject.addProperty("monitorId", MonitorUtils.copyScaleMonitor(monitorJson, intent))
                    break
                }
            }

            intent.putExtra("serverInfo", Service(serverObject))
            intent.putExtra("keychainItem", keychainItemId)
            (activity as BaseActivity).launchActivity(intent) { _, _ ->
                doSort()
            }
        }
        else editServer(Service(serverObject), keychainItemId)
    }

    /**
     * keychainItem is added only when a non-null id is given, so a normal edit sends only
     * "serverInfo".
     */
    fun editServer(serverInfo: Service, keychainItemId: String? = null) {
        val type = serverInfo.getStringProperty("type")
        if (type == null) (activity as BaseActivity).showMessage("Unable to edit server of unknown type.")

        val intentClass = getClassForEditType(type)
        if (intentClass != null) {
            ITmanUtils.log("Edit server: $type")
            val intent = Intent(activity, intentClass).putExtra("serverInfo", serverInfo)
            if (keychainItemId != null) intent.putExtra("keychainItem", keychainItemId)
            startActivity(intent)
        }
        else (activity as BaseActivity).showMessage("Unable to edit $type server on Android. Ensure you are subscribed to the correct tier.")
    }

    /**
     * Three cases: an empty folder and a plain service are simply confirmed and removed, while a
     * non-empty folder lets the user delete everything or move its children up to the parent. Each
     * dialog names the item through its toString.
     */
    fun confirmDeleteServer(serverInfo: Service) {
        if (serverInfo.hasProperty("type") && serverInfo.getStringProperty("type").equals("Folder", ignoreCase = true)) {
            if (ServiceStore.getServices(serverInfo).isEmpty()) {
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage("Are you sure you want to delete '$serverInfo'?")
                        .setPositiveButton("DELETE", { _, _ ->
                            deleteServer(serverInfo)
                            AuditLog.logAction("Deleted", serverInfo.getStringProperty("name"), serverInfo.getStringProperty("type"), serverInfo)
                        })
                        .setNegativeButton("CANCEL", null)
                        .show()
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(Color.RED)
                }
                return
            }

            // DELETE All removes the whole subtree and logs every item inside deleteServiceAll.
            // MOVE TO PARENT reparents the children and logs only the folder.
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage("The folder '$serverInfo' contains items, what would you like to do with them?")
                    .setPositiveButton("DELETE All", { _, _ ->
                        deleteServiceAll(serverInfo)
                        // deleteServiceAll does not touch the view, so the refresh steps that
                        // deleteServicesAll performs are repeated here.
                        serverAdapter.notifyDataSetChanged()
                        activity?.invalidateOptionsMenu()
                        updateWelcome()
                    })
                    .setNeutralButton("MOVE TO PARENT", { _, _ ->
                        deleteFolderMove(serverInfo)
                        AuditLog.logAction("Deleted", serverInfo.getStringProperty("name"), serverInfo.getStringProperty("type"), serverInfo)
                    })
                    .setNegativeButton("CANCEL", null)
                    .show()
                    .also {
                        it.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
                        it.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.GREEN)
                    }
            }
        }
        else {
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage("Are you sure you want to delete '$serverInfo'?")
                    .setPositiveButton("DELETE", { _, _ ->
                        deleteServer(serverInfo)
                        AuditLog.logAction("Deleted", serverInfo.getStringProperty("name"), serverInfo.getStringProperty("type"), serverInfo)
                    })
                    .setNegativeButton("CANCEL", null)
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
            }
        }
    }

    /**
     * Shared ending for bulk actions: it clears the selection, closes the action mode and reloads
     * the list from the store. The adapter and the bulk-edit result both call it.
     */
    val finishedSendingData: () -> Unit = {
        clickBulkEditCancel()
        bulkActionMode?.finish()
        bulkActionMode = null
        servicesChanged()
    }
    fun clickBulkEditCancel() {
        serverAdapter.changeToNormalMode()
    }
    /**
     * The bulk editor gets the selection plus every descendant of any selected folder, flattened
     * into one array. When it returns under REFRESH_AFTER_BULK_EDIT, the list is reset.
     */
    fun clickBulkEdit() {
        val selectedItems = serverAdapter.multiSelectedItems
        if (selectedItems.size == 0) return (activity as BaseActivity).showMessage("No services are selected to edit")
        val intent = Intent(activity, ServiceBulkEditActivity::class.java)
        val flatServices = getFlatServices(serverAdapter.multiSelectedItems)
        intent.putExtra("selectedServices", flatServices.toTypedArray())
        (activity as BaseActivity).launchActivity(intent, REFRESH_AFTER_BULK_EDIT) { finishedSendingData() }
    }
    /**
     * The adapter switches first, and then the action mode starts, whose callback hides the tabs.
     * The action mode may be null when there is no activity.
     */
    fun changeToMultiEditMode() {
        try {
            serverAdapter.changeToMultiEditMode()
            bulkActionMode = activity?.startActionMode(bulkActionModeCallback)
        } catch (_: Exception) {
        }
    }

    /**
     * The current folder is passed to AddActivity, null at the top level. The list refreshes only
     * when the add screen returns RESULT_OK.
     */
    fun clickAddService() {
        if (activity == null) return

        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("folder", folder)
        (activity as BaseActivity).launchActivity(intent, Activity.RESULT_OK) { refresh() }
    }

    /**
     * This may arrive off the main thread. The services are read before the hop, and the cache
     * reassignment and all view work run on the UI thread.
     */
    override fun servicesChanged() {
        ITmanUtils.log("servicesChanged")
        val services = ServiceStore.getServices(folder)
        (activity as BaseActivity).runOnUiThread {
            serverCache = services
            doSort()
            // An empty folder goes through updateWelcome, which checks the top level. So inside an
            // empty subfolder the welcome text can stay hidden.
            if ((serverCache?.size ?: 0) > 0) hideWelcome() else updateWelcome()
            serverAdapter.notifyDataSetChanged()
            // The store has finished loading, so both the pull-to-refresh spinner and the progress
            // bar stop here.
            swipeRefreshLayout.isRefreshing = false
            progressBar.visibility = View.INVISIBLE
        }
    }

    override fun servicesLoading() {
        (activity as BaseActivity).runOnUiThread {
            // Marshalled to the UI thread, like servicesChanged, because this callback can also
            // arrive from a background thread.
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the folder picker for moving items. The chosen folder, which may be null, is handed to
     * onMove, and the caller decides what moving means.
     */
    fun showMoveDialog(hideServices: List<Service>, onMove: (Service?) -> Unit) {
        MoveDialog<Service>("Move").apply {
            getFolders = { service ->
                ServiceStore.getServices(service).filter {
                    it.getStringProperty("type").equals("folder", ignoreCase = true) && !hideServices.contains(it)
                }.toMutableList()
            }
            getName = { it.getStringProperty("name") }
            move = { folder ->
                onMove(folder)
            }
        }.show(childFragmentManager, "Move")
    }

    /**
     * Saves on a background dispatcher and shows a saving status while it runs. A failure shows
     * the exception text instead of hiding the status.
     */
    internal fun showMove(server: Service) {
        showMoveDialog(listOf(server)) { movedServer ->
            CoroutineScope(Dispatchers.Default).launch {
                (activity as BaseActivity).showStatus(getString(R.string.saving))
                try {
                    ServiceStore.moveServerToFolder(server, movedServer)
                    (activity as BaseActivity).hideStatus()
                } catch (e: Exception) {
                    (activity as BaseActivity).showMessage("Error saving server: $e")
                }
            }
        }
    }
    /**
     * An empty selection stops here with a message, before any dialog opens.
     */
    fun showServiceMoveDialog(selectedServices: List<Service>) {
        if (selectedServices.isEmpty()) {
            (activity as BaseActivity).showMessage("Need to select services to move...")
            return
        }

        showMoveDialog(selectedServices) { movedService: Service? ->
            selectedServices.forEach { s ->
                // A service is never made its own parent; its parent then stays as it was
                if (movedService == null || movedService.getStringProperty("id") != s.getStringProperty("id")) {
                    val parentId = movedService?.getStringProperty("id")
                    // A null target stores a null parentid. Every selected service is saved,
                    // including one whose parent was left as it was.
                    s.setProperty("parentid", parentId)
                }
                ServiceStore.save(s)
            }
        }
    }

    companion object {
        /**
         * The request code that clickBulkEdit passes to launchActivity for the bulk editor.
         */
        const val REFRESH_AFTER_BULK_EDIT = 1001
    }
}
