/*
 * Runs one pass of device monitoring as a WorkManager coroutine worker and reports each monitor's
 * outcome to the backend. doWork loads the cached monitor definitions and hands them, with this
 * worker, to ScanMonitorsBlock on the Default dispatcher. The check methods read fields such as
 * host, port, auth, metric and failureTime from a monitor JsonObject and probe the device over
 * HTTP, TCP, WinRM or SNMP; pingHost hands its outcome to PingCallback instead. Each result is a
 * JsonObject holding either responseTime and success, or error and success false, and goes through
 * postResult, which sends the monitor and result together to the monitorresponse endpoint.
 */
package com.lorlara.garnelia.monitoring

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.JsonObject
import com.lorlara.garnelia.Prefs
import com.lorlara.garnelia.keychain.KeychainHelper
import com.lorlara.garnelia.tools.PingTask
import com.lorlara.garnelia.utils.AppUtils
import com.lorlara.garnelia.windows.WinRmOptions
import com.lorlara.garnelia.windows.WinRmSession
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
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
import org.snmp4j.smi.GenericAddress
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping

/**
 * Worker whose check methods share no mutable state: each call builds its own connection, session
 * or SNMP transport from the monitor JSON it is given.
 */
class DeviceMonitoring(private val context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Sends the PDU once; in checkSnmp that PDU holds only the monitor's oid binding.
     */
    private fun getSnmpLong(snmp: Snmp, target: AbstractTarget, oid: OID, pdu: PDU): Long {
        // A timeout or missing variable yields -1, so checkSnmp posts it as "No response".
        val response = snmp.get(pdu, target)?.response ?: return -1L
        return (response.getVariable(oid)?.toLong()) ?: -1L
    }

    /**
     * Adds oidTotal to the caller's PDU, so both requests below ask for both OIDs, yet total is
     * read from the first reply and value from the second. A missing total falls back to 1 and a
     * missing value to 0, so a silent agent yields 0 rather than -1. Integer division truncates:
     * value 250 of total 1000 gives 100*250/1000 = 25, and 999 of 1000 gives 99. A total of 0
     * throws ArithmeticException, which checkSnmp's catch reports.
     */
    private fun getSnmpPercent(snmp: Snmp, target: AbstractTarget, oid: OID, oidTotal: OID, pdu: PDU): Long {
        pdu.add(VariableBinding(oidTotal))
        val total = ((snmp.get(pdu, target)?.response?.getVariable(oidTotal)?.toLong())) ?: 1L
        val value = (snmp.get(pdu, target)?.response?.getVariable(oid)?.toLong()) ?: 0L
        return 100 * value / total
    }

    /**
     * Reads a counter twice about five seconds apart and returns its increase per millisecond, for
     * example 10,000 then 60,000 over 5,000 ms gives 10. Elapsed time is measured from after the
     * first reply to after the second, so the second request's latency is included. The suspending
     * delay releases the thread while waiting.
     */
    internal suspend fun awaitSnmpLong(snmp: Snmp, target: AbstractTarget, oid: OID, pdu: PDU): Long {
        val value1 = (snmp.get(pdu, target)?.response?.getVariable(oid)?.toLong())
        val time = System.currentTimeMillis()
        delay(5 * 1000)
        val value2 = (snmp.get(pdu, target)?.response?.getVariable(oid)?.toLong())
        return if (value2 == null || value1 == null) {
            -1L
        } else (value2 - value1) / (System.currentTimeMillis() - time)
    }

    /**
     * Treats host as a full URL and times only connect(), so the status code and body are never
     * read and any HTTP status counts as reachable. A missing host, a malformed URL or a refused
     * connection all land in the catch.
     */
    private fun checkHttp(monitor: JsonObject) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(monitor["host"].asString).openConnection() as HttpURLConnection)
            connection.requestMethod = "GET"
            val time = System.currentTimeMillis()
            connection.connect()
            val result = JsonObject()
            val responseTime = System.currentTimeMillis() - time
            result.addProperty("responseTime", responseTime)
            val failureTime = monitor["failureTime"]?.asInt
            // Passes only when no failureTime is set or the time is strictly below it; 120 ms
            // against a failureTime of 120 fails.
            val success = failureTime == null || responseTime < failureTime
            result.addProperty("success", success)
            postResult(monitor, result)
        } catch (e: Exception) {
            e.printStackTrace()
            val result = JsonObject()
            result.addProperty("success",false)
            // Only the first 30 characters of the exception text are sent.
            result.addProperty("error", e.toString().take(30))
            postResult(monitor, result)
        }
    }

    /**
     * Exceptions are caught and printed here, so a failed upload neither aborts the caller's check
     * nor is retried.
     */
    private fun postResult(monitor: JsonObject, result: JsonObject) {
        Log.d("Device monitoring", result.toString())

        try {
            val connection = AppUtils.createConnection("${AppUtils.apiUrl}/monitorresponse", false)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${Prefs.getString("login_token", "")}"
            )
            connection.setRequestProperty("Content-Type", "application/json")
            val json = JsonObject()
            json.add("monitor", monitor)
            json.add("monitorResponse", result)

            // Writing the body and then reading responseMessage below is what completes the
            // request and fetches the server's status.
            connection.outputStream.use { it.write(json.toString().toByteArray()) }
            println("Response: ${connection.responseMessage}, ${connection.responseCode}")
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The constructor arguments are passed through unchanged; the outcome is handled by
     * PingCallback, which receives this worker, the task and the monitor.
     */
    private fun pingHost(monitor: JsonObject) {
        val ping = PingTask(monitor["host"].asString,1,2,52,false)
        ping.setListener(PingCallback(this,ping,monitor))
        ping.start()
    }

    private fun checkTcpPort(monitor: JsonObject) {
        try {
            val time = System.currentTimeMillis()
            // Constructing the Socket opens the connection, so the measured time is the connect
            // time; the socket is closed straight after.
            val socket = Socket(monitor["host"].asString, monitor["port"].asInt)
            val result = JsonObject()
            val responseTime = System.currentTimeMillis() - time
            socket.close()
            result.addProperty("responseTime", responseTime)
            val failureTime = monitor["failureTime"]?.asInt
            val success = failureTime == null || responseTime < failureTime
            result.addProperty("success", success)
            postResult(monitor, result)
        } catch (e: Exception) {
            e.printStackTrace()
            val result = JsonObject()
            result.addProperty("error", e.toString().take(30))
            result.addProperty("success", false)
            postResult(monitor, result)
        }
    }

    /**
     * Runs a PowerShell CIM query over WinRM on port 5985 and reports a percentage. If the
     * keychain has no item for the monitor's auth key, the method returns without posting
     * anything, unlike checkSnmp.
     */
    private fun checkWindowsMetric(monitor: JsonObject) {
        val session = WinRmSession()
        session.endpoint = "${monitor["host"].asString}:5985"
        session.baseUrl = session.endpoint!!
        val credentials = KeychainHelper.getItem(monitor["auth"].asString) ?: return
        session.login = credentials["login"].asString
        session.password = credentials["password"].asString
        session.domain = credentials["domain"].asString
        session.timeout = 10
        session.options = WinRmOptions()

        try {
            val output = session.execute(
                when (monitor["metric"].asString) {
                    "Disk Space" -> "Get-CimInstance Win32_Volume | where DriveLetter -eq \"C:\" | select FreeSpace,Capacity"
                    "Memory" -> "Get-CimInstance Win32_OperatingSystem | select FreePhysicalMemory,TotalVisibleMemorySize"
                    else -> "Get-CimInstance Win32_Processor | select LoadPercentage"
                }
            )
            session.close()

            val result = JsonObject()
            val response = when (monitor["metric"].asString) {
                "Disk Space" -> {
                    // Used disk percent is 100*(capacity-free)/capacity in Long arithmetic:
                    // capacity 500 and free 125 give 75.
                    output[0].asJsonObject["FreeSpace"].asLong.let {
                        val capacity = output[0].asJsonObject["Capacity"].asLong
                        (100 * (capacity - it) / capacity).toInt()
                    }
                }
                "Memory" -> {
                    output[0].asJsonObject["FreePhysicalMemory"].asInt.let {
                        val capacity = output[0].asJsonObject["TotalVisibleMemorySize"].asInt
                        (100L * (capacity - it) / capacity).toInt()
                    }
                }
                else -> output[0].asJsonObject["LoadPercentage"].asInt
            }
            // The percentage is stored under responseTime and passes when it is at most
            // failureTime, an inclusive limit unlike the other checks.
            result.addProperty("responseTime", response)
            val failureTime = monitor["failureTime"]?.asInt
            val success = failureTime == null || result["responseTime"].asInt <= failureTime
            result.addProperty("success", success)
            postResult(monitor, result)
        } catch (e: Exception) {
            e.printStackTrace()
            val result = JsonObject()
            result.addProperty("error", e.toString().take(30))
            result.addProperty("success", false)
            postResult(monitor, result)
        }
    }

    /**
     * A missing keychain item is reported as a failure with the error No keychain. Version "2"
     * uses a v2c community target; any other value takes the v3 path.
     */
    internal suspend fun checkSnmp(monitor: JsonObject) {
        val keychain = KeychainHelper.getItem(monitor["auth"].asString)
        if (keychain == null) {
            val error = JsonObject()
            error.addProperty("error", "No keychain")
            error.addProperty("success", false)
            postResult(monitor, error)
            return
        }

        // Kept outside the try so the finally block can close the Snmp instance even when setup or
        // the request throws.
        var session: Snmp? = null
        try {
            var target: AbstractTarget
            val transport = DefaultUdpTransportMapping()
            val snmp = Snmp(transport)
            session = snmp
            // The UDP transport must be listening before any get, or replies are never received.
            transport.listen()
            val pdu: PDU
            if (monitor["version"].asString == "2") {
                settings@ run {
                    target = CommunityTarget()
                    target.community = OctetString(keychain["community"].asString)
                    // Both target kinds use port 161 with two retries and a 1500 ms timeout.
                    target.address = GenericAddress.parse(monitor["host"].asString + "/161")
                    target.retries = 2
                    target.timeout = 1500
                    target.version = SnmpConstants.version2c
                    pdu = PDU()
                    pdu.add(VariableBinding(OID(monitor["oid"].asString)))
                    pdu.type = PDU.GET
                }
            } else {
                settings3@ run {
                    val authProtocol: OID? =
                        when (keychain["authMethod"].asString) {
                            "MD5" -> AuthMD5.ID
                            "SHA1" -> AuthSHA.ID
                            else -> null
                        }
                    // Privacy is only considered when an authentication protocol was chosen, so
                    // the security level below can never be privacy without authentication.
                    val privacyProtocol: OID? =
                        if (authProtocol == null) null else when (keychain["privacyMethod"].asString) {
                            "DES" -> PrivDES.ID
                            "AES" -> PrivAES128.ID
                            else -> null
                        }

                    val user = OctetString(keychain["user"].asString)
                    // Passphrases are read from the keychain only for protocols in use, so a
                    // no-auth entry needs no password fields.
                    val authPassphrase: OctetString? =
                        if (authProtocol == null) null else OctetString(keychain["authPassword"].asString)
                    val privPassphrase: OctetString? =
                        if (privacyProtocol == null) null else OctetString(keychain["privacyPassword"].asString)

                    target = UserTarget()
                    target.setSecurityLevel(
                        if (privacyProtocol != null) SecurityLevel.AUTH_PRIV
                        else if (authProtocol != null) SecurityLevel.AUTH_NOPRIV
                        else SecurityLevel.NOAUTH_NOPRIV
                    )
                    target.securityName = user
                    target.address = GenericAddress.parse(monitor["host"].asString + "/161")
                    target.retries = 2
                    target.timeout = 1500
                    target.version = SnmpConstants.version3

                    val securityProtocols: SecurityProtocols = SecurityProtocols.getInstance()
                    // Registers a USM and a TSM, each with a freshly created local engine ID, in
                    // the process-wide SecurityModels instance on each v3 check.
                    val usm = USM(securityProtocols, OctetString(MPv3.createLocalEngineID()), 0)
                    SecurityModels.getInstance().addSecurityModel(usm)

                    SecurityModels.getInstance().addSecurityModel(TSM(OctetString(MPv3.createLocalEngineID()), false))

                    snmp.usm.addUser(
                        user, UsmUser(
                            user,
                            authProtocol,  // Can be null for no Authentication
                            authPassphrase, privacyProtocol,  // Can be null for no Encryption
                            privPassphrase
                        )
                    )

                    pdu = ScopedPDU()
                    pdu.add(VariableBinding(OID(monitor["oid"].asString)))
                    pdu.type = PDU.GET

                }
            }

            // The method comes from snmpMethod: percent, value, or anything else for the
            // per-millisecond rate. Reads that fail come back as 0 in percent mode and -1 in the
            // other modes.
            val response = when (monitor["snmpMethod"].asString) {
                "percent" -> getSnmpPercent(snmp, target, OID(monitor["oid"].asString), OID(monitor["oidTotal"].asString), pdu)
                "value" -> getSnmpLong(snmp, target, OID(monitor["oid"].asString), pdu)
                else -> awaitSnmpLong(snmp, target, OID(monitor["oid"].asString), pdu)
            }

            // Non-negative readings pass only when strictly below failureTime; -1 becomes a No
            // response failure, and any other negative value, such as a counter that went down,
            // posts nothing.
            if (response >= 0) {
                val result = JsonObject()
                result.addProperty("responseTime", response)
                val failureTime = monitor["failureTime"]?.asInt
                val success = failureTime == null || response < failureTime
                result.addProperty("success", success)
                postResult(monitor, result)
            } else if (response == -1L) {
                val result = JsonObject()
                result.addProperty("error", "No response")
                result.addProperty("success", false)
                postResult(monitor, result)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val result = JsonObject()
            result.addProperty("success", false)
            // Uses up to 50 characters of the message, or the full exception text when there is no
            // message.
            result.addProperty("error", e.message?.take(50) ?: e.toString())
            postResult(monitor, result)
        } finally {
            session?.close()
        }
    }

    /**
     * Blocks on ScanMonitorsBlock running on the Default dispatcher and always returns success, so
     * individual check failures never make WorkManager report this work as failed.
     */
    override suspend fun doWork(): Result {
        val monitors = MonitorCache.loadMonitors()
        withContext(Dispatchers.Default) { ScanMonitorsBlock(this@DeviceMonitoring, monitors) }
        return Result.success()
    }
}
