/*
 * Shows one-based progress: for example, i = 0 with 3 users reads "Disconnecting user 1/3".
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.showDisconnectingUser(i: Int, numUsers: Int) {
    showStatus("Disconnecting user ${i + 1}/$numUsers")
}
