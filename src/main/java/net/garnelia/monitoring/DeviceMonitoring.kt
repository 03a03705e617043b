/*
 * Runs, as a background worker, every cached monitor whose agent matches this device, and posts
 * one result per check to the API server. doWork starts one coroutine per monitor and picks a
 * check by its type: ping, HTTP, TCP connect, a WinRM query, an SNMP read, or a cluster query.
 * Each check builds a JSON response with "success" and either a "responseTime" value or an "error"
 * text. Each check then hands that response to saveResponse, which sends it with the monitor
 * itself. The checks share no state beyond the monitor objects they are given and the global SNMP
 * security protocol registry.
 */
package net.garnelia.monitoring

import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.garnelia.MainActivity
import net.garnelia.keychain.Keychain
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.Node
import net.garnelia.scale.thrift.NodeNetworkStatus
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainState
import net.garnelia.tools.PingDirect
import net.garnelia.tools.PingListener
import net.garnelia.tools.PingResponse
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.NTLM
import net.garnelia.windows.WinRM
import org.snmp4j.AbstractTarget
import org.snmp4j.CommunityTarget
import org.snmp4j.PDU
import org.snmp4j.ScopedPDU
import org.snmp4j.Snmp
import org.snmp4j.UserTarget
import org.snmp4j.mp.MPv3
import org.snmp4j.mp.SnmpConstants
import org.snmp4j.security.AuthMD5
import org.snmp4j.security.AuthSHA
import org.snmp4j.security.PrivAES128
import org.snmp4j.security.PrivDES
import org.snmp4j.security.SecurityLevel
import org.snmp4j.security.SecurityModels
import org.snmp4j.security.SecurityProtocols
import org.snmp4j.security.TSM
import org.snmp4j.security.USM
import org.snmp4j.security.UsmUser
import org.snmp4j.smi.Address
import org.snmp4j.smi.GenericAddress
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import android.content.Context
import kotlin.math.max

/**
 * Each check reads a threshold from the monitor's "failureTime" field, but the field holds
 * whatever the check measures: milliseconds, a count or a percent.
 */
