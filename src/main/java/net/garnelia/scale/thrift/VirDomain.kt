/*
 * Defines a Thrift struct for a virtual domain record with 33 optional properties, plus the
 * Builder and adapter that move it to and from a Thrifty Protocol. Reading goes through
 * VirDomainAdapter.read, which walks the encoded fields by id, passes each matching value to a
 * Builder setter, and calls build() once the stop marker arrives. Writing goes the other way:
 * VirDomain.write delegates to the shared ADAPTER, which emits only the non-null properties under
 * the same ids and closes with a stop marker. Field ids follow the constructor's declaration
 * order, uuid as 1 through vsdUUIDsToDelete as 33. The read, write, build and Builder copy code
 * must all keep that mapping in step.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.protocol.ListMetadata
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable

/**
 * Every property is nullable, and a null property is simply not written. As a data class, equals,
 * hashCode and copy cover all 33 properties. The eight var properties (name, description,
 * operatingSystem, mem, numVCPU, tags, bootDevices, snapshotScheduleUUID) can change after
 * construction, which changes the hashCode of an instance already placed in a hash-based
 * collection. The default of false on isTransient applies only to callers that pass the later
 * arguments by name; build() always passes the builder's value positionally.
 */
data class VirDomain(
    @JvmField val uuid: String?,
    @JvmField val nodeUUID: String?,
    @JvmField var name: String?,
    @JvmField var description: String?,
    @JvmField var operatingSystem: String?,
    @JvmField val state: VirDomainState?,
    @JvmField val desiredDisposition: VirDomainDisposition?,
    @JvmField val console: VirDomainConsole?,
    @JvmField var mem: Long?,
    @JvmField var numVCPU: Int?,
    @JvmField val blockDevs: List<VirDomainBlockDevice>?,
    @JvmField val netDevs: List<VirDomainNetDevice>?,
    @JvmField val stats: List<StatsDatum>?,
    @JvmField val created: Long?,
    @JvmField val modified: Long?,
    @JvmField val latestTaskTag: TaskTagStatus?,
    @JvmField var tags: String?,
    @JvmField var bootDevices: List<String>?,
    @JvmField val uiState: VirDomainUIState?,
    @JvmField val snapUUIDs: List<String>?,
    @JvmField val snapshotSerialNumber: Long?,
    @JvmField val replicationUUIDs: List<String>?,
    @JvmField val sourceVirDomainUUID: String?,
    @JvmField val snapshotListSerialNumber: Long?,
    @JvmField var snapshotScheduleUUID: String?,
    @JvmField val machineType: String?,
    @JvmField val cpuType: String?,
    @JvmField val snapshotAllocationBlocks: Long?,
    @JvmField val guestAgentState: GuestAgentState?,
    @JvmField val lastSeenRunningOnNodeUUID: String?,
    @JvmField val isTransient: Boolean? = false,
    @JvmField val affinityStrategy: VirDomainAffinityStrategy?,
    @JvmField val vsdUUIDsToDelete: List<String>?) : Struct, Serializable {

    // Holds the one adapter instance that VirDomain.write and outside readers share; @JvmField
    // exposes it to Java as a static field instead of through a companion getter.
    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomain, Builder> = VirDomainAdapter()
    }

    // Mutable staging area for a VirDomain: setters store values one at a time and build() passes
    // them all to the constructor. During the adapter's read the builder holds partial state until
    // the stop marker arrives. Nothing here synchronizes access, so two threads filling one
    // Builder would mix their fields.
    class Builder() : StructBuilder<VirDomain> {
        /**
         * Every slot starts null except isTransient, matching what reset() restores, so a fresh
         * builder and a reset one build identical structs.
         */
        private var uuid: String? = null
        private var nodeUUID: String? = null
        private var name: String? = null
        private var description: String? = null
        private var operatingSystem: String? = null
        private var state: VirDomainState? = null
        private var desiredDisposition: VirDomainDisposition? = null
        private var console: VirDomainConsole? = null
        private var mem: Long? = null
        private var numVCPU: Int? = null
        private var blockDevs: List<VirDomainBlockDevice>? = null
        private var netDevs: List<VirDomainNetDevice>? = null
        private var stats: List<StatsDatum>? = null
        private var created: Long? = null
        private var modified: Long? = null
        private var latestTaskTag: TaskTagStatus? = null
        private var tags: String? = null
        private var bootDevices: List<String>? = null
        private var uiState: VirDomainUIState? = null
        private var snapUUIDs: List<String>? = null
        private var snapshotSerialNumber: Long? = null
        private var replicationUUIDs: List<String>? = null
        private var sourceVirDomainUUID: String? = null
        private var snapshotListSerialNumber: Long? = null
        private var snapshotScheduleUUID: String? = null
        private var machineType: String? = null
        private var cpuType: String? = null
        private var snapshotAllocationBlocks: Long? = null
        private var guestAgentState: GuestAgentState? = null
        private var lastSeenRunningOnNodeUUID: String? = null
        /**
         * Starts as false, not null, so a VirDomain built without a call to isTransient(...)
         * carries false, and the adapter's write still emits field 31 for it.
         */
        private var isTransient: Boolean? = false
        private var affinityStrategy: VirDomainAffinityStrategy? = null
        private var vsdUUIDsToDelete: List<String>? = null

        /**
         * Copies every property of source, so a caller can change a few values and rebuild. Lists
         * are assigned by reference, so the new builder and source point at the same list objects
         * until a setter replaces one.
         */
        constructor(source: VirDomain) : this() {
            uuid = source.uuid
            nodeUUID = source.nodeUUID
            name = source.name
            description = source.description
            operatingSystem = source.operatingSystem
            state = source.state
            desiredDisposition = source.desiredDisposition
            console = source.console
            mem = source.mem
            numVCPU = source.numVCPU
            blockDevs = source.blockDevs
            netDevs = source.netDevs
            stats = source.stats
            created = source.created
            modified = source.modified
            latestTaskTag = source.latestTaskTag
            tags = source.tags
            bootDevices = source.bootDevices
            uiState = source.uiState
            snapUUIDs = source.snapUUIDs
            snapshotSerialNumber = source.snapshotSerialNumber
            replicationUUIDs = source.replicationUUIDs
            sourceVirDomainUUID = source.sourceVirDomainUUID
            snapshotListSerialNumber = source.snapshotListSerialNumber
            snapshotScheduleUUID = source.snapshotScheduleUUID
            machineType = source.machineType
            cpuType = source.cpuType
            snapshotAllocationBlocks = source.snapshotAllocationBlocks
            guestAgentState = source.guestAgentState
            lastSeenRunningOnNodeUUID = source.lastSeenRunningOnNodeUUID
            // Copied as is, so a source whose isTransient is null stays null here rather than
            // falling back to false.
            isTransient = source.isTransient
            affinityStrategy = source.affinityStrategy
            vsdUUIDsToDelete = source.vsdUUIDsToDelete
        }

        /**
         * Each setter stores its argument as given, null included, and returns this so calls can
         * be chained; passing null clears the field, and write then omits it.
         */
        fun affinityStrategy(affinityStrategy: VirDomainAffinityStrategy?): Builder {
            this.affinityStrategy = affinityStrategy
            return this
        }

        fun blockDevs(blockDevs: List<VirDomainBlockDevice>?): Builder {
            this.blockDevs = blockDevs
            return this
        }

        fun bootDevices(bootDevices: List<String>?): Builder {
            this.bootDevices = bootDevices
            return this
        }

        /**
         * Arguments go positionally in constructor order. Adding, removing or reordering a
         * property needs the same change here, or values land in the wrong slot wherever the types
         * happen to match (many neighbours are String? or List<String>?). build() does not clear
         * the builder, so calling it twice yields two equal structs that share the same list
         * references.
         */
        override fun build(): VirDomain {
            return VirDomain(uuid, nodeUUID, name, description, operatingSystem, state, desiredDisposition, console, mem, numVCPU,
                blockDevs, netDevs, stats, created, modified, latestTaskTag, tags, bootDevices, uiState,
                snapUUIDs, snapshotSerialNumber, replicationUUIDs, sourceVirDomainUUID, snapshotListSerialNumber,
                snapshotScheduleUUID, machineType, cpuType, snapshotAllocationBlocks, guestAgentState,
                lastSeenRunningOnNodeUUID, isTransient, affinityStrategy, vsdUUIDsToDelete)
        }

        fun console(console: VirDomainConsole?): Builder {
            this.console = console
            return this
        }

        fun cpuType(cpuType: String?): Builder {
            this.cpuType = cpuType
            return this
        }

        fun created(created: Long?): Builder {
            this.created = created
            return this
        }

        fun description(description: String?): Builder {
            this.description = description
            return this
        }

        fun desiredDisposition(desiredDisposition: VirDomainDisposition?): Builder {
            this.desiredDisposition = desiredDisposition
            return this
        }

        fun guestAgentState(guestAgentState: GuestAgentState?): Builder {
            this.guestAgentState = guestAgentState
            return this
        }

        /**
         * Accepts null, which is the only way to keep field 31 out of write()'s output, since both
         * the initializer and reset() use false.
         */
        fun isTransient(isTransient: Boolean?): Builder {
            this.isTransient = isTransient
            return this
        }

        fun lastSeenRunningOnNodeUUID(lastSeenRunningOnNodeUUID: String?): Builder {
            this.lastSeenRunningOnNodeUUID = lastSeenRunningOnNodeUUID
            return this
        }

        fun latestTaskTag(latestTaskTag: TaskTagStatus?): Builder {
            this.latestTaskTag = latestTaskTag
            return this
        }

        fun machineType(machineType: String?): Builder {
            this.machineType = machineType
            return this
        }

        fun mem(mem: Long?): Builder {
            this.mem = mem
            return this
        }

        fun modified(modified: Long?): Builder {
            this.modified = modified
            return this
        }

        fun name(name: String?): Builder {
            this.name = name
            return this
        }

        fun netDevs(netDevs: List<VirDomainNetDevice>?): Builder {
            this.netDevs = netDevs
            return this
        }

        fun nodeUUID(nodeUUID: String?): Builder {
            this.nodeUUID = nodeUUID
            return this
        }

        fun numVCPU(numVCPU: Int?): Builder {
            this.numVCPU = numVCPU
            return this
        }

        fun operatingSystem(operatingSystem: String?): Builder {
            this.operatingSystem = operatingSystem
            return this
        }

        fun replicationUUIDs(replicationUUIDs: List<String>?): Builder {
            this.replicationUUIDs = replicationUUIDs
            return this
        }

        /**
         * Returns every slot to its starting value so one builder can be reused. The adapter's
         * read(protocol, builder) does not call this itself. A caller reusing a builder must reset
         * it first, or fields missing from the next stream keep the previous values.
         */
        override fun reset() {
            this.uuid = null
            this.nodeUUID = null
            this.name = null
            this.description = null
            this.operatingSystem = null
            this.state = null
            this.desiredDisposition = null
            this.console = null
            this.mem = null
            this.numVCPU = null
            this.blockDevs = null
            this.netDevs = null
            this.stats = null
            this.created = null
            this.modified = null
            this.latestTaskTag = null
            this.tags = null
            this.bootDevices = null
            this.uiState = null
            this.snapUUIDs = null
            this.snapshotSerialNumber = null
            this.replicationUUIDs = null
            this.sourceVirDomainUUID = null
            this.snapshotListSerialNumber = null
            this.snapshotScheduleUUID = null
            this.machineType = null
            this.cpuType = null
            this.snapshotAllocationBlocks = null
            this.guestAgentState = null
            this.lastSeenRunningOnNodeUUID = null
            // Uses false rather than null, mirroring the field initializer.
            this.isTransient = false
            this.affinityStrategy = null
            this.vsdUUIDsToDelete = null
        }

        fun snapUUIDs(snapUUIDs: List<String>?): Builder {
            this.snapUUIDs = snapUUIDs
            return this
        }

        fun snapshotAllocationBlocks(snapshotAllocationBlocks: Long?): Builder {
            this.snapshotAllocationBlocks = snapshotAllocationBlocks
            return this
        }

        fun snapshotListSerialNumber(snapshotListSerialNumber: Long?): Builder {
            this.snapshotListSerialNumber = snapshotListSerialNumber
            return this
        }

        fun snapshotScheduleUUID(snapshotScheduleUUID: String?): Builder {
            this.snapshotScheduleUUID = snapshotScheduleUUID
            return this
        }

        fun snapshotSerialNumber(snapshotSerialNumber: Long?): Builder {
            this.snapshotSerialNumber = snapshotSerialNumber
            return this
        }

        fun sourceVirDomainUUID(sourceVirDomainUUID: String?): Builder {
            this.sourceVirDomainUUID = sourceVirDomainUUID
            return this
        }

        fun state(state: VirDomainState?): Builder {
            this.state = state
            return this
        }

        fun stats(stats: List<StatsDatum>?): Builder {
            this.stats = stats
            return this
        }

        fun tags(tags: String?): Builder {
            this.tags = tags
            return this
        }

        fun uiState(uiState: VirDomainUIState?): Builder {
            this.uiState = uiState
            return this
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun vsdUUIDsToDelete(vsdUUIDsToDelete: List<String>?): Builder {
            this.vsdUUIDsToDelete = vsdUUIDsToDelete
            return this
        }
    }

    // Stateless codec between VirDomain and a Protocol, with one instance shared through ADAPTER.
    // Nested struct properties and struct list elements are delegated to the element types' own
    // ADAPTERs.
    class VirDomainAdapter : Adapter<VirDomain, Builder> {
        /**
         * Consumes one struct from the protocol, storing values into builder and returning
         * builder.build(). Fields may arrive in any order. A field id that repeats overwrites the
         * earlier value, and a field that never arrives keeps whatever builder already held.
         * Exceptions from the protocol or from a nested adapter propagate and leave builder partly
         * filled.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomain {
            // Must be matched by the readStructEnd after the loop; nested struct reads inside the
            // loop make their own begin/end pairs, so the nesting stays balanced.
            protocol.readStructBegin()

            // Runs once per encoded field; the only ways out are the stop marker checked next or
            // an exception from the protocol.
            while (true) {
                val fieldBegin: FieldMetadata = protocol.readFieldBegin()
                // Type id 0 is the Thrift stop marker that write() emits through writeFieldStop.
                // It carries no field id or payload, so the loop breaks before readFieldEnd.
                if (fieldBegin.typeId == 0.toByte()) { break }
                // The id is a Short and is widened to Int for the when below, so any value outside
                // 1..33, negatives included, reaches the else branch.
                val fieldId: Short = fieldBegin.fieldId

                // Each id accepts only one type byte: 11 for the String fields, 8 for Int and enum
                // fields, 10 for Long fields, 12 for nested structs, 15 for lists, 2 for the
                // Boolean. An unknown id, or a known id with a different type byte, is passed to
                // ProtocolUtil.skip with that byte instead of being stored. A mismatched field therefore
                // leaves its builder value unchanged.
                when (fieldId.toInt()) {
                    // Example: a header with type 11 and id 1 reads a string into uuid. A header
                    // with type 8 and id 1 is skipped as an i32, and uuid keeps its prior value.
                    1 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.uuid(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    2 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.nodeUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    3 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.name(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    4 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.description(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    5 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.operatingSystem(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    6 -> {
                        if (fieldBegin.typeId == 8.toByte()) {
                            val value1: Int = protocol.readI32()
                            // Enum fields arrive as their Int value and are mapped back with
                            // findByValue. An Int with no matching constant throws
                            // ThriftException, and the whole read fails rather than leaving
                            // just this field null. Fields 7, 19 and 29 follow the same rule.
                            val fromInt: VirDomainState? = VirDomainState.findByValue(value1)
                            // Example: if id 6 carries a value v for which findByValue(v) returns
                            // null, the read aborts here. The rest of the struct stays unread in
                            // the protocol, and no VirDomain is returned.
                            if (fromInt == null) {
                                throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainState: $value1")
                            }
                            builder.state(fromInt)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    7 -> {
                        if (fieldBegin.typeId == 8.toByte()) {
                            val value2: Int = protocol.readI32()
                            val fromInt2: VirDomainDisposition? = VirDomainDisposition.findByValue(value2)
                            if (fromInt2 == null) {
                                throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainDisposition: $value2")
                            }
                            builder.desiredDisposition(fromInt2)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    8 -> {
                        if (fieldBegin.typeId == 12.toByte()) {
                            // The whole nested struct is read through VirDomainConsole.ADAPTER,
                            // which has to consume it completely for this loop to resume at the
                            // next VirDomain field.
                            builder.console(VirDomainConsole.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    9 -> {
                        if (fieldBegin.typeId == 10.toByte()) {
                            // Long fields (mem, created, modified, the serial numbers,
                            // snapshotAllocationBlocks) are all read with protocol.readI64().
                            builder.mem(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    10 -> {
                        if (fieldBegin.typeId == 8.toByte()) {
                            // numVCPU is the only plain Int property, so it shares type byte 8
                            // with the enum fields but has no findByValue lookup. Any Int is
                            // accepted, including zero or negative values.
                            builder.numVCPU(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    11 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            // The list header carries an element type and a count, and only the
                            // count is used here. Every element is read as a VirDomainBlockDevice
                            // whatever the element type byte says.
                            val listBegin: ListMetadata = protocol.readListBegin()
                            // Pre-sized to the declared count. Example: a header with size 3
                            // allocates capacity 3, runs three nested reads, then calls
                            // readListEnd. A size of 0 stores an empty list rather than null, and
                            // a negative size makes the ArrayList constructor throw
                            // IllegalArgumentException.
                            val list: MutableList<VirDomainBlockDevice> = ArrayList(listBegin.size)
                            var i: Int = 0

                            while (i < listBegin.size) {
                                val _list: VirDomainBlockDevice = VirDomainBlockDevice.ADAPTER.read(protocol)
                                list.add(_list)
                                ++i
                            }

                            // Closes the list framing before handing the list over; the builder
                            // keeps this same MutableList reference, with no copy made.
                            protocol.readListEnd()
                            builder.blockDevs(list)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    12 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            val listBegin2: ListMetadata = protocol.readListBegin()
                            val list2: MutableList<VirDomainNetDevice> = ArrayList(listBegin2.size)
                            var i: Int = 0

                            while (i < listBegin2.size) {
                                // Each element is read fully before the next one starts. An
                                // exception inside any element abandons both the list and the
                                // whole struct read.
                                val _list: VirDomainNetDevice = VirDomainNetDevice.ADAPTER.read(protocol)
                                list2.add(_list)
                                ++i
                            }

                            protocol.readListEnd()
                            builder.netDevs(list2)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    13 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            val listBegin3: ListMetadata = protocol.readListBegin()
                            val list3: MutableList<StatsDatum> = ArrayList(listBegin3.size)
                            var i: Int = 0

                            while (i < listBegin3.size) {
                                val _list: StatsDatum = StatsDatum.ADAPTER.read(protocol)
                                list3.add(_list)
                                ++i
                            }

                            protocol.readListEnd()
                            builder.stats(list3)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    14 -> {
                        if (fieldBegin.typeId == 10.toByte()) {
                            builder.created(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    15 -> {
                        if (fieldBegin.typeId == 10.toByte()) {
                            builder.modified(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    16 -> {
                        if (fieldBegin.typeId == 12.toByte()) {
                            // latestTaskTag is a nested struct (type 12), read through
                            // TaskTagStatus.ADAPTER like console above.
                            builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    17 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.tags(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    18 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            val _listBegin: ListMetadata = protocol.readListBegin()
                            val list4: MutableList<String> = ArrayList(_listBegin.size)
                            var i: Int = 0

                            while (i < _listBegin.size) {
                                // String lists (ids 18, 20, 22 and 33) follow the same header,
                                // count loop and readListEnd pattern as the struct lists, but read
                                // each element with readString instead of a nested adapter.
                                list4.add(protocol.readString())
                                ++i
                            }

                            protocol.readListEnd()
                            builder.bootDevices(list4)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    19 -> {
                        if (fieldBegin.typeId == 8.toByte()) {
                            val value6: Int = protocol.readI32()
                            val fromInt3: VirDomainUIState? = VirDomainUIState.findByValue(value6)
                            if (fromInt3 == null) {
                                throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainUIState: $value6")
                            }
                            builder.uiState(fromInt3)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    20 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            val _listBegin2: ListMetadata = protocol.readListBegin()
                            val list5: MutableList<String> = ArrayList(_listBegin2.size)
                            var i: Int = 0

                            while (i < _listBegin2.size) {
                                list5.add(protocol.readString())
                                ++i
                            }

                            protocol.readListEnd()
                            builder.snapUUIDs(list5)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    21 -> {
                        if (fieldBegin.typeId == 10.toByte()) {
                            builder.snapshotSerialNumber(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    22 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            val _listBegin3: ListMetadata = protocol.readListBegin()
                            val list6: MutableList<String> = ArrayList(_listBegin3.size)
                            var i: Int = 0

                            while (i < _listBegin3.size) {
                                list6.add(protocol.readString())
                                ++i
                            }

                            protocol.readListEnd()
                            builder.replicationUUIDs(list6)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    23 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.sourceVirDomainUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    24 -> {
                        if (fieldBegin.typeId == 10.toByte()) {
                            builder.snapshotListSerialNumber(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    25 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.snapshotScheduleUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    26 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.machineType(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    27 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.cpuType(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    28 -> {
                        if (fieldBegin.typeId == 10.toByte()) {
                            builder.snapshotAllocationBlocks(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    29 -> {
                        if (fieldBegin.typeId == 8.toByte()) {
                            val value10: Int = protocol.readI32()
                            val fromInt4: GuestAgentState? = GuestAgentState.findByValue(value10)
                            if (fromInt4 == null) {
                                throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type GuestAgentState: $value10")
                            }
                            builder.guestAgentState(fromInt4)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    30 -> {
                        if (fieldBegin.typeId == 11.toByte()) {
                            builder.lastSeenRunningOnNodeUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    31 -> {
                        if (fieldBegin.typeId == 2.toByte()) {
                            // Only id 31 uses type byte 2. When present, its value replaces the
                            // builder's default of false. A stream without it leaves false rather
                            // than null.
                            builder.isTransient(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    32 -> {
                        if (fieldBegin.typeId == 12.toByte()) {
                            // affinityStrategy is read as a nested struct (type 12), not as an
                            // enum Int, even though it sits among enum-typed neighbours.
                            builder.affinityStrategy(VirDomainAffinityStrategy.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    33 -> {
                        if (fieldBegin.typeId == 15.toByte()) {
                            val _listBegin4: ListMetadata = protocol.readListBegin()
                            val list7: MutableList<String> = ArrayList(_listBegin4.size)
                            var i: Int = 0

                            while (i < _listBegin4.size) {
                                list7.add(protocol.readString())
                                ++i
                            }

                            protocol.readListEnd()
                            builder.vsdUUIDsToDelete(list7)
                        } else {
                            ProtocolUtil.skip(protocol, fieldBegin.typeId)
                        }
                    }
                    else -> {
                        // Ids outside 1..33 go to the same ProtocolUtil.skip call as type mismatches, so
                        // newer fields from a peer are passed over rather than rejected.
                        ProtocolUtil.skip(protocol, fieldBegin.typeId)
                    }
                }

                // Runs for every field other than the stop marker, whether it was stored or
                // skipped, so the field framing stays balanced before the next readFieldBegin.
                protocol.readFieldEnd()
            }

            // Reached only after the stop marker; closes the pair opened by readStructBegin.
            protocol.readStructEnd()
            // No field is required. A struct holding only a stop marker, read into a fresh
            // Builder, builds a VirDomain whose properties are all null except isTransient, which
            // is false.
            return builder.build()
        }

        /**
         * Reads into a new Builder, so no state carries over from earlier reads.
         */
        override fun read(protocol: Protocol): VirDomain {
            return read(protocol, Builder())
        }

        /**
         * Emits fields in id order from 1 to 33. Each field is guarded by a null check, so an
         * absent property produces no header at all. read() matches on the field id and type byte,
         * never on the name string given to writeFieldBegin.
         */
        override fun write(protocol: Protocol, struct: VirDomain) {
            // Opens the struct; paired with writeFieldStop and writeStructEnd at the end of this
            // method.
            protocol.writeStructBegin("VirDomain")

            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }

            if (struct.nodeUUID != null) {
                protocol.writeFieldBegin("nodeUUID", 2, TType.STRING)
                protocol.writeString(struct.nodeUUID)
                protocol.writeFieldEnd()
            }

            if (struct.name != null) {
                protocol.writeFieldBegin("name", 3, TType.STRING)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }

            if (struct.description != null) {
                protocol.writeFieldBegin("description", 4, TType.STRING)
                protocol.writeString(struct.description)
                protocol.writeFieldEnd()
            }

            if (struct.operatingSystem != null) {
                protocol.writeFieldBegin("operatingSystem", 5, TType.STRING)
                protocol.writeString(struct.operatingSystem)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 6, TType.I32)
                // Enums are written as their .value Int under TType.I32. This is the counterpart
                // of read()'s findByValue lookup for ids 6, 7, 19 and 29, so a value with no
                // matching constant there fails the read.
                protocol.writeI32(struct.state.value)
                protocol.writeFieldEnd()
            }
            if (struct.desiredDisposition != null) {
                protocol.writeFieldBegin("desiredDisposition", 7, TType.I32)
                protocol.writeI32(struct.desiredDisposition.value)
                protocol.writeFieldEnd()
            }

            if (struct.console != null) {
                protocol.writeFieldBegin("console", 8, TType.STRUCT)
                // Writes the whole nested struct through its adapter between this field's begin
                // and end calls.
                VirDomainConsole.ADAPTER.write(protocol, struct.console)
                protocol.writeFieldEnd()
            }
            if (struct.mem != null) {
                protocol.writeFieldBegin("mem", 9, TType.I64)
                // mem is a var, so the null check above does not smart-cast it. The !! asserts
                // non-null again here and throws only if the value became null after the check.
                protocol.writeI64(struct.mem!!)
                protocol.writeFieldEnd()
            }
            if (struct.numVCPU != null) {
                protocol.writeFieldBegin("numVCPU", 10, TType.I32)
                // numVCPU is also a var, so it takes the same !! as mem.
                protocol.writeI32(struct.numVCPU!!)
                protocol.writeFieldEnd()
            }

            if (struct.blockDevs != null) {
                protocol.writeFieldBegin("blockDevs", 11, TType.LIST)
                // 12 is the struct element type byte (TType.STRUCT), followed by the count. read()
                // trusts that count to know how many elements follow, so the loop below must write
                // exactly size elements. Example: two block devices give a list header (12, 2)
                // followed by two nested struct writes.
                protocol.writeListBegin(12.toByte(), struct.blockDevs.size)

                for (_item3 in struct.blockDevs) {
                    VirDomainBlockDevice.ADAPTER.write(protocol, _item3)
                }

                // writeListEnd comes before writeFieldEnd, the reverse of the begin order, which
                // keeps the nesting balanced.
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.netDevs != null) {
                protocol.writeFieldBegin("netDevs", 12, TType.LIST)
                protocol.writeListBegin(12.toByte(), struct.netDevs.size)

                for (_item3 in struct.netDevs) {
                    VirDomainNetDevice.ADAPTER.write(protocol, _item3)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.stats != null) {
                protocol.writeFieldBegin("stats", 13, TType.LIST)
                protocol.writeListBegin(12.toByte(), struct.stats.size)

                for (_item3 in struct.stats) {
                    StatsDatum.ADAPTER.write(protocol, _item3)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            // created is a val, so unlike mem the null check smart-casts it, and writeI64 receives
            // a non-null Long without !!.
            if (struct.created != null) {
                protocol.writeFieldBegin("created", 14, TType.I64)
                protocol.writeI64(struct.created)
                protocol.writeFieldEnd()
            }
            if (struct.modified != null) {
                protocol.writeFieldBegin("modified", 15, TType.I64)
                protocol.writeI64(struct.modified)
                protocol.writeFieldEnd()
            }

            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin("latestTaskTag", 16, TType.STRUCT)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }

            if (struct.tags != null) {
                protocol.writeFieldBegin("tags", 17, TType.STRING)
                protocol.writeString(struct.tags)
                protocol.writeFieldEnd()
            }

            if (struct.bootDevices != null) {
                protocol.writeFieldBegin("bootDevices", 18, TType.LIST)
                // 11 is the string element type byte (TType.STRING). bootDevices is a var, hence
                // the !! on both reads here.
                protocol.writeListBegin(11.toByte(), struct.bootDevices!!.size)

                for (_item3 in struct.bootDevices!!) {
                    protocol.writeString(_item3)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.uiState != null) {
                protocol.writeFieldBegin("uiState", 19, TType.I32)
                protocol.writeI32(struct.uiState.value)
                protocol.writeFieldEnd()
            }

            if (struct.snapUUIDs != null) {
                protocol.writeFieldBegin("snapUUIDs", 20, TType.LIST)
                // Same string-list layout as bootDevices; snapUUIDs is a val, so the null check
                // smart-casts it and no !! is needed.
                protocol.writeListBegin(11.toByte(), struct.snapUUIDs.size)

                for (_item3 in struct.snapUUIDs) {
                    protocol.writeString(_item3)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.snapshotSerialNumber != null) {
                protocol.writeFieldBegin("snapshotSerialNumber", 21, TType.I64)
                protocol.writeI64(struct.snapshotSerialNumber)
                protocol.writeFieldEnd()
            }

            if (struct.replicationUUIDs != null) {
                protocol.writeFieldBegin("replicationUUIDs", 22, TType.LIST)
                protocol.writeListBegin(11.toByte(), struct.replicationUUIDs.size)

                for (_item3 in struct.replicationUUIDs) {
                    protocol.writeString(_item3)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.sourceVirDomainUUID != null) {
                protocol.writeFieldBegin("sourceVirDomainUUID", 23, TType.STRING)
                protocol.writeString(struct.sourceVirDomainUUID)
                protocol.writeFieldEnd()
            }
            if (struct.snapshotListSerialNumber != null) {
                protocol.writeFieldBegin("snapshotListSerialNumber", 24, TType.I64)
                protocol.writeI64(struct.snapshotListSerialNumber)
                protocol.writeFieldEnd()
            }

            if (struct.snapshotScheduleUUID != null) {
                protocol.writeFieldBegin("snapshotScheduleUUID", 25, TType.STRING)
                protocol.writeString(struct.snapshotScheduleUUID)
                protocol.writeFieldEnd()
            }

            if (struct.machineType != null) {
                protocol.writeFieldBegin("machineType", 26, TType.STRING)
                protocol.writeString(struct.machineType)
                protocol.writeFieldEnd()
            }

            if (struct.cpuType != null) {
                protocol.writeFieldBegin("cpuType", 27, TType.STRING)
                protocol.writeString(struct.cpuType)
                protocol.writeFieldEnd()
            }
            if (struct.snapshotAllocationBlocks != null) {
                protocol.writeFieldBegin("snapshotAllocationBlocks", 28, TType.I64)
                protocol.writeI64(struct.snapshotAllocationBlocks)
                protocol.writeFieldEnd()
            }
            if (struct.guestAgentState != null) {
                protocol.writeFieldBegin("guestAgentState", 29, TType.I32)
                protocol.writeI32(struct.guestAgentState.value)
                protocol.writeFieldEnd()
            }

            if (struct.lastSeenRunningOnNodeUUID != null) {
                protocol.writeFieldBegin("lastSeenRunningOnNodeUUID", 30, TType.STRING)
                protocol.writeString(struct.lastSeenRunningOnNodeUUID)
                protocol.writeFieldEnd()
            }
            // This branch runs whenever isTransient was not explicitly set to null. A struct from
            // a fresh Builder without an isTransient(null) call therefore always includes field
            // 31.
            if (struct.isTransient != null) {
                protocol.writeFieldBegin("isTransient", 31, TType.BOOL)
                protocol.writeBool(struct.isTransient)
                protocol.writeFieldEnd()
            }

            if (struct.affinityStrategy != null) {
                protocol.writeFieldBegin("affinityStrategy", 32, TType.STRUCT)
                VirDomainAffinityStrategy.ADAPTER.write(protocol, struct.affinityStrategy)
                protocol.writeFieldEnd()
            }

            if (struct.vsdUUIDsToDelete != null) {
                protocol.writeFieldBegin("vsdUUIDsToDelete", 33, TType.LIST)
                protocol.writeListBegin(11.toByte(), struct.vsdUUIDsToDelete.size)

                for (_item3 in struct.vsdUUIDsToDelete) {
                    protocol.writeString(_item3)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            // The stop marker (type id 0) is what ends read()'s field loop. Without it, a reader
            // would keep parsing whatever bytes follow as further fields.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    // Struct's write entry point delegates to the shared ADAPTER, so instance writes and adapter
    // writes produce the same output.
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
}
