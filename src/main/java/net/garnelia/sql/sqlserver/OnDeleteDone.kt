package net.garnelia.sql.sqlserver

fun SqlDatabaseActivity.onDeleteDone() {
    hideStatus()
    // Result code 99 is set before finish so the caller receives it.
    setResult(99)
    finish()
}
