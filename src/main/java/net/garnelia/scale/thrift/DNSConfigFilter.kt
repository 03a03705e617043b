/*
 * Wraps a single optional search string as a Thrift struct. A Builder stages the value, and a
 * private adapter reads the encoding into a Builder and writes a struct back out. A null search is
 * left out of the encoding entirely, and the struct then holds only the stop marker. Both
 * write(protocol) and the companion ADAPTER share one adapter instance.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class DNSConfigFilter (
    @JvmField val search: String?,
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
    companion object {
        @JvmField
        val ADAPTER: Adapter<DNSConfigFilter, Builder> = DNSConfigFilterAdapter()
    }

    class Builder : StructBuilder<DNSConfigFilter>
    {
        private var search: String? = null

        constructor() {
        }

        constructor(source: DNSConfigFilter) {
            search = source.search
        }

        fun search(search: String?): Builder {
            this.search = search

            return this
        }

        override fun reset() {
            this.search = null
        }

        override fun build(): DNSConfigFilter {
            return DNSConfigFilter(
                search,
            )
        }
    }

    private class DNSConfigFilterAdapter : Adapter<DNSConfigFilter, Builder> {
        override fun read(protocol: Protocol): DNSConfigFilter {
            return read(protocol, Builder())
        }

        /**
         * Loops over field headers until type id 0. Only field 1 with string type 11 sets search;
         * everything else is skipped so the protocol stays aligned. A supplied builder is not
         * reset, so its earlier search survives if the input lacks field 1, and a repeated field 1
         * keeps the last value.
         */
        override fun read(protocol: Protocol, builder: Builder): DNSConfigFilter {
            protocol.readStructBegin()

            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                val ftype = fieldBegin.typeId
                if (ftype == 0.toByte()) {
                    break
                }

                when (fieldBegin.fieldId) {
                    1.toShort() -> {
                        // search
                        if (ftype == 11.toByte()) {
                            builder.search(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    else -> {
                        ProtocolUtil.skip(protocol, ftype)
                    }
                }

                protocol.readFieldEnd()
            }

            protocol.readStructEnd()

            return builder.build()
        }

        /**
         * For a non-null search the output is one string field with id 1 followed by the stop
         * marker. An empty string is still written and reads back as empty, not null.
         */
        override fun write(protocol: Protocol, struct: DNSConfigFilter) {
            protocol.writeStructBegin("DNSConfigFilter")
            if (struct.search != null) {
                protocol.writeFieldBegin("search", 1, TType.STRING)
                protocol.writeString(struct.search)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
