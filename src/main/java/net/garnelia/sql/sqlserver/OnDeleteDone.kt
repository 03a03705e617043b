/*
 * After a deletion, hides status and finishes, giving the caller a refresh result.
 */
package net.garnelia.sql.sqlserver

import net.garnelia.utils.ItemListActivity

fun SqlDatabaseActivity.onDeleteDone() {
    hideStatus()
    setResult(ItemListActivity.REFRESH_CODE)
    finish()
}
