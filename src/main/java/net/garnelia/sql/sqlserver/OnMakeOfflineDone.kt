/*
 * Hides the status display once taking the database offline succeeds.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onMakeOfflineDone() {
    hideStatus()
}
