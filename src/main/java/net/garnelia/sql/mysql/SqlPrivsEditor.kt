/*
 * Base screen for editing privileges as a checklist, with a Save action that calls the subclass's
 * save. Each row's checkbox flips allowed on its Priv in place, so the edited list is the state
 * that save later reads.
 */
package net.garnelia.sql.mysql

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import net.garnelia.R
import net.garnelia.utils.ItemListActivity

abstract class SqlPrivsEditor : ItemListActivity<SqlPrivsEditor.Priv>(R.layout.row_checkbox)
{
	data class Priv (val name : String, var allowed : Boolean)

	lateinit var databaseName : String
	/**
	 * Holds separate Priv objects from allPrivs, so checkbox toggles leave these starting states
	 * unchanged.
	 */
	var originalPrivs : MutableList<Priv> = mutableListOf()
	var allPrivs : MutableList<Priv> = mutableListOf()

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, 0, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Matched by title rather than id, and the item is still passed to the base handler
		// afterwards.
		if (item.title == "Save")
		{
			save()
		}
		return super.onOptionsItemSelected(item)
	}

	abstract fun save()

	override fun onBindView(view: View, item: Priv)
	{
		view.findViewById<TextView>(R.id.textView).text = item.name
		val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
		checkBox.isChecked = item.allowed
		checkBox.setOnClickListener {
			item.allowed = !item.allowed
		}
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		intent.getStringExtra("databaseName")?.let { databaseName = it }

		showSearch = false
		super.onCreate(savedInstanceState)
	}
}
