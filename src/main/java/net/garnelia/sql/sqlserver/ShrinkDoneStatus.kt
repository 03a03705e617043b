/*
 * Only hides the status indicator, like the other done-status helpers.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.hideShrinkStatus() {
    hideStatus()
}
