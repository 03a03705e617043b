package net.garnelia.sql.sqlserver

internal fun SqlSecurityLoginActivity.deleteSucceeded() {
    hideStatus()
    // Result code 99 is set before finishing so the caller receives it.
    setResult(99)
    showMessageAndFinish("Deleted!")
}
