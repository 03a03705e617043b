/*
 * Only hides the status indicator and touches no other state.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.hideDisconnectStatus() {
    hideStatus()
}
