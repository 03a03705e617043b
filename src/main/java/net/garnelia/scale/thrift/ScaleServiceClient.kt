package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.protocol.MessageMetadata
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.service.AsyncClientBase
import com.microsoft.thrifty.service.MethodCall
import com.microsoft.thrifty.service.ServiceMethodCallback
import com.microsoft.thrifty.service.TMessageType
import com.microsoft.thrifty.util.ProtocolUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

/**
 * Client for the calls that ScaleSession makes on the cluster's Thrift service. Each call is one
 * message named after the method. Its arguments are the fields 1, 2, 3 of the argument struct, in
 * the order of the parameters; a null argument is left out. The reply struct holds the return value
 * in field 0, or one of the service's exceptions: 1 EInvalidSession, 2 EPermissionDenied,
 * 3 EServiceFailure, 4 EValidationError, 5 EInvalidCredentials.
 */
class ScaleServiceClient(protocol: Protocol, listener: AsyncClientBase.Listener) : AsyncClientBase(protocol, listener) {

    suspend fun SessionCreate(session: Session): Result =
        call("SessionCreate", Result.ADAPTER::read) { struct(1, session, Session.ADAPTER) }

    suspend fun ClusterRead(sessionId: String?, since: Long, filter: ClusterFilter): List<Cluster> =
        call("ClusterRead", listOf(Cluster.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, ClusterFilter.ADAPTER) }

    suspend fun ClusterRegistrationDataRead(sessionId: String?, since: Long, filter: ClusterRegistrationDataFilter): List<ClusterRegistrationData> =
        call("ClusterRegistrationDataRead", listOf(ClusterRegistrationData.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, ClusterRegistrationDataFilter.ADAPTER) }

    suspend fun DNSConfigRead(sessionId: String?, since: Long, filter: DNSConfigFilter): List<DNSConfig> =
        call("DNSConfigRead", listOf(DNSConfig.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, DNSConfigFilter.ADAPTER) }

    suspend fun ISORead(sessionId: String?, filter: ISOFilter): List<ISO> =
        call("ISORead", listOf(ISO.ADAPTER)) { string(1, sessionId); struct(2, filter, ISOFilter.ADAPTER) }

    suspend fun IcosUpdateRead(sessionId: String?, filter: IcosUpdateFilter): List<IcosUpdate> =
        call("IcosUpdateRead", listOf(IcosUpdate.ADAPTER)) { string(1, sessionId); struct(2, filter, IcosUpdateFilter.ADAPTER) }

    suspend fun NodeRead(sessionId: String?, since: Long, filter: NodeFilter): List<Node> =
        call("NodeRead", listOf(Node.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, NodeFilter.ADAPTER) }

    suspend fun RemoteClusterConnectionRead(sessionId: String?, since: Long, filter: RemoteClusterConnectionFilter): List<RemoteClusterConnection> =
        call("RemoteClusterConnectionRead", listOf(RemoteClusterConnection.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, RemoteClusterConnectionFilter.ADAPTER) }

    suspend fun RoleRead(sessionId: String?, filter: RoleFilter): List<Role> =
        call("RoleRead", listOf(Role.ADAPTER)) { string(1, sessionId); struct(2, filter, RoleFilter.ADAPTER) }

    suspend fun TaskTagStatusRead(sessionId: String?, filter: TaskTagFilter): List<TaskTagStatus> =
        call("TaskTagStatusRead", listOf(TaskTagStatus.ADAPTER)) { string(1, sessionId); struct(2, filter, TaskTagFilter.ADAPTER) }

    suspend fun TimeSourceRead(sessionId: String?, since: Long, filter: TimeSourceFilter): List<TimeSource> =
        call("TimeSourceRead", listOf(TimeSource.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, TimeSourceFilter.ADAPTER) }

    suspend fun TimeZoneRead(sessionId: String?, since: Long, filter: TimeZoneFilter): List<TimeZone> =
        call("TimeZoneRead", listOf(TimeZone.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, TimeZoneFilter.ADAPTER) }

    suspend fun UserCreate(sessionId: String?, user: User): Result =
        call("UserCreate", Result.ADAPTER::read) { string(1, sessionId); struct(2, user, User.ADAPTER) }

    suspend fun UserDelete(sessionId: String?, id: String?): Result =
        call("UserDelete", Result.ADAPTER::read) { string(1, sessionId); string(2, id) }

    suspend fun UserRead(sessionId: String?, filter: UserFilter): List<User> =
        call("UserRead", listOf(User.ADAPTER)) { string(1, sessionId); struct(2, filter, UserFilter.ADAPTER) }

    suspend fun UserUpdate(sessionId: String?, user: User): Result =
        call("UserUpdate", Result.ADAPTER::read) { string(1, sessionId); struct(2, user, User.ADAPTER) }

    suspend fun VirDomainAction(sessionId: String?, actions: List<VirDomainActionDescription>): Result =
        call("VirDomainAction", Result.ADAPTER::read) { string(1, sessionId); list(2, actions, VirDomainActionDescription.ADAPTER) }

    suspend fun VirDomainBlockDeviceUpdate(sessionId: String?, blockDevice: VirDomainBlockDevice): Result =
        call("VirDomainBlockDeviceUpdate", Result.ADAPTER::read) { string(1, sessionId); struct(2, blockDevice, VirDomainBlockDevice.ADAPTER) }

    suspend fun VirDomainClone(sessionId: String?, sourceId: String?, virDomain: VirDomain): Result =
        call("VirDomainClone", Result.ADAPTER::read) { string(1, sessionId); string(2, sourceId); struct(3, virDomain, VirDomain.ADAPTER) }

