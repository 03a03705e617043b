/*
 * Holds the record for one virtual-domain block device and converts it to and from a Thrift
 * protocol stream. On write, ADAPTER emits each non-null property as a numbered field and closes
 * with a field stop. On read, it loops over field headers until that stop, passes each recognised
 * value to a Builder and then calls build. Builder holds a mutable copy of all sixteen properties,
 * which start as null except slot at -1, and it can be seeded from an existing instance to make a
 * changed copy. The two enum properties are written as 32-bit integers and mapped back through
 * their findByValue lookups.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable

/**
 * Every property is nullable, and a null property is left out of the written stream; reading a
 * stream without that field leaves it null, except slot, which falls back to -1. type, cacheMode,
 * path and name are var, and because a data class bases equals and hashCode on its constructor
 * properties, changing one of them after the object is placed in a hash set or map changes its
 * hash.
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
     * Holds no state, so the single instance in ADAPTER is shared by every caller; read and write
     * must agree on every field id and type code.
     */
    class VirDomainBlockDeviceAdapter : Adapter<VirDomainBlockDevice, Builder> {
        /**
         * The builder is filled in place and never reset here, so a field missing from the stream
         * keeps whatever the builder already held; for example, a Builder(source) passed in keeps
         * source.name when field 11 is absent.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainBlockDevice {
            protocol.readStructBegin()
            while (true) {
                val header = protocol.readFieldBegin()
                // A type id of 0 is the stop marker that write emits through writeFieldStop; the
                // loop breaks before readFieldEnd, so readFieldEnd is paired only with real
                // fields.
                if (header.typeId == 0.toByte()) break

                // header.fieldId is matched against the id that write passes as the second argument to
                // w, and header.typeId against the first argument (for example 11 with id 1). Ids
                // outside 1..16, and known ids with a different header.typeId, go to ProtocolUtil.skip and are
                // never stored. Fields may therefore arrive in any order, and unknown ones don't
                // end the loop.
                when (header.fieldId.toInt()) {
                    1 -> {
                        header.typeId.let { if (it == 11.toByte()) {
                            builder.uuid(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    2 -> {
                        header.typeId.let { if (it == 11.toByte()) {
                            builder.virDomainUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    // An unrecognised enum number throws ThriftException and aborts the
                    // whole read instead of leaving type null.
                    3 -> {
                        // 8 is the Thrift I32 type code, matching TType.I32 in write, because
                        // enums are written as their integer value.
                        header.typeId.let { if (it == 8.toByte()) {
                            // The number is read into a local first so that the exception message
                            // can include it when the lookup fails.
                            val value = protocol.readI32()
                            // findByValue returns null for an unknown number, and the elvis
                            // operator turns that null into the exception.
                            builder.type(VirDomainBlockDeviceType.findByValue(value)
                                ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainBlockDeviceType: " + value))
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    4 -> {
                        header.typeId.let { if (it == 8.toByte()) {
                            val value = protocol.readI32()
                            builder.cacheMode(VirDomainBlockDeviceCacheMode.findByValue(value)
                                ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainBlockDeviceCacheMode: " + value))
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    5 -> {
                        // 10 is the Thrift I64 type code, the same one write uses for capacity,
                        // allocation, physical, tieringPriorityFactor and createdTimestamp.
                        header.typeId.let { if (it == 10.toByte()) {
                            builder.capacity(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    6 -> {
                        header.typeId.let { if (it == 10.toByte()) {
                            builder.allocation(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    7 -> {
                        header.typeId.let { if (it == 10.toByte()) {
                            builder.physical(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    8 -> {
                        header.typeId.let { if (it == 11.toByte()) {
                            builder.shareUUID(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    9 -> {
                        header.typeId.let { if (it == 11.toByte()) {
                            builder.path(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    10 -> {
                        header.typeId.let { if (it == 8.toByte()) {
                            // When field 10 is absent or has a different type, slot keeps the
                            // builder's current value, which is -1 for a fresh Builder.
                            builder.slot(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    11 -> {
                        header.typeId.let { if (it == 11.toByte()) {
                            builder.name(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    12 -> {
                        // 2 is the Thrift BOOL type code, which write uses for fields 12 and 16.
                        header.typeId.let { if (it == 2.toByte()) {
                            builder.disableSnapshotting(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    13 -> {
                        header.typeId.let { if (it == 10.toByte()) {
                            builder.tieringPriorityFactor(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    14 -> {
                        header.typeId.let { if (it == 15.toByte()) {
                            // The list header gives the element count, which sizes the ArrayList
                            // up front; exactly l.size strings are then read, so a header with
                            // size 0 gives an empty list, not null.
                            builder.mountPoints(protocol.readListBegin().let { l ->
                                ArrayList<String>(l.size).apply {
                                    var i = 0
                                    while (i < l.size) {
                                        add(protocol.readString())
                                        i++
                                    }
                                    // readListEnd is called after the last element and before the
                                    // list reaches the builder, so the protocol's list state
                                    // closes before the next field header is read.
                                    protocol.readListEnd()
                                }
                            })
                        } else {
                            // A field 14 that is not a list is skipped whole, so mountPoints stays
                            // at its previous value.
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    15 -> {
                        header.typeId.let { if (it == 10.toByte()) {
                            builder.createdTimestamp(protocol.readI64())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    16 -> {
                        header.typeId.let { if (it == 2.toByte()) {
                            builder.readOnly(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, header.typeId)
                        } }
                    }
                    else -> ProtocolUtil.skip(protocol, header.typeId)
                }
                // Skipped and unknown fields also reach this call, so each readFieldBegin that was
                // not the stop marker gets a matching readFieldEnd.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // build runs only after readStructEnd, so a stream that fails part-way through throws
            // and never yields a half-filled instance.
            return builder.build()
        }

        /**
         * A fresh Builder means every field the stream omits comes back as null, except slot,
         * which comes back as -1.
         */
        override fun read(protocol: Protocol): VirDomainBlockDevice {
            return read(protocol, Builder())
        }

        /**
         * Fields go out in id order 1 to 16, and null ones are skipped entirely. This means a slot
         * of null is not written and reads back as -1; for example, writing an instance with slot
         * = null and reading it gives slot = -1.
         */
        override fun write(protocol: Protocol, struct: VirDomainBlockDevice) {
            protocol.writeStructBegin("VirDomainBlockDevice")
            struct.uuid?.let {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.virDomainUUID?.let {
                protocol.writeFieldBegin("virDomainUUID", 2, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.type?.let {
                protocol.writeFieldBegin("type", 3, TType.I32)
                // The enum's value is written, not its ordinal, so for example WRITEBACK goes out
                // as 1 and read maps 1 back through findByValue.
                protocol.writeI32(it.value)
                protocol.writeFieldEnd()
            }
            struct.cacheMode?.let {
                protocol.writeFieldBegin("cacheMode", 4, TType.I32)
                protocol.writeI32(it.value)
                protocol.writeFieldEnd()
            }
            struct.capacity?.let {
                protocol.writeFieldBegin("capacity", 5, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.allocation?.let {
                protocol.writeFieldBegin("allocation", 6, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.physical?.let {
                protocol.writeFieldBegin("physical", 7, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.shareUUID?.let {
                protocol.writeFieldBegin("shareUUID", 8, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.path?.let {
                protocol.writeFieldBegin("path", 9, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.slot?.let {
                protocol.writeFieldBegin("slot", 10, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }
            struct.name?.let {
                protocol.writeFieldBegin("name", 11, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.disableSnapshotting?.let {
                protocol.writeFieldBegin("disableSnapshotting", 12, TType.BOOL)
                protocol.writeBool(it)
                protocol.writeFieldEnd()
            }
            struct.tieringPriorityFactor?.let {
                protocol.writeFieldBegin("tieringPriorityFactor", 13, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.mountPoints?.let {
                protocol.writeFieldBegin("mountPoints", 14, TType.LIST)
                // 11 is the STRING element code that read's loop relies on; the size comes before
                // the elements, so an empty list writes only a header with size 0 and reads back
                // as an empty list.
                protocol.writeListBegin(11, it.size)
                it.forEach { element ->
                    protocol.writeString(element)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            struct.createdTimestamp?.let {
                protocol.writeFieldBegin("createdTimestamp", 15, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.readOnly?.let {
                protocol.writeFieldBegin("readOnly", 16, TType.BOOL)
                protocol.writeBool(it)
                protocol.writeFieldEnd()
            }
            // This stop marker, type id 0, is what ends read's loop; without it a reader would
            // keep reading field headers into the next data.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun write(protocol: Protocol) {
        // Serialising through the shared ADAPTER keeps struct.write and ADAPTER.write on exactly
        // the same code path.
        ADAPTER.write(protocol, this)
    }

    /**
     * build does not clear the builder, so one builder can produce several instances, and each
     * later setter call affects only instances built after it.
     */
    class Builder : StructBuilder<VirDomainBlockDevice> {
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
         * -1 matches the data class default, and reset restores it, so a builder that never sets
         * slot gives the same value as the constructor default.
         */
        private var slot: Int? = -1
        private var name: String? = null
        private var disableSnapshotting: Boolean? = null
        private var tieringPriorityFactor: Long? = null
        private var mountPoints: List<String>? = null
        private var createdTimestamp: Long? = null
        private var readOnly: Boolean? = null

        constructor()

        /**
         * The arguments are positional and must follow the primary constructor's order; swapping
         * two of the same type, such as capacity and allocation, would still compile but store
         * each value in the wrong property.
         */
        override fun build(): VirDomainBlockDevice {
            return VirDomainBlockDevice(uuid, virDomainUUID, type, cacheMode, capacity, allocation,
                physical, shareUUID, path, slot, name, disableSnapshotting, tieringPriorityFactor,
                mountPoints, createdTimestamp, readOnly)
        }

        /**
         * This returns the builder to the same state as the no-argument constructor, so a reused
         * builder passed to read cannot carry values over from an earlier record.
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
         * Each property is copied by reference, so the builder and source share the same
         * mountPoints List object.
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

        /**
         * Each setter returns the builder through apply for chaining. Passing null clears the
         * field, and for slot a null is stored as null rather than -1, so that field is then left
         * out on write.
         */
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
        val ADAPTER: Adapter<VirDomainBlockDevice, Builder> = VirDomainBlockDeviceAdapter()
    }
}
