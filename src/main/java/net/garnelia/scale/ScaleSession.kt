/*
 * Wraps a Thrift binary-protocol client that talks HTTPS to a server's /api/ path, with every call
 * keyed by a session id obtained at connect time. connectThrifty must run first: it builds the
 * client, creates the session, then runs refresh, which loads VMs, nodes and stats into LiveData
 * fields and starts a timer that keeps reloading stats. Each create, update, delete or action call
 * sends its request and then polls the returned task tag until the server reports completion or
 * error. A companion object holds one lazily created shared instance, plus helpers that turn byte
 * counts and server exceptions into display strings.
 */
package net.garnelia.scale

import androidx.lifecycle.MutableLiveData

import com.microsoft.thrifty.protocol.BinaryProtocol
import com.microsoft.thrifty.service.AsyncClientBase

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.garnelia.scale.thrift.Cluster
import net.garnelia.scale.thrift.ClusterFilter
import net.garnelia.scale.thrift.ClusterRegistrationData
import net.garnelia.scale.thrift.ClusterRegistrationDataFilter
import net.garnelia.scale.thrift.DNSConfig
import net.garnelia.scale.thrift.DNSConfigFilter
import net.garnelia.scale.thrift.EInvalidSession
import net.garnelia.scale.thrift.EPermissionDenied
import net.garnelia.scale.thrift.EServiceFailure
import net.garnelia.scale.thrift.EValidationError
import net.garnelia.scale.thrift.ISO
import net.garnelia.scale.thrift.ISOFilter
import net.garnelia.scale.thrift.IcosUpdate
import net.garnelia.scale.thrift.IcosUpdateFilter
import net.garnelia.scale.thrift.Node
import net.garnelia.scale.thrift.NodeFilter
import net.garnelia.scale.thrift.RemoteClusterConnection
import net.garnelia.scale.thrift.RemoteClusterConnectionFilter
import net.garnelia.scale.thrift.Role
import net.garnelia.scale.thrift.RoleFilter
import net.garnelia.scale.thrift.ScaleServiceClient
import net.garnelia.scale.thrift.StatsFilter
import net.garnelia.scale.thrift.TimeSource
import net.garnelia.scale.thrift.TimeSourceFilter
import net.garnelia.scale.thrift.TimeZone
import net.garnelia.scale.thrift.TimeZoneFilter
import net.garnelia.scale.thrift.User
import net.garnelia.scale.thrift.UserFilter
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainBlockDevice
import net.garnelia.scale.thrift.VirDomainFilter
import net.garnelia.scale.thrift.VirDomainSnapshot
import net.garnelia.scale.thrift.VirDomainSnapshotFilter
import net.garnelia.scale.thrift.VirDomainSnapshotSchedule
import net.garnelia.scale.thrift.VirDomainSnapshotScheduleFilter
import net.garnelia.scale.thrift.VirDomainStatsFilter
import net.garnelia.scale.thrift.VirDomainStats
import net.garnelia.utils.ITmanUtils


/**
 * A session object, encapsulating all the state and operations
 * used in communicating with a Scale computing server
 */
class ScaleSession {
    /**
     * postValue may be called off the main thread, so this works from an IO coroutine; observers
     * get the list later on the main thread.
     */
    suspend fun loadSchedules() {
        schedules.postValue((readVirDomainSnapshotSchedule()))
    }

    fun close() {
        // Only the stats timer is stopped here; the console connection and the client are left as
        // they are.
        refreshVirTimer?.cancel()
    }

    /**
     * Set by connectThrifty and passed to every server call, so any call made before connecting
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sessionId : String
    /**
     * hostname, port, login and password must all be set before connectThrifty; hostname, port and
     * sessionId are also copied into each console connection.
     */
    lateinit var hostname : String
    var port : Int = 443
    lateinit var login : String;
    lateinit var password : String;
    /**
     * Created in connectThrifty; every read or write method below depends on it being initialised.
     */
    private lateinit var client : ScaleServiceClient;
    /**
     * Set to true only at the end of refresh; nothing in this class sets it back to false.
     */
    var isConnected : Boolean = false;
    /**
     * When null, transport errors reported by the client listener are not shown anywhere.
     */
    var scaleActivity : ScaleActivity? = null
    var currentVmForDialog : MutableLiveData<VirDomain> = MutableLiveData<VirDomain>()
    var consoleSession : ScaleConsoleConnection? = null
    var deviceMonitor : Boolean = false

    /**
     * These four lists are replaced wholesale on each read, by getNodes, getVms, getVirDomainStats
     * and loadSchedules.
     */
    val nodes: MutableLiveData<List<Node>> = MutableLiveData<List<Node>>()
    val virDomains: MutableLiveData<List<VirDomain>> = MutableLiveData<List<VirDomain>>()
    val virDomainStats: MutableLiveData<List<VirDomainStats>> = MutableLiveData<List<VirDomainStats>>()
    val schedules: MutableLiveData<List<VirDomainSnapshotSchedule>> = MutableLiveData<List<VirDomainSnapshotSchedule>>()

