/*
 * Carries a pair of optional 64-bit bounds, lower and upper, and serializes them as Thrift fields
 * 1 and 2 through the shared ADAPTER. A Builder collects decoded values before build creates the
 * data class. Nothing here enforces any relation between the two bounds, so any pair of Longs
 * round-trips unchanged, including one where lower is greater than upper.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class VSDBlockInterval(
    val lower: Long?,
    val upper: Long?,
) : Struct {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    companion object {
        @JvmField
        val ADAPTER: Adapter<VSDBlockInterval, Builder> = VSDBlockIntervalAdapter()
    }

    class VSDBlockIntervalAdapter : Adapter<VSDBlockInterval, Builder> {
        override fun read(protocol: Protocol): VSDBlockInterval = read(protocol, Builder())

        /**
         * Both ids expect type 10, the Thrift I64 id. A bound sent with another type is skipped
         * and stays null, or keeps whatever value the supplied builder held.
         */
        override fun read(protocol: Protocol, builder: Builder): VSDBlockInterval {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val fieldType = field.typeId
                if (fieldType == 0.toByte()) {
                    break
                }
                // Fields with an unknown id or an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    1 -> if (fieldType == 10.toByte()) {
                        builder.lower(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    2 -> if (fieldType == 10.toByte()) {
                        builder.upper(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    else -> ProtocolUtil.skip(protocol, fieldType)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        /**
         * A zero bound is still written, because only null is omitted. With lower = 0 and upper =
         * null, the encoding is field 1 holding 0 and then the stop marker, which reads back as
         * lower 0 and upper null.
         */
        override fun write(protocol: Protocol, struct: VSDBlockInterval) {
            protocol.writeStructBegin("VSDBlockInterval")
            if (struct.lower != null) {
                protocol.writeFieldBegin("lower", 1, TType.I64)
                protocol.writeI64(struct.lower)
                protocol.writeFieldEnd()
            }
            if (struct.upper != null) {
                protocol.writeFieldBegin("upper", 2, TType.I64)
                protocol.writeI64(struct.upper)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    class Builder: StructBuilder<VSDBlockInterval> {
        private var lower : Long? = null
        private var upper : Long? = null

        constructor()

        /**
         * Copies both bounds so a caller can change one end, as in
         * Builder(interval).upper(100).build(), and leave lower as it was.
         */
        constructor(source: VSDBlockInterval) : this() {
            lower = source.lower
            upper = source.upper
        }

        fun lower(lower: Long?): Builder {
            this.lower = lower
            return this
        }

        fun upper(upper: Long?): Builder {
            this.upper = upper
            return this
        }

        override
        /**
         * Call this before reusing a builder for another read, since read only sets the fields it
         * finds.
         */
        fun reset() {
            lower = null
            upper = null
        }

        override
        fun build(): VSDBlockInterval {
            return VSDBlockInterval(
                    lower,
                    upper,
            )
        }
    }
}
