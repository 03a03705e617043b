/*
 * Carries one optional OS name in a Thrift struct under field id 2 and converts it to and from a
 * Thrifty Protocol. Builder holds the name, and the adapter's read fills a Builder until the stop
 * marker. Its write emits id 2 only when the name is non-null, so reader and writer agree on the
 * same id. The struct's write and the companion ADAPTER share one adapter instance.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * The single property travels under field id 2 on the wire, not id 1.
 */
data class VirDomainSupportedOSFilter(
    val osName: String?,
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : StructBuilder<VirDomainSupportedOSFilter> {

        private var osName: String? = null
        /**
         * Copies the one property, so an existing filter can be changed and rebuilt.
         */
        constructor(source: VirDomainSupportedOSFilter) : this() {
            osName = source.osName
        }

        override fun build(): VirDomainSupportedOSFilter {
            val result = VirDomainSupportedOSFilter(osName = osName)
            return result
        }

        fun osName(osName: String?) = apply {
            this.osName = osName
        }

        /**
         * Returns the builder to its fresh state with a null osName.
         */
        override fun reset() {
            osName = null
        }
    }

    class VirDomainSupportedOSFilterAdapter: Adapter<VirDomainSupportedOSFilter, Builder> {

        /**
         * Reads fields until the stop marker. A struct with no id 2 string yields a null osName.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainSupportedOSFilter {
            var fieldHeader: FieldMetadata?
            protocol.readStructBegin()
            loop@ do {
                fieldHeader = protocol.readFieldBegin()
                val b = fieldHeader.typeId
                when (b) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else-> {
                        // Only id 2 with type 11 sets osName. An id 1 field, even a string, goes
                        // to ProtocolUtil.skip and is not applied.
                        when (fieldHeader.fieldId) {
                            2.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.osName(protocol.readString())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            else -> ProtocolUtil.skip(protocol, b)
                        }
                    }
                }
                // Each field, read or skipped, is closed before the next header is read.
                protocol.readFieldEnd()
            } while (true)
        }

        override fun read(protocol: Protocol): VirDomainSupportedOSFilter {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        /**
         * Writes id 2 with the STRING type, the exact id and type pair that read accepts, then
         * always the stop marker.
         */
        override fun write(protocol: Protocol, struct: VirDomainSupportedOSFilter) {
            protocol.writeStructBegin("VirDomainSupportedOSFilter")
            if (struct.osName != null) {
                protocol.writeFieldBegin("osName", 2, TType.STRING)
                protocol.writeString(struct.osName)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainSupportedOSFilter, Builder> = VirDomainSupportedOSFilterAdapter()
    }
}
