/*
 * Carries five nullable values (three strings and two enums), with a mutable Builder that collects
 * them and an adapter that converts them to and from a Thrift Protocol. On read, the adapter feeds
 * each recognised field into a Builder and calls build() once the stop marker arrives. On write,
 * it emits only the non-null fields, in id order 1 to 5. Both enums travel as i32 codes and are
 * mapped back with findByValue. The single ADAPTER instance has no fields, so read(protocol) gets
 * a fresh Builder on each call unless the caller passes one in.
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
 * No field is required. An instance with all five values null is valid and writes as just a stop
 * marker. As a data class, its equality, hashCode and copy cover all five values.
 */
data class AlertInstanceFilter (
    @JvmField val id: String?,
    @JvmField val sourceIP: String?,
    @JvmField val transport: AlertTransport?,
    @JvmField val targetUUID: String?,
    @JvmField val state: AlertInstanceState?
) : Struct {
    /**
     * Delegates to ADAPTER, so Struct.write and ADAPTER.write produce the same output for the same
     * instance.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * build() does not clear the fields, so one Builder can produce several instances.
     * read(protocol, builder) depends on this and fills the builder directly.
     */
    class Builder() : StructBuilder<AlertInstanceFilter> {
        private var id: String? = null
        private var sourceIP: String? = null
        private var transport: AlertTransport? = null
        private var targetUUID: String? = null
        private var state: AlertInstanceState? = null

        /**
         * Copies the five references from source so a caller can change one value and rebuild. For
         * example, Builder(f).state(AlertInstanceState.SENT).build() keeps f's other four values.
         */
        constructor(source: AlertInstanceFilter) : this() {
            this.id = source.id
            this.sourceIP = source.sourceIP
            this.transport = source.transport
            this.targetUUID = source.targetUUID
            this.state = source.state
        }

        fun id(id: String?) = apply { this.id = id }
        fun sourceIP(sourceIP: String?) = apply { this.sourceIP = sourceIP }
        fun transport(transport: AlertTransport?) = apply { this.transport = transport }
        fun targetUUID(targetUUID: String?) = apply { this.targetUUID = targetUUID }
        fun state(state: AlertInstanceState?) = apply { this.state = state }

        /**
         * Returns the builder to the same all-null state as the no-arg constructor. This is needed
         * before reusing a builder with read(protocol, builder) if stale values must not carry
         * over into the next result.
         */
        override fun reset() {
            this.id = null
            this.sourceIP = null
            this.transport = null
            this.targetUUID = null
            this.state = null
        }

        override fun build() = AlertInstanceFilter(
            id = id,
            sourceIP = sourceIP,
            transport = transport,
            targetUUID = targetUUID,
            state = state,
        )
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<AlertInstanceFilter, Builder> = AlertInstanceFilterAdapter()
    }

    // Thrift type ids: 0 stop, 8 i32, 11 string
    class AlertInstanceFilterAdapter : Adapter<AlertInstanceFilter, Builder> {
        override fun read(protocol: Protocol): AlertInstanceFilter =
            read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): AlertInstanceFilter {
            // Scratch space shared by the two enum fields; it holds the raw i32 so the error
            // message can quote it.
            var _tmpVal: Int
            protocol.readStructBegin()
            while (true) {
                val _field = protocol.readFieldBegin()
                // Type id 0 is the stop marker. Breaking here skips readFieldEnd, which matches
                // write: that ends with writeFieldStop and no writeFieldEnd.
                if (_field.typeId == 0.toByte()) {
                    break
                }
                // An unknown field id, or a known id with an unexpected type id, goes to ProtocolUtil.skip
                // instead of the builder.
                when (_field.fieldId) {
                    // If the same field id arrives twice, the setter runs twice and the later
                    // value wins.
                    1.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.id(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    2.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.sourceIP(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    3.toShort() -> if (_field.typeId == 8.toByte()) {
                        _tmpVal = protocol.readI32()
                        // An i32 with no matching AlertTransport value aborts the whole read with
                        // ThriftException rather than leaving transport null.
                        AlertTransport.findByValue(_tmpVal)?.let {
                            builder.transport(it)
                        } ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type AlertTransport: $_tmpVal")
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    4.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.targetUUID(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    5.toShort() -> if (_field.typeId == 8.toByte()) {
                        _tmpVal = protocol.readI32()
                        // State follows the same rule as transport: only codes 0 to 3 map to a
                        // constant. A code of 4 makes findByValue return null, and the read fails
                        // with PROTOCOL_ERROR.
                        AlertInstanceState.findByValue(_tmpVal)?.let {
                            builder.state(it)
                        } ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type AlertInstanceState: $_tmpVal")
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, _field.typeId)
                }
                // Runs after every real field, including skipped ones, so each readFieldBegin that
                // returned a field is paired with a readFieldEnd.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // Fields missing from the stream keep whatever the builder already held, which is null
            // for a fresh Builder.
            return builder.build()
        }

        /**
         * Only non-null fields are written, in id order. For example, a filter with only state =
         * SENT writes one field (id 5, I32, value 1) and then the stop marker, and it reads back
         * with the other four values null.
         */
        override fun write(protocol: Protocol, struct: AlertInstanceFilter) {
            protocol.writeStructBegin("AlertInstanceFilter")
            if (struct.id != null) {
                protocol.writeFieldBegin("id", 1, TType.STRING)
                protocol.writeString(struct.id)
                protocol.writeFieldEnd()
            }
            if (struct.sourceIP != null) {
                protocol.writeFieldBegin("sourceIP", 2, TType.STRING)
                protocol.writeString(struct.sourceIP)
                protocol.writeFieldEnd()
            }
            if (struct.transport != null) {
                protocol.writeFieldBegin("transport", 3, TType.I32)
                protocol.writeI32(struct.transport.value)
                protocol.writeFieldEnd()
            }
            if (struct.targetUUID != null) {
                protocol.writeFieldBegin("targetUUID", 4, TType.STRING)
                protocol.writeString(struct.targetUUID)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 5, TType.I32)
                // Writes the enum's code, 0 to 3, which AlertInstanceState.findByValue maps back
                // to the same constant on read.
                protocol.writeI32(struct.state.value)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
