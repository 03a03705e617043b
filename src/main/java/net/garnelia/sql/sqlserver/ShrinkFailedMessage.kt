/*
 * Clears the status indicator and shows the exception with a shrink-failure prefix.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.showShrinkFailed(e: Exception) {
    hideStatus()
    showMessage("Shrink failed: $e")
}