    /**
     * Assigns a new console connection to consoleSession, fills it from this session's host, port
     * and id, and starts listen on an IO coroutine. A VM with a null uuid or node uuid passes an
     * empty string instead.
     */
    fun connectConsole(vm: VirDomain) {
        consoleSession = ScaleConsoleConnection()
        consoleSession?.host = hostname
        consoleSession?.port = port
        consoleSession?.sessionId = sessionId
        consoleSession?.vmId = vm.uuid ?: ""
        consoleSession?.nodeUuid = vm.nodeUUID ?: ""
        CoroutineScope(Dispatchers.IO).launch {
            consoleSession?.listen()
        }
    }

    suspend fun connectThrifty() {
        val thriftHttpClient = ThriftyHttpClient("https://" + hostname + ":" + port + "/api/")
        client = ScaleServiceClient(BinaryProtocol(thriftHttpClient), object : AsyncClientBase.Listener {
            override fun onError(error: Throwable?) {
                // Only the cause of the error is shown, not the error itself.
                scaleActivity?.showMessage("Error: " + error?.cause)
            }
            override fun onTransportClosed() {
            }
        })
        // Only login and password carry data; the other fields are blank, zero or false.
        val session = net.garnelia.scale.thrift.Session("", login, password, 0, "", false, "", 0 , false)
        val result = client.SessionCreate(session);
        // If the server returns no uuid the exception stops here, so refresh does not run and
        // isConnected stays unchanged.
        sessionId = result.createdUUID ?: throw Exception("Failed to create uuid")
        refresh()
    }

    suspend fun createVirDomain(virDomain: VirDomain) : String? {
        val createOptions = net.garnelia.scale.thrift.VirDomainCreateOptions(true)
        val result = client.VirDomainCreate(sessionId, virDomain, createOptions)
        // Waiting first means the uuid returned belongs to a domain whose create task has already
        // finished.
        waitForTask(result.taskTag)
        return result.createdUUID
    }

    suspend fun createVirDomainSnapshot(virDomain: VirDomain, name: String?) {
        // The snapshot is built with the given label and the full VM object, typed USER and in
        // state CREATED.
        val virDomainSnapshot = net.garnelia.scale.thrift.VirDomainSnapshot("", virDomain.uuid, 0, name, virDomain, emptyList(), false, net.garnelia.scale.thrift.VirDomainSnapshotType.USER, 0, 0, 0, net.garnelia.scale.thrift.VirDomainSnapshotState.CREATED, true, 0, 0)
        val result = client.VirDomainSnapshotCreate2(sessionId, virDomainSnapshot)
        waitForTask(result.taskTag);
    }

    suspend fun getNodes() {
        val nodes = client.NodeRead(sessionId, 0, NodeFilter("", false))
        this.nodes.postValue(nodes)
    }

    suspend fun getVms() {
        // Unlike readVirDomain, this passes a null stats filter and an empty uuid, and posts the
        // result instead of returning it.
        val domains = client.VirDomainRead(sessionId, 0, VirDomainFilter("", null, false, false, null, false, "", "", true))
        virDomains.postValue(domains)
    }

    suspend fun readISO() : List<ISO> {
        return client.ISORead(sessionId, ISOFilter("", "", true))
    }

    suspend fun readIcosUpdate() : List<IcosUpdate> {
        return client.IcosUpdateRead(sessionId, IcosUpdateFilter(0))
    }

    suspend fun readVirDomain(uuid : String?) : List<VirDomain> {
        return client.VirDomainRead(sessionId, 0, VirDomainFilter(uuid, StatsFilter(emptyList()), false, false, null, false, "", "", true))
    }

    suspend fun readVirDomainSnapshot(uuidFilter : String?, virDomainFilter : String?) : List<VirDomainSnapshot> {
        return client.VirDomainSnapshotRead(sessionId, 0, VirDomainSnapshotFilter(uuidFilter, virDomainFilter, false, 100, true))
    }

    suspend fun cloneVirDomain(vm : VirDomain) {
        // A VM with a null uuid throws NullPointerException here, before any request is sent.
        val result = client.VirDomainClone(sessionId, vm.uuid!!, vm)
        waitForTask(result.taskTag)
    }

    suspend fun createUser(user : User) {
        val result = client.UserCreate(sessionId, user)
        waitForTask(result.taskTag)
    }

    /**
     * Closing and then clearing the field lets a later connectConsole start from a fresh
     * connection object.
     */
    fun deleteConsoleConnection() {
        consoleSession?.close()
        consoleSession = null
    }

