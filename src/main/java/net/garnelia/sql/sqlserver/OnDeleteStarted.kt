/*
 * Shows a deleting status while a deletion is in progress.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onDeleteStarted() {
    showStatus("Deleting...")
}
