/*
 * Clears the status indicator and shows the exception with a detach-failure prefix.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.showDetachFailed(e: Exception) {
    hideStatus()
    showMessage("Detach failed: $e")
}
