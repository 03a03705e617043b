/*
 * Comparator whose rule comes from the selector: roles, instances, procedures or logins, each
 * ordered through its screen's helper.
 */
package net.garnelia.sql.sqlserver;

import com.google.gson.JsonElement;

import java.util.Comparator;

public final class SqlSortComparator implements Comparator {

    public final int selector;


    public SqlSortComparator(int selector) {
        this.selector = selector;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Only selector 1 compares SqlInstanceData; the others compare JsonElement. A list must
        // match its selector or sorting throws.
        switch (selector) {
            case 0:
                return SqlSecurityRolesActivity$refresh$2.compareByName((JsonElement) obj, (JsonElement) obj2);
            case 1:
                return SqlInstancesActivity.compareByName((SqlInstanceData) obj, (SqlInstanceData) obj2);
            case 2:
                return SqlProceduresActivity.compareProcedureNames((JsonElement) obj, (JsonElement) obj2);
            default:
                return SqlSecurityLoginsActivity.compareByName((JsonElement) obj, (JsonElement) obj2);
        }
    }
}
