/*
 * An edit screen for one admin login record, held as a Gson JsonObject in the shared license
 * field. onCreate fills the form from a "license" extra when one is passed. The menu always offers
 * Save, and offers Delete only when that extra exists; each choice runs its network method in a
 * coroutine on the IO dispatcher. Both methods send JSON to AppUtils.baseUrl plus
 * "/customer/logins" with a bearer token from Prefs, and on success return the response body to
 * the caller as "newLicenses".
 */
package com.lorlara.garnelia.auditlog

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
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.Prefs
import com.lorlara.garnelia.R
import com.lorlara.garnelia.utils.AppUtils
import java.io.OutputStream
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LicenseEditActivity : BaseActivity() {

    /**
     * Set in onCreate when an existing record is edited; for a new record it stays uninitialised
     * until saveLicense builds it, so isInitialized marks the insert case.
     */
    lateinit var license: JsonObject

    private fun deleteLicense() {
        showProgress("Deleting...")

        // Deletion is sent as an update of the whole record with status set to 0, using the same
        // POST endpoint as saving.
        license.addProperty("status", 0)
        val url = URL(AppUtils.baseUrl + "/customer/logins")
        val con: HttpsURLConnection = url.openConnection() as HttpsURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Authorization", "Bearer ${Prefs.getString("login_token", "")}")
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        try {
            val os: OutputStream = con.outputStream
            val input = license.toString()
            os.write(input.toByteArray(Charset.defaultCharset()))

            Log.d("Response", "${con.responseCode}, ${con.responseMessage}")

            hideProgress()
            // Only a 200 reply sets RESULT_OK with the response body; any other code leaves the
            // result unset and shows the failure text. Either way the screen stays open, unlike
            // after a save.
            showMessage(if (con.responseCode == 200) {
                val resultintent = Intent()
                resultintent.putExtra("newLicenses", con.inputStream.readBytes().toString(Charsets.UTF_8))
                setResult(Activity.RESULT_OK, resultintent)
                "Admin deleted."
            } else {
                "Failed to delete admin."
            })

        } catch (ex: Exception) {
            ex.printStackTrace()
            showMessage("Failed to delete admin: $ex")
        }

    }

    private fun saveLicense() {
        val editFirstName: EditText = findViewById(R.id.editFirstName)
        if (editFirstName.text.isBlank()) {
            editFirstName.error = "First name required"
            editFirstName.requestFocus()
            return
        }

        val editLastName: EditText = findViewById(R.id.editLastName)
        if (editLastName.text.isBlank()) {
            editLastName.error = "Last name required"
            editLastName.requestFocus()
            return
        }

        val editUsername: EditText = findViewById(R.id.editUsername)
        if (!Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}$")
                .matcher(editUsername.text.toString().uppercase(Locale.getDefault())).find()) {
            editUsername.error = "Email required"
            editUsername.requestFocus()
            return
        }

        showProgress("Saving...")

        // configure type and content type (json, xml, etc.)
        val url = URL(AppUtils.baseUrl + "/customer/logins")
        val con: HttpsURLConnection = url.openConnection() as HttpsURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Authorization", "Bearer ${Prefs.getString("login_token", "")}")
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        // For a new record this builds a fresh object tagged willHandleAs=insert and switches the
        // method to PUT; existing records keep POST. The method has to be set before outputStream
        // is opened.
        if (!::license.isInitialized) {
            license = JsonObject()
            license.addProperty("willHandleAs", "insert")
            con.requestMethod = "PUT"
        }
        license.addProperty("firstName", editFirstName.text.toString())
        license.addProperty("lastName", editLastName.text.toString())
        license.addProperty("username", editUsername.text.toString())
        // A checked box maps to role 1 and an unchecked one to role 2, the same mapping onCreate
        // reads back.
        license.addProperty("role", if (findViewById<CheckBox>(R.id.checkBoxSuperAdmin).isChecked) 1 else 2)

        println("Before License $license")

        try {
            val os: OutputStream = con.outputStream
            // Inserts are sent wrapped in a one-element JSON array, such as
            // [{"willHandleAs":"insert",...}]; updates are sent as the bare object.
            val input: String = if (license.has("willHandleAs")) {
                JsonArray().let {
                    it.add(license)
                    it.toString()
                }
            } else {
                license.toString()
            }

            os.write(input.toByteArray(Charset.defaultCharset()))

            Log.d("Response", "${con.responseCode}, ${con.responseMessage}")
            hideProgress()

            val resultintent = Intent()
            // Reading inputStream throws for a response code of 400 or above, so such replies end
            // in the catch block instead of finishing the activity.
            resultintent.putExtra("newLicenses", con.inputStream.readBytes().toString(Charsets.UTF_8))
            setResult(Activity.RESULT_OK, resultintent)
            finish()

        } catch (ex: Exception) {
            ex.printStackTrace()
            hideProgress()
            showError("Error saving admin: $ex")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_license)

        if (intent.hasExtra("license")) {
            // All four fields must be present; a missing one yields null, and the asString or
            // asInt call on it throws.
            license = JsonParser().parse(intent.getStringExtra("license")).asJsonObject
            findViewById<EditText>(R.id.editFirstName).setText(license["firstName"].asString)
            findViewById<EditText>(R.id.editLastName).setText(license["lastName"].asString)
            findViewById<EditText>(R.id.editUsername).setText(license["username"].asString)
            findViewById<CheckBox>(R.id.checkBoxSuperAdmin).isChecked = license["role"].asInt == 1
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?) : Boolean {
        menu?.add(0, R.id.action_save, 0, "Save")
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Delete needs an existing record, so it is shown under the same extra check that onCreate
        // uses to load one.
        if (intent.hasExtra("license")) {
            menu?.add(0, R.id.action_delete, 1, "Delete")
                    ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_save -> {
                // Each tap starts a new scope and coroutine, so both the request and the reading
                // of the form run off the main thread.
                CoroutineScope(Dispatchers.IO).launch { saveLicense() }
                true
            }
            R.id.action_delete -> {
                CoroutineScope(Dispatchers.IO).launch { deleteLicense() }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
