/*
 * Edits a MySQL user's privilege flags and returns the changes to the calling activity. refresh
 * builds the list from the names in the privs extra. It uses the database-level names when a
 * dbName extra is given and the global names otherwise. save compares the edited list with the
 * untouched copy and reports grants and revokes through the result intent.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import net.garnelia.sql.SqlSession

class MySqlUserPrivsEditor : SqlPrivsEditor() {
    private var dbName: String? = null
    override suspend fun refresh() {
        val passedPrivs = (intent.getStringArrayExtra("privs") ?: emptyArray()).toList()

        intent.getStringExtra("dbName")?.let {
            dbName = it
            SqlSession.DB_PRIV_NAMES.forEach {
                val allowed = passedPrivs.contains(it)
                // Separate Priv objects go into allPrivs and originalPrivs, so toggling a shown
                // row leaves the original value intact for save to compare against.
                allPrivs.add(SqlPrivsEditor.Priv(it, allowed))
                originalPrivs.add(SqlPrivsEditor.Priv(it, allowed))
            }
        }

        if (dbName == null) {
            SqlSession.GLOBAL_PRIV_NAMES.forEach {
                val allowed = passedPrivs.contains(it)
                allPrivs.add(SqlPrivsEditor.Priv(it, allowed))
                originalPrivs.add(SqlPrivsEditor.Priv(it, allowed))
            }
        }

        items = allPrivs
        doneRefreshing()
    }

    override fun save() {
        try {
            val addPerms: MutableList<String> = ArrayList()
            val delPerms: MutableList<String> = ArrayList()
            for ((index, priv) in originalPrivs.withIndex()) {
                // Items are matched to the originals by position, which holds because refresh
                // filled both lists in the same order. For example, SELECT going from false to
                // true lands in addPerms.
                if (priv.allowed != items!![index].allowed) {
                    items!![index].let {
                        if (it.allowed) {
                            addPerms.add(it.name)
                        } else {
                            delPerms.add(it.name)
                        }
                    }
                }
            }

            if (addPerms.size == 0 && delPerms.size == 0) {
                showMessage("No changes have been made...")
                return;
            }

            val intent = Intent()
            intent.putExtra("GlobalGrants", addPerms.toTypedArray())
            intent.putExtra("GlobalRevokes", delPerms.toTypedArray())
            // The result carries a dbName extra only when this screen was opened with one.
            dbName?.let { intent.putExtra("dbName", it) }
            setResult(200, intent)
            finish()
        } catch (e: Exception) {
            setResult(500)
            showMessageAndFinish("Error saving: $e")
        }
    }
}
