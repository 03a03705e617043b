/*
 * Carries three optional strings and serialises them with Thrifty in the same pattern as
 * SCSITarget. A Builder collects the values, and SCSITargetFilterAdapter writes each non-null
 * string as field 1, 2 or 3. When reading, the adapter fills a Builder until the stop marker and
 * then builds the filter. The shared ADAPTER serves both write() and outside callers.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class SCSITargetFilter(
    val search: String?,
    val name: String?,
    val iqn: String?
) : Struct {

    /**
     * Holds no defaults, so a fresh builder and one after reset both leave all three properties
     * null.
     */
    class Builder : StructBuilder<SCSITargetFilter> {
        private var search: String? = null
        private var name: String? = null
        private var iqn: String? = null

        constructor()

        constructor(source: SCSITargetFilter) {
            search = source.search
            name = source.name
            iqn = source.iqn
        }

        fun search(search: String?) = apply { this.search = search }
        fun name(name: String?) = apply { this.name = name }
        fun iqn(iqn: String?) = apply { this.iqn = iqn }

        override fun build() = SCSITargetFilter(
            search = search,
            name = name,
            iqn = iqn
        )

        override fun reset() {
            search = null
            name = null
            iqn = null
        }
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class SCSITargetFilterAdapter : Adapter<SCSITargetFilter, Builder> {
        /**
         * A filter with every property null writes only the struct begin, the stop and the struct
         * end, and that reads back as an all-null filter.
         */
        override fun write(protocol: Protocol, struct: SCSITargetFilter) {
            protocol.writeStructBegin("SCSITargetFilter")
            if (struct.search != null) {
                protocol.writeFieldBegin("search", 1, TType.STRING)
                protocol.writeString(struct.search)
                protocol.writeFieldEnd()
            }
            if (struct.name != null) {
                protocol.writeFieldBegin("name", 2, TType.STRING)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }
            if (struct.iqn != null) {
                protocol.writeFieldBegin("iqn", 3, TType.STRING)
                protocol.writeString(struct.iqn)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): SCSITargetFilter = read(protocol, Builder())

        /**
         * As in SCSITarget, the builder passed in is not cleared first. Reading into a reused
         * builder keeps its old values for any id missing from the input, and a repeated id keeps
         * the last value read.
         */
        override fun read(protocol: Protocol, builder: Builder): SCSITargetFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                when (field.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> when (field.fieldId) {
                        // A type other than 11 for a known id, or an unknown id, goes to ProtocolUtil.skip
                        // and leaves the property unchanged.
                        1.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.search(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        2.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.name(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        3.toShort() -> if (field.typeId == 11.toByte()) {
                            builder.iqn(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                protocol.readFieldEnd()
            }
        }
    }

    /**
     * One shared, stateless adapter, exposed to Java as a static field.
     */
    companion object {
        @JvmField
        val ADAPTER: Adapter<SCSITargetFilter, Builder> = SCSITargetFilterAdapter()
    }

    /**
     * Gives the same text the generated data class toString would give for these three properties,
     * for example SCSITargetFilter(search=abc, name=null, iqn=null).
     */
    override fun toString(): String =
        "SCSITargetFilter(search=${search}, name=${name}, iqn=${iqn})"
}
