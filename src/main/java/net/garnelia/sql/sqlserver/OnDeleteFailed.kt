/*
 * On a deletion failure, hides status and shows the exception in a message.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onDeleteFailed(e: Exception) {
    hideStatus()
    showMessage("Making offline failed: $e")
}
