/*
 * Looks up whois data for the hostname passed in the intent and shows it in two tabs, a parsed
 * summary and the raw reply. The listener drives everything: a connection to port 43 sends the
 * query, each received chunk is added to rawBytes and decoded again into data, and the disconnect
 * callback decides what happens next. For com and net the first reply comes from the registry
 * server, so the same listener is attached to a second connection to the "whois server" named in
 * that reply. Only the final reply reaches the raw tab. Every query sent without the "=" prefix
 * also records the hostname in the "Whois Log" preference set.
 */
package net.garnelia.tools

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.terminal.TelnetConnection
import net.garnelia.terminal.TerminalConnectionListener
import net.garnelia.utils.ITmanUtils
import java.io.ByteArrayOutputStream

class WhoisResultsActivity: BaseActivity() {

    /**
     * Comes from the required "Hostname" extra; the !! throws if the extra is missing.
     */
    lateinit var hostname: String
    /**
     * True while the open connection is the registry one, whose reply must be searched for a
     * referral instead of being shown as final.
     */
    private var secondServer = false
    private var result = false
    lateinit var rawFragment: WhoisRawFragment
    lateinit var parsedFragment: WhoisParsedFragment
    /**
     * Decoded text of everything received on the current connection, rebuilt on each chunk and
     * replaced when a referral starts.
     */
    var data: StringBuffer = StringBuffer()
    /**
     * Bytes are kept undecoded so that a multi-byte character split across two chunks decodes
     * correctly once both halves are joined.
     */
    private val rawBytes = ByteArrayOutputStream()
    private lateinit var telnet: TelnetConnection
    private lateinit var viewPager: ViewPager2

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_viewpager2)

        val intent = getIntent()
        hostname = intent.getStringExtra("Hostname")!!

        // Both fragments are created here and kept, so the adapter hands out these same instances
        // and parseData/setData reach the pages on screen.
        parsedFragment = WhoisParsedFragment()
        parsedFragment.whoisResultsActivity = this

        rawFragment = WhoisRawFragment()
        rawFragment.whoisResultsActivity = this

        viewPager = findViewById(R.id.pager)

        // The pager adapter, which provides the pages to the viewpager widget.
        viewPager.adapter = object: FragmentStateAdapter(this) {

            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment {
                println("Position: $position")
                // Page 0 is the summary and page 1 the raw text; the tab titles below use the same
                // order.
                return if (position == 0) parsedFragment
                else rawFragment
            }
        }

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 0) "Summary"
            else "Raw Data"
        }.attach()

        // For example, "example.com" splits into ["example", "com"], and the server choice below
        // reads only the last element.
        val extension = hostname.split(".")

        // The last dot-separated label picks the server: "example.com" gives "com", so
        // secondServer is set and the query goes to "com.whois-servers.net". An IP address, whose
        // last label is a number, goes to ARIN's server, which answers for addresses.
        if (extension.get(extension.lastIndex).lowercase() == "com" || extension.get(extension.lastIndex).lowercase() == "net") {
            secondServer = true
        }

        telnet = TelnetConnection(if (extension.get(extension.lastIndex).toIntOrNull() != null) "whois.arin.net" else "${extension.get(extension.lastIndex)}.whois-servers.net", 43)

        showStatus("Retrieving data", true)

        AuditLog.logAction("Whois", hostname, "Tools")

        telnet.setListener(object: TerminalConnectionListener {
            override fun connected() {
                if (secondServer) {
                    val data = "=${hostname}\n"
                    telnet.write(data.toByteArray())
                } else {
                    // The new set starts with this hostname; an older entry for the same name is
                    // removed before the rest are added, so it is stored once.
                    val whoisLog = mutableSetOf(hostname)
                    val oldLog = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE)
                        .getStringSet("Whois Log", mutableSetOf<String>())!!
                    val logEdit = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).edit()
                    if (oldLog.size > 0) {
                        oldLog.remove(hostname)
                        whoisLog.addAll(oldLog)
                    }
                    logEdit.putStringSet("Whois Log", whoisLog)
                    // commit writes synchronously, so the log is saved before the query is sent.
                    logEdit.commit()
                    setResult(Activity.RESULT_OK)
                    // trimIndent drops the blank first and last lines, so the query sent is the
                    // hostname followed by one newline.
                    val data =
                        """
                        $hostname
                        
                        """.trimIndent()
                    telnet.write(data.toByteArray())
                }
            }

            override fun received(buffer: ByteArray, offset: Int, length: Int) {
                // All bytes received so far are decoded together with the default charset.
                rawBytes.write(buffer, offset, length)
                data.setLength(0)
                data.append(String(rawBytes.toByteArray()))
            }

            override fun disconnected() {
                if (secondServer) {
                    // The registry reply is parsed first, so the summary shows something if the
                    // referral is never followed; a later final reply parses over it.
                    parsedFragment.parseData(data.toString())

                    // Lower-casing and turning CRLF into LF let the searches below match however
                    // the server formats its reply.
                    val newData = data.toString().lowercase().replace("\r\n", "\n")

                    // Matches a line such as "domain name: example.com", and the referral must
                    // appear after that line.
                    val startIndex = newData.indexOf(": ${hostname.lowercase()}\n")
                    if (startIndex >= 0 && newData.indexOf("whois server: ", startIndex) >= 0) {
                        val path = newData.substring(startIndex)
                        // 14 is the length of "whois server: ", so serverText starts at the server
                        // name.
                        val serverStart = path.indexOf("whois server: ") + 14
                        val serverText = path.substring(serverStart)
                        // -1 when the server name is the last text in the reply, in which case the
                        // whole remainder is used.
                        val endIndex = serverText.indexOf("\n")

                        // Cleared before reconnecting, so the next connect sends the plain query
                        // and records the log, and the next disconnect shows the final result.
                        secondServer = false

                        telnet = TelnetConnection(if (endIndex >= 0) serverText.substring(0, endIndex) else serverText, 43)
                        telnet.setListener(this)
                        // Both buffers are emptied so the referral reply does not include the
                        // registry text.
                        data = StringBuffer()
                        rawBytes.reset()
                        telnet.connect()
                    } else {
                        setResult(Activity.RESULT_CANCELED)
                        result = true
                        showMessageAndFinish("Invalid Domain Name ${hostname}")
                    }
                } else {
                    parsedFragment.parseData(data.toString())
                    rawFragment.setData(data.toString())
                    hideStatus()
                }
            }

            // A connect failure always ends the activity; any other error ends it only if nothing
            // has been received, otherwise the data received so far is left as it is.
            override fun error(error: String) {
                setResult(Activity.RESULT_CANCELED)
                result = true
                hideStatus()
                if (error.indexOf("failed to connect") >= 0) {
                    showMessageAndFinish("Failed to connect to whois server, please try again later.")
                } else if (this@WhoisResultsActivity.data.isEmpty()) {
                    showMessageAndFinish("Invalid Domain Name ${hostname}\n$error")
                }
            }

            // Host keys, prompts and confirmations have no use for whois, so they are declined or
            // answered empty.
            override fun acceptKey(hostname: String, port: Int, serverHostKeyAlgorithm: String, serverHostKey: ByteArray): Boolean
                = false

            override fun inputDialog(message: String, masked: Boolean): String
                = ""

            override fun inputDialogConfirm(challenge: String?): Boolean
                = false
        })

        // The connection starts only after the listener is attached, through
        // ITmanUtils.runInBackground.
        ITmanUtils.runInBackground(200) {
            telnet.connect()
        }
    }
}
