/*
 * Stores the new name in the model at once, then refreshes on an IO coroutine.
 */
package net.garnelia.sql.sqlserver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun SqlDatabaseActivity.applyRename(newName: String) {
    dbModel.name.value = newName
    CoroutineScope(Dispatchers.IO).launch { refreshAfterRename() }
}
