/*
 * Defines a Thrift struct of nine optional fields, with a mutable builder and an adapter that
 * moves it to and from a Thrifty Protocol. Writing goes through the companion ADAPTER, which emits
 * each non-null property under its fixed field id and then a stop marker. Reading walks incoming
 * fields until that marker, feeds each matching value into a Builder, and then calls build. The
 * Builder's no-arg constructor and reset use the same defaults as the data class, so a field
 * missing from the wire comes back as that default: false for localOnly and filterByState, true
 * for includeTransient, and null otherwise.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

data class VirDomainFilter(
    val virDomainUUID: String?,
    val statsFilter: StatsFilter?,
    val localOnly: Boolean? = false,
    val filterByState: Boolean? = false,
    val state: VirDomainState?,
    val includeCloneOnly: Boolean?,
    val sourceVirDomainUUID: String?,
    val virDomainName: String?,
    val includeTransient: Boolean? = true,
) : Struct {
    /**
     * Delegates to the shared companion adapter, so writing the struct directly and calling
     * ADAPTER.write produce the same output.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Collects values one at a time for a VirDomainFilter; each setter returns the same builder so
     * calls can be chained, and reset() makes the builder reusable.
     */
    class Builder : StructBuilder<VirDomainFilter> {
        /**
         * Starts from the same defaults as reset(); for example, a read that never sees field 9
         * leaves includeTransient at true.
         */
        constructor() {
            virDomainUUID = null
            statsFilter = null
            localOnly = false
            filterByState = false
            state = null
            includeCloneOnly = null
            sourceVirDomainUUID = null
            virDomainName = null
            includeTransient = true
        }

        /**
         * Copies every property of an existing struct, so a caller can change one value and build
         * a modified copy; the StatsFilter reference is shared, not cloned.
         */
        constructor(source: VirDomainFilter) {
            virDomainUUID = source.virDomainUUID
            statsFilter = source.statsFilter
            localOnly = source.localOnly
            filterByState = source.filterByState
            state = source.state
            includeCloneOnly = source.includeCloneOnly
            sourceVirDomainUUID = source.sourceVirDomainUUID
            virDomainName = source.virDomainName
            includeTransient = source.includeTransient
        }

        /**
         * Pending values; a null here means the field is left out when the built struct is
         * written, and build() does not check them, so any mix of nulls is accepted.
         */
        private var virDomainUUID: String?
        private var statsFilter: StatsFilter?
        private var localOnly: Boolean?
        private var filterByState: Boolean?
        private var state: VirDomainState?
        private var includeCloneOnly: Boolean?
        private var sourceVirDomainUUID: String?
        private var virDomainName: String?
        private var includeTransient: Boolean?

        override fun build() : VirDomainFilter {
            // Every parameter is passed explicitly, so the data class defaults never apply here
            // and a null set on the builder stays null.
            return VirDomainFilter(
                virDomainUUID=virDomainUUID,
                statsFilter=statsFilter,
                localOnly=localOnly,
                filterByState=filterByState,
                state=state,
                includeCloneOnly=includeCloneOnly,
                sourceVirDomainUUID=sourceVirDomainUUID,
                virDomainName=virDomainName,
                includeTransient=includeTransient
            )
        }

        fun virDomainUUID(value: String?): Builder {
            virDomainUUID = value
            return this
        }

        fun statsFilter(value: StatsFilter?): Builder {
            statsFilter = value
            return this
        }

        /**
         * Passing null removes the false default, so the field is omitted on write, and a reader
         * using a fresh Builder then gets false back.
         */
        fun localOnly(value: Boolean?): Builder {
            localOnly = value
            return this
        }

        fun filterByState(value: Boolean?): Builder {
            filterByState = value
            return this
        }

        fun state(value: VirDomainState?): Builder {
            state = value
            return this
        }

        fun includeCloneOnly(value: Boolean?): Builder {
            includeCloneOnly = value
            return this
        }

        fun sourceVirDomainUUID(value: String?): Builder {
            sourceVirDomainUUID = value
            return this
        }

        fun virDomainName(value: String?): Builder {
            virDomainName = value
            return this
        }

        fun includeTransient(value: Boolean?): Builder {
            includeTransient = value
            return this
        }

        /**
         * Restores the no-arg constructor's defaults; the two must stay in step, because read
         * relies on a fresh builder carrying them for absent fields.
         */
        override fun reset() {
            virDomainUUID = null
            statsFilter = null
            localOnly = false
            filterByState = false
            state = null
            includeCloneOnly = null
            sourceVirDomainUUID = null
            virDomainName = null
            includeTransient = true
        }
    }

    /**
     * Holds no state of its own, so the single companion instance can be shared across all reads
     * and writes.
     */
    class VirDomainFilterAdapter : Adapter<VirDomainFilter, Builder> {
        override fun read(protocol: Protocol): VirDomainFilter {
            // Uses a fresh Builder, so fields missing from the stream take the builder defaults.
            return read(protocol, Builder())
        }

        /**
         * Fills the given builder in place and never clears it, so a pre-filled builder keeps its
         * values for any field the stream does not carry.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainFilter {
            var field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                field = protocol.readFieldBegin()
                // A type id of 0 marks the end of the struct's fields
                if (field.typeId == 0.toByte()) {
                    break
                }
                // Field ids and expected types must match write(). A field with an unknown id, or
                // a known id carrying a different wire type, goes to ProtocolUtil.skip instead of a setter,
                // and the builder value stays unchanged.
                when (field.fieldId.toInt()) {
                    // Type 11 is the Thrift string type, used for fields 1, 7 and 8.
                    1 -> if (field.typeId == 11.toByte()) {
                        builder.virDomainUUID(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // Type 12 marks a nested struct, whose contents are read by StatsFilter's own
                    // adapter.
                    2 -> if (field.typeId == 12.toByte()) {
                        builder.statsFilter(StatsFilter.ADAPTER.read(protocol))
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // Type 2 is the Thrift bool type, shared by fields 3, 4, 6 and 9.
                    3 -> if (field.typeId == 2.toByte()) {
                        builder.localOnly(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    4 -> if (field.typeId == 2.toByte()) {
                        builder.filterByState(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // Type 8 is a 32-bit integer. An integer that findByValue cannot map to a
                    // VirDomainState throws a PROTOCOL_ERROR and aborts the whole read instead of
                    // being skipped.
                    5 -> if (field.typeId == 8.toByte()) {
                        val intValue = protocol.readI32()
                        builder.state(VirDomainState.findByValue(intValue) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainState: $intValue"))
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    6 -> if (field.typeId == 2.toByte()) {
                        builder.includeCloneOnly(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    7 -> if (field.typeId == 11.toByte()) {
                        builder.sourceVirDomainUUID(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    8 -> if (field.typeId == 11.toByte()) {
                        builder.virDomainName(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    9 -> if (field.typeId == 2.toByte()) {
                        builder.includeTransient(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                // Runs after every field, skipped ones included, so the protocol's per-field
                // framing stays balanced.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // Reached only after the stop marker; if the enum check throws, nothing is built and
            // the passed builder is left partly filled.
            return builder.build()
        }

        /**
         * Fields are written in id order and only when non-null, so an all-null struct writes
         * nothing between writeStructBegin and the stop marker.
         */
        override fun write(protocol: Protocol, struct: VirDomainFilter) {
            protocol.writeStructBegin("VirDomainFilter")
            if (struct.virDomainUUID != null) {
                protocol.writeFieldBegin("virDomainUUID", 1, TType.STRING)
                protocol.writeString(struct.virDomainUUID)
                protocol.writeFieldEnd()
            }
            if (struct.statsFilter != null) {
                protocol.writeFieldBegin("statsFilter", 2, TType.STRUCT)
                StatsFilter.ADAPTER.write(protocol, struct.statsFilter)
                protocol.writeFieldEnd()
            }
            if (struct.localOnly != null) {
                protocol.writeFieldBegin("localOnly", 3, TType.BOOL)
                protocol.writeBool(struct.localOnly)
                protocol.writeFieldEnd()
            }
            if (struct.filterByState != null) {
                protocol.writeFieldBegin("filterByState", 4, TType.BOOL)
                protocol.writeBool(struct.filterByState)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 5, TType.I32)
                // The enum travels as its integer value, and read maps it back through
                // findByValue.
                protocol.writeI32(struct.state.value)
                protocol.writeFieldEnd()
            }
            if (struct.includeCloneOnly != null) {
                protocol.writeFieldBegin("includeCloneOnly", 6, TType.BOOL)
                protocol.writeBool(struct.includeCloneOnly)
                protocol.writeFieldEnd()
            }
            if (struct.sourceVirDomainUUID != null) {
                protocol.writeFieldBegin("sourceVirDomainUUID", 7, TType.STRING)
                protocol.writeString(struct.sourceVirDomainUUID)
                protocol.writeFieldEnd()
            }
            if (struct.virDomainName != null) {
                protocol.writeFieldBegin("virDomainName", 8, TType.STRING)
                protocol.writeString(struct.virDomainName)
                protocol.writeFieldEnd()
            }
            if (struct.includeTransient != null) {
                protocol.writeFieldBegin("includeTransient", 9, TType.BOOL)
                protocol.writeBool(struct.includeTransient)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the read loop; without it a reader would keep consuming
            // past this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

    }

    companion object {
        /**
         * JvmField exposes ADAPTER to Java callers as a plain static field.
         */
        @JvmField
        val ADAPTER: Adapter<VirDomainFilter, Builder> = VirDomainFilterAdapter()
    }
}
