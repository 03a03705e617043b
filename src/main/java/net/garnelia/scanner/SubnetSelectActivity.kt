/*
 * Lets the user pick an IP range to scan by keeping the start address, prefix length, subnet mask
 * and end address consistent, then opens the scan screen with the start and end. Starting values
 * come from the device's first non-loopback IPv4 address when no agent extra is given, or later
 * from an agent's networkInfo reply, which is fetched through a tunnel and offered in two nested
 * dialogs. Watchers on the prefix and mask fields recompute each other and the end address. The
 * shared editing flag keeps their own setText calls from re-triggering the other watcher.
 */
package net.garnelia.scanner

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.signup.SignupScanActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings

class SubnetSelectActivity : BaseActivity() {
    private val buttonInterface by lazy { findViewById<Button>(R.id.button) }
    private val spinnerAgent by lazy { findViewById<Spinner>(R.id.spinnerAgent) }
    private val editStartIp by lazy { findViewById<EditText>(R.id.editIP) }
    private val editEndIp by lazy { findViewById<EditText>(R.id.editEnd) }
    private val editPrefixLength by lazy { findViewById<EditText>(R.id.editPrefixLength) }
    private val editSubnetMask by lazy { findViewById<EditText>(R.id.editSubnet) }
    /**
     * Set only by loadInterfaces. It maps interface names to arrays of address objects, and the
     * dialog click handlers read it afterwards.
     */
    private lateinit var networkInterfaces: JsonObject
    /**
     * True while a watcher is updating fields, so the setText calls it makes are ignored by the
     * other watcher instead of looping.
     */
    private var editing = false

    private fun updateSubnetMask() {
        // The width follows the start field: any ':' means IPv6 (16 bytes), otherwise IPv4 (4
        // bytes).
        val bytes = ByteArray(if (editStartIp.text.indexOf(':') >= 0) 16 else 4)
        try {
            if (editPrefixLength.text.length > 0) {
                var length = editPrefixLength.text.toString().toInt()
                // Lengths above the address's bits (32, or 128 for IPv6) are cut to them.
                if (length > bytes.size * 8) {
                    length = bytes.size * 8
                }
                // Sets the first length bits most-significant first, e.g. 20 gives 255.255.240.0.
                // An empty or negative length leaves every byte zero; a non-numeric length throws
                // and the mask keeps its old text.
                for (i in 0..<length) {
                    bytes[i / 8] = (bytes[i / 8].toInt() or (1 shl (7 - (i % 8)))).toByte()
                }
            }
            editSubnetMask.setText(ipArrayToString(bytes))
        }
        catch(_: Exception) { Log.w("Subnet", "Format exception") }
    }

    private fun ipArrayToString(data: ByteArray) : String {
        // Only 4- or 16-byte arrays are accepted; getByAddress throws for other lengths, and
        // callers catch that.
        return InetAddress.getByAddress(data).hostAddress
    }

    private fun ipStringToArray(data: String) : ByteArray {
        // Numeric literals are parsed directly; any other text is resolved as a host name.
        return InetAddress.getByName(data).address
    }

    private fun updateEndIp() {
        try {
            val prefix = editPrefixLength.text.toString().toInt()
            val bytes = ipStringToArray(editStartIp.text.toString())
            for (i in 0..<bytes.size * 8) {
                if (i < prefix) continue
                bytes[i / 8] = (bytes[i / 8].toInt() or (1 shl (7 - (i % 8)))).toByte()
            }
            editEndIp.setText(ipArrayToString(bytes))
        }
        catch(_: Exception) { Log.w("Subnet", "Format exception") }
    }

    private fun updatePrefixLength(data: String) {
        try {
            val bytes = ipStringToArray(data)
            var count = 0
            for (b in bytes) {
                for (i in 0..<8) {
                    if ((b.toInt() shr (7 - i) and 1) == 1) {
                        count++
                    }
                    else {
                        editPrefixLength.setText("$count")
                        return
                    }
                }
            }
            // every bit of the mask is set
            editPrefixLength.setText("$count")
        } catch(_: Exception) { Log.w("Subnet", "Format exception") }
    }

