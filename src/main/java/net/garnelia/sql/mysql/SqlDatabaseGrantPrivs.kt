/*
 * Applies the edits from the privilege checklist to one user's grants on one database. refresh
 * builds two lists in the same name order: one is edited by the checkboxes and one keeps the
 * starting state. save walks both lists by position, collects newly checked names for a GRANT and
 * newly unchecked names for a REVOKE, and runs each statement on the IO dispatcher. Success marks
 * the caller for a refresh and closes the screen, while no difference or any exception leaves it
 * open with a message.
 */
package net.garnelia.sql.mysql

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity

class SqlDatabaseGrantPrivs : SqlPrivsEditor() {
    override fun save() {
        showStatus("Saving...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val grantPrivs = ArrayList<String>()
                val revokePrivs = ArrayList<String>()
                val list = items
                var ix = 0

                // Compare each privilege with its state before editing
                for (original in originalPrivs) {
                    // Pairs by index: originalPrivs and items both come from the single loop in
                    // refresh, so entry ix is the same privilege in both. A name whose state is
                    // unchanged goes into neither list.
                    if (original.allowed != list!![ix].allowed) {
                        if (list[ix].allowed) {
                            grantPrivs.add(list[ix].name)
                        } else {
                            revokePrivs.add(list[ix].name)
                        }
                    }
                    ix++

                }

                if ((grantPrivs.size > 0) || (revokePrivs.size > 0)) {
                    @Suppress("UNCHECKED_CAST")
                    val user = intent.getSerializableExtra("user") as HashMap<String, String>
                    val qualifiedUserName = quoteString(user["User"]) + "@" + quoteString(user["Host"])
                    // Backticks in the name are doubled, so a`b becomes `a``b`.
                    val quotedDatabaseName = "`" + databaseName.replace("`", "``") + "`"
                    if (grantPrivs.size > 0) {
                        // One execute per statement, with the GRANT before the REVOKE.
                        val sql = "GRANT " + grantPrivs.joinToString(",") + " ON " + quotedDatabaseName + ".* TO " + qualifiedUserName
                        Log.d("SQLDebug", sql)
                        // If this GRANT succeeds and the REVOKE below throws, the grant stays
                        // applied and only the error message is shown.
                        MySqlSession.instance.execute(sql)
                    }
                    if (revokePrivs.size > 0) {
                        val sql = "REVOKE " + revokePrivs.joinToString(",") + " ON " + quotedDatabaseName + ".* FROM " + qualifiedUserName
                        Log.d("SQLDebug", sql)
                        MySqlSession.instance.execute(sql)
                    }
                    hideStatus()
                    setResult(ItemListActivity.REFRESH_CODE)
                    showMessageAndFinish("Saved privileges")

                } else {
                    hideStatus()
                    showMessage("No changes have been made...")
                }
            } catch (t: Exception) {
                hideStatus()
                showMessage("Error saving: $t")
            }
        }
    }

    // Quotes a value as a MySQL string literal
    private fun quoteString(value: String?): String =
        "'" + value?.replace("\\", "\\\\")?.replace("'", "\\'") + "'"

    override suspend fun refresh() {
        val privs = intent.getStringArrayExtra("privs")?.toList()
        for (priv in SqlSession.DB_PRIV_NAMES) {
            // With no privs extra, every privilege starts unchecked.
            val allowed = privs?.contains(priv) ?: false
            allPrivs.add(Priv(priv, allowed))
            originalPrivs.add(Priv(priv, allowed))
        }
        items = allPrivs
        doneRefreshing()
    }
}