    suspend fun VirDomainCreate(sessionId: String?, virDomain: VirDomain, options: VirDomainCreateOptions): Result =
        call("VirDomainCreate", Result.ADAPTER::read) { string(1, sessionId); struct(2, virDomain, VirDomain.ADAPTER); struct(3, options, VirDomainCreateOptions.ADAPTER) }

    suspend fun VirDomainDelete(sessionId: String?, id: String?): Result =
        call("VirDomainDelete", Result.ADAPTER::read) { string(1, sessionId); string(2, id) }

    suspend fun VirDomainRead(sessionId: String?, since: Long, filter: VirDomainFilter): List<VirDomain> =
        call("VirDomainRead", listOf(VirDomain.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, VirDomainFilter.ADAPTER) }

    suspend fun VirDomainSnapshotCreate2(sessionId: String?, snapshot: VirDomainSnapshot): Result =
        call("VirDomainSnapshotCreate2", Result.ADAPTER::read) { string(1, sessionId); struct(2, snapshot, VirDomainSnapshot.ADAPTER) }

    suspend fun VirDomainSnapshotRead(sessionId: String?, since: Long, filter: VirDomainSnapshotFilter): List<VirDomainSnapshot> =
        call("VirDomainSnapshotRead", listOf(VirDomainSnapshot.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, VirDomainSnapshotFilter.ADAPTER) }

    suspend fun VirDomainSnapshotScheduleRead(sessionId: String?, since: Long, filter: VirDomainSnapshotScheduleFilter): List<VirDomainSnapshotSchedule> =
        call("VirDomainSnapshotScheduleRead", listOf(VirDomainSnapshotSchedule.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, VirDomainSnapshotScheduleFilter.ADAPTER) }

    suspend fun VirDomainStatsRead(sessionId: String?, since: Long, filter: VirDomainStatsFilter): List<VirDomainStats> =
        call("VirDomainStatsRead", listOf(VirDomainStats.ADAPTER)) { string(1, sessionId); i64(2, since); struct(3, filter, VirDomainStatsFilter.ADAPTER) }

    suspend fun VirDomainUpdate(sessionId: String?, virDomain: VirDomain): Result = suspendCoroutine { cont ->
        enqueue(Call("VirDomainUpdate", { string(1, sessionId); struct(2, virDomain, VirDomain.ADAPTER) }, Result.ADAPTER::read, VirDomainUpdateCallback(cont)))
    }

    private suspend fun <T> call(name: String, result: (Protocol) -> T, args: Protocol.() -> Unit): T = suspendCoroutine { cont ->
        enqueue(Call(name, args, result, ContinuationCallback(cont)))
    }

    private class ContinuationCallback<T>(private val cont: Continuation<T>) : ServiceMethodCallback<T> {
        override fun onSuccess(result: T) = cont.resumeWith(kotlin.Result.success(result))
        override fun onError(error: Throwable) = cont.resumeWith(kotlin.Result.failure(error))
    }

    private class Call<T>(name: String, private val args: Protocol.() -> Unit, private val result: (Protocol) -> T, callback: ServiceMethodCallback<T>)
        : MethodCall<T>(name, TMessageType.CALL, callback) {

        override fun send(protocol: Protocol) {
            protocol.writeStructBegin("args")
            protocol.args()
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun receive(protocol: Protocol, metadata: MessageMetadata): T {
            var value: T? = null
            var received = false
            var error: Exception? = null
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                if (field.typeId == TType.STOP) break
                when (field.fieldId.toInt()) {
                    0 -> { value = result(protocol); received = true }
                    1 -> error = EInvalidSession.ADAPTER.read(protocol)
                    2 -> error = EPermissionDenied.ADAPTER.read(protocol)
                    3 -> error = EServiceFailure.ADAPTER.read(protocol)
                    4 -> error = EValidationError.ADAPTER.read(protocol)
                    5 -> error = EInvalidCredentials.ADAPTER.read(protocol)
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            if (error != null) throw error
            if (!received) throw ThriftException(ThriftException.Kind.MISSING_RESULT, "Missing result for $name")
            @Suppress("UNCHECKED_CAST")
            return value as T
        }
    }

    private companion object {
        fun <T> listOf(adapter: Adapter<T, *>): (Protocol) -> List<T> = { protocol ->
            val header = protocol.readListBegin()
            val items = ArrayList<T>(header.size)
            for (i in 0 until header.size) {
                items += adapter.read(protocol)
            }
            protocol.readListEnd()
            items
        }

        fun Protocol.string(id: Int, value: String?) {
            value ?: return
            writeFieldBegin("arg$id", id, TType.STRING)
            writeString(value)
            writeFieldEnd()
        }

        fun Protocol.i64(id: Int, value: Long) {
            writeFieldBegin("arg$id", id, TType.I64)
            writeI64(value)
            writeFieldEnd()
        }

        fun <T> Protocol.struct(id: Int, value: T?, adapter: Adapter<T, *>) {
            value ?: return
            writeFieldBegin("arg$id", id, TType.STRUCT)
            adapter.write(this, value)
            writeFieldEnd()
        }

        fun <T> Protocol.list(id: Int, value: List<T>?, adapter: Adapter<T, *>) {
            value ?: return
            writeFieldBegin("arg$id", id, TType.LIST)
            writeListBegin(TType.STRUCT, value.size)
            for (item in value) {
                adapter.write(this, item)
            }
            writeListEnd()
            writeFieldEnd()
        }
    }
}
