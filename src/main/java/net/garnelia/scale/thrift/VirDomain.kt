package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import java.io.Serializable
import l3.MissingResultException
import u2.Adapter2
import u2.MessageBuilder
import u2.Struct
import v2.FieldHeader
import v2.ListHeader
import v2.Protocol

/**
 * Generated-style record for one virtual domain, serialized by field id through ADAPTER. Every
 * field is nullable, and null means "absent on the wire". The var fields (name, description,
 * operatingSystem, mem, numVCPU, tags, bootDevices, snapshotScheduleUUID) can be edited in place.
 * Because equals and hashCode of a data class read them, editing an instance held in a hash set or
 * map key changes its hash. Java serialization requires every non-null nested value to be
 * serializable too.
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

    companion object {
        @JvmField
        val ADAPTER: Adapter2<VirDomain, Builder> = VirDomainAdapter()
    }

    // Mutable staging object for VirDomain. Every setter returns this for chaining. The instance
    // is not synchronized, so it must not be shared across threads while being filled.
    class Builder() : MessageBuilder<VirDomain> {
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
         * isTransient starts as false, not null, like the constructor default. A VirDomain built
         * without touching this setter therefore writes field 31 as false. To leave it off the
         * wire, call isTransient(null) explicitly.
         */
        private var isTransient: Boolean? = false
        private var affinityStrategy: VirDomainAffinityStrategy? = null
        private var vsdUUIDsToDelete: List<String>? = null

        /**
         * Copies references, so list fields end up shared with the source object. Changing a
         * mutable list passed in through either side is visible to both.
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
            isTransient = source.isTransient
            affinityStrategy = source.affinityStrategy
            vsdUUIDsToDelete = source.vsdUUIDsToDelete
        }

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
         * Arguments are positional and must follow the primary constructor's order. Many
         * neighbours share a type (String?, Long?, List<String>?), so a swap still compiles and
         * silently moves values between fields.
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
         * Returns the builder to the state of a fresh Builder(), so one instance can be reused for
         * several reads.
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
            // Matches the false initial value above rather than null, keeping a reset builder
            // identical to a new one.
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

    class VirDomainAdapter : Adapter2<VirDomain, Builder> {
        /**
         * Fills the given builder from the stream and builds the result. The builder is not reset
         * first, so values already set survive for any field the stream omits. If a field id
         * appears twice, the later value wins; list fields are replaced, never appended.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomain {
            protocol.s()

            while (true) {
                val fieldBegin: FieldHeader = protocol.d()
                // A type byte of 0 ends the field loop. Every other header is handled by id below.
                if (fieldBegin.a == 0.toByte()) { break }
                val fieldId: Short = fieldBegin.b

                // Each id accepts only one type byte: 11 for the String fields, 8 for Int and enum
                // fields, 10 for Long fields, 12 for nested structs, 15 for lists, 2 for the
                // Boolean. An unknown id, or a known id with a different type byte, is passed to
                // i_2.x0 with that byte instead of being stored. A mismatched field therefore
                // leaves its builder value unchanged.
                when (fieldId.toInt()) {
                    1 -> {
                        // Field 1, uuid. The same check-then-read shape repeats for every String
                        // field.
                        if (fieldBegin.a == 11.toByte()) {
                            builder.uuid(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    2 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.nodeUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    3 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.name(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    4 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.description(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    5 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.operatingSystem(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    6 -> {
                        if (fieldBegin.a == 8.toByte()) {
                            val value1: Int = protocol.g()
                            // Enum fields arrive as their Int value and are mapped back with
                            // findByValue. An Int with no matching constant throws
                            // MissingResultException, and the whole read fails rather than leaving
                            // just this field null. Fields 7, 19 and 29 follow the same rule.
                            val fromInt: VirDomainState? = VirDomainState.findByValue(value1)
                            if (fromInt == null) {
                                throw MissingResultException("Unexpected value for enum type VirDomainState: $value1")
                            }
                            builder.state(fromInt)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    7 -> {
                        if (fieldBegin.a == 8.toByte()) {
                            val value2: Int = protocol.g()
                            val fromInt2: VirDomainDisposition? = VirDomainDisposition.findByValue(value2)
                            if (fromInt2 == null) {
                                throw MissingResultException("Unexpected value for enum type VirDomainDisposition: $value2")
                            }
                            builder.desiredDisposition(fromInt2)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    8 -> {
                        if (fieldBegin.a == 12.toByte()) {
                            // Nested structs are read by their own ADAPTER, which consumes the
                            // whole substructure before the loop continues.
                            builder.console(VirDomainConsole.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    9 -> {
                        if (fieldBegin.a == 10.toByte()) {
                            // Long fields (mem, created, modified, the serial numbers,
                            // snapshotAllocationBlocks) are all read with protocol.i().
                            builder.mem(protocol.i())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    10 -> {
                        if (fieldBegin.a == 8.toByte()) {
                            builder.numVCPU(protocol.g())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    11 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val listBegin: ListHeader = protocol.j()
                            // The list header's b is used both as the initial ArrayList capacity
                            // and as the loop bound. A negative count makes the ArrayList
                            // constructor throw IllegalArgumentException before any element is
                            // read. A count of 0 yields an empty list, not null.
                            val list: MutableList<VirDomainBlockDevice> = ArrayList(listBegin.b)
                            var i: Int = 0

                            while (i < listBegin.b) {
                                // The element type carried in the list header is not checked here.
                                // Elements are always read as VirDomainBlockDevice structs.
                                val _list: VirDomainBlockDevice = VirDomainBlockDevice.ADAPTER.read(protocol)
                                list.add(_list)
                                ++i
                            }

                            // Called once after the loop, for empty lists as well, whichever list
                            // field is being read.
                            protocol.k()
                            // The freshly built ArrayList is handed over as is, so the resulting
                            // VirDomain holds a mutable list.
                            builder.blockDevs(list)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    12 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val listBegin2: ListHeader = protocol.j()
                            val list2: MutableList<VirDomainNetDevice> = ArrayList(listBegin2.b)
                            var i: Int = 0

                            while (i < listBegin2.b) {
                                val _list: VirDomainNetDevice = VirDomainNetDevice.ADAPTER.read(protocol)
                                list2.add(_list)
                                ++i
                            }

                            protocol.k()
                            builder.netDevs(list2)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    13 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val listBegin3: ListHeader = protocol.j()
                            val list3: MutableList<StatsDatum> = ArrayList(listBegin3.b)
                            var i: Int = 0

                            while (i < listBegin3.b) {
                                val _list: StatsDatum = StatsDatum.ADAPTER.read(protocol)
                                list3.add(_list)
                                ++i
                            }

                            protocol.k()
                            builder.stats(list3)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    14 -> {
                        if (fieldBegin.a == 10.toByte()) {
                            builder.created(protocol.i())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    15 -> {
                        if (fieldBegin.a == 10.toByte()) {
                            builder.modified(protocol.i())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    16 -> {
                        if (fieldBegin.a == 12.toByte()) {
                            builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    17 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.tags(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    18 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val _listBegin: ListHeader = protocol.j()
                            val list4: MutableList<String> = ArrayList(_listBegin.b)
                            var i: Int = 0

                            while (i < _listBegin.b) {
                                // String list elements are read one by one with the same call used
                                // for single String fields.
                                list4.add(protocol.r())
                                ++i
                            }

                            protocol.k()
                            builder.bootDevices(list4)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    19 -> {
                        if (fieldBegin.a == 8.toByte()) {
                            val value6: Int = protocol.g()
                            val fromInt3: VirDomainUIState? = VirDomainUIState.findByValue(value6)
                            if (fromInt3 == null) {
                                throw MissingResultException("Unexpected value for enum type VirDomainUIState: $value6")
                            }
                            builder.uiState(fromInt3)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    20 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val _listBegin2: ListHeader = protocol.j()
                            val list5: MutableList<String> = ArrayList(_listBegin2.b)
                            var i: Int = 0

                            while (i < _listBegin2.b) {
                                list5.add(protocol.r())
                                ++i
                            }

                            protocol.k()
                            builder.snapUUIDs(list5)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    21 -> {
                        if (fieldBegin.a == 10.toByte()) {
                            builder.snapshotSerialNumber(protocol.i())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    22 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val _listBegin3: ListHeader = protocol.j()
                            val list6: MutableList<String> = ArrayList(_listBegin3.b)
                            var i: Int = 0

                            while (i < _listBegin3.b) {
                                list6.add(protocol.r())
                                ++i
                            }

                            protocol.k()
                            builder.replicationUUIDs(list6)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    23 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.sourceVirDomainUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    24 -> {
                        if (fieldBegin.a == 10.toByte()) {
                            builder.snapshotListSerialNumber(protocol.i())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    25 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.snapshotScheduleUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    26 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.machineType(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    27 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.cpuType(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    28 -> {
                        if (fieldBegin.a == 10.toByte()) {
                            builder.snapshotAllocationBlocks(protocol.i())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    29 -> {
                        if (fieldBegin.a == 8.toByte()) {
                            val value10: Int = protocol.g()
                            val fromInt4: GuestAgentState? = GuestAgentState.findByValue(value10)
                            if (fromInt4 == null) {
                                throw MissingResultException("Unexpected value for enum type GuestAgentState: $value10")
                            }
                            builder.guestAgentState(fromInt4)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    30 -> {
                        if (fieldBegin.a == 11.toByte()) {
                            builder.lastSeenRunningOnNodeUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    31 -> {
                        if (fieldBegin.a == 2.toByte()) {
                            // Only a type byte of 2 sets isTransient from the stream. When the
                            // field is absent, the builder's prior value is kept (false for a
                            // fresh or reset builder).
                            builder.isTransient(protocol.a())
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    32 -> {
                        if (fieldBegin.a == 12.toByte()) {
                            builder.affinityStrategy(VirDomainAffinityStrategy.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    33 -> {
                        if (fieldBegin.a == 15.toByte()) {
                            val _listBegin4: ListHeader = protocol.j()
                            val list7: MutableList<String> = ArrayList(_listBegin4.b)
                            var i: Int = 0

                            while (i < _listBegin4.b) {
                                list7.add(protocol.r())
                                ++i
                            }

                            protocol.k()
                            builder.vsdUUIDsToDelete(list7)
                        } else {
                            i_2.x0(protocol, fieldBegin.a)
                        }
                    }
                    else -> {
                        // Ids outside 1..33 go to the same i_2.x0 call as type mismatches, so
                        // newer fields from a peer are passed over rather than rejected.
                        i_2.x0(protocol, fieldBegin.a)
                    }
                }

                // Runs once per field header read, whichever branch handled it, including
                // mismatched and unknown ids.
                protocol.e()
            }

            protocol.t()
            // Fields absent from the stream come out null, except isTransient, which comes out
            // false when a fresh builder was used.
            return builder.build()
        }

        override fun read(protocol: Protocol): VirDomain {
            // A fresh Builder each call, so nothing leaks between reads. Use the two-argument form
            // to reuse or pre-fill a builder.
            return read(protocol, Builder())
        }

        override fun write(protocol: Protocol, struct: VirDomain) {
            // Fields are written in ascending id order, 1 to 33, each guarded by a null check.
            // Null and absent are therefore the same on the wire, and a reader sees no difference
            // between them.
            protocol.K()

            if (struct.uuid != null) {
                // Each field header pairs the same type byte the reader expects for that id with
                // the id itself. Changing one side without the other makes the reader take its
                // mismatch path for that field.
                protocol.w(11.toByte(), 1)
                protocol.J(struct.uuid)
                protocol.x()
            }

            if (struct.nodeUUID != null) {
                protocol.w(11.toByte(), 2)
                protocol.J(struct.nodeUUID)
                protocol.x()
            }

            if (struct.name != null) {
                protocol.w(11.toByte(), 3)
                protocol.J(struct.name)
                protocol.x()
            }

            if (struct.description != null) {
                protocol.w(11.toByte(), 4)
                protocol.J(struct.description)
                protocol.x()
            }

            if (struct.operatingSystem != null) {
                protocol.w(11.toByte(), 5)
                protocol.J(struct.operatingSystem)
                protocol.x()
            }
            if (struct.state != null) {
                protocol.w(8.toByte(), 6)
                // Enums are written as their value. Reading needs findByValue to map that value
                // back, or the read throws.
                protocol.z(struct.state.value)
                protocol.x()
            }
            if (struct.desiredDisposition != null) {
                protocol.w(8.toByte(), 7)
                protocol.z(struct.desiredDisposition.value)
                protocol.x()
            }

            if (struct.console != null) {
                protocol.w(12.toByte(), 8)
                VirDomainConsole.ADAPTER.write(protocol, struct.console)
                protocol.x()
            }
            if (struct.mem != null) {
                protocol.w(10.toByte(), 9)
                // mem is a var property, so Kotlin cannot smart-cast it after the null check and
                // !! is used. If another thread sets it to null between the check and this read,
                // this throws NullPointerException.
                val _tmp: Long = struct.mem!!
                protocol.A(_tmp)
                protocol.x()
            }
            if (struct.numVCPU != null) {
                protocol.w(8.toByte(), 10)
                val _tmp2: Int = struct.numVCPU!!
                protocol.z(_tmp2)
                protocol.x()
            }

            if (struct.blockDevs != null) {
                protocol.w(15.toByte(), 11)
                // List header: element type 12 (struct) and the element count. The count is taken
                // before iterating, so the list must not change while it is being written or the
                // count and the elements disagree.
                protocol.B(12.toByte(), struct.blockDevs.size)

                for (_item3 in struct.blockDevs) {
                    VirDomainBlockDevice.ADAPTER.write(protocol, _item3)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.netDevs != null) {
                protocol.w(15.toByte(), 12)
                protocol.B(12.toByte(), struct.netDevs.size)

                for (_item3 in struct.netDevs) {
                    VirDomainNetDevice.ADAPTER.write(protocol, _item3)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.stats != null) {
                protocol.w(15.toByte(), 13)
                protocol.B(12.toByte(), struct.stats.size)

                for (_item3 in struct.stats) {
                    StatsDatum.ADAPTER.write(protocol, _item3)
                }

                protocol.C()
                protocol.x()
            }
            if (struct.created != null) {
                protocol.w(10.toByte(), 14)
                // created is a val, so the null check smart-casts it and no !! is needed. The same
                // holds for the other val Long fields.
                val _tmp4: Long = struct.created
                protocol.A(_tmp4)
                protocol.x()
            }
            if (struct.modified != null) {
                protocol.w(10.toByte(), 15)
                val _tmp5: Long = struct.modified
                protocol.A(_tmp5)
                protocol.x()
            }

            if (struct.latestTaskTag != null) {
                protocol.w(12.toByte(), 16)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.x()
            }

            if (struct.tags != null) {
                protocol.w(11.toByte(), 17)
                protocol.J(struct.tags)
                protocol.x()
            }

            if (struct.bootDevices != null) {
                protocol.w(15.toByte(), 18)
                // bootDevices is a var read twice, once for the count and once for the loop.
                // Reassigning it between the two reads would write a count that does not match the
                // elements.
                protocol.B(11.toByte(), struct.bootDevices!!.size)

                for (_item3 in struct.bootDevices!!) {
                    protocol.J(_item3)
                }

                protocol.C()
                protocol.x()
            }
            if (struct.uiState != null) {
                protocol.w(8.toByte(), 19)
                protocol.z(struct.uiState.value)
                protocol.x()
            }

            if (struct.snapUUIDs != null) {
                protocol.w(15.toByte(), 20)
                // String lists use element type 11, the same code their single-String fields use.
                protocol.B(11.toByte(), struct.snapUUIDs.size)

                for (_item3 in struct.snapUUIDs) {
                    protocol.J(_item3)
                }

                protocol.C()
                protocol.x()
            }
            if (struct.snapshotSerialNumber != null) {
                protocol.w(10.toByte(), 21)
                val _tmp6: Long = struct.snapshotSerialNumber
                protocol.A(_tmp6)
                protocol.x()
            }

            if (struct.replicationUUIDs != null) {
                protocol.w(15.toByte(), 22)
                protocol.B(11.toByte(), struct.replicationUUIDs.size)

                for (_item3 in struct.replicationUUIDs) {
                    protocol.J(_item3)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.sourceVirDomainUUID != null) {
                protocol.w(11.toByte(), 23)
                protocol.J(struct.sourceVirDomainUUID)
                protocol.x()
            }
            if (struct.snapshotListSerialNumber != null) {
                protocol.w(10.toByte(), 24)
                val _tmp7: Long = struct.snapshotListSerialNumber
                protocol.A(_tmp7)
                protocol.x()
            }

            if (struct.snapshotScheduleUUID != null) {
                protocol.w(11.toByte(), 25)
                protocol.J(struct.snapshotScheduleUUID)
                protocol.x()
            }

            if (struct.machineType != null) {
                protocol.w(11.toByte(), 26)
                protocol.J(struct.machineType)
                protocol.x()
            }

            if (struct.cpuType != null) {
                protocol.w(11.toByte(), 27)
                protocol.J(struct.cpuType)
                protocol.x()
            }
            if (struct.snapshotAllocationBlocks != null) {
                protocol.w(10.toByte(), 28)
                val _tmp8: Long = struct.snapshotAllocationBlocks
                protocol.A(_tmp8)
                protocol.x()
            }
            if (struct.guestAgentState != null) {
                protocol.w(8.toByte(), 29)
                protocol.z(struct.guestAgentState.value)
                protocol.x()
            }

            if (struct.lastSeenRunningOnNodeUUID != null) {
                protocol.w(11.toByte(), 30)
                protocol.J(struct.lastSeenRunningOnNodeUUID)
                protocol.x()
            }
            // Because isTransient defaults to false rather than null, this field is written for
            // every VirDomain unless it was explicitly set to null.
            if (struct.isTransient != null) {
                protocol.w(2.toByte(), 31)
                MenuItemToggler.v(struct.isTransient, protocol)
            }

            if (struct.affinityStrategy != null) {
                protocol.w(12.toByte(), 32)
                // Nested structs are written by their own ADAPTER, mirroring the read side for
                // field 32.
                VirDomainAffinityStrategy.ADAPTER.write(protocol, struct.affinityStrategy)
                protocol.x()
            }

            if (struct.vsdUUIDsToDelete != null) {
                protocol.w(15.toByte(), 33)
                protocol.B(11.toByte(), struct.vsdUUIDsToDelete.size)

                for (_item3 in struct.vsdUUIDsToDelete) {
                    protocol.J(_item3)
                }

                protocol.C()
                protocol.x()
            }

            protocol.y()
            protocol.L()
        }
    }

    override fun write(protocol: Protocol) {
        // Serializes this instance through the shared ADAPTER, so instance and adapter writes
        // produce identical output.
        ADAPTER.write(protocol, this)
    }
}
