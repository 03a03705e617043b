/*
 * Holds an optional list of StatsSourceType values and converts it to and from a Thrift protocol
 * stream. write hands the instance to the shared ADAPTER, which writes the list as field 1 of i32
 * elements when it is not null, then a stop field. read fills a Builder until that stop and
 * returns what it builds. Builder setters chain, and reset clears the list for reuse.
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
 * A null list is left out and reads back as null. An empty list is written with size 0 and reads
 * back empty, so the two cases stay apart.
 */
data class StatsFilter(
    val types: List<StatsSourceType>?
) : Struct {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class StatsFilterAdapter : Adapter<StatsFilter, Builder> {
        override fun read(
            protocol: Protocol
        ): StatsFilter = read(protocol, Builder())

        // Field type codes: 0 = stop, 8 = i32, 15 = list
        override fun read(
            protocol: Protocol,
            builder: Builder
        ): StatsFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                when (field.typeId.toInt()) {
                    0 -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> {
                        when (field.fieldId.toInt()) {
                            1 -> {
                                when (field.typeId.toInt()) {
                                    15 -> {
                                        // Only the size from the list header is used; every
                                        // element is read with readI32.
                                        val types_list = protocol.readListBegin()
                                        val tmp_types: MutableList<StatsSourceType> = ArrayList(types_list.size)
                                        for (i in 0 until types_list.size) {
                                            val type_: Int = protocol.readI32()
                                            // One unknown element, e.g. 6, throws ThriftException and discards
                                            // the whole list rather than dropping that element.
                                            tmp_types += StatsSourceType.findByValue(type_) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type StatsSourceType: " + type_)
                                        }
                                        // Must follow the last element read, so list begin and end
                                        // stay paired before readFieldEnd.
                                        protocol.readListEnd()
                                        builder.types(tmp_types)
                                    }
                                    else -> ProtocolUtil.skip(protocol, field.typeId)
                                }
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                }
                protocol.readFieldEnd()
            }
        }

        // For example, [VIR_DOMAIN_NET, VIR_DOMAIN_UPTIME] writes a list header of code 8 and size
        // 2, then the ints 3 and 5 in list order.
        override fun write(protocol: Protocol, struct: StatsFilter) {
            protocol.writeStructBegin("StatsFilter")
            if (struct.types != null) {
                protocol.writeFieldBegin("types", 1, TType.LIST)
                protocol.writeListBegin(8, struct.types.size)
                struct.types.forEach { protocol.writeI32(it.value) }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    class Builder : StructBuilder<StatsFilter> {
        private var types: List<StatsSourceType>? = null

        constructor() {
        }

        constructor(source: StatsFilter) {
            // Keeps the same list reference as the source; nothing here copies it.
            this.types = source.types
        }

        fun types(types: List<StatsSourceType>?): Builder {
            this.types = types
            return this
        }

        /**
         * No field is required, so a builder with nothing set gives types null.
         */
        override fun build() = StatsFilter(
            types
        )

        override fun reset() {
            this.types = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<StatsFilter, Builder> = StatsFilterAdapter()
    }
}