    suspend fun deleteUser(login : String?) {
        val result = client.UserDelete(sessionId, login)
        waitForTask(result.taskTag)
    }

    suspend fun deleteVirDomain(vmId : String?) {
        val result = client.VirDomainDelete(sessionId, vmId)
        waitForTask(result.taskTag)
    }

    suspend fun getVirDomainStats() {
        val stats = client.VirDomainStatsRead(sessionId, 0, VirDomainStatsFilter(""))
        virDomainStats.postValue((stats))
    }

    suspend fun readCluster(): List<Cluster> {
        return client.ClusterRead(sessionId, 0, ClusterFilter(""))
    }

    suspend fun readClusterRegistrationData(): List<ClusterRegistrationData> {
        return client.ClusterRegistrationDataRead(sessionId, 0, ClusterRegistrationDataFilter(""))
    }

    suspend fun readDNSConfigRead() : List<DNSConfig> {
        return client.DNSConfigRead(sessionId, 0, DNSConfigFilter(""))
    }

    suspend fun readRemoteClusterConnection(): List<RemoteClusterConnection> {
        return client.RemoteClusterConnectionRead(sessionId, 0, RemoteClusterConnectionFilter(""))
    }

    suspend fun readTimeSource(): List<TimeSource> {
        return client.TimeSourceRead(sessionId, 0, TimeSourceFilter(""))
    }

    suspend fun readTimeZone(): List<TimeZone> {
        return client.TimeZoneRead(sessionId, 0, TimeZoneFilter(""))
    }

    suspend fun readUserRoles(): List<Role> {
        return client.RoleRead(sessionId, RoleFilter("", ""))
    }

    suspend fun readUsers(): List<net.garnelia.scale.thrift.User> {
        return client.UserRead(sessionId, UserFilter("", ""))
    }

    suspend fun readVirDomainSnapshotSchedule() : List<VirDomainSnapshotSchedule> {
        return client.VirDomainSnapshotScheduleRead(sessionId, 0, VirDomainSnapshotScheduleFilter(""))
    }

    companion object {
        private var ourInstance : ScaleSession? = null
        const val SCALE_LOG_TAG = "Scale"

        /**
         * Creates the instance on the first call and returns that same object on every call until
         * destroy clears it.
         */
        fun getInstance() : ScaleSession {
            if (ourInstance == null) {

                ourInstance = ScaleSession()
            }

            return ourInstance as ScaleSession
        }

        fun isCreated() : Boolean {
            return ourInstance != null
        }

        /**
         * Stops the timer of the current instance before dropping it, so the next getInstance
         * returns a new, unconnected session.
         */
        fun destroy() {
            ourInstance?.close()
            ourInstance = null
        }

        /**
         * Uses decimal steps of 1000 and compares after converting to Float. For example,
         * 1,500,000 fails the first two tests, passes the third and is divided by 1000 twice,
         * giving 1.5 formatted as MB; anything from 10^12 up is shown in TB.
         */
        fun formatDisk(disk : Long) : String {
            if (disk.toFloat() < 1000f) {
                return ITmanUtils.formatDigits(disk.toDouble(), 3) + " bytes"
            } else if (disk.toFloat() < 1000f*1000) {
                return ITmanUtils.formatDigits((disk/1000f).toDouble(), 3) + " KB"
            } else if (disk.toFloat() < 1000f*1000*1000) {
                return ITmanUtils.formatDigits((disk/1000f/1000).toDouble(),3) + " MB"
            } else if (disk.toFloat() < (1000f*1000*1000)*1000) {
                return ITmanUtils.formatDigits((disk/1000f/1000/1000).toDouble(),3) + " GB"
            } else {
                return ITmanUtils.formatDigits((disk/1000f/1000/1000/1000).toDouble(),3) + " TB"
            }
        }

        /**
         * Same pattern as formatDisk, but with binary steps of 1024. For example, 1536 is at least
         * 1024 but below 1024*1024, so it becomes 1536/1024 = 1.5 KiB.
         */
        fun formatMem(mem : Long) : String {
            if (mem.toFloat() < 1024f) {
                return ITmanUtils.formatDigits(mem.toDouble(), 3) + " bytes"
            } else if (mem.toFloat() < 1024f*1024) {
                return ITmanUtils.formatDigits((mem/1024f).toDouble(), 3) + " KiB"
            } else if (mem.toFloat() < 1024f*1024*1024) {
                return ITmanUtils.formatDigits((mem/1024f/1024).toDouble(),3) + " MiB"
            } else if (mem.toFloat() < (1024f*1024*1024)*1024){
                return ITmanUtils.formatDigits((mem/1024f/1024/1024).toDouble(),3) + " GiB"
            } else {
                return ITmanUtils.formatDigits((mem/1024f/1024/1024/1024).toDouble(),3) + " TiB"
            }
        }

        /**
         * Picks a message by exception type. Server failure and validation errors use their format
         * string and parameters, permission errors name the function and description, and any
         * other exception falls back to its own message.
         */
        fun getErrorMessage(e : Exception) : String? {
            if (e is EInvalidSession) {
                return e.localizedMessage
            } else if (e is EPermissionDenied) {
                return "permission denied on " + e.permissionDescription?.functionName + ", " + e.permissionDescription?.description
            } else if (e is EServiceFailure) {
                // A null formattedMsg returns null here. It does not fall back to e.message.
                return if (e.formattedMsg != null) formatMessage(e.formattedMsg, e.msgParameters) else null
            } else if (e is EValidationError) {
                return if (e.formattedMsg != null) formatMessage(e.formattedMsg, e.msgParameters) else null
            }

            return e.message
        }

        /**
         * Replaces every '@' with 'S' before calling String.format, so "%@" becomes the %S
         * conversion, which upper-cases its argument. "VM %@ missing" with ["abc"] yields "VM ABC
         * missing". If formatting throws, for example because there are too few parameters, the
         * unformatted message is returned.
         */
        private fun formatMessage(message: String, msgParameters: List<String>?) : String {
            return try {
                java.lang.String.format(message.replace('@', 'S'), *(msgParameters ?: emptyList()).toTypedArray())
            } catch (ex: Exception) {
                message
            }
        }
    }

