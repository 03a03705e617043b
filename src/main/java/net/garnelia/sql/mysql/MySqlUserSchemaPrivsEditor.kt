/*
 * Lets the user choose which databases a MySQL user can access, and returns the changes. refresh
 * lists each database from SHOW DATABASES and marks it as allowed when its name is in the privs
 * extra. save reports newly checked names as grants and newly unchecked ones as revokes through
 * the result intent.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MySqlUserSchemaPrivsEditor : SqlPrivsEditor() {
    override suspend fun refresh() {
        val passedPrivs = (intent.getStringArrayExtra("privs") ?: emptyArray()).toList()
        // The query runs in a coroutine launched on the IO dispatcher, so refresh returns before
        // the list is filled. doneRefreshing is called from inside that coroutine, both on success
        // and on failure.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val rs = MySqlSession.instance.executeQuery("SHOW DATABASES")
                val dbNames = mutableListOf<String>()
                while (rs.next()) {
                    dbNames.add(rs.getString(1))
                }

                dbNames.forEach {
                    val allowed = passedPrivs.contains(it)
                    allPrivs.add(SqlPrivsEditor.Priv(it, allowed))
                    originalPrivs.add(SqlPrivsEditor.Priv(it, allowed))
                }
                items = allPrivs
                doneRefreshing()
            } catch (e: Exception) {
                // The message is posted back to the UI thread because this code runs on an IO
                // worker.
                runOnUiThread { showMessage("Error loading databases: $e") }
                doneRefreshing()
            }
        }
    }

    override fun save() {
        try {
            val addPerms: MutableList<String> = ArrayList()
            val delPerms: MutableList<String> = ArrayList()
            for ((index, priv) in originalPrivs.withIndex()) {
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
            setResult(200, intent)
            finish()
        } catch (e: Exception) {
            // A failed save here shows the error and keeps the screen open without setting a
            // result, unlike MySqlUserPrivsEditor, which returns 500 and finishes.
            showMessage("Error saving: $e")
        }
    }
}
