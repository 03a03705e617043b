package net.garnelia.scale.thrift

import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * One optional string field, id 1. A null search is left off the wire entirely, and it reads back
 * as null.
 */
data class TimeSourceFilter(
    val search: String?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<TimeSourceFilter> {
        private var search: String? = null

        constructor()

        constructor(source: TimeSourceFilter) {
            this.search = source.search
        }

        fun search(search: String?) = apply { this.search = search }

        override fun build() = TimeSourceFilter(
            search
        )

        override fun reset() {
            search = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<TimeSourceFilter, Builder> = TimeSourceFilterAdapter()
    }

    class TimeSourceFilterAdapter : a_2<TimeSourceFilter, Builder> {
        override fun write(protocol: f_2, struct: TimeSourceFilter) {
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

        override fun read(protocol: f_2): TimeSourceFilter = read(protocol, Builder())

        /**
         * Nothing here resets the builder, so a value already set on it survives when the input
         * has no field 1. A field 1 whose type is not 11 goes to the skip branch, which leaves
         * search unset.
         */
        override fun read(protocol: f_2, builder: Builder): TimeSourceFilter {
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