    /**
     * Reads VMs, nodes and stats in that order, and any failure stops the sequence before
     * isConnected is set. The timer is created only while the field is null, so repeated refreshes
     * do not stack timers.
     */
    suspend fun refresh() {
        getVms()
        getNodes()
        getVirDomainStats()
        if (refreshVirTimer == null) {
            refreshVirTimer = Timer("RefreshStats", false)
            // Waits 8000 ms before the first tick, then repeats every 25000 ms on a non-daemon
            // timer thread. Each tick launches a new IO coroutine, so a slow read can overlap the
            // next tick.
            refreshVirTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            getVirDomainStats()
                        } catch (e: Exception) {
                            // A failed read is skipped; the next tick tries again.
                        }
                    }
                }
            },8000, 25000)
        }
        isConnected = true
    }

    /**
     * Created on the first refresh and cancelled by close; the field is never reset to null.
     */
    private var refreshVirTimer : Timer? = null


    /**
     * updateUser and the update and action methods below all follow the same pattern: send the
     * request, then block this coroutine in waitForTask until the task finishes, throwing if it
     * fails.
     */
    suspend fun updateUser(user: User) {
        val result = client.UserUpdate(sessionId, user)
        waitForTask(result.taskTag)
    }

    suspend fun updateVirDomain(vm: VirDomain) {
        val result = client.VirDomainUpdate(sessionId, vm)
        waitForTask(result.taskTag)
    }

    suspend fun updateVirDomainBlockDevice(blockDevice: VirDomainBlockDevice) {
        val result = client.VirDomainBlockDeviceUpdate(sessionId, blockDevice)
        waitForTask(result.taskTag)
    }

    suspend fun virDomainAction(vmId : String?, actionType: net.garnelia.scale.thrift.VirDomainActionType?, msg : String?)  {
        // Wraps one action in a single-item list, since the server call takes a list; the last
        // field is sent empty.
        val action = net.garnelia.scale.thrift.VirDomainActionDescription(vmId, actionType, msg, "")
        val result = client.VirDomainAction(sessionId, listOf(action))
        waitForTask(result.taskTag)
    }

    // Polls the task status until it completes or fails, waiting 75 ms longer on each retry
    private suspend fun waitForTask(taskTag : String?, wait : Long = 50) {
        // A null tag means there is no task to wait for, so the method returns at once.
        taskTag ?: return
        val status = client.TaskTagStatusRead(sessionId, net.garnelia.scale.thrift.TaskTagFilter(taskTag, true, 0, 50, true, true))
        // An empty status list counts as finished, just like COMPLETE.
        if (status.isEmpty() || status[0].state == net.garnelia.scale.thrift.TaskState.COMPLETE) {
            return
        }
        if (status[0].state == net.garnelia.scale.thrift.TaskState.ERROR) {
            // An ERROR state ends the polling with an exception carrying the server's formatted
            // message, which getErrorMessage does not unpack, since this is a plain Exception.
            throw Exception("Error waiting for task: " + status[0].formattedMessage)
        }
        delay(wait)
        // Each retry is a recursive call with a longer wait: 50, 125, 200, 275 ms and so on, with
        // no cap on the number of attempts.
        waitForTask(taskTag, wait + 75)
    }
}
