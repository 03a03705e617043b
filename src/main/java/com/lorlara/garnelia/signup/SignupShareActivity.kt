/*
 * Runs the last signup step, where the user adds contact emails as rows in a list and then
 * finishes signup. Each contact is a string in the adapter's users list, and new rows start blank.
 * Text typed into a row is copied back into users when the row is recycled, or when saveEdits
 * walks the holders that are still bound. Back and Up both return 99 and close, and the earlier
 * screens pass that code upward.
 */
package com.lorlara.garnelia.signup

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.utils.AppUtils

class SignupShareActivity : BaseActivity() {
    private lateinit var viewAdapter: ContactAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_share)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The list starts empty, so rows only appear through onClickAddContact.
        viewAdapter = ContactAdapter(arrayListOf())
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.run {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@SignupShareActivity)
            adapter = viewAdapter
            addItemDecoration(DividerItemDecoration(this@SignupShareActivity, LinearLayoutManager.VERTICAL))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Up navigation does the same as onBackPressed.
            android.R.id.home -> { setResult(99); finish(); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        setResult(99)
        finish()
    }

    fun onClickAddContact(v: View) {
        // The blank entry is appended, so its index is itemCount - 1. Notifying only that index
        // binds just the new row.
        viewAdapter.users.add("")
        viewAdapter.notifyItemInserted(viewAdapter.itemCount - 1)
    }

    fun onClickFinishSignup(view: View?) {
        // The activity is handed to the task, and AppUtils.execute decides how the task runs.
        AppUtils.execute(FinishSignupTask(this))
    }

    inner class ContactAdapter(val users: MutableList<String>) : RecyclerView.Adapter<ContactAdapter.ContactHolder>() {
        /**
         * Holds the holders that currently show a row, so saveEdits can read their text. It is
         * added to on bind and removed from on recycle.
         */
        private val boundHolders = LinkedHashSet<ContactHolder>()
        inner class ContactHolder(val view: View) : RecyclerView.ViewHolder(view)

        init {
            // Stable IDs are simply row positions; see getItemId.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onViewRecycled(holder: ContactHolder) {
            val boundPosition = holder.adapterPosition
            // The text must be saved before the holder is reused for another position. Otherwise
            // an email typed into a row that scrolls away would be lost.
            users[boundPosition] = (holder.view as ConstraintLayout).findViewById<EditText>(R.id.editEmail).text.toString()
            boundHolders.remove(holder)
            super.onViewRecycled(holder)
        }

        override fun onBindViewHolder(holder: ContactHolder, position: Int) {
            (holder.view as ConstraintLayout).findViewById<TextView>(R.id.editEmail).text = users[position]
            boundHolders += holder
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.recyclerview_signup_share, parent, false) as ConstraintLayout
            return ContactHolder(v)
        }

        /**
         * Copies text from rows still on screen, which onViewRecycled has not yet saved, so users
         * is complete before it is read.
         */
        fun saveEdits() {
            for (holder in boundHolders) {
                val boundPosition = holder.adapterPosition
                users[boundPosition] = (holder.view as ConstraintLayout).findViewById<EditText>(R.id.editEmail).text.toString()
            }
        }
    }
}
