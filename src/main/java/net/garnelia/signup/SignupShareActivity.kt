/*
 * Collects any number of invitee email addresses in a RecyclerView. The list gains a blank row
 * whenever the last row is edited, and on finish the well-formed addresses are posted as a JSON
 * array to the invite endpoint. The adapter's users list is the model, but typed text stays in
 * each row's EditText until the row is recycled or saveEmails copies it back, so finishSignup
 * calls saveEmails before it reads the list. The back button, the home button and finishing the
 * sign-up all set RESULT_OK and close the screen.
 */
package net.garnelia.signup

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.RecyclerViewHolder
import java.net.URL
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

class SignupShareActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: Adapter

    inner class Adapter(val users: MutableList<String>) : RecyclerView.Adapter<RecyclerViewHolder>() {
        /**
         * Holds the holders that are bound right now, so saveEmails can read text from rows still
         * on screen; onViewRecycled removes a holder when its row leaves.
         */
        private val boundViewholders = mutableSetOf<RecyclerViewHolder>()

        init {
            // Each item's id is its position, so ids stay stable only because rows are only ever
            // appended.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val user = users[position]
            val editText = (holder.itemView as ConstraintLayout).findViewById<EditText>(R.id.editText)
            (editText.getTag(R.id.editText) as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
            // The text is set before the new watcher is attached, so filling a row does not count
            // as an edit that appends a blank entry.
            editText.setText(user)
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The row is looked up by its current adapter position. When it is the last
                    // one, a blank entry is appended so another empty field appears.
                    if (holder.bindingAdapterPosition == users.size - 1) {
                        users.add("")
                        notifyItemInserted(users.size - 1)
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { editText.setTag(R.id.editText, it) })
            boundViewholders.add(holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_edittext, parent, false) as ConstraintLayout
            return RecyclerViewHolder(layout)
        }

        override fun onViewRecycled(holder: RecyclerViewHolder) {
            // The list is not updated on each keystroke, so the text is copied into the list at
            // this row's position before the view is reused.
            this.users[holder.absoluteAdapterPosition] =
                (holder.itemView as ConstraintLayout).findViewById<EditText>(R.id.editText)
                    .getText().toString()
            boundViewholders.remove(holder)
            super.onViewRecycled(holder)
        }

        fun saveEmails() {
            boundViewholders.forEach {
                this.users[it.absoluteAdapterPosition] =
                    (it.itemView as ConstraintLayout).findViewById<EditText>(R.id.editText)
                        .getText().toString()
            }
        }
    }

    override fun onBackPressed() {
        // Going back also reports RESULT_OK instead of the default canceled result.
        setResult(RESULT_OK)
        finish()
    }

    fun onClickFinishSignup(v: View?) {
        // This runs on the main thread; finishSignup sends its network request in the background.
        finishSignup(this@SignupShareActivity)
    }

    companion object {
        fun finishSignup(act: SignupShareActivity) {
            act.viewAdapter.saveEmails()
            // A list of only blank entries still takes this path. The blanks fail the pattern, so
            // an empty JSON array is posted.
            if (act.viewAdapter.users.isNotEmpty()) {
                act.showStatus("Inviting users...")
                val ja = JsonArray()
                val pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}$")
                // Only well-formed addresses are sent
                for (email in act.viewAdapter.users) {
                    val matcher = pattern.matcher(email.uppercase())
                    if (matcher.find()) {
                        ja.add(email)
                    }
                }

                ITmanUtils.runInBackground {
                    val url = URL(ITmanUtils.API_SERVER + "/invite/add")
                    val con = url.openConnection() as HttpsURLConnection
                    con.requestMethod = "POST"
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json")
                    con.setRequestProperty(
                        "Authorization",
                        "Bearer " + LocalSettings.getString("login_token", "")
                    )
                    try {
                        println("Admins invited: $ja")
                        val os = con.getOutputStream()
                        val input = ja.toString().toByteArray(charset("UTF-8"))
                        // use closes the output stream after the body is written. getResponseCode
                        // then completes the exchange and reads the status.
                        os.use { it.write(input) }
                        Log.d("Response", "${con.getResponseCode()}, ${con.getResponseMessage()}")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Errors are only shown to the user. Execution then falls through to the
                        // code below, so the screen closes with RESULT_OK whether or not the post
                        // succeeded.
                        act.showMessage(e)
                    } finally {
                        con.disconnect()
                    }
                    act.hideStatus()
                    act.setResult(RESULT_OK)
                    act.finish()
                }
                return
            }
            act.setResult(RESULT_OK)
            act.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_share)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The list starts with one blank entry, so there is a field to type the first address
        // into.
        viewAdapter = Adapter(mutableListOf(""))

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Rows are added while the user types, so the list size is not fixed.
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@SignupShareActivity)
            adapter = viewAdapter
            val dividerItemDecoration =
                DividerItemDecoration(this@SignupShareActivity, DividerItemDecoration.VERTICAL)
            addItemDecoration(dividerItemDecoration)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // The home button returns RESULT_OK like the back button, and the item is still
                // passed on to super.
                setResult(RESULT_OK)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