    private fun getDeviceIp() : InterfaceAddress? {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val ifaces = interfaces.nextElement().interfaceAddresses
            for (addr in ifaces) {
                val inet = addr.address
                // Returns the first IPv4, non-loopback address in enumeration order, with its
                // prefix length, or null if none exists.
                if (inet == null || inet.isLoopbackAddress || inet !is Inet4Address) continue
                Log.i("Subnet", "Current ip: " + inet.hostAddress + " - " + addr.networkPrefixLength + " - " + addr.address)
                return addr
            }
        }
        return null
    }

    private fun selectAddress(addr: JsonObject) {
        // Expects address, subnetMaskLength and netmask keys. Setting the prefix fires its
        // watcher, which recomputes the mask. The next setText replaces that with the reply's
        // netmask, and the mask watcher then recomputes the prefix from it, so the reply's netmask
        // wins.
        editStartIp.setText(addr.get("address").asString)
        editPrefixLength.setText("${addr.get("subnetMaskLength").asInt}")
        editSubnetMask.setText(addr.get("netmask").asString)
        updateEndIp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_subnet)

        TunnelManager.loadAgentsSpinner(this, intent.getStringExtra("agent"), false, true)

        // if there's a network agent selected, don't do any local IP lookups.
        if (!intent.hasExtra("agent") || intent.getStringExtra("agent") == null) {
            // These fields are filled before the watchers are attached below, so mask and end are
            // derived explicitly here.
            val addr = getDeviceIp()
            if (addr != null) {
                editStartIp.setText(addr.address.hostAddress)
                editPrefixLength.setText("${addr.networkPrefixLength}")
                updateSubnetMask()
                updateEndIp()
            }
        }

        buttonInterface.setOnClickListener { onLoadInterfacesClick(it) }

        editPrefixLength.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!editing) {
                    editing = true
                    updateSubnetMask()
                    updateEndIp()
                    editing = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        editSubnetMask.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!editing) {
                    editing = true
                    updatePrefixLength(s?.toString() ?: return)
                    updateEndIp()
                    editing = false
                }
            }
            override fun afterTextChanged(s: Editable?) { }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_start, Menu.NONE, "Start Scan")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_start) {
            val intent = Intent(this, SignupScanActivity::class.java)
            // Position 0 or no selection means a local scan; otherwise the selected agent name is
            // passed.
            if (spinnerAgent.selectedItemPosition == 0 || spinnerAgent.selectedItem == null) {
                intent.putExtra("localScan", true)
            }
            else {
                intent.putExtra("AgentName", spinnerAgent.selectedItem as String)
            }
            // Passes whatever the fields hold. An end that failed to compute keeps its previous
            // text.
            intent.putExtra("start", editStartIp.text.toString())
            intent.putExtra("end", editEndIp.text.toString())
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    private suspend fun loadInterfaces() {
        showStatus(getString(R.string.loading))
        try {
            // Opens a tunnel through the selected agent to port 4153 on its host; the returned
            // local port is used for HTTPS.
            val localPort = TunnelManager.createTunnel(spinnerAgent.selectedItem as String, "localhost", 4153, "tcp")
            val baseurl = "https://localhost:${localPort}/networkInfo"
            val token = LocalSettings.getString("login_token", null)
            val conn = ITmanUtils.createHTTPConnection(baseurl, false)
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.requestMethod = "GET"
            conn.readTimeout = 15000
            // Reading responseMessage sends the request before the body is read. The 15000 ms read
            // timeout applies while waiting for the reply.
            Log.i("Subnet", "Connection: ${conn.responseMessage}")

            networkInterfaces = JsonParser.parseString(ITmanUtils.readStreamFully(conn.inputStream)).asJsonObject
            // Dialog entries follow the reply's key order, and keys[index] maps a tap back to its
            // interface.
            val keys = Array<String>(networkInterfaces.size()) { i -> networkInterfaces.keySet().toTypedArray()[i] }
            // Dialogs must be built and shown on the main thread, so the parsed reply is handed
            // over here.
            withContext(Dispatchers.Main) {
                val dialog = AlertDialog.Builder(this@SubnetSelectActivity)
                    .setTitle("Select Interface")
                    .setItems(keys) { _, index ->
                        val addresses = networkInterfaces[keys[index]].asJsonArray
                        // Each address object's address string becomes one entry, and addrIndex
                        // maps back to the same object.
                        val interfaceList = Array<String>(addresses.size()) { i -> addresses[i].asJsonObject["address"].asString }
                        val items = AlertDialog.Builder(this@SubnetSelectActivity)
                            .setTitle("Select Address")
                            .setItems(interfaceList) { _, addrIndex ->
                                buttonInterface.text = keys[index]
                                val addr = addresses[addrIndex].asJsonObject
                                selectAddress(addr)
                            }
                            .setNeutralButton("Cancel", null)
                            .create()
                        items.show()
                    }
                    .setNeutralButton("Cancel", null)
                    .create()
                dialog.show()
            }
        }
        catch(ex: Exception) {
            // Any failure in tunnel, request, parse or JSON shape ends here with a logged stack
            // trace and a message. hideStatus runs after both paths.
            Log.e("Subnet", Log.getStackTraceString(ex))
            showMessage("Error getting interfaces.")
        }
        hideStatus()
    }

    private fun onLoadInterfacesClick(v: View) {
        // loadInterfaces does network I/O, so it runs on the IO dispatcher rather than the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch() { loadInterfaces() }
    }

}
