/*
 * Clears the status indicator, then shows the rename exception as a message.
 */
package net.garnelia.sql.sqlserver

internal fun SqlSecurityLoginActivity.renameFailed(e: Exception) {
    hideStatus()
    showMessage("Error renaming: $e")
}
