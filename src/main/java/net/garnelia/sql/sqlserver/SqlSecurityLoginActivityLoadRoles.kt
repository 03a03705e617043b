/*
 * Shows the login's server roles as one sorted, comma-separated string that always includes
 * public.
 */
package net.garnelia.sql.sqlserver

import com.google.gson.JsonArray

internal fun SqlSecurityLoginActivity.applyRoles(arr: JsonArray) {
    val list = ArrayList<String>()
    for (e in arr) list.add(e.asJsonObject["RoleName"].asString)
    list.add(0, "public")
    // For example, [sysadmin] becomes "public,sysadmin".
    if (list.size > 1) list.sort()
    serverRoles.text = list.joinToString(",")
    numLoading--
}
