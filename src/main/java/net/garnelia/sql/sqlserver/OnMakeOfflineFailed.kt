/*
 * Hides the status display and reports the take-offline exception in a message.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onMakeOfflineFailed(e: Exception) {
    hideStatus()
    showMessage("Making offline failed: $e")
}
