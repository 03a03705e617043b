/*
 * Encodes a timestamped row of double values for the Thrift wire and decodes it back. TimelineData
 * is the immutable value, Builder holds fields during reading or editing, and TimelineDataAdapter
 * handles the wire format for both directions. The timestamp goes out as an i64 field. The values
 * go out as a list field: a header with element type and count, then each double in order. Null
 * fields are omitted on write and stay null on read, while an empty list survives as an empty
 * list.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class TimelineData(
    val timestamp: Long?,
    val values: List<Double>?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<TimelineData> {
        private var timestamp: Long? = null
        private var values: List<Double>? = null

        constructor()

        /**
         * Takes over the same list reference as the source rather than copying its elements.
         */
        constructor(source: TimelineData) {
            this.timestamp = source.timestamp
            this.values = source.values
        }

        fun timestamp(timestamp: Long?) = apply { this.timestamp = timestamp }

        /**
         * Stores the given list as is; later changes to a mutable list passed here also show up in
         * any value built from it.
         */
        fun values(values: List<Double>?) = apply { this.values = values }

        override fun build() = TimelineData(
            timestamp,
            values
        )

        override fun reset() {
            timestamp = null
            values = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimelineData, Builder> = TimelineDataAdapter()
    }

    class TimelineDataAdapter : Adapter<TimelineData, Builder> {
        override fun write(protocol: Protocol, struct: TimelineData) {
            protocol.writeStructBegin("TimelineData")
            // field types: 10 i64, 15 list, 4 double
            struct.timestamp?.let {
                // Only a null timestamp is left out; zero or negative values are written like any
                // other.
                protocol.writeFieldBegin("timestamp", 1, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.values?.let {
                protocol.writeFieldBegin("values", 2, TType.LIST)
                // Example: values [1.5, 2.0] writes a header with element type 4 and size 2, then
                // 1.5 and 2.0; an empty list writes size 0 and no elements.
                protocol.writeListBegin(4, it.size)
                for (value_element in it) {
                    protocol.writeDouble(value_element)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): TimelineData = read(protocol, Builder())

        /**
         * Fields absent from the input keep what the passed builder already holds; the
         * one-argument read uses a fresh Builder, so missing fields come out null.
         */
        override fun read(protocol: Protocol, builder: Builder): TimelineData {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.typeId == 0.toByte() -> break
                    fieldBegin.fieldId.toInt() == 1 && fieldBegin.typeId == 10.toByte() -> builder.timestamp(protocol.readI64())
                    fieldBegin.fieldId.toInt() == 2 && fieldBegin.typeId == 15.toByte() -> {
                        // The element count from the header alone decides how many doubles are
                        // read, so exactly that many are consumed before the list end.
                        val listBegin = protocol.readListBegin()
                        // Pre-sized to the announced count; each read builds a new list, so values
                        // never share storage with an earlier read.
                        val values = ArrayList<Double>(listBegin.size)
                        for (i in 0 until listBegin.size) {
                            values += protocol.readDouble()
                        }
                        protocol.readListEnd()
                        // A repeated field 2 replaces the list instead of appending, leaving the
                        // last one read.
                        builder.values(values)
                    }
                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
