/*
 * Clears the status indicator, then shows the delete exception as a message.
 */
package net.garnelia.sql.sqlserver

internal fun SqlSecurityLoginActivity.deleteFailed(e: Exception) {
    hideStatus()
    showMessage("Error deleting: $e")
}
