/*
 * Checks five sign-up fields in a fixed order and stops at the first failure, putting an error on
 * that field and moving focus to it. Only when every check passes does it build an Intent for
 * SignupTestNotificationsActivity that carries the entered values as extras, with the name split
 * into first and last parts. onClickNext never reads its View argument, so the options menu's next
 * action can call it with null and use the same checks. It reads the fields from the layout set in
 * onCreate, so that layout must be inflated before onClickNext runs.
 */
package net.garnelia.signup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.garnelia.BaseActivity
import net.garnelia.R
import java.util.Vector

class SignupEmailActivity : BaseActivity() {

    private val emails = Vector<String>()

    fun onClickNext(v: View?) {
        val companyName = findViewById<EditText>(R.id.editEmail).getText().toString()
        val password = findViewById<EditText>(R.id.editPassword).getText().toString()
        val company = findViewById<EditText>(R.id.editCompany).getText().toString()
        val phone = findViewById<EditText>(R.id.editPhone).getText().toString()
        val name = findViewById<EditText>(R.id.editName).getText().toString()
        val pattern = java.util.regex.Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}$")
        val email = pattern.matcher(companyName.uppercase()).find()
        if (!email) {
            findViewById<EditText>(R.id.editEmail).setError("A valid Email is required")
            findViewById<EditText>(R.id.editEmail).requestFocus()
            return
        } else if (password.isEmpty()) {
            findViewById<EditText>(R.id.editPassword).setError("Password is required")
            findViewById<EditText>(R.id.editPassword).requestFocus()
            return
        } else if (password.length < 6) {
            findViewById<EditText>(R.id.editPassword).setError("The password must be at least 6 alphanumeric characters.")
            findViewById<EditText>(R.id.editPassword).requestFocus()
            return
        } else if (name.length < 3 || !name.contains(" ") || name.isBlank() ||
            name.split(" ").dropLastWhile { it.isEmpty() }
                .toTypedArray().size < 2 || name.split(" ")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[0].trim { it <= ' ' }.isEmpty() || name.split(" ")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[1].trim { it <= ' ' }.isEmpty()
        ) {
            // A first and a last name separated by a space are required
            findViewById<EditText>(R.id.editName).setError("First and Last Name is required")
            findViewById<EditText>(R.id.editName).requestFocus()
            return
        } else if (company.isBlank()) {
            findViewById<EditText>(R.id.editCompany).setError("Company Name is required")
            findViewById<EditText>(R.id.editCompany).requestFocus()
            return
        } else if (phone.trim { it <= ' ' }.length < 4) {
            findViewById<EditText>(R.id.editPhone).setError("Phone Number is required")
            findViewById<EditText>(R.id.editPhone).requestFocus()
            return
        }
        val i = Intent(this, SignupTestNotificationsActivity::class.java)
        i.putExtra("companyName", company)
        i.putExtra("email", companyName)
        i.putExtra("phone", phone)
        // The name check has already ensured a space exists, so indexOf never returns -1 here. For
        // "Ana Maria Lopez" the first name is "Ana" and the last name is "Maria Lopez", since only
        // the first space splits.
        i.putExtra("firstName", name.substring(0, name.indexOf(" ")))
        i.putExtra("lastName", name.substring(name.indexOf(" ") + 1))
        i.putExtra("password", password)
        i.putExtra("signup", true)
        launchActivity(i, RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_email)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val textView = findViewById<TextView>(R.id.textTerms)
        // LinkMovementMethod lets the user tap links inside the terms text.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_signup, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_next) {
            onClickNext(null)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
