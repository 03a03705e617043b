/*
 * Menu screen with three buttons for MySQL logs. The general and slow buttons open
 * MySqlLogsActivity with a Char "type" extra, 'g' or 's', to choose the log. The error-log button
 * opens no screen and only shows a message.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import net.garnelia.BaseActivity
import net.garnelia.R

class MySqlServerLogsActivity : BaseActivity() {
    private fun onGeneralLogsClick(v: View) {
        // The extra is put as a Char, so the receiver has to read it as a char extra.
        startActivity(Intent(this, MySqlLogsActivity::class.java).putExtra("type", 'g'))
    }

    private fun onSlowLogsClick(v: View) {
        startActivity(Intent(this, MySqlLogsActivity::class.java).putExtra("type", 's'))
    }

    private fun onErrorLogsClick(v: View) {
        showMessage("Error table in mysql v8.0.22. Otherwise in file?\nhttps://dev.mysql.com/doc/refman/8.0/en/performance-schema-error-log-table.html")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mysql_logs)
        findViewById<Button>(R.id.buttonLogs).setOnClickListener { onGeneralLogsClick(it) }
        findViewById<Button>(R.id.buttonSlowLogs).setOnClickListener { onSlowLogsClick(it) }
        findViewById<Button>(R.id.buttonErrorLogs).setOnClickListener { onErrorLogsClick(it) }
    }
}
