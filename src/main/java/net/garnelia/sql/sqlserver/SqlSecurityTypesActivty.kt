/*
 * Acts as a menu screen: it receives an IntentDataModel under the "intentData" extra and passes
 * that same object on to the credentials, logins or roles screen the user picks.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.View
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlSecurityTypesActivty : BaseActivity() {

    private lateinit var windowsAPI: WindowsAPI
    private lateinit var intentData: IntentDataModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_security_types)

        // If the extra is missing or is not an IntentDataModel, this cast throws and onCreate
        // fails.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel

        windowsAPI = intentData.get("windowsAPI") as WindowsAPI

    }

    /**
     * The View parameter fits the signature Android requires for a handler set through a layout's
     * onClick attribute.
     */
    fun openCredentials(view: View) {
        val intent = Intent(this, SqlSecurityCredentialsActivity::class.java)
        // The same "intentData" key is reused so the next screen can read the model the same way.
        intent.putExtra("intentData", intentData)
        startActivity(intent)

    }

    fun openLogins(view: View) {
        val intent = Intent(this, SqlSecurityLoginsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    fun openRoles(view: View) {
        val intent = Intent(this, SqlSecurityRolesActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
