/*
 * Lists available updates in the shared item list screen, showing each description with a
 * shortened change log and opening the full change log in a dialog on tap. refresh loads the list
 * from the session and then signals that refreshing is done.
 */
package net.garnelia.scale.controlcenter

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.TextView
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.IcosUpdate
import net.garnelia.utils.ItemListActivity

class ScaleUpdatesActivity : ItemListActivity<IcosUpdate>(R.layout.two_rows)
{
	override fun onBindView(view: View, item: IcosUpdate)
	{
		view.findViewById<TextView>(R.id.text1).text = item.description
		// Keeps at most 31 characters and always adds "...", even to a shorter log; a null log
		// shows as empty.
		view.findViewById<TextView>(R.id.text3).text = item.changeLog?.let { "${it.take(31)}..." } ?: ""
		view.setOnClickListener { showChangeLog(item, it) }
	}

	override suspend fun refresh()
	{
		try
		{
			items = ScaleSession.getInstance().readIcosUpdate()
			// Runs only after items is set; a failure shows the error message instead.
			doneRefreshing()
		}
		catch (ex: Exception)
		{
			Log.e("Scale", Log.getStackTraceString(ex))
			showMessage(getString(R.string.error, ScaleSession.getErrorMessage(ex)))
		}
	}

	@Suppress("UNUSED_PARAMETER")
	private fun showChangeLog(update: IcosUpdate, view: View)
	{
		// The neutral button has no listener, so tapping it only dismisses the dialog.
		AlertDialog.Builder(this)
		    .setTitle("Change Log")
		    .setMessage(update.changeLog)
		    .setNeutralButton("Okay", null)
		    .create().show()
	}
}
