/*
 * Shows Exchange mailboxes in DisplayName order, a page of 100 at a time, and opens a detail
 * screen or a create screen through launchActivityForRefresh. refresh loads the first page, and
 * loadMore appends the next one using the current item count as the skip offset. Both set hasMore
 * from whether the page came back full. Searching is sent to the server by doRemoteSearch, which
 * replaces the list with at most 25 matches and turns paging off. The create and open screens both
 * get the same WindowsAPI, and the open screen also gets the chosen mailbox row as a JSON string.
 */
package net.garnelia.windows.exchange

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.getString
import net.garnelia.windows.WindowsAPI

class ExchangeMailboxesActivity : ItemListActivity<JsonObject>(R.layout.row_two_lines) {
    private var windowsAPI: WindowsAPI? = null
    private val PAGESIZE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is cleared before super.onCreate so that the base class sees it during setup. It
        // turns off in-list filtering, and doRemoteSearch below handles search instead.
        localSearch = false
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI?
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        // The item sits in the action bar when it fits and moves to
        // the overflow menu otherwise.
        menu.add(0, 1, 1, "Create Mailbox").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        super.onOptionsMenuCreated(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is matched by its title, not its id 1, so this string must stay identical to
        // the one added in onOptionsMenuCreated.
        if (item.title == "Create Mailbox") {
            val intent = Intent(this, ExchangeNewMailboxActivity::class.java)
            intent.putExtra("windowsAPI", windowsAPI)
            launchActivityForRefresh(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun refresh() {
        try {
            val json = windowsAPI!!.sendExchangeCommand("Get-Mailbox -SortBy DisplayName | Select-Object -Property Identity,DisplayName,PrimarySmtpAddress -First $PAGESIZE")

            // A full page means more may follow: 100 rows set hasMore true, 37 set it false. If
            // the total is an exact multiple of 100, such as 200, one extra loadMore returns 0
            // rows and then clears the flag.
            hasMore = json.size() == PAGESIZE
            val mailboxes = mutableListOf<JsonObject>()
            for (mailbox in json) {
                mailboxes.add (mailbox.asJsonObject)
            }
            items = mailboxes
            doneRefreshing()
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageAndFinish(e)
        }
    }

    override suspend fun loadMore() {
        try {
            // -Skip takes the number of rows already loaded, so with 100 items this fetches rows
            // 101 to 200 of the same sorted list. Paging stays consistent only if the mailbox set
            // does not change between calls.
            val json = windowsAPI!!.sendExchangeCommand("Get-Mailbox -SortBy DisplayName | Select-Object -Property Identity,DisplayName,PrimarySmtpAddress -First $PAGESIZE -Skip ${items!!.size}")
            hasMore = json.size() == PAGESIZE
            val mailboxes = mutableListOf<JsonObject>()
            for (mailbox in json) {
                mailboxes.add (mailbox.asJsonObject)
            }
            // The new rows are appended, so earlier pages are kept.
            items = items!! + mailboxes
            doneRefreshing()
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageAndFinish(e)
        }
    }

    override fun onBindView(view: View, item: JsonObject) {
        view.findViewById<TextView>(R.id.textView).text = item.getString("DisplayName")
        view.findViewById<TextView>(R.id.textView2).text = item.getString("PrimarySmtpAddress")
    }

    override fun onItemClick(item: JsonObject) {
        val intent = Intent(this, ExchangeMailboxActivity::class.java)
        intent.putExtra("mailbox", item.toString())
        intent.putExtra("windowsAPI", windowsAPI)
        launchActivityForRefresh(intent)
    }

    override fun doRemoteSearch(searchString: String) {
        try {
            // The search text is escaped before it goes into the command. Results are capped at
            // 25.
            val json = windowsAPI!!.sendExchangeCommand("Get-Mailbox -Anr ${WindowsAPI.escapePSArg(searchString)} | Select-Object Identity,DisplayName,PrimarySmtpAddress -First 25")

            val mailboxes = mutableListOf<JsonObject>()
            for (mailbox in json) {
                mailboxes.add (mailbox.asJsonObject)
            }
            items = mailboxes
            // Search results are never paged, so loadMore is not offered after a search.
            hasMore = false
            doneRefreshing()
        } catch (e: Exception) {
            e.printStackTrace()
            // Unlike refresh and loadMore, a failed search calls showMessage rather than
            // showMessageAndFinish.
            showMessage(e)
        }

    }
}
