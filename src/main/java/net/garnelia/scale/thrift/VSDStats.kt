/*
 * Pairs an optional uuid with an optional list of IOPerformanceRate entries and encodes both as
 * Thrift fields. Each list element is handed to IOPerformanceRate.ADAPTER, so the nested structs
 * are read and written inline. Reading fills a Builder field by field, and build returns the data
 * class. Writing emits a list header with the element count, followed by each entry.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.util.ArrayList

data class VSDStats(
    val uuid: String?,
    val rates: List<IOPerformanceRate>?,
) : Struct {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    companion object {
        @JvmField
        val ADAPTER: Adapter<VSDStats, Builder> = VSDStatsAdapter()
    }

    class VSDStatsAdapter : Adapter<VSDStats, Builder> {
        override fun read(protocol: Protocol): VSDStats = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): VSDStats {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val fieldType = field.typeId
                if (fieldType == 0.toByte()) {
                    break
                }
                // Fields with an unknown id or an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    1 -> if (fieldType == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    // 15 is the Thrift list type id. The header's size decides how many nested
                    // structs are read, so a header with size 3 consumes exactly three
                    // IOPerformanceRate structs before readListEnd.
                    2 -> if (fieldType == 15.toByte()) {
                        val listHeader = protocol.readListBegin()
                        // A size of 0 gives an empty list rather than null, so an empty list and a
                        // missing field stay distinguishable after decoding.
                        val rates = ArrayList<IOPerformanceRate>(listHeader.size)
                        var index = 0
                        while (index < listHeader.size) {
                            val rate = IOPerformanceRate.ADAPTER.read(protocol)
                            rates += rate
                            index++
                        }
                        protocol.readListEnd()
                        builder.rates(rates)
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

        override fun write(protocol: Protocol, struct: VSDStats) {
            protocol.writeStructBegin("VSDStats")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            // A null list writes nothing, while an empty list writes a header with count 0; these
            // read back as null and as an empty list respectively.
            if (struct.rates != null) {
                protocol.writeFieldBegin("rates", 2, TType.LIST)
                // 12 is the Thrift struct type id, declared as the element type because each entry
                // is written as a nested struct. The count is taken from the list before any
                // element is written.
                protocol.writeListBegin(12.toByte(), struct.rates.size)
                val rates = struct.rates
                for (rate in rates) {
                    IOPerformanceRate.ADAPTER.write(protocol, rate)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    class Builder: StructBuilder<VSDStats> {
        private var uuid : String? = null
        private var rates : List<IOPerformanceRate>? = null

        constructor()

        /**
         * Assigns the source's list reference itself, so the builder and the source refer to the
         * same list object.
         */
        constructor(source: VSDStats) : this() {
            uuid = source.uuid
            rates = source.rates
        }

        fun rates(rates: List<IOPerformanceRate>?): Builder {
            this.rates = rates
            return this
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        override
        fun reset() {
            uuid = null
            rates = null
        }

        override
        fun build(): VSDStats {
            return VSDStats(
                    uuid,
                    rates,
            )
        }
    }
}
