/*
 * Holds a DNS configuration made of a uuid, search domains, server IP strings and a nested
 * TaskTagStatus, and converts it to and from a Thrift Protocol. Every field is nullable, and a
 * null field is left out of the encoding. The private adapter fills a Builder while reading and
 * walks the data class while writing. Both write(protocol) and the companion ADAPTER go through
 * that one adapter instance, and the nested struct is handed to TaskTagStatus.ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class DNSConfig (
    @JvmField val uuid: String?,
    @JvmField val searchDomains: List<String>?,
    @JvmField val serverIPs: List<String>?,
    @JvmField val latestTaskTag: TaskTagStatus?,
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }
    companion object {
        @JvmField
        val ADAPTER: Adapter<DNSConfig, Builder> = DNSConfigAdapter()
    }

    /**
     * Setters return the builder for chaining, and build() does no validation, so a config with
     * every field null is valid.
     */
    class Builder : StructBuilder<DNSConfig>
    {
        private var uuid: String? = null
        private var searchDomains: List<String>? = null
        private var serverIPs: List<String>? = null
        private var latestTaskTag: TaskTagStatus? = null

        constructor() {
        }

        /**
         * Lets a caller change some fields of an existing config. The lists are taken by
         * reference, so the result shares the same list objects as source.
         */
        constructor(source: DNSConfig) {
            uuid = source.uuid
            searchDomains = source.searchDomains
            serverIPs = source.serverIPs
            latestTaskTag = source.latestTaskTag
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid

            return this
        }

        fun searchDomains(searchDomains: List<String>?): Builder {
            this.searchDomains = searchDomains

            return this
        }

        fun serverIPs(serverIPs: List<String>?): Builder {
            this.serverIPs = serverIPs

            return this
        }

        fun latestTaskTag(latestTaskTag: TaskTagStatus?): Builder {
            this.latestTaskTag = latestTaskTag

            return this
        }

        /**
         * Nulls every field so the builder can be reused; read(protocol, builder) does not call
         * it.
         */
        override fun reset() {
            this.uuid = null
            this.searchDomains = null
            this.serverIPs = null
            this.latestTaskTag = null
        }

        override fun build(): DNSConfig {
            return DNSConfig(
                uuid,
                searchDomains,
                serverIPs,
                latestTaskTag,
            )
        }
    }

    private class DNSConfigAdapter : Adapter<DNSConfig, Builder> {
        override fun read(protocol: Protocol): DNSConfig {
            return read(protocol, Builder())
        }

        /**
         * Reads field headers until type id 0, the stop marker, and dispatches on field id. A
         * known id with the wrong type id, or an unknown id, is skipped so the stream stays
         * aligned and extra fields do not break decoding. A repeated id overwrites the earlier
         * value. Because the builder is not reset here, a supplied builder keeps its old value for
         * any field the input lacks.
         */
        override fun read(protocol: Protocol, builder: Builder): DNSConfig {
            protocol.readStructBegin()

            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                val ftype = fieldBegin.typeId
                if (ftype == 0.toByte()) {
                    break
                }

                when (fieldBegin.fieldId) {
                    1.toShort() -> {
                        // uuid
                        if (ftype == 11.toByte()) {
                            builder.uuid(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    2.toShort() -> {
                        // searchDomains
                        if (ftype == 15.toByte()) {
                            val list = protocol.readListBegin()
                            // Exactly list.size strings are read. A count of 0 gives an empty list
                            // rather than null, so empty and absent stay distinct.
                            val tmp_searchDomains = ArrayList<String>(list.size)
                            for (i in 0..<list.size) {
                                tmp_searchDomains.add(protocol.readString())
                            }
                            protocol.readListEnd()
                            builder.searchDomains(tmp_searchDomains)
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    3.toShort() -> {
                        // serverIPs
                        if (ftype == 15.toByte()) {
                            val list = protocol.readListBegin()
                            // As with searchDomains, the header's size sets both the capacity and
                            // the loop count, so a size of 2 reads exactly two strings.
                            val tmp_serverIPs = ArrayList<String>(list.size)
                            for (i in 0..<list.size) {
                                tmp_serverIPs.add(protocol.readString())
                            }
                            protocol.readListEnd()
                            builder.serverIPs(tmp_serverIPs)
                        } else {
                            ProtocolUtil.skip(protocol, ftype)
                        }
                    }
                    4.toShort() -> {
                        // latestTaskTag
                        if (ftype == 12.toByte()) {
                            // 12 is the struct type id; TaskTagStatus.ADAPTER reads the whole
                            // nested struct before readFieldEnd below.
                            builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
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
         * Writes fields in id order 1 to 4 and skips nulls, so those read back as null. An empty
         * list is still written, with size 0.
         */
        override fun write(protocol: Protocol, struct: DNSConfig) {
            protocol.writeStructBegin("DNSConfig")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.searchDomains != null) {
                protocol.writeFieldBegin("searchDomains", 2, TType.LIST)
                // The element type 11 and the size come before the elements so the reader knows
                // how many strings follow.
                protocol.writeListBegin(11.toByte(), struct.searchDomains.size)
                for (elem0 in struct.searchDomains) {
                    protocol.writeString(elem0)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.serverIPs != null) {
                protocol.writeFieldBegin("serverIPs", 3, TType.LIST)
                protocol.writeListBegin(11.toByte(), struct.serverIPs.size)
                for (elem0 in struct.serverIPs) {
                    protocol.writeString(elem0)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin("latestTaskTag", 4, TType.STRUCT)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the reader's loop.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
