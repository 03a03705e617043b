package net.garnelia.scale.thrift

import a0.e_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * series is id 1 (a list of TimelineSource structs). sampleSize, startTime and endTime are i64
 * fields 2, 3 and 4. Nothing here checks that startTime precedes endTime or that sampleSize is
 * positive.
 */
data class TimelineFilter(
    val series: List<TimelineSource>?,
    val sampleSize: Long?,
    val startTime: Long?,
    val endTime: Long?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<TimelineFilter> {
        private var series: List<TimelineSource>? = null
        private var sampleSize: Long? = null
        private var startTime: Long? = null
        private var endTime: Long? = null

        constructor()

        constructor(source: TimelineFilter) {
            // The builder holds the same series list as source.
            this.series = source.series
            this.sampleSize = source.sampleSize
            this.startTime = source.startTime
            this.endTime = source.endTime
        }

        fun series(series: List<TimelineSource>?) = apply { this.series = series }

        fun sampleSize(sampleSize: Long?) = apply { this.sampleSize = sampleSize }

        fun startTime(startTime: Long?) = apply { this.startTime = startTime }

        fun endTime(endTime: Long?) = apply { this.endTime = endTime }

        override fun build() = TimelineFilter(
            series,
            sampleSize,
            startTime,
            endTime
        )

        override fun reset() {
            series = null
            sampleSize = null
            startTime = null
            endTime = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<TimelineFilter, Builder> = TimelineFilterAdapter()
    }

    class TimelineFilterAdapter : a_2<TimelineFilter, Builder> {
        override fun write(protocol: f_2, struct: TimelineFilter) {
            protocol.K()
            // field types: 15 list, 12 struct, 10 i64
            struct.series?.let {
                protocol.w(15, 1)
                // The count goes out before the elements, so the loop must write exactly it.size
                // structs. For example, three sources give B(12, 3) followed by three nested
                // writes.
                protocol.B(12, it.size)
                for (series_element in it) {
                    TimelineSource.ADAPTER.write(protocol, series_element)
                }
                protocol.C()
                protocol.x()
            }
            struct.sampleSize?.let {
                protocol.w(10, 2)
                e_2.x(it, protocol)
            }
            struct.startTime?.let {
                protocol.w(10, 3)
                e_2.x(it, protocol)
            }
            struct.endTime?.let {
                protocol.w(10, 4)
                e_2.x(it, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): TimelineFilter = read(protocol, Builder())

        override fun read(protocol: f_2, builder: Builder): TimelineFilter {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()
                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.a == 0.toByte() -> break
                    // Only a list-typed field 1 is read as series. Any other type under id 1 is
                    // skipped.
                    fieldBegin.b.toInt() == 1 && fieldBegin.a == 15.toByte() -> {
                        val listBegin = protocol.j()
                        // The count from the input presizes the list, and a negative count throws
                        // IllegalArgumentException. Each element is read by
                        // TimelineSource.ADAPTER, so an exception there ends the whole read.
                        val series = ArrayList<TimelineSource>(listBegin.b)
                        for (i in 0 until listBegin.b) {
                            series += TimelineSource.ADAPTER.read(protocol)
                        }
                        protocol.k()
                        builder.series(series)
                    }
                    fieldBegin.b.toInt() == 2 && fieldBegin.a == 10.toByte() -> builder.sampleSize(protocol.i())
                    fieldBegin.b.toInt() == 3 && fieldBegin.a == 10.toByte() -> builder.startTime(protocol.i())
                    fieldBegin.b.toInt() == 4 && fieldBegin.a == 10.toByte() -> builder.endTime(protocol.i())
                    else -> androidx.constraintlayout.widget.i_2.x0(protocol, fieldBegin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }
    }
}
