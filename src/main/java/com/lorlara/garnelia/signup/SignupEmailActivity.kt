/*
 * Collects the signup details (email, password, full name, company and phone) and checks them in a
 * fixed order. On success it passes them as extras to SignupTestNotificationsActivity, started
 * with request code 99. The Next menu action and the click handler both run onClickNext. When the
 * child returns 99, this activity also returns 99 and closes, so every screen in the chain
 * finishes together. When the child returns 98, this activity closes without setting a result.
 */
package com.lorlara.garnelia.signup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import java.util.Vector
import java.util.regex.Pattern

class SignupEmailActivity : BaseActivity() {
    private val emails = Vector<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_email)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // LinkMovementMethod makes any links in the terms text respond to taps.
        findViewById<TextView>(R.id.textTerms).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_signup, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
                // The menu has no view to pass, so it passes null; onClickNext never reads the
                // argument.
                R.id.action_next -> { onClickNext(null); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 99 matches the launch in onClickNext. Passing 99 upward lets the caller
        // close as well.
        if (requestCode == 99 && resultCode == 99) {
            setResult(99)
            finish()
        }
        // No result is set here, so the caller gets the default RESULT_CANCELED.
        if (requestCode == 99 && resultCode == 98) {
            finish()
        }
    }

    fun onClickNext(view: View?) {
        var email = findViewById<EditText>(R.id.editEmail).text.toString()
        val password = findViewById<EditText>(R.id.editPassword).text.toString()
        val company = findViewById<EditText>(R.id.editCompany).text.toString()
        val phone = findViewById<EditText>(R.id.editPhone).text.toString()
        val fullName = findViewById<EditText>(R.id.editName).text.toString()
        val validEmail = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}\$").matcher(email.toUpperCase()).find()
        // The first two space-separated parts must both be non-blank
        val hasFirstAndLastName = fullName.length >= 3 && fullName.contains(" ") && fullName.isNotBlank() && fullName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let { it.size >= 2 && it[0].trim { c -> c <= ' ' }.isNotEmpty() && it[1].trim { c -> c <= ' ' }.isNotEmpty() }

        // The checks stop at the first failure. That field shows the error and takes focus, and
        // nothing is launched.
        if (!validEmail) {
            findViewById<EditText>(R.id.editEmail).error = "A valid Email is required"; findViewById<EditText>(R.id.editEmail).requestFocus(); return
        } else if (password.isEmpty()) {
            findViewById<EditText>(R.id.editPassword).error = "Password is required"; findViewById<EditText>(R.id.editPassword).requestFocus(); return
        } else if (password.length < 6) {
            // Only the length is checked here. For example, "abc12" has 5 characters and is
            // rejected, while any 6 characters pass.
            findViewById<EditText>(R.id.editPassword).error = "The password must be at least 6 alphanumeric characters."; findViewById<EditText>(R.id.editPassword).requestFocus(); return
        } else if (!hasFirstAndLastName) {
            findViewById<EditText>(R.id.editName).error = "First and Last Name is required"; findViewById<EditText>(R.id.editName).requestFocus(); return
        } else if (company.isBlank()) {
            findViewById<EditText>(R.id.editCompany).error = "Company Name is required"; findViewById<EditText>(R.id.editCompany).requestFocus(); return
        } else if (phone.trim { it <= ' ' }.length < 4) {
            findViewById<EditText>(R.id.editPhone).error = "Phone Number is required"; findViewById<EditText>(R.id.editPhone).requestFocus(); return
        }

        val intent = Intent(this, SignupTestNotificationsActivity::class.java)
        intent.putExtra("companyName", company).putExtra("email", email).putExtra("phone", phone)
        // The name check guarantees a space that is not at index 0, so this index is valid. For
        // example, "Ann Lee Smith" gives first name "Ann" and last name "Lee Smith".
        val firstNamePosition = fullName.indexOf(" ")
        intent.putExtra("firstName", fullName.substring(0, firstNamePosition)).putExtra("lastName", fullName.substring(firstNamePosition + 1)).putExtra("password", password)
        startActivityForResult(intent, 99)
    }
}
