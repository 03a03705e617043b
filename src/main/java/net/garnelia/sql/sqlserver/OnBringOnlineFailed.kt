/*
 * Hides the status display and shows the bring-online exception as a message.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onBringOnlineFailed(e: Exception) {
    hideStatus()
    showMessage("Bringing online failed: $e")
}
