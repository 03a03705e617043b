/*
 * Lets the user pick a source agent and a destination for a speed test, then opens the result
 * screen with both as extras. NetworkUtils fills the spinners when the screen is created, with
 * "Internet" passed as the agent to preselect. The start action checks that an agent was chosen
 * before launching.
 */
package com.lorlara.garnelia.tools

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Spinner
import android.widget.Toast
import com.lorlara.garnelia.BaseActivity
import com.lorlara.garnelia.NetworkUtils
import com.lorlara.garnelia.R

class SpeedTestSettingActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test)

        NetworkUtils.setupSpeedTestSpinners(this)
        NetworkUtils.selectAgent(this, "Internet")
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.speedtest_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The Up button simply closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.action_start_speed_test -> {
                val resultActivity = Intent(this, SpeedTestResultActivity::class.java)
                val fromSpinnerView = findViewById<Spinner>(R.id.spinnerAgent)
                val toSpinnerView = findViewById<Spinner>(R.id.spinnerDest)

                // Position 0 counts as no agent chosen; the destination spinner is not checked.
                if (fromSpinnerView.selectedItemPosition > 0) {
                    val fromAgent = fromSpinnerView.selectedItem
                    // These extra keys must match the ones SpeedTestResultActivity reads. Both
                    // selected items are cast to String.
                    resultActivity.putExtra("speed_test_from", fromAgent as String)
                    val toAgent = toSpinnerView.selectedItem
                    resultActivity.putExtra("speed_test_to", toAgent as String)
                } else {
                    Toast.makeText(this, "Select server speed testing from", Toast.LENGTH_LONG).show()
                    // Returns true, so the tap is consumed without launching the test.
                    return true
                }

                startActivity(resultActivity)

                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
