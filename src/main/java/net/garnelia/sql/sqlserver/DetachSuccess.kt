package net.garnelia.sql.sqlserver

/**
 * The activity that launched this one receives result code 99.
 */
fun SqlDatabaseActivity.finishDetach() {
    hideStatus()
    setResult(99)
    finish()
}