class DeviceMonitoring(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    /**
     * Queries a cluster once and answers every group monitor tied to this monitor from that single
     * set of node and VM data. A failed login or connect is only logged, and no response is
     * posted.
     */
    suspend fun doScale(monitor: JsonObject) {
        val session = ScaleSession()
        try {

            val authTag = monitor.get("auth").asString
            if (authTag == null) {
                return
            }
            // The keychain item must hold "login" and "password"; if either is missing, the call
            // throws and the catch below logs it.
            val keychainItem = Keychain.getItem(authTag)
            session.login = keychainItem.get("login").asString
            session.password = keychainItem.get("password").asString
            session.hostname = monitor.get("host").asString
            session.deviceMonitor = true
            session.connectThrifty()

            var nodes: List<Node> = emptyList()
            var errorNodes = ""
            var vms: List<VirDomain> = emptyList()
            var errorVms = ""
            // Nodes and VMs are fetched in parallel on this scope. Each block writes only its own
            // pair of variables, and those are read only after both awaits below.
            val scope = CoroutineScope(Dispatchers.IO)
            val nodesDeferred = scope.async {
                try {
                    session.getNodes()
                    nodes = session.nodes.value ?: emptyList()
                } catch (e: Exception) {
                    // A failure is kept as its first 30 characters rather than thrown, so one
                    // failed fetch still lets the subtypes that do not depend on it report.
                    errorNodes = e.message?.take(30) ?: e.toString().take(30)
                }
            }
            val vmsDeferred = scope.async {
                try {
                    session.getVms()
                    vms = session.virDomains.value ?: emptyList()
                } catch (e: Exception) {
                    errorVms = e.message?.take(30) ?: e.toString().take(30)
                }
            }
            nodesDeferred.await()
            vmsDeferred.await()

            // The cache is read again here, since group monitors are separate entries that
            // getGroupMonitors picks out for this monitor. An unreadable cache gives an empty
            // array and so no group results.
            val groupMonitors = MonitorUtils.loadMonitorsFromCache() ?: JsonArray()

            for (item in MonitorUtils.getGroupMonitors(monitor, groupMonitors)) {
                val groupMonitor = item.asJsonObject

                // Subtypes other than "nodes", "vms" and "ram" get no response.
                when (groupMonitor.get("subtype").asString) {
                    "nodes" -> {
                        if (errorNodes.isEmpty()) {
                            // The online node count is reported in "responseTime". Success means
                            // no threshold is set or the count is at most the threshold: with
                            // failureTime 3 and 2 nodes online, success is true.
                            val onlineCount = nodes.count { it.networkStatus == NodeNetworkStatus.ONLINE }
                            val response = JsonObject()
                            response.addProperty("responseTime", onlineCount)
                            response.addProperty("success", !groupMonitor.has("failureTime") || groupMonitor.get("failureTime").isJsonNull || groupMonitor.get("failureTime").asInt >= onlineCount)
                            saveResponse(groupMonitor, response)
                        } else {
                            val response = JsonObject()
                            response.addProperty("error", "Error: $errorNodes")
                            response.addProperty("success", false)
                            saveResponse(groupMonitor, response)
                        }
                    }
                    "vms" -> {
                        if (errorVms.isNotEmpty()) {
                            val response = JsonObject()
                            response.addProperty("error", "Error: $errorVms")
                            response.addProperty("success", false)
                            saveResponse(groupMonitor, response)
                        } else {
                            // Same rule as for nodes, counting only VMs in the RUNNING state.
                            val runningCount = vms.count { it.state == VirDomainState.RUNNING }
                            val response = JsonObject()
                            response.addProperty("responseTime", runningCount)
                            response.addProperty("success", !groupMonitor.has("failureTime") || groupMonitor.get("failureTime").isJsonNull || groupMonitor.get("failureTime").asInt >= runningCount)
                            saveResponse(groupMonitor, response)
                        }
                    }
                    "ram" -> {
                        // Memory needs both lists, so a node error is reported first, then a VM
                        // error.
                        if (errorNodes.isNotEmpty()) {
                            val response = JsonObject()
                            response.addProperty("error", "Error: $errorNodes")
                            response.addProperty("success", false)
                            saveResponse(groupMonitor, response)
                        } else if (errorVms.isNotEmpty()) {
                            val response = JsonObject()
                            response.addProperty("error", "Error: $errorVms")
                            response.addProperty("success", false)
                            saveResponse(groupMonitor, response)
                        } else {
                            // A null memory size counts as 0, so such a node adds nothing to the
                            // total.
                            val totalMem = nodes.sumOf { it.memSize ?: 0L }
                            var usageMem = nodes.sumOf { it.systemMemUsageBytes ?: 0L }
                            // Memory used is the nodes' own system usage plus the memory of
                            // running VMs only. Stopped VMs are left out.
                            usageMem += vms.filter { it.state == VirDomainState.RUNNING }.sumOf { it.mem ?: 0L }
                            // Integer percent, with a divisor of at least 1 so an empty node list
                            // gives 0. For example, a 64 GiB total with 8 used by the system and
                            // 24 by running VMs gives 100*32/64 = 50.
                            val percentUsed = 100 * usageMem / max(totalMem, 1L)
                            val response = JsonObject()
                            response.addProperty("responseTime", percentUsed)
                            response.addProperty("success", !groupMonitor.has("failureTime") || groupMonitor.get("failureTime").isJsonNull || groupMonitor.get("failureTime").asInt >= percentUsed)
                            saveResponse(groupMonitor, response)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Log.w("Monitor", Log.getStackTraceString(e))
        } finally {
            // Closing is wrapped so that a failure while closing cannot replace a result already
            // posted or escape the worker.
            runCatching { session.close() }
        }
    }
    /**
     * Reads one OID over SNMP v2c or v3, reduces it to a number with the method in "snmpMethod",
     * and posts it. Any exception posts a failure with the first 50 characters of the message.
     */
    suspend fun doSnmp(monitor: JsonObject) {
        val keychainItem = Keychain.getItem(monitor.get("auth").asString)
        // A missing keychain item is reported as its own error rather than left to throw later.
        if (keychainItem == null) {
            val response = JsonObject()
            response.addProperty("error", "No keychain")
            response.addProperty("success", false)
            saveResponse(monitor, response)
            return
        }

        var snmp: Snmp? = null
        try {
            // Each check opens its own UDP transport, and the finally block closes it.
            val transport = DefaultUdpTransportMapping()
            snmp = Snmp(transport)
            // The transport must listen before any request is sent, or the replies would have
            // nowhere to arrive.
            transport.listen()
            val pdu: PDU
            val target: AbstractTarget<Address>

            // Only the exact string "2" selects community-based v2c; any other version value goes
            // down the v3 path.
            if (monitor.get("version").asString == "2") {
                val communityTarget = CommunityTarget<Address>()
                communityTarget.community = OctetString(keychainItem.get("community").asString)
                // The "/161" suffix sets the standard SNMP port in the address format that
                // GenericAddress.parse accepts.
                communityTarget.address = GenericAddress.parse(monitor.get("host").asString + "/161")
                communityTarget.retries = 2
                // Two retries at 1500 ms each mean an unanswered GET costs about 4.5 seconds.
                communityTarget.timeout = 1500
                communityTarget.version = SnmpConstants.version2c

                pdu = PDU()
                pdu.add(VariableBinding(OID(monitor.get("oid").asString)))
                pdu.type = PDU.GET

                target = communityTarget
            } else {
                // Only "MD5" and "SHA1" enable authentication; any other value means none.
                val authProtocol = when (keychainItem.get("authMethod").asString) {
                    "MD5" -> AuthMD5.ID
                    "SHA1" -> AuthSHA.ID
                    else -> null
                }

                // Privacy is considered only when authentication is set, since SNMPv3 has no
                // privacy-without-auth level.
                val privProtocol = if (authProtocol != null)  {
                    when (keychainItem.get("privacyMethod").asString) {
                        "DES" -> PrivDES.ID
                        "AES" -> PrivAES128.ID
                        else -> null
                    }
                } else {
                    null
                }

                val user = OctetString(keychainItem.get("user").asString)
                val authPassword = if (authProtocol != null) OctetString(keychainItem.get("authPassword").asString) else null
                // Passwords are read from the keychain only for the protocols in use, so unused
                // fields may be absent.
                val privatePassword = if (privProtocol != null) OctetString(keychainItem.get("privacyPassword").asString) else null

                val userTarget = UserTarget<Address>()
                // The level follows the protocols chosen. For example, authMethod "SHA1" with
                // privacyMethod "none" gives AUTH_NOPRIV.
                userTarget.securityLevel = if (privProtocol != null) SecurityLevel.AUTH_PRIV else if (authProtocol != null) SecurityLevel.AUTH_NOPRIV else SecurityLevel.NOAUTH_NOPRIV
                userTarget.securityName = user
                userTarget.address = GenericAddress.parse(monitor.get("host").asString + "/161")
                userTarget.retries = 2
                userTarget.timeout = 1500
                userTarget.version = SnmpConstants.version3

                // snmp4j 3 registers none of these by default.
                SecurityProtocols.getInstance().addAuthenticationProtocol(AuthMD5())
                SecurityProtocols.getInstance().addAuthenticationProtocol(AuthSHA())
                SecurityProtocols.getInstance().addPrivacyProtocol(PrivDES())
                SecurityProtocols.getInstance().addPrivacyProtocol(PrivAES128())
                // The USM gets a freshly created local engine ID and an engine boot count of 0.
                val usm = USM(SecurityProtocols.getInstance(), OctetString(MPv3.createLocalEngineID()), 0)
                // The checks run at once, so each Snmp gets its own USM; one set in the shared
                // SecurityModels would be replaced by the next check's, losing this user.
                (snmp.getMessageProcessingModel(MPv3.ID) as MPv3).securityModels = SecurityModels.getCollection(arrayOf(usm))
                SecurityModels.getInstance().addSecurityModel(TSM(OctetString(MPv3.createLocalEngineID()), false))

                // The user is added under its security name. Null protocols and passwords stand
                // for the levels chosen above.
                snmp.usm.addUser(user, UsmUser(user, authProtocol, authPassword, privProtocol, privatePassword))

                // v3 requires a ScopedPDU; the v2c branch uses a plain PDU.
                pdu = ScopedPDU()
                pdu.add(VariableBinding(OID(monitor.get("oid").asString)))
                pdu.type = PDU.GET

                target = userTarget
            }

            // Any method other than "percent" or "value", including a missing one, falls through
            // to the change rate.
            val value: Long = when(monitor.get("snmpMethod").asString) {
                "percent" -> {
                    snmpPercent(snmp, target, OID(monitor.get("oid").asString), OID(monitor.get("oidTotal").asString), pdu)
                }
                "value" -> {
                    snmpValue(snmp, target, OID(monitor.get("oid").asString), pdu)
                }
                else -> {
                    snmpChange(snmp, target, OID(monitor.get("oid").asString), pdu)
                }
            }

            // Non-negative values are posted with success when no threshold is set or the value is
            // strictly below it. Here a larger value counts as worse, unlike the cluster counts.
            if (value >= 0) {
                val response = JsonObject()
                response.addProperty("responseTime", value)
                response.addProperty("success", !monitor.has("failureTime") || value < monitor.get("failureTime").asInt)
                saveResponse(monitor, response)
            } else if (value == -1L) {
                val response = JsonObject()
                response.addProperty("error", "No response")
                response.addProperty("success", false)
                saveResponse(monitor, response)
            }
        } catch (e: Exception){
            Log.w("Monitor", Log.getStackTraceString(e))
            val failure = JsonObject()
            failure.addProperty("success", false)
            failure.addProperty("error", e.message?.take(50) ?: e.toString())
            saveResponse(monitor, failure)
        } finally {
            // A null snmp, left when the constructor threw, is skipped.
            runCatching { snmp?.close() }
        }
    }

    /**
     * Returns the counter's change per millisecond over about five seconds. For example, 1,000,000
     * then 1,500,000 over 5000 ms gives 100. Either read missing gives -1.
     */
    private suspend fun snmpChange(snmp: Snmp, target: AbstractTarget<Address>, oid: OID, pdu: PDU): Long {
        val firstValue: Long? = snmp.get(pdu, target)?.response?.getVariable(oid)?.toLong()
        // The clock starts after the first GET returns, so the divisor is the real gap between the
        // two reads rather than the nominal 5000 ms.
        val startTime = System.currentTimeMillis()
        // delay suspends rather than blocking, so other checks keep running on the IO pool
        // meanwhile.
        delay(5000)
        val secondValue: Long? = snmp.get(pdu, target)?.response?.getVariable(oid)?.toLong()
        return if (firstValue != null && secondValue != null) {
            (secondValue - firstValue) / (System.currentTimeMillis() - startTime)
        } else {
            -1L
        }
    }

    /**
     * Waits for every matching check to finish and returns success whatever the individual checks
     * reported. Each check reports its own outcome to the server.
     */
    override suspend fun doWork(): Result {
        Log.d("Monitor", "Starting device monitoring.")
        val monitors = MonitorUtils.loadMonitorsFromCache()
        withContext(Dispatchers.IO) {
            // A monitor runs here only if it has a non-null "agent" equal to this device's name;
            // others belong to other agents.
            val tasks: List<Deferred<Unit>> = (monitors ?: JsonArray()).asSequence().filter {
                it.asJsonObject.has("agent") && !it.asJsonObject.get("agent").isJsonNull && it.asJsonObject.get("agent").asString == MainActivity.getDeviceName()
            }.map {
                async(Dispatchers.IO) {
                    val monitor = it.asJsonObject
                    val type = monitor.get("type").asString

                    // Unknown types fall through and produce no response.
                    when (type) {
                        "ping" -> doPing(monitor)
                        "http" -> doHttp(monitor)
                        "tcp" -> doTcp(monitor)
                        "windows" -> doWindows(monitor)
                        "snmp" -> doSnmp(monitor)
                        "hc3cluster" -> doScale(monitor)
                    }
                }
            }.toList()
            // Waiting on every task keeps the worker alive until all results are posted.
            tasks.forEach { it.await() }
            Log.d("Monitor", "Finished device monitoring.")
        }
        return Result.success()
    }

    /**
     * Times a GET request up to its status line, then checks the status and, optionally, the body
     * text, and posts one response.
     */
    fun doHttp(monitor: JsonObject) {
        var connection: HttpURLConnection? = null

        try {
            connection = URL(monitor.get("host").asString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"

            // The time runs until the status line arrives, so it excludes reading the body.
            val httpStartTime = System.currentTimeMillis()
            // Reading responseCode is what sends the request and waits for the reply.
            val code = connection.responseCode
            val responseTime = System.currentTimeMillis() - httpStartTime
            // Without an expected code saved, any code below 400 counts as an answer.
            val codeExpected = if (monitor.has("statusCode")) code == monitor.get("statusCode").asInt else code < 400
            // A wrong status is reported with its code and message. Only when the status is
            // accepted is the body searched for "responseContains". The error stream is read when
            // present, so an expected error status can still have its page checked.
            val error = if (!codeExpected) "$code, ${connection.responseMessage}"
                else if (monitor.has("responseContains") && !ITmanUtils.readStreamFully(connection.errorStream ?: connection.inputStream).contains(monitor.get("responseContains").asString)) "Response does not contain ${monitor.get("responseContains").asString}"
                else null

            val response = JsonObject()
            response.addProperty("responseTime", responseTime)
            // Success needs no error and a time strictly below the threshold. An accepted status
            // with a slow reply is still posted with its time but marked failed.
            response.addProperty("success", error == null && (!monitor.has("failureTime") || responseTime < monitor.get("failureTime").asInt))
            if (error != null) response.addProperty("error", error)
            saveResponse(monitor, response)
        } catch (e: Exception) {
            Log.w("Monitor", Log.getStackTraceString(e))
            val response = JsonObject()
            response.addProperty("success", false)
            // A server that cannot be reached has no status to read; asking for it would throw again.
            response.addProperty("error", e.toString().take(30))
            saveResponse(monitor, response)
        }
    }

    /**
     * Starts a ping whose callbacks post the result, so this returns at once and the response
     * arrives later from the listener.
     */
    fun doPing(monitor: JsonObject) {
        val pingtool = PingDirect(monitor.get("host").asString, 1, 2, 52, false)

        pingtool.setListener(object : PingListener {
            override fun ended() {
            }

            // A ping that cannot start (no route, unknown host) is posted as a failure too.
            override fun error(message: String?) = failed(message)

            override fun failed(message: String?) {
                Log.w("Monitor", "Ping error: $message")
                val response = JsonObject()
                response.addProperty("success", false)
                response.addProperty("error", message)
                saveResponse(monitor, response)
            }

            override fun started(address: String?, ip: String?) {
                // Null values from the tool are stored as empty strings.
                pingtool.setIP(ip ?: "")
                pingtool.setAddress(address ?: "")

                Log.i("Monitor", "Started ping: $ip")
            }

            override fun success(pingResponse: PingResponse?) {
                val response = JsonObject()
                // A reply at exactly the threshold still counts as success. With no threshold, any
                // reply succeeds.
                response.addProperty("success", if (monitor.has("failureTime")) pingResponse?.time?.toInt()!! <= monitor.get("failureTime").asInt else true)
                response.addProperty("responseTime", pingResponse?.time)
                saveResponse(monitor, response)
            }

            override fun timeout() {
                Log.i("Monitor", "Ping time out")
                val response = JsonObject()
                response.addProperty("success", false)
                response.addProperty("error", "timeout")
                saveResponse(monitor, response)

            }
        })

        // The listener must be set before starting, or early callbacks would be missed.
        pingtool.startPing()
    }

    /**
     * Measures how long opening a TCP connection takes. The socket is closed right away, and no
     * data is exchanged.
     */
    fun doTcp(monitor: JsonObject) {
        try {
            val monitorStart = System.currentTimeMillis()
            // The Socket constructor connects, so the timing covers name lookup plus connect.
            val socket = Socket(monitor.get("host").asString, monitor.get("port").asInt)
            val responseTime = System.currentTimeMillis() - monitorStart
            socket.close()
            val response = JsonObject()
            response.addProperty("responseTime", responseTime)
            // Success needs no threshold or a time strictly below it. A refused or unreachable
            // port throws and is reported below.
            response.addProperty("success", !monitor.has("failureTime") || responseTime < monitor.get("failureTime").asInt)
            saveResponse(monitor, response)
        } catch (e: Exception) {
            Log.w("Monitor", Log.getStackTraceString(e))
            val response = JsonObject()
            response.addProperty("error", e.toString().take(30))
            response.addProperty("success", false)
            saveResponse(monitor, response)
        }
    }

    /**
     * Runs one query over WinRM on port 5985 and reports a percent: memory used, disk used, or
     * processor load. If the keychain item is missing, nothing is posted.
     */
    fun doWindows(monitor: JsonObject) {
        try {
            val winrm = WinRM()
            winrm.host = monitor.get("host").asString + ":5985"
            // The original host is kept alongside the host field before any request is made.
            winrm.originalHost = winrm.host
            val authLine = monitor.get("auth").asString

            if (authLine != null) {
                val authObject = Keychain.getItem(authLine)

                if (authObject != null) {
                    winrm.login = authObject.get("login").asString
                    winrm.password = authObject.get("password").asString
                    // A keychain item without a "domain" field throws here and is reported as an
                    // error.
                    winrm.domain = authObject.get("domain").asString
                    winrm.timeout = 10
                    winrm.ntlm = NTLM()

                    val metric = monitor.get("metric").asString
                    val commandString = when (metric) {
                        "Memory" -> "Get-CimInstance Win32_OperatingSystem | select FreePhysicalMemory,TotalVisibleMemorySize"
                        "Disk Space" -> "Get-CimInstance Win32_Volume | where DriveLetter -eq \"${if (monitor.has("drive")) monitor.get("drive").asString else "C:"}\" | select FreeSpace,Capacity"
                        else -> "Get-CimInstance Win32_Processor | select LoadPercentage"
                    }

                    val results = winrm.run(commandString)
                    // The shell is closed before the results are parsed, since parsing needs no
                    // further calls.
                    winrm.close_shell()

                    val responseValue: Int = when (metric) {
                        "Memory" -> {
                            val freeBytes = results.get(0).asJsonObject.get("FreePhysicalMemory").asLong
                            // Both memory fields come in the same unit, so their ratio is a true
                            // percent of used memory.
                            val totalBytes = results.get(0).asJsonObject.get("TotalVisibleMemorySize").asLong
                            (100 * (totalBytes - freeBytes) / totalBytes).toInt()
                        }
                        "Disk Space" -> {
                            val freeBytes = results.get(0).asJsonObject.get("FreeSpace").asLong
                            val totalBytes = results.get(0).asJsonObject.get("Capacity").asLong
                            (100 * (totalBytes - freeBytes) / totalBytes).toInt()
                        }
                        else -> results.get(0).asJsonObject.get("LoadPercentage").asInt
                    }

                    val response = JsonObject()
                    response.addProperty("responseTime", responseValue)
                    // A value equal to the threshold still succeeds.
                    response.addProperty("success", !monitor.has("failureTime") || response.get("responseTime").asInt <= monitor.get("failureTime").asInt)
                    saveResponse(monitor, response)
                }
            }
        } catch (e: Exception) {
            Log.w("Monitor", Log.getStackTraceString(e))
            val response = JsonObject()
            response.addProperty("error", e.toString().take(30))
            response.addProperty("success", false)
            saveResponse(monitor, response)
        }
    }

    /**
     * Sends the monitor and its response together as one JSON body to the server's monitorresponse
     * endpoint. Any failure is only logged, so that result is not delivered.
     */
    fun saveResponse(monitor: JsonObject, response: JsonObject) {
        Log.d("Device monitoring", response.toString())
        try {
            val connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitorresponse", false)
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The token comes from local settings; if none is stored, an empty default is sent
            // after "Bearer ".
            connection.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""))
            connection.setRequestProperty("Content-Type", "application/json")

            val responseCopy = JsonObject()
            responseCopy.add("monitor", monitor)
            responseCopy.add("monitorResponse", response)

            // The body is written as UTF-8, and use closes the stream once it is written.
            connection.outputStream.use { it.write(responseCopy.toString().toByteArray(Charsets.UTF_8)) }

            // Reading the status completes the request; the write alone does not wait for the
            // server.
            Log.i("Monitor", "Monitor event save response: ${connection.responseMessage}, ${connection.responseCode}")
            connection.disconnect()
        } catch (e: Exception) {
            Log.w("Monitor", Log.getStackTraceString(e))
        }
    }

    /**
     * Used as a percent of total: used 30 out of total 120 gives 25. A missing value gives -1,
     * "No response".
     */
    private fun snmpPercent(snmp: Snmp, target: AbstractTarget<Address>, oidUsed: OID, oidTotal: OID, pdu: PDU): Long {
        // The total's OID is added to the PDU passed in, so both GETs below send the same
        // two-binding request, and each reads its own variable from the reply.
        pdu.add(VariableBinding(oidTotal))
        val total: Long = snmp.get(pdu, target)?.response?.getVariable(oidTotal)?.toLong() ?: return -1
        val used: Long = snmp.get(pdu, target)?.response?.getVariable(oidUsed)?.toLong() ?: return -1

        // Integer division drops the fraction, so 1 out of 3 gives 33.
        return 100 * used / total
    }

    /**
     * Returns the raw value of one OID, or -1 when there is no reply or the variable is missing
     * from it.
     */
    private fun snmpValue(snmp: Snmp, target: AbstractTarget<Address>, oid: OID, pdu: PDU): Long {
        return snmp.get(pdu, target)?.response?.getVariable(oid)?.toLong() ?: -1
    }
}
