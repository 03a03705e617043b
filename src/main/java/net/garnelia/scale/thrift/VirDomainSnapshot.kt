/*
 * Serializes and deserializes a snapshot record of fifteen optional fields to and from a Thrift
 * protocol, using the thrifty runtime. Callers either construct the data class directly or fill a
 * Builder, and write() hands the instance to the shared ADAPTER, which emits every non-null field
 * under a fixed field id and wire type. Reading goes the other way: the adapter pulls field
 * headers off the protocol, routes each by id into a Builder, and calls build() once it meets the
 * stop marker. Nested VirDomain and VirDomainVSDSnapshot values are handled by their own adapters,
 * and the two enums travel as their i32 value.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable, and null means the field is absent on the wire. Only type, state and
 * blockCountDiffFromSerialNumber have constructor defaults (USER, CREATED and -1); the Builder
 * starts those three at the same values, so leaving them unset gives the same result on either
 * path.
 */
data class VirDomainSnapshot(
    val uuid: String?,
    val domainUUID: String?,
    val timestamp: Long?,
    val label: String?,
    val domain: VirDomain?,
    val deviceSnapshots: List<VirDomainVSDSnapshot>?,
    val unavailable: Boolean?,
    val type: VirDomainSnapshotType? = VirDomainSnapshotType.USER,
    val blockCountDiff: Long?,
    val automatedTriggerTimestamp: Long?,
    val localRetainUntilTimestamp: Long?,
    val state: VirDomainSnapshotState? = VirDomainSnapshotState.CREATED,
    val quiesced: Boolean?,
    val remoteRetainUntilTimestamp: Long?,
    val blockCountDiffFromSerialNumber: Long? = -1,
) : Struct {
    /**
     * Delegates to the companion ADAPTER, so all encoding logic lives in one adapter instance and
     * the data class keeps no protocol state of its own.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Has no fields, so the single companion instance can be shared by every call. write() and
     * read() must agree on the id and type pairs used below; changing one side without the other
     * makes the reader skip the field as a type mismatch.
     */
    class VirDomainSnapshotAdapter : Adapter<VirDomainSnapshot, Builder> {
        // Thrift type ids: 2 bool, 8 i32, 10 i64, 11 string, 12 struct, 15 list
        override fun write(protocol: Protocol, struct: VirDomainSnapshot) {
            // Output follows ids 1 to 15 in order, but the reader does not depend on that order
            // because it dispatches on each header's id.
            protocol.writeStructBegin("VirDomainSnapshot")
            // A null property writes nothing, not even a header, so the reader cannot tell null
            // from never-set and falls back to the Builder's initial value for that field.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.domainUUID != null) {
                protocol.writeFieldBegin("domainUUID", 2, TType.STRING)
                protocol.writeString(struct.domainUUID)
                protocol.writeFieldEnd()
            }
            if (struct.timestamp != null) {
                protocol.writeFieldBegin("timestamp", 3, TType.I64)
                protocol.writeI64(struct.timestamp)
                protocol.writeFieldEnd()
            }
            if (struct.label != null) {
                protocol.writeFieldBegin("label", 4, TType.STRING)
                protocol.writeString(struct.label)
                protocol.writeFieldEnd()
            }
            if (struct.domain != null) {
                protocol.writeFieldBegin("domain", 5, TType.STRUCT)
                // Encoded by VirDomain's own adapter; the null check just above on this val means
                // the !! does not throw here.
                VirDomain.ADAPTER.write(protocol, struct.domain!!)
                protocol.writeFieldEnd()
            }
            if (struct.deviceSnapshots != null) {
                protocol.writeFieldBegin("deviceSnapshots", 6, TType.LIST)
                // Element type 12 is struct. The count written here is what the reader uses both
                // to size its ArrayList and to decide how many elements to read, so it must equal
                // the number of items the loop emits.
                protocol.writeListBegin(12, struct.deviceSnapshots!!.size)
                for (_item in struct.deviceSnapshots) {
                    VirDomainVSDSnapshot.ADAPTER.write(protocol, _item)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.unavailable != null) {
                protocol.writeFieldBegin("unavailable", 7, TType.BOOL)
                protocol.writeBool(struct.unavailable)
                protocol.writeFieldEnd()
            }
            if (struct.type != null) {
                protocol.writeFieldBegin("type", 8, TType.I32)
                // Enums travel as their numeric value, not their name; the reader maps the number
                // back with findByValue and rejects numbers it does not recognise.
                protocol.writeI32(struct.type.value)
                protocol.writeFieldEnd()
            }
            if (struct.blockCountDiff != null) {
                protocol.writeFieldBegin("blockCountDiff", 9, TType.I64)
                protocol.writeI64(struct.blockCountDiff)
                protocol.writeFieldEnd()
            }
            if (struct.automatedTriggerTimestamp != null) {
                protocol.writeFieldBegin("automatedTriggerTimestamp", 10, TType.I64)
                protocol.writeI64(struct.automatedTriggerTimestamp)
                protocol.writeFieldEnd()
            }
            if (struct.localRetainUntilTimestamp != null) {
                protocol.writeFieldBegin("localRetainUntilTimestamp", 11, TType.I64)
                protocol.writeI64(struct.localRetainUntilTimestamp)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 12, TType.I32)
                protocol.writeI32(struct.state.value)
                protocol.writeFieldEnd()
            }
            if (struct.quiesced != null) {
                protocol.writeFieldBegin("quiesced", 13, TType.BOOL)
                protocol.writeBool(struct.quiesced)
                protocol.writeFieldEnd()
            }
            if (struct.remoteRetainUntilTimestamp != null) {
                protocol.writeFieldBegin("remoteRetainUntilTimestamp", 14, TType.I64)
                protocol.writeI64(struct.remoteRetainUntilTimestamp)
                protocol.writeFieldEnd()
            }
            // Null is skipped here but the Builder starts this field at -1, so writing null and
            // reading it back yields -1; type comes back as USER and state as CREATED in the same
            // way.
            if (struct.blockCountDiffFromSerialNumber != null) {
                protocol.writeFieldBegin("blockCountDiffFromSerialNumber", 15, TType.I64)
                protocol.writeI64(struct.blockCountDiffFromSerialNumber)
                protocol.writeFieldEnd()
            }
            // The stop marker carries type id 0, which is what ends the reader's loop; without it
            // the reader would go on treating the following bytes as field headers.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        /**
         * Starts from a fresh Builder, so absent fields take the Builder's initial values: null
         * for most, and USER, CREATED and -1 for the three defaulted ones.
         */
        override fun read(protocol: Protocol): VirDomainSnapshot {
            return read(protocol, Builder())
        }

        /**
         * The supplied builder is not reset first, so a value already set on it survives for any
         * field the stream does not contain; call reset() beforehand to get the same result as the
         * one-argument read.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainSnapshot {
            protocol.readStructBegin()
            // Each pass consumes one field header and, unless it is the stop marker, exactly one
            // value followed by readFieldEnd(), which keeps the protocol positioned on the next
            // header.
            while (true) {
                val field = protocol.readFieldBegin()
                // Type id 0 marks the end of the struct, so field.fieldId is not consulted for it.
                if (field.typeId.toInt() == 0) {
                    protocol.readStructEnd()
                    break
                }
                // Dispatch has two levels: the field id picks the property, then the type id must
                // match the expected wire type, or else the value is skipped. For example, id 3
                // arriving with type 11 (string) is skipped, and timestamp keeps whatever the
                // builder already held.
                when (field.fieldId.toInt()) {
                    1 -> {
                        when (field.typeId.toInt()) {
                            11 -> builder.uuid(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    2 -> {
                        when (field.typeId.toInt()) {
                            11 -> builder.domainUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    3 -> {
                        when (field.typeId.toInt()) {
                            10 -> builder.timestamp(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    4 -> {
                        when (field.typeId.toInt()) {
                            11 -> builder.label(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    5 -> {
                        when (field.typeId.toInt()) {
                            12 -> builder.domain(VirDomain.ADAPTER.read(protocol))
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    6 -> {
                        when (field.typeId.toInt()) {
                            15 -> {
                                // The list header supplies the element count, and each element is
                                // decoded in turn by VirDomainVSDSnapshot's adapter.
                                val _list = protocol.readListBegin()
                                // Capacity comes straight from the header; a header of size 3
                                // preallocates three slots and the loop reads exactly three
                                // structs.
                                val _elem = ArrayList<VirDomainVSDSnapshot>(_list.size)
                                for (_i in 0 until _list.size) {
                                    val _item = VirDomainVSDSnapshot.ADAPTER.read(protocol)
                                    _elem.add(_item)
                                }
                                protocol.readListEnd()
                                // Hands over a newly built list, which replaces any earlier value
                                // rather than appending to it, so a repeated field 6 keeps only
                                // the last list.
                                builder.deviceSnapshots(_elem)
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    7 -> {
                        when (field.typeId.toInt()) {
                            2 -> builder.unavailable(protocol.readBool())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    8 -> {
                        when (field.typeId.toInt()) {
                            8 -> {
                                val _value = protocol.readI32()
                                // An enum number with no matching constant aborts the whole read
                                // with ThriftException. An unknown field id or a mismatched
                                // type id only falls through without setting anything.
                                builder.type(VirDomainSnapshotType.findByValue(_value) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainSnapshotType: $_value"))
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    9 -> {
                        when (field.typeId.toInt()) {
                            10 -> builder.blockCountDiff(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    10 -> {
                        when (field.typeId.toInt()) {
                            10 -> builder.automatedTriggerTimestamp(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    11 -> {
                        when (field.typeId.toInt()) {
                            10 -> builder.localRetainUntilTimestamp(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    12 -> {
                        when (field.typeId.toInt()) {
                            8 -> {
                                val _value = protocol.readI32()
                                // Follows the same rule as field 8: an unknown number throws
                                // before build(), so no struct is returned, and with the
                                // two-argument read the caller's builder keeps the fields set so
                                // far.
                                builder.state(VirDomainSnapshotState.findByValue(_value) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainSnapshotState: $_value"))
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    13 -> {
                        when (field.typeId.toInt()) {
                            2 -> builder.quiesced(protocol.readBool())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    14 -> {
                        when (field.typeId.toInt()) {
                            10 -> builder.remoteRetainUntilTimestamp(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    15 -> {
                        when (field.typeId.toInt()) {
                            10 -> builder.blockCountDiffFromSerialNumber(protocol.readI64())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                // Runs after matched, mismatched and unknown fields alike, so every header except
                // the stop marker is closed.
                protocol.readFieldEnd()
            }
            // build() performs no checks, so a stream holding only the stop marker still yields a
            // struct from a fresh builder, with every field null except the three defaulted ones.
            return builder.build()
        }
    }

    /**
     * A mutable accumulator used both by the adapter while reading and by callers assembling a
     * struct by hand; it keeps values only until build() or reset().
     */
    class Builder() : StructBuilder<VirDomainSnapshot> {
        private var uuid: String? = null
        private var domainUUID: String? = null
        private var timestamp: Long? = null
        private var label: String? = null
        private var domain: VirDomain? = null
        private var deviceSnapshots: List<VirDomainVSDSnapshot>? = null
        private var unavailable: Boolean? = null
        /**
         * These three initial values must match the constructor defaults and reset(); otherwise
         * new Builder(), a reset builder and the data class constructor would disagree.
         */
        private var type: VirDomainSnapshotType? = VirDomainSnapshotType.USER
        private var blockCountDiff: Long? = null
        private var automatedTriggerTimestamp: Long? = null
        private var localRetainUntilTimestamp: Long? = null
        private var state: VirDomainSnapshotState? = VirDomainSnapshotState.CREATED
        private var quiesced: Boolean? = null
        private var remoteRetainUntilTimestamp: Long? = null
        private var blockCountDiffFromSerialNumber: Long? = -1

        /**
         * Copies every property, including nulls and non-default enum values, so calling build()
         * on an untouched copy returns an object equal to source.
         */
        constructor(
            source: VirDomainSnapshot,
        ) : this() {
            uuid = source.uuid
            domainUUID = source.domainUUID
            timestamp = source.timestamp
            label = source.label
            domain = source.domain
            // Assigns the same list reference that source holds rather than a copy, so both
            // objects point at one list.
            deviceSnapshots = source.deviceSnapshots
            unavailable = source.unavailable
            type = source.type
            blockCountDiff = source.blockCountDiff
            automatedTriggerTimestamp = source.automatedTriggerTimestamp
            localRetainUntilTimestamp = source.localRetainUntilTimestamp
            state = source.state
            quiesced = source.quiesced
            remoteRetainUntilTimestamp = source.remoteRetainUntilTimestamp
            blockCountDiffFromSerialNumber = source.blockCountDiffFromSerialNumber
        }

        /**
         * Each setter stores its argument as given, null included, and returns the same builder
         * for chaining; passing null for type, state or blockCountDiffFromSerialNumber replaces
         * the default with null instead of restoring it.
         */
        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun domainUUID(domainUUID: String?): Builder {
            this.domainUUID = domainUUID
            return this
        }

        fun timestamp(timestamp: Long?): Builder {
            this.timestamp = timestamp
            return this
        }

        fun label(label: String?): Builder {
            this.label = label
            return this
        }

        fun domain(domain: VirDomain?): Builder {
            this.domain = domain
            return this
        }

        fun deviceSnapshots(deviceSnapshots: List<VirDomainVSDSnapshot>?): Builder {
            this.deviceSnapshots = deviceSnapshots
            return this
        }

        fun unavailable(unavailable: Boolean?): Builder {
            this.unavailable = unavailable
            return this
        }

        fun type(type: VirDomainSnapshotType?): Builder {
            this.type = type
            return this
        }

        fun blockCountDiff(blockCountDiff: Long?): Builder {
            this.blockCountDiff = blockCountDiff
            return this
        }

        fun automatedTriggerTimestamp(automatedTriggerTimestamp: Long?): Builder {
            this.automatedTriggerTimestamp = automatedTriggerTimestamp
            return this
        }

        fun localRetainUntilTimestamp(localRetainUntilTimestamp: Long?): Builder {
            this.localRetainUntilTimestamp = localRetainUntilTimestamp
            return this
        }

        fun state(state: VirDomainSnapshotState?): Builder {
            this.state = state
            return this
        }

        fun quiesced(quiesced: Boolean?): Builder {
            this.quiesced = quiesced
            return this
        }

        fun remoteRetainUntilTimestamp(remoteRetainUntilTimestamp: Long?): Builder {
            this.remoteRetainUntilTimestamp = remoteRetainUntilTimestamp
            return this
        }

        fun blockCountDiffFromSerialNumber(blockCountDiffFromSerialNumber: Long?): Builder {
            this.blockCountDiffFromSerialNumber = blockCountDiffFromSerialNumber
            return this
        }

        /**
         * Restores exactly the field initializers' values, so a reused builder behaves like new
         * Builder(); read(protocol, builder) does not call this itself.
         */
        override fun reset() {
            uuid = null
            domainUUID = null
            timestamp = null
            label = null
            domain = null
            deviceSnapshots = null
            unavailable = null
            type = VirDomainSnapshotType.USER
            blockCountDiff = null
            automatedTriggerTimestamp = null
            localRetainUntilTimestamp = null
            state = VirDomainSnapshotState.CREATED
            quiesced = null
            remoteRetainUntilTimestamp = null
            blockCountDiffFromSerialNumber = -1
        }

        /**
         * Copies the current values into a new data class instance without checking them. The
         * builder stays usable, and later setters reassign only its own vars, so they do not
         * change an object already built.
         */
        override fun build(): VirDomainSnapshot = VirDomainSnapshot(
            uuid = uuid,
            domainUUID = domainUUID,
            timestamp = timestamp,
            label = label,
            domain = domain,
            deviceSnapshots = deviceSnapshots,
            unavailable = unavailable,
            type = type,
            blockCountDiff = blockCountDiff,
            automatedTriggerTimestamp = automatedTriggerTimestamp,
            localRetainUntilTimestamp = localRetainUntilTimestamp,
            state = state,
            quiesced = quiesced,
            remoteRetainUntilTimestamp = remoteRetainUntilTimestamp,
            blockCountDiffFromSerialNumber = blockCountDiffFromSerialNumber
    )
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainSnapshot, Builder> = VirDomainSnapshotAdapter()
    }
}
