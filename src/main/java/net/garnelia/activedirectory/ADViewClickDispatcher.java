/*
 * Serves as one shared View click listener for many list rows and buttons across the app. The
 * constructor stores a target, an extra value and an index, and onClick forwards the clicked view
 * plus both objects to the static handler the index selects. The fields are typed Object, so
 * callers must pair each index with objects of the types that branch casts to; a mismatch only
 * surfaces as ClassCastException when the view is clicked. In most branches target is the owning
 * screen or dialog and extra is the row's data, such as a JSON object, map, string or XML element.
 */
package net.garnelia.activedirectory;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.garnelia.redfish.drac.DellDracNetworkActivity;
import net.garnelia.redfish.ilo.HpIloLogActivity;
import net.garnelia.redfish.ilo.HpIloProcessorsActivity;
import net.garnelia.redfish.ilo.HpIloStorageControllersActivity;
import net.garnelia.scale.ScaleActivity;
import net.garnelia.scale.controlcenter.ScaleSchedulesActivity;
import net.garnelia.scale.thrift.VirDomain;
import net.garnelia.scale.thrift.VirDomainBlockDevice;
import net.garnelia.scale.thrift.VirDomainSnapshotSchedule;
import net.garnelia.scale.vms.ScaleReplicatedVMDialog;
import net.garnelia.scale.vms.ScaleVMDeviceFragment;
import net.garnelia.sql.mysql.MySqlDatabaseFunctions;
import net.garnelia.sql.mysql.MySqlDatabaseViews;
import net.garnelia.sql.mysql.MySqlLogsActivity;
import net.garnelia.sql.mysql.MySqlUserActivity;
import net.garnelia.sql.sqlserver.SqlDatabaseTablesActivity;
import net.garnelia.sql.sqlserver.SqlDatabasesActivity;
import net.garnelia.sql.sqlserver.SqlLogActivity;
import net.garnelia.sql.sqlserver.SqlSecurityLoginsActivity;
import net.garnelia.sql.sqlserver.SqlSecurityRolesActivity;
import net.garnelia.utils.RecyclerViewHolder;
import net.garnelia.vmware.AlarmsActivity;
import net.garnelia.vmware.DatastoreBrowserActivity;
import net.garnelia.vmware.DatastoresActivity;
import net.garnelia.windows.fileexplorer.WindowsFilePropertiesPermissions;
import net.garnelia.windows.localusers.LocalUsers;
import net.garnelia.windows.printers.PrintersActivity;

import org.jdom2.Element;

public final class ADViewClickDispatcher implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 23 have their own case, and any other value uses
     * the printers handler.
     */
    public final int caseIndex;
    /**
     * Holds whatever object the chosen branch casts first. For indexes 5, 8, 18 and 22 this is the
     * row data, and the screen sits in extra instead.
     */
    public final Object target;
    /**
     * Holds the second payload, whose type is fixed by the branch: for example JsonObject for
     * index 1 and String for index 12.
     */
    public final Object extra;

    /**
     * Arguments arrive in the order target, extra, index. The constructor does no checking, so a
     * wrong pairing is accepted here and only fails on click.
     */
    public ADViewClickDispatcher(Object target, Object extra, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        int caseIndex = this.caseIndex;
        Object extra = this.extra;
        Object target = this.target;
        // Argument order differs between handlers: most take (target, extra, v), but index 7 takes
        // the view first. For example, index 18 needs an XML Element as target and an
        // AlarmsActivity as extra.
        switch (caseIndex) {
            case 0: ADAttributeEditorFragment.Adapter.onItemClick((ADAttributeEditorFragment) target, (RecyclerViewHolder) extra, v); return;
            case 1: DellDracNetworkActivity.openNetworkPorts((DellDracNetworkActivity) target, (JsonObject) extra, v); return;
            case 2: HpIloLogActivity.Adapter.onLogEntryClick((HpIloLogActivity) target, (JsonObject) extra, v); return;
            case 3: HpIloProcessorsActivity.Adapter.openProcessor((HpIloProcessorsActivity) target, (JsonObject) extra, v); return;
            case 4: HpIloStorageControllersActivity.Adapter.onControllerClick((HpIloStorageControllersActivity) target, (JsonObject) extra, v); return;
            // Target is passed uncast, so any object reaches this handler; only extra is cast to
            // ScaleActivity.
            case 5: ScaleActivity.Adapter.onItemClick(target, (ScaleActivity) extra, v); return;
            case 6: ScaleSchedulesActivity.openScheduleEditor((ScaleSchedulesActivity) target, (VirDomainSnapshotSchedule) extra, v); return;
            // This is the only branch whose handler takes the view as its first argument.
            case 7: ScaleReplicatedVMDialog.onVMClick(v, (ScaleReplicatedVMDialog) target, (VirDomain) extra); return;
            case 8: ScaleVMDeviceFragment.Adapter.onItemClicked((VirDomainBlockDevice) target, (ScaleVMDeviceFragment) extra, v); return;
            case 9: MySqlDatabaseFunctions.onFunctionClick((MySqlDatabaseFunctions) target, (HashMap) extra, v); return;
            case 10: MySqlDatabaseViews.openViewClick((MySqlDatabaseViews) target, (HashMap) extra, v); return;
            case 11: MySqlLogsActivity.onLogClick((MySqlLogsActivity) target, (HashMap) extra, v); return;
            case 12: MySqlUserActivity.UserSchemasAdapter.openMainTextEditor((MySqlUserActivity) target, (String) extra, v); return;
            case 13: SqlDatabaseTablesActivity.onTableClick((SqlDatabaseTablesActivity) target, (JsonObject) extra, v); return;
            case 14: SqlDatabasesActivity.openDatabase((SqlDatabasesActivity) target, (JsonObject) extra, v); return;
            case 15: SqlLogActivity.handleItemClick((SqlLogActivity) target, (JsonObject) extra, v); return;
            case 16: SqlSecurityLoginsActivity.onRowClick((SqlSecurityLoginsActivity) target, (JsonObject) extra, v); return;
            case 17: SqlSecurityRolesActivity.onRoleClicked((SqlSecurityRolesActivity) target, (JsonObject) extra, v); return;
            case 18: AlarmsActivity.AlarmsListAdapter.onRowClick((Element) target, (AlarmsActivity) extra, v); return;
            case 19: DatastoreBrowserActivity.Adapter.onPathClick((DatastoreBrowserActivity) target, (String) extra, v); return;
            // Unlike index 19, target here must be the adapter, not the DatastoreBrowserActivity,
            // even though both handlers live in the same adapter class.
            case 20: DatastoreBrowserActivity.Adapter.onEntryClick((DatastoreBrowserActivity.Adapter) target, (String) extra, v); return;
            case 21: DatastoresActivity.Adapter.openDatastore((DatastoresActivity) target, (Element) extra, v); return;
            case 22: WindowsFilePropertiesPermissions.Adapter.onItemClicked((JsonObject) target, (WindowsFilePropertiesPermissions) extra, v); return;
            case 23: LocalUsers.onUserClick((LocalUsers) target, (JsonObject) extra, v); return;
            // Index 24 and any index outside 0 to 23 reach this branch.
            default: PrintersActivity.onRowClick((PrintersActivity) target, (JsonObject) extra, v); return;
        }
    }
}
