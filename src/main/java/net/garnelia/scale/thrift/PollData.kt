package net.garnelia.scale.thrift

import java.util.ArrayList

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * All four lists are optional. A null list omits its field on write and reads back as null. An
 * empty list is written with a count of zero and reads back as an empty list, so the two stay
 * distinct.
 */
data class PollData(@JvmField val timelineData: List<TimelineData>?, @JvmField val conditionData: List<Condition>?, @JvmField val taskTagStatusData: List<TaskTagStatus>?, @JvmField val timelineRealtimeData: List<TimelineData>?) : b_2 {
    companion object {
        @JvmField
        val ADAPTER: a_2<PollData, Builder> = PollDataAdapter()
    }

    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class PollDataAdapter : a_2<PollData, Builder> {
        override fun read(protocol: f_2) = read(protocol, Builder())

        // The passed builder is not reset, so lists absent from the input keep earlier values.
        // Fields may come in any order. If an id repeats, the later list replaces the earlier one
        // rather than being appended to it.
        override fun read(protocol: f_2, builder: Builder): PollData {
            protocol.s()
            while (true) {
                val header = protocol.d()
                if (header.a == 0.toByte()) break
                when (header.b.toInt()) {
                    0x0001 -> when (header.a) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.j()
                            // The count from the list header sizes the ArrayList and bounds the
                            // loop. A negative count throws from the ArrayList constructor before
                            // any element is read.
                            val list = ArrayList<TimelineData>(listHeader.b)
                            for (i in 0 until listHeader.b) {
                                val element = TimelineData.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.k()
                            builder.timelineData(list)
                        }
                        else -> i_2.x0(protocol, header.a)
                    }
                    0x0002 -> when (header.a) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.j()
                            val list = ArrayList<Condition>(listHeader.b)
                            for (i in 0 until listHeader.b) {
                                val element = Condition.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.k()
                            builder.conditionData(list)
                        }
                        else -> i_2.x0(protocol, header.a)
                    }
                    0x0003 -> when (header.a) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.j()
                            val list = ArrayList<TaskTagStatus>(listHeader.b)
                            for (i in 0 until listHeader.b) {
                                val element = TaskTagStatus.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.k()
                            builder.taskTagStatusData(list)
                        }
                        else -> i_2.x0(protocol, header.a)
                    }
                    // Field 4 has the same element type as field 1, so only the id decides whether
                    // elements land in timelineData or timelineRealtimeData.
                    0x0004 -> when (header.a) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.j()
                            val list = ArrayList<TimelineData>(listHeader.b)
                            for (i in 0 until listHeader.b) {
                                val element = TimelineData.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.k()
                            builder.timelineRealtimeData(list)
                        }
                        else -> i_2.x0(protocol, header.a)
                    }
                    else -> i_2.x0(protocol, header.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        // Fields are written in id order 1 to 4, but the reader does not depend on that order.
        override fun write(protocol: f_2, struct: PollData) {
            protocol.K()

            if (struct.timelineData != null) {
                protocol.w(0x0F.toByte(), 0x0001)
                run {
                    // The element count is written before the elements, so it must equal the
                    // number of writes that follow. For example, three entries give a count of 3
                    // and then three TimelineData writes.
                    protocol.B(0x0C.toByte(), struct.timelineData.size)
                    for (data in struct.timelineData) {
                        TimelineData.ADAPTER.write(protocol, data)
                    }
                    protocol.C()
                }
                protocol.x()
            }
            if (struct.conditionData != null) {
                protocol.w(0x0F.toByte(), 0x0002)
                run {
                    protocol.B(0x0C.toByte(), struct.conditionData.size)
                    for (condition in struct.conditionData) {
                        Condition.ADAPTER.write(protocol, condition)
                    }
                    protocol.C()
                }
                protocol.x()
            }
            if (struct.taskTagStatusData != null) {
                protocol.w(0x0F.toByte(), 0x0003)
                run {
                    protocol.B(0x0C.toByte(), struct.taskTagStatusData.size)
                    for (status in struct.taskTagStatusData) {
                        TaskTagStatus.ADAPTER.write(protocol, status)
                    }
                    protocol.C()
                }
                protocol.x()
            }
            if (struct.timelineRealtimeData != null) {
                protocol.w(0x0F.toByte(), 0x0004)
                run {
                    protocol.B(0x0C.toByte(), struct.timelineRealtimeData.size)
                    for (data in struct.timelineRealtimeData) {
                        TimelineData.ADAPTER.write(protocol, data)
                    }
                    protocol.C()
                }
                protocol.x()
            }

            protocol.y()
            protocol.L()
        }
    }

    override fun toString() = "PollData(timelineData=$timelineData, conditionData=$conditionData, taskTagStatusData=$taskTagStatusData, timelineRealtimeData=$timelineRealtimeData)"

    class Builder() : c<PollData> {
        private var timelineData: List<TimelineData>? = null

        private var conditionData: List<Condition>? = null

        private var taskTagStatusData: List<TaskTagStatus>? = null

        private var timelineRealtimeData: List<TimelineData>? = null

        /**
         * Copies list references, not contents, so the new builder and the source share the same
         * list objects.
         */
        constructor(source: PollData) : this() {
            this.timelineData = source.timelineData
            this.conditionData = source.conditionData
            this.taskTagStatusData = source.taskTagStatusData
            this.timelineRealtimeData = source.timelineRealtimeData
        }

        fun timelineData(timelineData: List<TimelineData>?) = apply { this.timelineData = timelineData }

        fun conditionData(conditionData: List<Condition>?) = apply { this.conditionData = conditionData }

        fun taskTagStatusData(taskTagStatusData: List<TaskTagStatus>?) = apply { this.taskTagStatusData = taskTagStatusData }

        fun timelineRealtimeData(timelineRealtimeData: List<TimelineData>?) = apply { this.timelineRealtimeData = timelineRealtimeData }

        override fun build(): PollData = PollData(timelineData, conditionData, taskTagStatusData, timelineRealtimeData)

        override fun reset() {
            this.timelineData = null
            this.conditionData = null
            this.taskTagStatusData = null
            this.timelineRealtimeData = null
        }
    }
}
