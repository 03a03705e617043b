/*
 * Fills the default-database spinner with each object's Name from the loaded JSON array.
 */
package net.garnelia.sql.sqlserver

import com.google.gson.JsonArray

internal fun SqlSecurityLoginActivity.applyDatabases(arr: JsonArray) {
    val list = ArrayList<String>()
    for (e in arr) list.add(e.asJsonObject["Name"].asString)
    // An existing login preselects its DefaultDatabase, and a new login preselects master.
    setSpinnerItemsAndSelected(
        defaultDB,
        if (user != null) user!!["DefaultDatabase"].asString else "master",
        list,
    )
    numLoading--
}
