/*
 * Shows a fixed "Taking offline..." status message with no progress count.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.showTakingOffline() {
    showStatus("Taking offline...")
}
