/*
 * Shows a customer's company name and a list of license rows, filled from three authenticated
 * HTTPS GET requests. onCreate sets up two RecyclerViews with the inner Adapter and starts
 * loadAll, which runs the fetches on IO threads, waits for all of them, then sets the company name
 * and hides the progress indicator on the main thread. Fetched login and invite arrays are
 * appended to the team adapter's licenses array. Tapping a row opens LicenseManagerActivity with
 * that row's JSON, and results from request codes 99 and 98 either replace the list or refetch
 * everything.
 */
package com.lorlara.garnelia.auditlog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.Prefs
import com.lorlara.garnelia.R
import com.lorlara.garnelia.signup.SignupShareActivity
import com.lorlara.garnelia.utils.AppUtils
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicensingActivity : BaseActivity() {

    /**
     * Assigned only by fetchCustomer from the first element of the /customer response, and it must
     * be assigned before the main-thread blocks read companyName from it.
     */
    lateinit var customerObj: JsonObject
    lateinit var teamRecyclerView: RecyclerView
    lateinit var invitesRecyclerView: RecyclerView

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // For request code 99 the result intent carries a JSON array string under "newLicenses",
        // which replaces the team adapter's whole array.
        if (resultCode == Activity.RESULT_OK && requestCode == 99 && data != null) {

            val licenses = JsonParser().parse(data.getStringExtra("newLicenses")).asJsonArray
            (teamRecyclerView.adapter as Adapter).licenses = licenses

            // The adapter's array reference was swapped, so only a full data-set notification
            // tells the list to rebind every row.
            teamRecyclerView.adapter?.notifyDataSetChanged()

        } else if (resultCode == Activity.RESULT_OK && requestCode == 98) {

            // Request 98 returns from the invite screen. Here the three fetches run one after
            // another in a single IO coroutine, unlike the concurrent launches in loadAll.
            showProgress(getString(R.string.loading))

            CoroutineScope(Dispatchers.IO).launch {
                fetchCustomer()
                fetchLogins()
                fetchInvites()

                withContext(Dispatchers.Main) {
                    findViewById<TextView>(R.id.textCompanyName).apply {

                        // Falls back to fixed text when the customer object has no companyName
                        // field.
                        text = if (customerObj.has("companyName")) {
                            customerObj["companyName"].asString
                        } else {
                            "No company set"
                        }

                    }

                    hideProgress()
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // The item uses R.id.action_new_user as its id so onOptionsItemSelected can match it.
        menu?.add(0, R.id.action_new_user, 0, "Invite admin")?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {
            R.id.action_new_user -> {
                val i = Intent(this, SignupShareActivity::class.java)
                // Request code 98 routes the return to the refetch branch in onActivityResult.
                startActivityForResult(i, 98)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licensing)

        // Stays visible until the main-thread block at the end of loadAll calls hideProgress.
        showProgress(getString(R.string.loading), true)

        // Both lists use the same Adapter class, and each instance starts with its own empty
        // JsonArray.
        teamRecyclerView = findViewById<RecyclerView>(R.id.recyclerViewTeam).apply {

            setHasFixedSize(false)

            layoutManager = LinearLayoutManager(this@LicensingActivity)

            adapter = Adapter()

            addItemDecoration(
                DividerItemDecoration(
                    this@LicensingActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        invitesRecyclerView = findViewById<RecyclerView>(R.id.recyclerViewInvites).apply {

            setHasFixedSize(false)

            layoutManager = LinearLayoutManager(this@LicensingActivity)

            adapter = Adapter()

            addItemDecoration(
                DividerItemDecoration(
                    this@LicensingActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        // Runs off the main thread because every fetch blocks on network reads.
        CoroutineScope(Dispatchers.IO).launch { loadAll() }
    }

    suspend fun loadAll() {
        // All three requests run concurrently; the UI is updated once every one has finished
        val customerJob = CoroutineScope(Dispatchers.IO).launch { fetchCustomer() }
        val loginsJob = CoroutineScope(Dispatchers.IO).launch { fetchLogins() }
        val invitesJob = CoroutineScope(Dispatchers.IO).launch { fetchInvites() }

        // The join order does not matter. All three jobs must finish before customerObj is read
        // and the progress is hidden.
        customerJob.join()
        loginsJob.join()
        invitesJob.join()

        withContext(Dispatchers.Main) {
            findViewById<TextView>(R.id.textCompanyName).apply {

                text = if (customerObj.has("companyName")) {
                    customerObj["companyName"].asString
                } else {
                    "No company set"
                }

            }

            hideProgress()
        }
    }

    private fun fetchLogins() {
        val url = URL("${AppUtils.baseUrl}/customer/logins")

        // The request is a GET with a bearer token read from Prefs, which falls back to an empty
        // string when no token is stored.
        val c = url.openConnection() as HttpsURLConnection

        c.requestMethod = "GET"
        c.setRequestProperty("Authorization", "Bearer ${Prefs.get("login_token", "")}")
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {
            // Any exception while reading or parsing inside this block is printed and swallowed,
            // so the list keeps whatever it already held.
            val adapter = teamRecyclerView.adapter as Adapter

            // The response body must parse as a JSON array. Each element is appended to the
            // existing array rather than replacing it.
            adapter.licenses.addAll(JsonParser().parse(String(c.inputStream.readBytes())).asJsonArray)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchInvites() {
        val url = URL("${AppUtils.baseUrl}/customer/invites")

        val c = url.openConnection() as HttpsURLConnection

        c.requestMethod = "GET"
        c.setRequestProperty("Authorization", "Bearer ${Prefs.get("login_token", "")}")
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {
            val resp = String(c.inputStream.readBytes())
            println("RESPONSE $resp")
            (teamRecyclerView.adapter as Adapter).licenses.addAll(
                JsonParser().parse(
                    resp
                ).asJsonArray
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchCustomer() {

        val url = URL("${AppUtils.baseUrl}/customer")

        val c = url.openConnection() as HttpsURLConnection

        c.requestMethod = "GET"
        c.setRequestProperty("Authorization", "Bearer ${Prefs.get("login_token", "")}")
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {

            // The /customer endpoint answers with an array, and only its element at index 0 is
            // kept.
            customerObj = JsonParser().parse(String(c.inputStream.readBytes())).asJsonArray[0].asJsonObject

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * licenses is a var so onActivityResult can replace the whole array, and getItemCount reads
     * its current size each time.
     */
    inner class Adapter(var licenses: JsonArray = JsonArray()) : RecyclerView.Adapter<Adapter.RowViewHolder>() {


        override fun getItemCount(): Int {
            return licenses.size()
        }

        override fun onBindViewHolder(viewHolder: RowViewHolder, position: Int) {

            viewHolder.v.findViewById<TextView>(R.id.textMain).apply {

                // Each element is read as an object with username, firstName, lastName and role
                // fields.
                text = licenses[position].asJsonObject["username"].asString

            }

            viewHolder.v.findViewById<TextView>(R.id.textSecondary).apply {

                // For example, firstName "A" and lastName "B" display as "A B".
                text = "${licenses[position].asJsonObject["firstName"].asString} ${licenses[position].asJsonObject["lastName"].asString}"

            }

            viewHolder.v.findViewById<TextView>(R.id.textDetails).apply {

                val role = licenses[position].asJsonObject["role"].asInt

                // A role of 1 shows "Super Admin" and 2 shows "Admin". Any other integer, such as
                // 0 or 3, shows "Unknown".
                text = if (role == 1) { "Super Admin" } else if (role == 2) { "Admin"} else { "Unknown" }
            }

            // A new listener is created on every bind so it captures the row position that is
            // currently bound.
            viewHolder.v.setOnClickListener(RowClickListener(this, position))

        }

        override fun onCreateViewHolder(viewgroup: ViewGroup, viewtype: Int): RowViewHolder {

            // The row is inflated with attachToRoot false because the RecyclerView attaches the
            // view itself.
            return RowViewHolder(

                layoutInflater.inflate(

                    R.layout.row_three_texts,

                    viewgroup,

                    false)

            )

        }

        inner class RowViewHolder(val v: View) : RecyclerView.ViewHolder(v)

    }

    /**
     * The listener holds the adapter rather than the row data. The element is looked up at click
     * time, so rowIndex refers to whatever array the adapter holds then.
     */
    internal class RowClickListener(
        private val adapter: Adapter,
        private val rowIndex: Int): View.OnClickListener {

        override fun onClick(v: View?) {

            v?.context?.startActivity(
                Intent(v?.context, LicenseManagerActivity::class.java).apply {


                    // The row object is serialized back to a JSON string, because the intent extra
                    // carries it as text.
                    putExtra("licenseObjStr", adapter.licenses[rowIndex].toString())
                }

            )


        }

    }


}
