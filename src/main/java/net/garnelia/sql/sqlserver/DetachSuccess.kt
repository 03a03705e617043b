/*
 * Clears the status, returns REFRESH_CODE to the calling activity, and closes this one.
 */
package net.garnelia.sql.sqlserver

import net.garnelia.utils.ItemListActivity

fun SqlDatabaseActivity.finishDetach() {
    hideStatus()
    setResult(ItemListActivity.REFRESH_CODE)
    finish()
}
