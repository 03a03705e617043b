/*
 * Hides the status display once bringing the database online succeeds.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onBringOnlineDone() {
    hideStatus()
}
