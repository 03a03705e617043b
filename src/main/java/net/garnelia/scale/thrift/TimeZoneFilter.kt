package net.garnelia.scale.thrift

import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Same shape as TimeSourceFilter: one optional string with id 1 and type 11. A null search writes
 * no field at all.
 */
data class TimeZoneFilter(
    val search: String?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<TimeZoneFilter> {
        private var search: String? = null

        constructor()

        constructor(source: TimeZoneFilter) {
            this.search = source.search
        }

        fun search(search: String?) = apply { this.search = search }

        override fun build() = TimeZoneFilter(
            search
        )

        override fun reset() {
            search = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<TimeZoneFilter, Builder> = TimeZoneFilterAdapter()
    }

    class TimeZoneFilterAdapter : a_2<TimeZoneFilter, Builder> {
        override fun write(protocol: f_2, struct: TimeZoneFilter) {
            protocol.K()
            struct.search?.let {
                // field type 11: string
                protocol.w(11, 1)
                protocol.J(it)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): TimeZoneFilter = read(protocol, Builder())

        /**
         * The builder is not reset first, so anything set on it before the call is kept when field
         * 1 is absent. An id-1 field of another type falls through to the skip branch.
         */
        override fun read(protocol: f_2, builder: Builder): TimeZoneFilter {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()

                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.a == 0.toByte() -> break
                    fieldBegin.b.toInt() == 1 && fieldBegin.a == 11.toByte() -> builder.search(protocol.r())
                    else -> androidx.constraintlayout.widget.i_2.x0(protocol, fieldBegin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }
}
