package net.garnelia.scale.thrift

import a0.e_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * timestamp is id 1 (i64) and values is id 2 (a list of doubles). Either may be null, and a null
 * one is not written.
 */
data class TimelineData(
    val timestamp: Long?,
    val values: List<Double>?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<TimelineData> {
        private var timestamp: Long? = null
        private var values: List<Double>? = null

        constructor()

        /**
         * values is the same list instance as in source; it is not copied.
         */
        constructor(source: TimelineData) {
            this.timestamp = source.timestamp
            this.values = source.values
        }

        fun timestamp(timestamp: Long?) = apply { this.timestamp = timestamp }

        fun values(values: List<Double>?) = apply { this.values = values }

        override fun build() = TimelineData(
            timestamp,
            values
        )

        override fun reset() {
            timestamp = null
            values = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<TimelineData, Builder> = TimelineDataAdapter()
    }

    class TimelineDataAdapter : a_2<TimelineData, Builder> {
        override fun write(protocol: f_2, struct: TimelineData) {
            protocol.K()
            // field types: 10 i64, 15 list, 4 double
            struct.timestamp?.let {
                protocol.w(10, 1)
                e_2.x(it, protocol)
            }
            // Example: values [1.5, 2.0] gives B(4, 2), then two doubles. An empty list still
            // writes the field with count 0, so it reads back as an empty list rather than null.
            struct.values?.let {
                protocol.w(15, 2)
                protocol.B(4, it.size)
                for (value_element in it) {
                    protocol.v(value_element)
                }
                protocol.C()
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): TimelineData = read(protocol, Builder())

        override fun read(protocol: f_2, builder: Builder): TimelineData {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()
                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.a == 0.toByte() -> break
                    fieldBegin.b.toInt() == 1 && fieldBegin.a == 10.toByte() -> builder.timestamp(protocol.i())
                    fieldBegin.b.toInt() == 2 && fieldBegin.a == 15.toByte() -> {
                        val listBegin = protocol.j()
                        // The capacity comes from the count in the input. A negative count makes
                        // the ArrayList constructor throw IllegalArgumentException.
                        val values = ArrayList<Double>(listBegin.b)
                        for (i in 0 until listBegin.b) {
                            values += protocol.c()
                        }
                        protocol.k()
                        builder.values(values)
                    }
                    else -> androidx.constraintlayout.widget.i_2.x0(protocol, fieldBegin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }
}
