/*
 * Only hides the status indicator; it runs after the post-rename refresh.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.hideRenameStatus() {
    hideStatus()
}
