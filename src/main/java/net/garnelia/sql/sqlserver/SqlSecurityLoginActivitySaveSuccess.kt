package net.garnelia.sql.sqlserver

internal fun SqlSecurityLoginActivity.saveSucceeded() {
    hideStatus()
    // Result code 99 is set before finishing so the caller receives it.
    setResult(99)
    showMessageAndFinish("Saved!")
}
