/*
 * Shows the email and phone from the previous screen so the user can confirm where the email, SMS
 * and push-call tests are sent. Once the three fields pass, SendNotificationsTask runs with the
 * email and SMS fields. startScanActivity starts SignupScanActivity with request code 99. It
 * passes the confirmed contact fields, a stored setting, and the name, company and password from
 * this activity's own intent. A 99 result from the child is passed back to the caller.
 */
package com.lorlara.garnelia.signup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorlara.garnelia.AppSettings
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.R
import com.lorlara.garnelia.utils.AppUtils
import java.util.regex.Pattern

class SignupTestNotificationsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_test_notifications)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The SMS field and the phone field both start with the same phone extra.
        findViewById<TextView>(R.id.editPushEmail).text = intent.getStringExtra("email")
        findViewById<TextView>(R.id.editPushSms).text = intent.getStringExtra("phone")
        findViewById<TextView>(R.id.editPushPhone).text = intent.getStringExtra("phone")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_signup, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_next -> { onClickSendNotifications(null); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passing 99 upward makes the earlier signup screens close one after another.
        if (requestCode == 99 && resultCode == 99) {
            setResult(99)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun onClickSendNotifications(view: View?) {
        val editEmail = findViewById<EditText>(R.id.editPushEmail)
        val editSms = findViewById<EditText>(R.id.editPushSms)
        val editPhone = findViewById<EditText>(R.id.editPushPhone)
        // This uses the same uppercase-only pattern as SignupEmailActivity, so the text is
        // uppercased before matching.
        val validEmail = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}\$").matcher(editEmail.text.toString().toUpperCase())
        // Both flags are true when their field is empty, and a true value stops sending below.
        val validSms = editSms.text.isNullOrEmpty()
        val validPush = editPhone.text.isNullOrEmpty()

        if (!validEmail.find()) {
            editEmail.error = "A valid Email is required"
            editEmail.requestFocus()
            return
        } else if (validSms) {
            editSms.error = "A valid phone number is required"
            editSms.requestFocus()
            return
        } else if (validPush) {
            editPhone.error = "A valid phone number is required"
            editPhone.requestFocus()
            return
        }

        // Only the email and SMS fields are given to the task.
        AppUtils.execute(SendNotificationsTask(this, editEmail, editSms))
    }

    private fun startScanActivity() {
        val intent = Intent(this, SignupScanActivity::class.java)
        // The stored value is read with AppSettings.get under "android_gcm_id". The confirmed
        // contact fields come from this screen, and the other details are copied unchanged from
        // the incoming intent.
        intent.putExtra("androidGcm", AppSettings.get("android_gcm_id")).putExtra("phone", findViewById<EditText>(R.id.editPushPhone).text.toString()).putExtra("sms", findViewById<EditText>(R.id.editPushSms).text.toString()).putExtra("email", findViewById<EditText>(R.id.editPushEmail).text.toString()).putExtra("firstName", this.getIntent().getStringExtra("firstName")).putExtra("lastName", this.getIntent().getStringExtra("lastName")).putExtra("companyName", this.getIntent().getStringExtra("companyName")).putExtra("password", this.getIntent().getStringExtra("password"))
        startActivityForResult(intent, 99)
    }

}
