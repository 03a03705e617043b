/*
 * Lets the user pick a source agent and a destination, then opens SpeedTestResultActivity with
 * them as the extras speed_test_from and speed_test_to. TunnelManager fills both spinners in
 * onCreate, with "Internet" passed for the destination list. The Start menu item checks the agent
 * choice before it launches the test.
 */
package net.garnelia.tools

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Spinner
import android.widget.Toast

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager

class SpeedTestSettingActivity : BaseActivity() {
    lateinit var logged : Set<String>

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_start, Menu.NONE, "Start").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test)

        TunnelManager.loadAgentsSpinner(this)
        TunnelManager.loadDestinationSpinner(this, "Internet")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_start) {
            val intent = Intent(this, SpeedTestResultActivity::class.java)

            val agent = findViewById<Spinner>(R.id.spinnerAgent)
            val dest = findViewById<Spinner>(R.id.spinnerDest)

            // Position 0 counts as no selection, so the user must pick an entry after the first.
            // The destination is not checked, and both selected items are cast to String.
            if (agent.selectedItemPosition <= 0) {
                Toast.makeText(
                    this, "Select server speed testing from",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                intent.putExtra("speed_test_from", agent.selectedItem as String)
                intent.putExtra("speed_test_to", dest.selectedItem as String)
                startActivity(intent)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
