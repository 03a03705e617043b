package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is optional. A null field is left out of the output by write, and read leaves it
 * unset, so a null value round-trips as null.
 */
data class DNSConfig (
    @JvmField val uuid: String?,
    @JvmField val searchDomains: List<String>?,
    @JvmField val serverIPs: List<String>?,
    @JvmField val latestTaskTag: TaskTagStatus?,
) : b_2 {

    fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }
    companion object {
        @JvmField
        val ADAPTER: a_2<DNSConfig, Builder> = DNSConfigAdapter()
    }

    class Builder : c<DNSConfig>
    {
        private var uuid: String? = null
        private var searchDomains: List<String>? = null
        private var serverIPs: List<String>? = null
        private var latestTaskTag: TaskTagStatus? = null

        constructor() {
        }

        /**
         * The copy keeps the same list objects as source rather than copies, so both refer to one
         * list until a setter replaces it.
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

        override fun reset() {
            this.uuid = null
            this.searchDomains = null
            this.serverIPs = null
            this.latestTaskTag = null
        }

        /**
         * No field is required, so build succeeds even when every value is null.
         */
        override fun build(): DNSConfig {
            return DNSConfig(
                uuid,
                searchDomains,
                serverIPs,
                latestTaskTag,
            )
        }
    }

    private class DNSConfigAdapter : a_2<DNSConfig, Builder> {
        override fun read(protocol: f_2): DNSConfig {
            return read(protocol, Builder())
        }

        /**
         * Fields missing from the input keep whatever this builder already holds, so a reused
         * builder must be reset first or its old values end up in the result.
         */
        override fun read(protocol: f_2, builder: Builder): DNSConfig {
            protocol.s()

            while (true) {
                val fieldBegin = protocol.d()
                val ftype = fieldBegin.a
                // A field type of 0 is the only normal way out of the loop.
                if (ftype == 0.toByte()) {
                    break
                }

                // Fields are matched by id, not position, so they may arrive in any order; if an
                // id repeats, the later value replaces the earlier one.
                when (fieldBegin.b) {
                    1.toShort() -> {
                        // uuid
                        if (ftype == 11.toByte()) {
                            builder.uuid(protocol.r())
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    2.toShort() -> {
                        // searchDomains
                        if (ftype == 15.toByte()) {
                            val list = protocol.j()
                            // Exactly list.b strings are read. A count of 0 gives an empty list
                            // rather than null, so empty and absent stay distinct.
                            val tmp_searchDomains = ArrayList<String>(list.b)
                            for (i in 0..<list.b) {
                                tmp_searchDomains.add(protocol.r())
                            }
                            protocol.k()
                            builder.searchDomains(tmp_searchDomains)
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    3.toShort() -> {
                        // serverIPs
                        if (ftype == 15.toByte()) {
                            val list = protocol.j()
                            val tmp_serverIPs = ArrayList<String>(list.b)
                            for (i in 0..<list.b) {
                                tmp_serverIPs.add(protocol.r())
                            }
                            protocol.k()
                            builder.serverIPs(tmp_serverIPs)
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    4.toShort() -> {
                        // latestTaskTag
                        if (ftype == 12.toByte()) {
                            builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    else -> {
                        // Ids other than 1–4 are never stored, whatever their type.
                        i_2.x0(protocol, ftype)
                    }
                }

                protocol.e()
            }

            protocol.t()

            return builder.build()
        }

        override fun write(protocol: f_2, struct: DNSConfig) {
            protocol.K()
            // Fields go out in ascending id order, each only when non-null. An empty list still
            // writes its header with size 0.
            if (struct.uuid != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.searchDomains != null) {
                protocol.w(15.toByte(), 2)
                // The element code 11 and the element count come before the elements. For example,
                // two search domains write a count of 2 and then two strings.
                protocol.B(11.toByte(), struct.searchDomains.size)
                for (elem0 in struct.searchDomains) {
                    protocol.J(elem0)
                }
                protocol.C()
                protocol.x()
            }
            if (struct.serverIPs != null) {
                protocol.w(15.toByte(), 3)
                protocol.B(11.toByte(), struct.serverIPs.size)
                for (elem0 in struct.serverIPs) {
                    protocol.J(elem0)
                }
                protocol.C()
                protocol.x()
            }
            if (struct.latestTaskTag != null) {
                protocol.w(12.toByte(), 4)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }
}
