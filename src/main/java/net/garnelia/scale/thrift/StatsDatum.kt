/*
 * Holds one statistics reading with three optional fields (a source kind, a current value and a
 * maximum) and converts it to and from a Thrift protocol stream. write hands the instance to the
 * shared ADAPTER, which emits only the non-null fields under ids 1 to 3 and ends with a stop
 * field. read walks the fields until that stop, fills a Builder and returns what it builds.
 * Builder setters return the builder so calls chain, and reset puts all three fields back to null
 * for reuse.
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
 * A null field is left out on write rather than encoded as a default, so reading that output gives
 * null again.
 */
data class StatsDatum(
    val type: StatsSourceType?,
    val currentValue: Long?,
    val maxValue: Long?
) : Struct, Serializable {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class StatsDatumAdapter : Adapter<StatsDatum, Builder> {
        // Starting from a fresh Builder means any field missing from the stream comes back null.
        override fun read(
            protocol: Protocol
        ): StatsDatum = read(protocol, Builder())

        // Field type codes: 0 = stop, 8 = i32, 10 = i64
        override fun read(
            protocol: Protocol,
            builder: Builder
        ): StatsDatum {
            protocol.readStructBegin()
            // The loop ends only through the return on a stop field. An exception from the
            // protocol or the enum lookup leaves the passed builder partly filled.
            while (true) {
                val field = protocol.readFieldBegin()
                when (field.typeId.toInt()) {
                    0 -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> {
                        // Ids 1 to 3 match those passed to protocol.writeFieldBegin in write. Any other id, or a
                        // known id with an unexpected type code, goes to ProtocolUtil.skip and leaves the
                        // builder unchanged.
                        when (field.fieldId.toInt()) {
                            1 -> {
                                when (field.typeId.toInt()) {
                                    8 -> {
                                        val type_: Int = protocol.readI32()
                                        // An int with no StatsSourceType, e.g. 6, throws ThriftException and
                                        // fails the whole read instead of leaving type null.
                                        builder.type(StatsSourceType.findByValue(type_) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type StatsSourceType: " + type_))
                                    }
                                    else -> ProtocolUtil.skip(protocol, field.typeId)
                                }
                            }
                            2 -> {
                                when (field.typeId.toInt()) {
                                    10 -> {
                                        builder.currentValue(protocol.readI64())
                                    }
                                    else -> ProtocolUtil.skip(protocol, field.typeId)
                                }
                            }
                            3 -> {
                                when (field.typeId.toInt()) {
                                    10 -> {
                                        builder.maxValue(protocol.readI64())
                                    }
                                    else -> ProtocolUtil.skip(protocol, field.typeId)
                                }
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                }
                // Runs after every non-stop field, whether it was read or skipped, so each
                // readFieldBegin is paired with an end.
                protocol.readFieldEnd()
            }
        }

        // Fields go out in id order. For example, type null, currentValue 5 and maxValue 9 writes
        // only fields 2 and 3, then the stop.
        override fun write(protocol: Protocol, struct: StatsDatum) {
            protocol.writeStructBegin("StatsDatum")
            if (struct.type != null) {
                protocol.writeFieldBegin("type", 1, TType.I32)
                // The enum's int is written, the same number that findByValue maps back on read.
                protocol.writeI32(struct.type.value)
                protocol.writeFieldEnd()
            }
            if (struct.currentValue != null) {
                protocol.writeFieldBegin("currentValue", 2, TType.I64)
                protocol.writeI64(struct.currentValue)
                protocol.writeFieldEnd()
            }
            if (struct.maxValue != null) {
                protocol.writeFieldBegin("maxValue", 3, TType.I64)
                protocol.writeI64(struct.maxValue)
                protocol.writeFieldEnd()
            }
            // The reader returns only on type code 0, and this stop marker supplies it.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Setters may be called in any order and more than once, with the last value winning; read
     * calls them as fields arrive.
     */
    class Builder : StructBuilder<StatsDatum> {
        private var type: StatsSourceType? = null

        private var currentValue: Long? = null

        private var maxValue: Long? = null
        constructor() {
        }

        /**
         * Copies an existing instance so single fields can be changed before build.
         */
        constructor(source: StatsDatum) {
            this.type = source.type
            this.currentValue = source.currentValue
            this.maxValue = source.maxValue
        }

        fun type(type: StatsSourceType?): Builder {
            this.type = type
            return this
        }

        fun currentValue(currentValue: Long?): Builder {
            this.currentValue = currentValue
            return this
        }

        fun maxValue(maxValue: Long?): Builder {
            this.maxValue = maxValue
            return this
        }

        /**
         * No field is required, so a builder with nothing set builds an instance of three nulls.
         */
        override fun build() = StatsDatum(
            type,
            currentValue,
            maxValue
        )

        override fun reset() {
            this.type = null
            this.currentValue = null
            this.maxValue = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<StatsDatum, Builder> = StatsDatumAdapter()
    }
}
