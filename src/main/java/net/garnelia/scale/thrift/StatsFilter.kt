package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import l3.d_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * A null list is left out on write and reads back as null. An empty list is written with count 0
 * and reads back empty, so the two stay distinct.
 */
data class StatsFilter(
    val types: List<StatsSourceType>?
) : b_2 {
    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class StatsFilterAdapter : a_2<StatsFilter, Builder> {
        override fun read(
            protocol: f_2
        ): StatsFilter = read(protocol, Builder())

        // Field type codes: 0 = stop, 8 = i32, 15 = list
        override fun read(
            protocol: f_2,
            builder: Builder
        ): StatsFilter {
            protocol.s()
            while (true) {
                val field = protocol.d()
                when (field.a.toInt()) {
                    0 -> {
                        protocol.t()
                        return builder.build()
                    }
                    else -> {
                        when (field.b.toInt()) {
                            1 -> {
                                when (field.a.toInt()) {
                                    15 -> {
                                        val types_list = protocol.j()
                                        // The count read here both sizes the ArrayList and bounds
                                        // the loop below.
                                        val tmp_types: MutableList<StatsSourceType> = ArrayList(types_list.b)
                                        for (i in 0 until types_list.b) {
                                            val type_: Int = protocol.g()
                                            // One unknown element, e.g. 6, throws d_2 and discards
                                            // the whole list rather than dropping that element.
                                            tmp_types += StatsSourceType.Companion.findByValue(type_) ?: throw d_2("Unexpected value for enum type StatsSourceType: " + type_)
                                        }
                                        protocol.k()
                                        builder.types(tmp_types)
                                    }
                                    else -> i_2.x0(protocol, field.a)
                                }
                            }
                            else -> i_2.x0(protocol, field.a)
                        }
                    }
                }
                protocol.e()
            }
        }

        override fun write(protocol: f_2, struct: StatsFilter) {
            protocol.K()
            if (struct.types != null) {
                protocol.w(15, 1)
                // Elements are declared as code 8 and each is written as its enum int, which read
                // takes back one int per element.
                protocol.B(8, struct.types.size)
                struct.types.forEach { protocol.z(it.value) }
                protocol.C()
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    class Builder : c<StatsFilter> {
        private var types: List<StatsSourceType>? = null

        constructor() {
        }

        constructor(source: StatsFilter) {
            this.types = source.types
        }

        fun types(types: List<StatsSourceType>?): Builder {
            // The list is stored as given, not copied.
            this.types = types
            return this
        }

        override fun build() = StatsFilter(
            types
        )

        override fun reset() {
            this.types = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<StatsFilter, Builder> = StatsFilterAdapter()
    }
}
