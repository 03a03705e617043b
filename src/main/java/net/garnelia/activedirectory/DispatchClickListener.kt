/*
 * One View.OnClickListener class serves many screens: whoever creates it passes a target, an
 * argument and an integer type, and onClick casts both objects to what the chosen static handler
 * expects and forwards them with the clicked view. The three fields are set once at construction
 * and never changed. Type alone selects the handler, so the creator must pair each type with
 * objects of the matching classes; a wrong pairing fails with ClassCastException only when the
 * view is clicked. Values 0 to 23 each have their own branch, and any other value goes to the
 * XenApp sessions handler.
 */
package net.garnelia.activedirectory

import android.view.View

import com.unboundid.ldap.sdk.SearchResultEntry

import com.google.gson.JsonObject

import java.util.HashMap

import net.garnelia.redfish.drac.DellDracNetworkActivity
import net.garnelia.redfish.ilo.HpIloNetworkAdaptersActivity
import net.garnelia.redfish.ilo.HpIloStorageControllerActivity
import net.garnelia.scale.ScaleActivity
import net.garnelia.scale.controlcenter.ScaleUpdatesActivity
import net.garnelia.scale.controlcenter.ScaleUsersActivity
import net.garnelia.scale.thrift.IcosUpdate
import net.garnelia.scale.thrift.User
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.vms.ScaleReplicatedVMDialog
import net.garnelia.sql.mysql.MySqlConnectionsActivity
import net.garnelia.sql.mysql.MySqlDatabaseProcedures
import net.garnelia.sql.mysql.MySqlDatabaseTablesActivity
import net.garnelia.sql.mysql.MySqlDatabasesActivity
import net.garnelia.sql.mysql.MySqlLogsActivity
import net.garnelia.sql.mysql.MySqlUserActivity
import net.garnelia.sql.mysql.MySqlUsersActivity
import net.garnelia.sql.sqlserver.SqlDatabaseRestoreFragment
import net.garnelia.sql.sqlserver.SqlJobHistoryEntryActivity
import net.garnelia.sql.sqlserver.SqlJobsActivity
import net.garnelia.sql.sqlserver.SqlLogsActivity
import net.garnelia.sql.sqlserver.SqlProceduresActivity
import net.garnelia.sql.sqlserver.SqlSecurityCredentialsActivity
import net.garnelia.sql.sqlserver.SqlTableCreateColumnDialogFragment
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.windows.localusers.LocalGroups
import net.garnelia.windows.xenapp.XenAppSessionsActivity

import kotlin.jvm.internal.DeleteRequest

// Shared click listener; type selects which static handler receives target, argument and the clicked view.
class DispatchClickListener(@JvmField val target: Any, @JvmField val argument: Any, @JvmField val type: Int) : View.OnClickListener {
    /**
     * Example: type 12 with a MySqlDatabasesActivity target and the argument "sales" calls
     * MySqlDatabasesActivity.openDatabaseClick(activity, "sales", v).
     */
    override fun onClick(v: View) {
        when (type) {
            0 -> ADEditAttributeDialog.Adapter.onRemoveItemClicked(target as ADEditAttributeDialog.Adapter, argument as RecyclerViewHolder, v)
            // Here the entry is the target and the fragment the argument, the reverse of most
            // branches, which pass the screen as target.
            1 -> ADEditComputerGeneralFragment.BitLockerKeysAdapter.onBitLockerKeyClick(target as SearchResultEntry, argument as ADEditComputerGeneralFragment, v)
            2 -> DellDracNetworkActivity.openEthernetInterface(target as DellDracNetworkActivity, argument as JsonObject, v)
            3 -> HpIloNetworkAdaptersActivity.Adapter.onItemClick(target as HpIloNetworkAdaptersActivity, argument as JsonObject, v)
            4 -> HpIloStorageControllerActivity.Adapter.openDrive(target as HpIloStorageControllerActivity, argument as JsonObject, v)
            // Target is passed through as Any with no cast; only the argument must be a
            // ScaleActivity.
            5 -> ScaleActivity.Adapter.onItemClick(target, argument as ScaleActivity, v)
            6 -> ScaleUpdatesActivity.showChangeLog(target as ScaleUpdatesActivity, argument as IcosUpdate, v)
            7 -> ScaleUsersActivity.onUserClick(target as ScaleUsersActivity, argument as User, v)
            // The target here is a View rather than an activity or fragment.
            8 -> ScaleReplicatedVMDialog.onVirDomainClick(target as View, argument as VirDomain, v)
            // The cast allows a nullable MySqlConnection, though the constructor's Any parameter
            // cannot hold null.
            9 -> MySqlConnectionsActivity.onItemViewClick(target as MySqlConnectionsActivity, argument as MySqlConnectionsActivity.MySqlConnection?, v)
            // HashMap is cast with star projections because generic key and value types are erased
            // at runtime; only the map class is checked, not its contents.
            10 -> MySqlDatabaseProcedures.onRowClicked(target as MySqlDatabaseProcedures, argument as HashMap<*, *>, v)
            11 -> MySqlDatabaseTablesActivity.openTableClick(target as MySqlDatabaseTablesActivity, argument as String, v)
            12 -> MySqlDatabasesActivity.openDatabaseClick(target as MySqlDatabasesActivity, argument as String, v)
            13 -> MySqlLogsActivity.onLogClick(target as MySqlLogsActivity, argument as HashMap<*, *>, v)
            14 -> MySqlUserActivity.UserSchemasAdapter.openSecondaryTextEditor(target as MySqlUserActivity, argument as String, v)
            15 -> MySqlUsersActivity.onRowClick(target as MySqlUsersActivity, argument as HashMap<*, *>, v)
            // target is cast to DeleteRequest and the fragment arrives as argument; type 22 uses the same
            // order.
            16 -> SqlDatabaseRestoreFragment.onRestoreClicked(target as DeleteRequest, argument as SqlDatabaseRestoreFragment, v)
            17 -> SqlJobHistoryEntryActivity.StepsAdapter.onStepClick(target as SqlJobHistoryEntryActivity, argument as JsonObject, v)
            18 -> SqlJobsActivity.handleItemClick(target as SqlJobsActivity, argument as JsonObject, v)
            19 -> SqlLogsActivity.openLogOnClick(target as SqlLogsActivity, argument as JsonObject, v)
            20 -> SqlProceduresActivity.openProcedureOnClick(target as SqlProceduresActivity, argument as String, v)
            21 -> SqlSecurityCredentialsActivity.onCredentialClick(target as SqlSecurityCredentialsActivity, argument as JsonObject, v)
            22 -> SqlTableCreateColumnDialogFragment.onColumnValueClick(target as DeleteRequest, argument as SqlTableCreateColumnDialogFragment, v)
            // Type 23 is the last explicit case; the else branch below takes every other value,
            // including negative numbers.
            23 -> LocalGroups.onGroupClick(target as LocalGroups, argument as JsonObject, v)
            else -> XenAppSessionsActivity.XenAppSessionsAdapter.onSessionRowClicked(target as XenAppSessionsActivity, argument as JsonObject, v)
        }
    }

}
