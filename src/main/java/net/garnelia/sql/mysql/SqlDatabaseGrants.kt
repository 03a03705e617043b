/*
 * Lists each row of mysql.db for one database, showing each user@host with the privileges it
 * holds, and opens the privilege editor for a tapped row. refresh queries on the IO dispatcher and
 * stores the rows as column-name maps. onBindView turns the Y columns into privilege names and
 * passes those names, the row and the database name to the editor. The editor is launched so that
 * this list can reload after a save.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlDatabaseGrants : ItemListActivity<HashMap<String,String>>(R.layout.row_two_lines)
{
	private lateinit var databaseName : String

	override suspend fun refresh()
	{
		// Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
		withContext(Dispatchers.IO) {
			try
			{
				val result = MySqlSession.instance.executeQuery("SELECT * FROM mysql.db WHERE Db=" + WindowsAPI.escapeSQLString(databaseName))
				Log.d("SQLDebug", "Refreshed grants...")

				items = SqlSession.resultSetToHashMaps(result)
				doneRefreshing()
			}
			catch (e : Exception)
			{
				showMessageAndFinish("Error: $e")
			}
		}
	}


	override fun onBindView(view: View, item: HashMap<String, String>) {
		view.findViewById<TextView>(R.id.textView).text = item["User"] + " - " + item["Host"]
		view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysql_user)

		val privs = ArrayList<String>()
		// DB_PRIV_COLUMN and DB_PRIV_NAMES are read as parallel arrays: a Y in the column at index
		// ix adds the name at the same index, which is the form the editor's refresh matches
		// against.
		for ((ix, priv) in SqlSession.DB_PRIV_COLUMN.withIndex())
		{
			if (item[priv] == "Y")
			{
				privs.add(SqlSession.DB_PRIV_NAMES[ix])
			}
		}
		view.findViewById<TextView>(R.id.textView2).text = if (privs.size == 0) "None" else privs.joinToString(",")
		view.setOnClickListener { openGrant(item, privs) }
	}

	private fun openGrant(item: HashMap<String,String>, privs: List<String>) {
		val intent = Intent(this, SqlDatabaseGrantPrivs::class.java)
		intent.putExtra("databaseName", databaseName)
		intent.putExtra("user", item)
		intent.putExtra("privs", privs.toTypedArray())
		launchActivityForRefresh(intent)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// The !! makes creation fail if the extra is absent; the name is assigned before
		// super.onCreate runs.
		databaseName = intent.getStringExtra("databaseName")!!
		super.onCreate(savedInstanceState)
	}

}
