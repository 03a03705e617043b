/*
 * Acts as a menu screen: it shows one layout, and each public handler opens a separate Scale
 * screen through an explicit Intent with no extras. Each handler takes an unused View so it
 * matches the signature that layout onClick attributes require. Renaming a handler must be matched
 * wherever the layout refers to it.
 */
package net.garnelia.scale.controlcenter

import android.content.Intent
import android.os.Bundle
import android.view.View

import net.garnelia.BaseActivity
import net.garnelia.R

class ScaleControlCenterActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comes after super.onCreate so the base activity is set up before the view is attached.
        setContentView(R.layout.activity_scale_control_center)
    }

    fun onClickOpenRemoteClusters(view: View) {
        startActivity(Intent(this, ScaleRemoteClustersActivity::class.java))
    }

    fun onClickOpenSchedule(view: View) {
        startActivity(Intent(this, ScaleSchedulesActivity::class.java))
    }

    fun onClickOpenMedia(view: View) {
        startActivity(Intent(this, ScaleMediaActivity::class.java))
    }

    fun onClickOpenUpdates(view: View) {
        startActivity(Intent(this, ScaleUpdatesActivity::class.java))
    }

    fun onClickOpenSettings(view: View) {
        startActivity(Intent(this, ScaleSettingsActivity::class.java))
    }

    fun onClickOpenUsers(view: View) {
        startActivity(Intent(this, ScaleUsersActivity::class.java))
    }

    fun onClickOpenSupport(view: View) {
        startActivity(Intent(this, ScaleSupportActivity::class.java))
    }
}
