package net.garnelia.monitoring

import android.view.View
import com.google.gson.JsonObject
import kotlin.jvm.internal.m_2
import net.garnelia.scale.controlcenter.ScaleUserActivity
import net.garnelia.sql.mysql.MySqlUserActivity
import net.garnelia.sql.mysql.SqlDatabaseGrants
import net.garnelia.sql.sqlserver.SqlFunctionsActivity
import net.garnelia.sql.sqlserver.SqlSecurityRoleActivity
import net.garnelia.utils.RecyclerViewHolder

// Routes a view click to one of several handlers, chosen by kind.
class OnClickDispatcher(
    val owner: Any,
    val payload: Any,
    val extra: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Kinds 0 to 4 are explicit. Any other value goes to the add-member handler.
        when (kind) {
            0 -> MonitorListFragment.MonitorListAdapter.onMonitorClick(
                owner as MonitorListFragment.MonitorListAdapter,
                payload as JsonObject,
                extra as RecyclerViewHolder,
                view
            )

            1 -> ScaleUserActivity.OnCreateAdapter.onRowClick(
                owner as ScaleUserActivity,
                payload as String,
                extra as RecyclerViewHolder,
                view
            )

            2 -> MySqlUserActivity.UserSchemasAdapter.confirmRevokeSchemaPrivileges(
                owner as MySqlUserActivity,
                payload as String,
                extra as MySqlUserActivity.UserSchemasAdapter,
                view
            )

            3 -> SqlDatabaseGrants.onGrantClick(owner as SqlDatabaseGrants, payload as HashMap<*, *>, extra as m_2, view)
            // Here extra is the String and payload is the JsonObject, the reverse of the other
            // branches.
            4 -> SqlFunctionsActivity.onItemClicked(owner as SqlFunctionsActivity, extra as String, payload as JsonObject, view)

            else -> SqlSecurityRoleActivity.MembersListAdapter.onAddMemberClick(
                owner as SqlSecurityRoleActivity,
                payload as SqlSecurityRoleActivity.MembersListAdapter,
                extra as SqlSecurityRoleActivity.MembersListAdapter.ViewHolder,
                view
            )
        }
    }

    /**
     * Swaps the arguments into payload and extra so that the kind 4 casts match.
     */
    constructor(owner: SqlFunctionsActivity, value: String, value2: JsonObject) : this(owner, value2, value, 4)
}
