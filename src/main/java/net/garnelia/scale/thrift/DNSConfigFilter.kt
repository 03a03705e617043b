package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * The single field is optional. A null search writes no field at all, and read leaves it null.
 */
data class DNSConfigFilter (
    @JvmField val search: String?,
) : b_2 {

    fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }
    companion object {
        @JvmField
        val ADAPTER: a_2<DNSConfigFilter, Builder> = DNSConfigFilterAdapter()
    }

    class Builder : c<DNSConfigFilter>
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

    private class DNSConfigFilterAdapter : a_2<DNSConfigFilter, Builder> {
        override fun read(protocol: f_2): DNSConfigFilter {
            return read(protocol, Builder())
        }

        /**
         * If the input has no field 1, this builder's current search value survives into the
         * result, so reset a reused builder first.
         */
        override fun read(protocol: f_2, builder: Builder): DNSConfigFilter {
            protocol.s()

            while (true) {
                val fieldBegin = protocol.d()
                val ftype = fieldBegin.a
                if (ftype == 0.toByte()) {
                    break
                }

                when (fieldBegin.b) {
                    1.toShort() -> {
                        // search
                        if (ftype == 11.toByte()) {
                            builder.search(protocol.r())
                        } else {
                            i_2.x0(protocol, ftype)
                        }
                    }
                    else -> {
                        i_2.x0(protocol, ftype)
                    }
                }

                protocol.e()
            }

            protocol.t()

            return builder.build()
        }

        override fun write(protocol: f_2, struct: DNSConfigFilter) {
            protocol.K()
            // A null search emits nothing between the start and end calls.
            if (struct.search != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.search)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }
}
