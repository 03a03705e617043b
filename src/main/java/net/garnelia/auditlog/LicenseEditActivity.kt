/*
 * Edits one admin login record held as a JSON object. If started with a "license" extra, it parses
 * that JSON and fills the form; otherwise the form starts empty and saving creates a new record.
 * Save and Delete run on an IO coroutine and send JSON to the customer/logins endpoint with the
 * stored bearer token. On success the response body is handed back as the "newLicenses" result
 * extra. Whether the shared license field has been set decides between insert and update.
 */
package net.garnelia.auditlog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import java.net.URL
import java.nio.charset.Charset
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

class LicenseEditActivity : BaseActivity() {
    /**
     * Set in onCreate from the intent extra, or by save() for a new record. delete() relies on it
     * being set, which holds because the Delete item only appears when the extra exists.
     */
    lateinit var license:JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_license)

        if (this.intent.hasExtra("license"))
        {
            license = JsonParser.parseString(this.intent.getStringExtra("license")).asJsonObject

            findViewById<EditText>(R.id.editFirstName).setText(this.license.get("firstName").asString)
            findViewById<EditText>(R.id.editLastName).setText(this.license.get("lastName").asString)
            findViewById<EditText>(R.id.editUsername).setText(this.license.get("username").asString)
            // Only role 1 checks the super-admin box; any other role leaves it unchecked.
            findViewById<CheckBox>(R.id.checkBoxSuperAdmin).isChecked = (this.license.get("role").asInt == 1)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Save is always offered; Delete is only added when editing an existing record.
        menu?.add(0, R.id.action_save, 0, "Save")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        if (this.intent.hasExtra("license"))
            menu?.add(0, R.id.action_delete, 1, "Delete")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                // The network call must not run on the main thread, so it goes to Dispatchers.IO;
                // the menu handler returns true at once, before the request finishes.
                CoroutineScope(Dispatchers.IO).launch { save() }
                return true
            }
            R.id.action_delete ->
            {
                CoroutineScope(Dispatchers.IO).launch { delete() }
                return true
            }

            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    private fun delete()
    {
        showStatus(getString(R.string.deleting))
        // Deletion is sent as the same POST used for updates, with status set to 0.
        license.addProperty("status", 0)

        val url = URL("${ITmanUtils.API_SERVER}/customer/logins")
        val urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.requestMethod="POST"
        urlConnection.doOutput = true
        urlConnection.setRequestProperty("Authorization", "Bearer ${LocalSettings.getString("login_token", "")}")
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try
        {
            // Writing the body and then reading responseCode is what carries out the request; any
            // I/O error goes to the catch.
            urlConnection.outputStream.write(license.toString().toByteArray(Charset.defaultCharset()))

            Log.d("Response", "${urlConnection.responseCode}, ${urlConnection.responseMessage}")
            hideStatus()
            var message = "Failed to delete admin.";
            // Only a 200 sets RESULT_OK with the server's body; any other code finishes with the
            // failure message and sets no result.
            if (urlConnection.responseCode == 200) {
                message = "Admin deleted.";
                val data = Intent()
                data.putExtra("newLicenses", urlConnection.inputStream.readBytes().toString(Charsets.UTF_8))
                setResult(Activity.RESULT_OK, data)
            }
            showMessageAndFinish(message)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            showMessageAndFinish("Failed to delete admin: $e")
        }

    }

    private fun save() {
        val editFirstName = findViewById<EditText>(R.id.editFirstName)
        if (editFirstName.text.isBlank())
        {
            // save() runs on a background thread, so the field is marked on the UI thread.
            runOnUiThread { editFirstName.error = "First name required"; editFirstName.requestFocus() }
            return
        }
        val editLastName = findViewById<EditText>(R.id.editLastName)
        if (editLastName.text.isBlank())
        {
            runOnUiThread { editLastName.error = "Last name required"; editLastName.requestFocus() }
            return
        }
        val editUsername = findViewById<EditText>(R.id.editUsername)
        val EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}$"
        )
        if (!EMAIL_ADDRESS_PATTERN.matcher(editUsername.text.toString().uppercase()).find())
        {
            runOnUiThread { editUsername.error = "Email required"; editUsername.requestFocus() }
            return
        }

        showStatus(getString(R.string.saving))

        val url = URL("${ITmanUtils.API_SERVER}/customer/logins")
        val urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.requestMethod="POST"
        urlConnection.doOutput = true
        urlConnection.setRequestProperty("Authorization", "Bearer ${LocalSettings.getString("login_token", "")}")
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        // No license yet means a new record: it is marked willHandleAs=insert and sent with PUT
        // instead of POST.
        if (!this::license.isInitialized)
        {
            license = JsonObject()
            license.addProperty("willHandleAs", "insert")
            urlConnection.requestMethod = "PUT"

        }
        license.addProperty("firstName", editFirstName.text.toString())
        license.addProperty("lastName", editLastName.text.toString())
        license.addProperty("username", editUsername.text.toString())
        // A checked box sends role 1; otherwise role 2.
        license.addProperty("role", if (findViewById<CheckBox>(R.id.checkBoxSuperAdmin).isChecked) 1 else 2)
        println("Before License $license")

        try
        {
            // Inserts are wrapped in a one-element JSON array, while updates are sent as a bare
            // object.
            if (license.has("willHandleAs"))
            {
                val jsonArray = JsonArray()
                jsonArray.add(license)
                urlConnection.outputStream.write(jsonArray.toString().toByteArray(Charset.defaultCharset()))
            }
            else
                urlConnection.outputStream.write(license.toString().toByteArray(Charset.defaultCharset()))
            Log.d("Response", "${urlConnection.responseCode}, ${urlConnection.responseMessage}")
            hideStatus()
            val intent1 = Intent()
            // No status check is made here: for a 4xx or 5xx response, getInputStream throws
            // IOException, which ends up in the catch instead of returning a result.
            intent1.putExtra("newLicenses", urlConnection.inputStream.readBytes().toString(Charsets.UTF_8))
            setResult(Activity.RESULT_OK, intent1)
            finish()
        }
        catch (e: Exception)
        {
            // On error the activity stays open with the form intact, and license keeps the values
            // just copied into it.
            e.printStackTrace()
            hideStatus()
            showMessage("Error saving admin: $e")
        }
    }
}
