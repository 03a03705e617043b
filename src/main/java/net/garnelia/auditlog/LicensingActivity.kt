/*
 * Shows the account's plan details, the team's admin licenses and pending invites, all loaded from
 * the API server. onCreate builds two lists that share the inner Adapter class and starts
 * loadLicenses on an IO coroutine. loadLicenses runs loadInfo, loadInvites and the user load at
 * the same time, waits for all three, then fills the plan views on the main thread. loadInfo and
 * loadInvites only print their exceptions, so a failure shows up as customerObj never being set.
 * Tapping a row opens LicenseEditActivity, whose result replaces the team list, and a successful
 * invite reloads everything.
 */
package net.garnelia.auditlog

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.services.ServiceStore
import net.garnelia.signup.SignupShareActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.RecyclerViewHolder
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

class LicensingActivity : BaseActivity() {
    lateinit var teamRecyclerView: RecyclerView
    lateinit var invitesRecyclerView: RecyclerView

    /**
     * Set only by loadInfo, from the first element of the response array. After a reload it keeps
     * its earlier value if the new request fails.
     */
    lateinit var customerObj: JsonObject

    private suspend fun loadLicenses() {
        // Each job gets its own scope on the IO dispatcher, so the three requests run
        // concurrently. The join order below has no effect because all three are awaited before
        // any result is read.
        val getInfo = CoroutineScope(Dispatchers.IO).launch {
            loadInfo()
        }
        val getInvites = CoroutineScope(Dispatchers.IO).launch {
            loadInvites()
        }
        // The new array is assigned off the main thread. The list is not redrawn until
        // notifyDataSetChanged runs in the main-thread block below.
        val teamUsers = CoroutineScope(Dispatchers.IO).launch {
            val teamList = ServiceStore.loadUsers()
            (teamRecyclerView.adapter as Adapter).licenses = teamList
        }
        getInfo.join()
        teamUsers.join()
        getInvites.join()

        // Exceptions inside loadInfo are swallowed, so an uninitialized customerObj is the only
        // sign that the customer request failed.
        if(!this::customerObj.isInitialized) {
            showMessageAndFinish("Failed loading licenses.")
            return
        }

        val teamAdapter = teamRecyclerView.adapter as Adapter
        // An empty team list is treated as a failed load, the same as a missing customer object.
        if(teamAdapter.licenses.size() == 0) {
            showMessageAndFinish("Failed loading licenses.")
            return
        }

        // Everything above ran on the IO dispatcher, and view updates must happen on the main
        // thread.
        withContext(Dispatchers.Main) {
            // Each field is checked for both absence and JSON null, so a missing value leaves that
            // view's layout text unchanged.
            if(customerObj.has("tier") && customerObj["tier"] != JsonNull.INSTANCE) {
                findViewById<TextView>(R.id.textPlan).text =
                    ITmanUtils.getTierName(customerObj["tier"].asInt)
            }

            if(customerObj.has("subscriptionType") && customerObj["subscriptionType"] != JsonNull.INSTANCE) {
                val planIntervalView = findViewById<TextView>(R.id.textInterval)
                // Maps the numeric code to a label. For example, 2 shows "Yearly" and 5 shows
                // "Unknown".
                planIntervalView.text = when (customerObj["subscriptionType"].asInt) {
                    0 -> "Trial"
                    1 -> "Manual"
                    2 -> "Yearly"
                    else -> "Unknown"
                }
            }

            if(customerObj.has("paidLicenseCount") && customerObj["paidLicenseCount"] != JsonNull.INSTANCE) {
                findViewById<TextView>(R.id.textAdmins).text = customerObj["paidLicenseCount"].asInt.toString()
            }
            if(customerObj.has("renewalDate") && customerObj["renewalDate"] != JsonNull.INSTANCE) {
                // The timestamp is read as milliseconds-precision text with no zone, interpreted
                // as GMT, and shown through Date.toString in the device's default zone. parse
                // throws if the text doesn't match this pattern.
                val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                d.timeZone = TimeZone.getTimeZone("GMT")
                findViewById<TextView>(R.id.textDate).text = d.parse(customerObj["renewalDate"].asString)!!.toString()
            }

            teamRecyclerView.adapter?.notifyDataSetChanged()
            // The invite label and list are only made visible here, when there is at least one
            // invite. Nothing in this code hides them again.
            if(invitesRecyclerView.adapter?.itemCount != 0) {
                findViewById<TextView>(R.id.labelInvites).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerViewInvites).visibility = View.VISIBLE
                invitesRecyclerView.adapter?.notifyDataSetChanged()
            }

            // Removes the loading status shown by onCreate or onInviteResult.
            hideStatus()
        }
    }

    private fun loadInfo() {
        // Makes a blocking GET request with the stored login token as a bearer token, so it must
        // run off the main thread. The response must be a JSON array, and only its first object is
        // kept.
        val url = URL(ITmanUtils.API_SERVER + "/customer")
        val conn = url.openConnection() as HttpsURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""))
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {
            val streamToRead: InputStream = conn.getInputStream()
            val result = streamToRead.readBytes().toString(Charsets.UTF_8)
            // Network errors, HTTP error responses raised by getInputStream, a non-array body and
            // an empty array all end in the catch below.
            customerObj = JsonParser.parseString(result).asJsonArray[0].asJsonObject
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same request pattern as loadInfo. The whole response array becomes the invites
     * adapter's data, and on failure the previous array stays in place.
     */
    private fun loadInvites() {
        val url = URL(ITmanUtils.API_SERVER + "/customer/invites")
        val conn = url.openConnection() as HttpsURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""))
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {
            val streamToRead: InputStream = conn.getInputStream()
            val result = streamToRead.readBytes().toString(Charsets.UTF_8)
            (invitesRecyclerView.adapter as Adapter).licenses = JsonParser.parseString(result).asJsonArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licensing)
        // The status stays visible until loadLicenses finishes or finishes the activity with an
        // error.
        showStatus(getString(R.string.loading), true)

        teamRecyclerView = findViewById<RecyclerView>(R.id.recyclerViewTeam)
        teamRecyclerView.setHasFixedSize(false)
        teamRecyclerView.layoutManager = LinearLayoutManager(this)
        teamRecyclerView.adapter = Adapter()
        teamRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        invitesRecyclerView = findViewById<RecyclerView>(R.id.recyclerViewInvites)
        invitesRecyclerView.setHasFixedSize(false)
        invitesRecyclerView.layoutManager = LinearLayoutManager(this)
        invitesRecyclerView.adapter = Adapter()
        invitesRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Runs in a scope of its own, and nothing in this class cancels it.
        CoroutineScope(Dispatchers.IO).launch { loadLicenses() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Uses the same id that onOptionsItemSelected matches to open the invite screen.
        menu?.add(Menu.NONE, R.id.action_new_user, Menu.NONE, "Invite admin")?.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_new_user -> {
                val intent = Intent(this, SignupShareActivity::class.java)
                launchActivity(intent, ::onInviteResult)
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun onInviteResult(result: Int, data: Intent?) {
        // Only a successful invite triggers a full reload of plan, team and invites.
        if (result == RESULT_OK) {
            showStatus(getString(R.string.loading))
            CoroutineScope(Dispatchers.IO).launch { loadLicenses() }
        }
    }

    /**
     * Serves both lists. Each array element must be an object with username, firstName, lastName
     * and role fields, because binding reads all four without checks.
     */
    inner class Adapter(var licenses: JsonArray = JsonArray()) :
        RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return licenses.size()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val itemView: View = layoutInflater.inflate(R.layout.row_three_texts, parent, false)

            return RecyclerViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.textMain).text =
                licenses.get(position).asJsonObject["username"].asString
            holder.itemView.findViewById<TextView>(R.id.textSecondary).text =
                "${licenses.get(position).asJsonObject["firstName"].asString} " +
                        licenses.get(position).asJsonObject["lastName"].asString
            // Role 1 shows "Super Admin", role 2 shows "Admin", and any other number shows
            // "Unknown".
            holder.itemView.findViewById<TextView>(R.id.textDetails).text =
                if(licenses.get(position).asJsonObject["role"].asInt == 1) "Super Admin"
                else if(licenses.get(position).asJsonObject["role"].asInt == 2) "Admin"
                else "Unknown"

            // The listener captures the position at bind time and passes this adapter along, so
            // invite rows open the editor as well.
            holder.itemView.setOnClickListener { v: View ->
                onLicenseClick(this, position, v)
            }
        }
    }

    private fun onLicenseClick(adapter: Adapter, position: Int, v: View) {
        val intent = Intent(this, LicenseEditActivity::class.java)
        // The selected object is serialized back to a JSON string for the editor.
        intent.putExtra("license", adapter.licenses[position].toString())
        launchActivity(intent, ::onLicenseEditResult)
    }

    private fun onLicenseEditResult(result: Int, data: Intent?) {
        if (result == RESULT_OK) {
            if (data != null) {
                // Expects the editor to return the full updated list as a JSON array string. Only
                // the team list is replaced, and the invites are left unchanged.
                val newLicenses = JsonParser.parseString(
                    data.getStringExtra("newLicenses")).asJsonArray
                (teamRecyclerView.adapter as Adapter).licenses = newLicenses
                teamRecyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }
}
