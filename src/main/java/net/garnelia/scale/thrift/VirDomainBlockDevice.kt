package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import java.io.Serializable
import l3.MissingResultException
import u2.Adapter2
import u2.MessageBuilder
import u2.Struct
import v2.Protocol

/**
 * Every field is nullable, and write sends only the non-null ones, so null means "not sent". slot
 * is the exception in practice. It defaults to -1 here and in Builder, so a decoded struct without
 * field 10 reports -1, not null. type, cacheMode, path and name are var, so changing them changes
 * equals and hashCode. Don't change an instance while it is a key in a hash map or set.
 */
data class VirDomainBlockDevice(
    val uuid: String?,
    val virDomainUUID: String?,
    var type: VirDomainBlockDeviceType?,
    var cacheMode: VirDomainBlockDeviceCacheMode?,
    val capacity: Long?,
    val allocation: Long?,
    val physical: Long?,
    val shareUUID: String?,
    var path: String?,
    val slot: Int? = -1,
    var name: String?,
    val disableSnapshotting: Boolean?,
    val tieringPriorityFactor: Long?,
    val mountPoints: List<String>?,
    val createdTimestamp: Long?,
    val readOnly: Boolean?
) : Struct, Serializable {

    /**
     * Holds no state, so the single ADAPTER instance can serve every read and write.
     */
    class VirDomainBlockDeviceAdapter : Adapter2<VirDomainBlockDevice, Builder> {
        /**
         * Fills the given builder one field at a time. Fields absent from the input keep whatever
         * the builder already held, so a reused builder must be reset first or earlier values end
         * up in the result.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainBlockDevice {
            protocol.s()
            while (true) {
                val header = protocol.d()
                // A header whose a is 0 ends the struct. Any other header is one field to handle.
                if (header.a == 0.toByte()) break

                // header.b is matched against the id that write passes as the second argument to
                // w, and header.a against the first argument (for example 11 with id 1). Ids
                // outside 1..16, and known ids with a different header.a, go to i_2.x0 and are
                // never stored. Fields may therefore arrive in any order, and unknown ones don't
                // end the loop.
                when (header.b) {
                    1 -> {
                        header.a.let { if (it == 11.toByte()) {
                            builder.uuid(protocol.r())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    2 -> {
                        header.a.let { if (it == 11.toByte()) {
                            builder.virDomainUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    // An unrecognised enum number throws MissingResultException and aborts the
                    // whole read instead of leaving type null.
                    3 -> {
                        header.a.let { if (it == 8.toByte()) {
                            val value = protocol.g()
                            builder.type(VirDomainBlockDeviceType.findByValue(value)
                                ?: throw MissingResultException("Unexpected value for enum type VirDomainBlockDeviceType: " + value))
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    // Example: 3 has no VirDomainBlockDeviceCacheMode, so a cacheMode of 3 fails
                    // the read whatever the other fields hold.
                    4 -> {
                        header.a.let { if (it == 8.toByte()) {
                            val value = protocol.g()
                            builder.cacheMode(VirDomainBlockDeviceCacheMode.findByValue(value)
                                ?: throw MissingResultException("Unexpected value for enum type VirDomainBlockDeviceCacheMode: " + value))
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    5 -> {
                        header.a.let { if (it == 10.toByte()) {
                            builder.capacity(protocol.i())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    6 -> {
                        header.a.let { if (it == 10.toByte()) {
                            builder.allocation(protocol.i())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    7 -> {
                        header.a.let { if (it == 10.toByte()) {
                            builder.physical(protocol.i())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    8 -> {
                        header.a.let { if (it == 11.toByte()) {
                            builder.shareUUID(protocol.r())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    9 -> {
                        header.a.let { if (it == 11.toByte()) {
                            builder.path(protocol.r())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    // A stored -1 is written back like any other number, because only null is
                    // skipped.
                    10 -> {
                        header.a.let { if (it == 8.toByte()) {
                            builder.slot(protocol.g())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    11 -> {
                        header.a.let { if (it == 11.toByte()) {
                            builder.name(protocol.r())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    12 -> {
                        header.a.let { if (it == 2.toByte()) {
                            builder.disableSnapshotting(protocol.a())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    13 -> {
                        header.a.let { if (it == 10.toByte()) {
                            builder.tieringPriorityFactor(protocol.i())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    14 -> {
                        header.a.let { if (it == 15.toByte()) {
                            builder.mountPoints(protocol.j().let { l ->
                                ArrayList<String>(l.b).apply {
                                    var i = 0
                                    while (i < l.b) {
                                        add(protocol.r())
                                        i++
                                    }
                                    protocol.k()
                                }
                            })
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    15 -> {
                        header.a.let { if (it == 10.toByte()) {
                            builder.createdTimestamp(protocol.i())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    16 -> {
                        header.a.let { if (it == 2.toByte()) {
                            builder.readOnly(protocol.a())
                        } else {
                            i_2.x0(protocol, header.a)
                        } }
                    }
                    else -> i_2.x0(protocol, header.a)
                }
                protocol.e()
            }
            protocol.t()
            // No field is required. build accepts any combination, including all null.
            return builder.build()
        }

        /**
         * Uses a fresh Builder per call, so no values carry over between reads and slot starts at
         * -1.
         */
        override fun read(protocol: Protocol): VirDomainBlockDevice {
            return read(protocol, Builder())
        }

        /**
         * Fields go out in ascending id order, and each null field is left out entirely. The read
         * side accepts any order.
         */
        override fun write(protocol: Protocol, struct: VirDomainBlockDevice) {
            protocol.K()
            struct.uuid?.let {
                protocol.w(11, 1)
                protocol.J(it)
                protocol.x()
            }
            struct.virDomainUUID?.let {
                protocol.w(11, 2)
                protocol.J(it)
                protocol.x()
            }
            struct.type?.let {
                protocol.w(8, 3)
                protocol.z(it.value)
                protocol.x()
            }
            struct.cacheMode?.let {
                protocol.w(8, 4)
                protocol.z(it.value)
                protocol.x()
            }
            struct.capacity?.let {
                protocol.w(10, 5)
                protocol.I(it)
                protocol.x()
            }
            struct.allocation?.let {
                protocol.w(10, 6)
                protocol.I(it)
                protocol.x()
            }
            struct.physical?.let {
                protocol.w(10, 7)
                protocol.I(it)
                protocol.x()
            }
            struct.shareUUID?.let {
                protocol.w(11, 8)
                protocol.J(it)
                protocol.x()
            }
            struct.path?.let {
                protocol.w(11, 9)
                protocol.J(it)
                protocol.x()
            }
            // slot is written even when it holds the -1 default. Round trip: a struct built with
            // slot = null is written without field 10 and reads back with slot = -1.
            struct.slot?.let {
                protocol.w(8, 10)
                protocol.z(it)
                protocol.x()
            }
            struct.name?.let {
                protocol.w(11, 11)
                protocol.J(it)
                protocol.x()
            }
            struct.disableSnapshotting?.let {
                protocol.w(2, 12)
                protocol.v(it)
                protocol.x()
            }
            struct.tieringPriorityFactor?.let {
                protocol.w(10, 13)
                protocol.I(it)
                protocol.x()
            }
            // The count passed to B comes from the list itself, so it always matches the number of
            // J calls that follow. An empty list is still written with count 0, while a null list
            // is left out.
            struct.mountPoints?.let {
                protocol.w(15, 14)
                protocol.B(11, it.size)
                it.forEach { element ->
                    protocol.J(element)
                }
                protocol.C()
                protocol.x()
            }
            struct.createdTimestamp?.let {
                protocol.w(10, 15)
                protocol.I(it)
                protocol.x()
            }
            struct.readOnly?.let {
                protocol.w(2, 16)
                protocol.v(it)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : MessageBuilder<VirDomainBlockDevice> {
        private var uuid: String? = null
        private var virDomainUUID: String? = null
        private var type: VirDomainBlockDeviceType? = null
        private var cacheMode: VirDomainBlockDeviceCacheMode? = null
        private var capacity: Long? = null
        private var allocation: Long? = null
        private var physical: Long? = null
        private var shareUUID: String? = null
        private var path: String? = null
        /**
         * Matches the constructor default, so Builder().build() gives the same slot as a
         * constructor call that omits it.
         */
        private var slot: Int? = -1
        private var name: String? = null
        private var disableSnapshotting: Boolean? = null
        private var tieringPriorityFactor: Long? = null
        private var mountPoints: List<String>? = null
        private var createdTimestamp: Long? = null
        private var readOnly: Boolean? = null

        constructor()

        override fun build(): VirDomainBlockDevice {
            return VirDomainBlockDevice(uuid, virDomainUUID, type, cacheMode, capacity, allocation,
                physical, shareUUID, path, slot, name, disableSnapshotting, tieringPriorityFactor,
                mountPoints, createdTimestamp, readOnly)
        }

        /**
         * Restores the Builder() state, which puts slot back to -1 rather than null.
         */
        override fun reset() {
            uuid = null
            virDomainUUID = null
            type = null
            cacheMode = null
            capacity = null
            allocation = null
            physical = null
            shareUUID = null
            path = null
            slot = -1
            name = null
            disableSnapshotting = null
            tieringPriorityFactor = null
            mountPoints = null
            createdTimestamp = null
            readOnly = null
        }

        /**
         * mountPoints ends up as the same list object as in source, not a copy, so changes to a
         * mutable list show in both.
         */
        constructor (source: VirDomainBlockDevice) {
            uuid = source.uuid
            virDomainUUID = source.virDomainUUID
            type = source.type
            cacheMode = source.cacheMode
            capacity = source.capacity
            allocation = source.allocation
            physical = source.physical
            shareUUID = source.shareUUID
            path = source.path
            slot = source.slot
            name = source.name
            disableSnapshotting = source.disableSnapshotting
            tieringPriorityFactor = source.tieringPriorityFactor
            mountPoints = source.mountPoints
            createdTimestamp = source.createdTimestamp
            readOnly = source.readOnly
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }

        fun virDomainUUID(virDomainUUID: String?) = apply { this.virDomainUUID = virDomainUUID }

        fun type(type: VirDomainBlockDeviceType?) = apply { this.type = type }

        fun cacheMode(cacheMode: VirDomainBlockDeviceCacheMode?) = apply { this.cacheMode = cacheMode }

        fun capacity(capacity: Long?) = apply { this.capacity = capacity }

        fun allocation(allocation: Long?) = apply { this.allocation = allocation }

        fun physical(physical: Long?) = apply { this.physical = physical }

        fun shareUUID(shareUUID: String?) = apply { this.shareUUID = shareUUID }

        fun path(path: String?) = apply { this.path = path }

        fun slot(slot: Int?) = apply { this.slot = slot }

        fun name(name: String?) = apply { this.name = name }

        fun disableSnapshotting(disableSnapshotting: Boolean?) = apply { this.disableSnapshotting = disableSnapshotting }

        fun tieringPriorityFactor(tieringPriorityFactor: Long?) = apply { this.tieringPriorityFactor = tieringPriorityFactor }

        fun mountPoints(mountPoints: List<String>?) = apply { this.mountPoints = mountPoints }

        fun createdTimestamp(createdTimestamp: Long?) = apply { this.createdTimestamp = createdTimestamp }

        fun readOnly(readOnly: Boolean?) = apply { this.readOnly = readOnly }

    }

    companion object {
        @JvmField
        val ADAPTER: Adapter2<VirDomainBlockDevice, Builder> = VirDomainBlockDeviceAdapter()
    }
}
