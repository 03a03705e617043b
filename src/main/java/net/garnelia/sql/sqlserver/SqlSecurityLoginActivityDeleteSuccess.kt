/*
 * After a delete succeeds, closes the screen with a refresh result and a confirmation.
 */
package net.garnelia.sql.sqlserver

import net.garnelia.utils.ItemListActivity

internal fun SqlSecurityLoginActivity.deleteSucceeded() {
    hideStatus()
    // Set before finishing so the caller receives the refresh code.
    setResult(ItemListActivity.REFRESH_CODE)
    showMessageAndFinish("Deleted!")
}
