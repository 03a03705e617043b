/*
 * Shows a menu of monitor kinds and opens the matching add form for the one tapped. Each add
 * handler passes a form class to doAdd, which forwards the parent folder read in onCreate and,
 * once the form reports RESULT_OK, sets its own result to RESULT_OK and closes. onCreate also
 * replaces each button's text with a two-part label: a bold title line followed by a plain
 * description. parentFolder is filled at the end of onCreate, so it is set before any button can
 * be tapped.
 */
package net.garnelia.monitoring.add

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.AddScaleActivity
import android.app.Activity

class AddMonitorActivity:BaseActivity() {
    /**
     * Folder id taken from the "parent" extra; it stays null when the screen is opened without
     * one, and the forms' intents then carry no folder.
     */
    var parentFolder: String? = null
    /**
     * Every handler below has the same shape: it ignores the view and hands one form class to
     * doAdd, so a new monitor kind needs a handler here plus a button in the layout.
     */
    fun addNetwork(view: View) {
        doAdd(MonitorAddNetworkActivity::class.java)
    }
    fun addPing(view: View) {
        doAdd(MonitorAddPingActivity::class.java)
    }
    fun addHttp(view: View) {
        doAdd(MonitorAddHTTPActivity::class.java)
    }
    fun addTcp(view: View) {
        doAdd(MonitorAddTCPActivity::class.java)
    }
    fun addWindows(view: View) {
        doAdd(MonitorAddWindowsActivity::class.java)
    }
    fun addSnmp(view: View) {
        doAdd(MonitorAddSNMPActivity::class.java)
    }
    fun addSpeedtest(view: View) {
        doAdd(MonitorAddSpeedTestActivity::class.java);
    }
    fun addCustom(view: View) {
        doAdd(MonitorAddCustomActivity::class.java)
    }
    fun addGroup(view: View) {
        doAdd(MonitorAddGroupActivity::class.java)
    }
    fun addWindowsGroup(view: View) {
        doAdd(MonitorAddWindowsGroupActivity::class.java)
    }
    fun addScale(view: View) {
        doAdd(AddScaleActivity::class.java)
    }
    /**
     * "parent" is added only when a folder is known, so a form opened without a folder gets no
     * such extra. A saved form's RESULT_OK is passed on to the list.
     */
    fun doAdd(className: Class<*>) {
        // The class becomes the target of an explicit intent, so anything passed in must be an
        // activity this app declares.
        val intent = Intent(this, className);
        if (parentFolder !== null) {
            intent.putExtra("parent", parentFolder)
        }
        // The callback is registered for RESULT_OK; it sets this menu's own result to RESULT_OK
        // and finishes it, so after a save the user does not land back on this menu.
        launchActivity(intent, Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_monitor_list)

        findViewById<Button>(R.id.buttonPing).apply {
            // Label pattern repeated for every button: startIndex is 0 for the empty builder, and
            // after appending "Ping\n" the length is 5, so the bold span covers characters 0 to 5,
            // the title and its line break.
            text = SpannableStringBuilder().apply {  
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Ping\n")
                // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from stretching over text inserted at
                // its end, so the description appended next stays in normal weight.
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor servers for uptime")
            }
        }

        findViewById<Button>(R.id.buttonHttp).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Http\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor websites")
            }
        }

        findViewById<Button>(R.id.buttonTcp).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("TCP\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor ports on servers")
            }
        }

        findViewById<Button>(R.id.buttonWindowsGroup).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Windows Group\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor CPU, Disk, Memory all-in-one")
            }
        }

        findViewById<Button>(R.id.buttonWindows).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Windows\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor CPU, Disk, Memory and more")
            }
        }

        findViewById<Button>(R.id.buttonSnmp).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("SNMP\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor servers using SNMP")
            }
        }

        findViewById<Button>(R.id.buttonSpeedTest).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Speedtest\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Test the speed of the internet or between servers")
            }
        }

        findViewById<Button>(R.id.buttonNetwork).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Network\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor if a network is up or down")
            }
        }

        findViewById<Button>(R.id.buttonCustom).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Custom\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("User an API to create your own monitor")
            }
        }

        findViewById<Button>(R.id.buttonGroups).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Group\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Group monitors into folders")
            }
        }

        findViewById<Button>(R.id.buttonScale).apply {
            text = SpannableStringBuilder().apply {
                val fontSpan = StyleSpan(Typeface.BOLD)
                var startIndex = length
                append("Scale Computing HC3\n")
                setSpan(fontSpan,startIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("Monitor nodes and virtual machines")
            }
        }

        // When the extra is missing, parentFolder keeps null and doAdd sends no folder.
        if (intent.hasExtra("parent")) {
            parentFolder = intent.getStringExtra("parent")
        }
    }
}
