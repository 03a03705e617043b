/*
 * Describes a timeline query: a list of TimelineSource series plus three optional i64 settings,
 * sampleSize, startTime and endTime. The data class is the value, Builder assembles it and
 * TimelineFilterAdapter turns it into Thrift fields 1 to 4 and back. Writing walks the fields in
 * id order, skips null ones and closes with the stop marker. Reading loops until that marker.
 * Series elements are written and read one by one through TimelineSource.ADAPTER, so their body
 * format is set there. Numbers are passed through unchanged in both directions, with no check on
 * their range or on how startTime relates to endTime.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class TimelineFilter(
    val series: List<TimelineSource>?,
    val sampleSize: Long?,
    val startTime: Long?,
    val endTime: Long?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<TimelineFilter> {
        private var series: List<TimelineSource>? = null
        private var sampleSize: Long? = null
        private var startTime: Long? = null
        private var endTime: Long? = null

        constructor()

        /**
         * Copies all four fields, sharing the same series list reference rather than duplicating
         * its elements.
         */
        constructor(source: TimelineFilter) {
            this.series = source.series
            this.sampleSize = source.sampleSize
            this.startTime = source.startTime
            this.endTime = source.endTime
        }

        /**
         * Keeps the given list reference; a mutable list changed after this call changes the built
         * value too.
         */
        fun series(series: List<TimelineSource>?) = apply { this.series = series }

        fun sampleSize(sampleSize: Long?) = apply { this.sampleSize = sampleSize }

        fun startTime(startTime: Long?) = apply { this.startTime = startTime }

        fun endTime(endTime: Long?) = apply { this.endTime = endTime }

        /**
         * Always succeeds, since every field is nullable; for example startTime 500 with endTime
         * 100 builds without complaint.
         */
        override fun build() = TimelineFilter(
            series,
            sampleSize,
            startTime,
            endTime
        )

        /**
         * Clears all four fields so the next use of this builder starts empty.
         */
        override fun reset() {
            series = null
            sampleSize = null
            startTime = null
            endTime = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimelineFilter, Builder> = TimelineFilterAdapter()
    }

    class TimelineFilterAdapter : Adapter<TimelineFilter, Builder> {
        override fun write(protocol: Protocol, struct: TimelineFilter) {
            protocol.writeStructBegin("TimelineFilter")
            // field types: 15 list, 12 struct, 10 i64
            struct.series?.let {
                // The list header records element type 12 and the element count; two sources, for
                // example, give a header of (12, 2) followed by two nested bodies in list order.
                protocol.writeFieldBegin("series", 1, TType.LIST)
                protocol.writeListBegin(12, it.size)
                for (series_element in it) {
                    TimelineSource.ADAPTER.write(protocol, series_element)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            struct.sampleSize?.let {
                // Each i64 field is left out only when null, so a sampleSize of 0 is still written
                // and reads back as 0.
                protocol.writeFieldBegin("sampleSize", 2, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.startTime?.let {
                protocol.writeFieldBegin("startTime", 3, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            struct.endTime?.let {
                protocol.writeFieldBegin("endTime", 4, TType.I64)
                protocol.writeI64(it)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): TimelineFilter = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): TimelineFilter {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.typeId == 0.toByte() -> break
                    fieldBegin.fieldId.toInt() == 1 && fieldBegin.typeId == 15.toByte() -> {
                        // The header's count fixes how many nested TimelineSource reads follow,
                        // and list order is kept in the new list.
                        val listBegin = protocol.readListBegin()
                        val series = ArrayList<TimelineSource>(listBegin.size)
                        for (i in 0 until listBegin.size) {
                            series += TimelineSource.ADAPTER.read(protocol)
                        }
                        protocol.readListEnd()
                        // A new list is passed for each read, so the result never shares storage
                        // with a builder's earlier series.
                        builder.series(series)
                    }
                    // Ids 2 to 4 are accepted only with type 10; any other type for these ids is
                    // skipped and the builder value stays unchanged.
                    fieldBegin.fieldId.toInt() == 2 && fieldBegin.typeId == 10.toByte() -> builder.sampleSize(protocol.readI64())
                    fieldBegin.fieldId.toInt() == 3 && fieldBegin.typeId == 10.toByte() -> builder.startTime(protocol.readI64())
                    fieldBegin.fieldId.toInt() == 4 && fieldBegin.typeId == 10.toByte() -> builder.endTime(protocol.readI64())
                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
