/*
 * Copies the size of users into the model's users value.
 */
package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.refreshUserCount() {
    dbModel.users.value = users.size
}
