/*
 * Bundles four optional lists and converts them to and from Thrift through the shared ADAPTER.
 * Each list is one of the Thrift fields 1 to 4 with the list type. Every element is read or
 * written by its element type's own ADAPTER, so this code only frames the lists. read fills a
 * Builder field by field until the stop marker and builds once at the end, while write emits only
 * the non-null lists in id order. Fields 1 and 4 hold the same element type and are told apart
 * only by field id.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.util.ArrayList


data class PollData(@JvmField val timelineData: List<TimelineData>?, @JvmField val conditionData: List<Condition>?, @JvmField val taskTagStatusData: List<TaskTagStatus>?, @JvmField val timelineRealtimeData: List<TimelineData>?) : Struct {
    companion object {
        @JvmField
        val ADAPTER: Adapter<PollData, Builder> = PollDataAdapter()
    }

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class PollDataAdapter : Adapter<PollData, Builder> {
        override fun read(protocol: Protocol) = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): PollData {
            protocol.readStructBegin()
            while (true) {
                val header = protocol.readFieldBegin()
                if (header.typeId == 0.toByte()) break
                // Unknown field ids, and known ids with a non-list type, go to ProtocolUtil.skip,
                // which consumes their bytes so that the next header lines up.
                when (header.fieldId.toInt()) {
                    0x0001 -> when (header.typeId) {
                        // 0x0F is the Thrift list type. The list header gives the element count,
                        // and exactly that many TimelineData structs are read; for example, a
                        // header of size 3 reads elements 0, 1 and 2 before readListEnd.
                        0x0F.toByte() -> {
                            val listHeader = protocol.readListBegin()
                            // The list is sized from the header, so it does not need to grow while
                            // it fills.
                            val list = ArrayList<TimelineData>(listHeader.size)
                            for (i in 0 until listHeader.size) {
                                val element = TimelineData.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.readListEnd()
                            // An empty list arrives as a header of size 0 and is stored as an
                            // empty list, not as null, so it stays distinct from an omitted field.
                            builder.timelineData(list)
                        }
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    0x0002 -> when (header.typeId) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.readListBegin()
                            val list = ArrayList<Condition>(listHeader.size)
                            for (i in 0 until listHeader.size) {
                                val element = Condition.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.readListEnd()
                            builder.conditionData(list)
                        }
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    0x0003 -> when (header.typeId) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.readListBegin()
                            val list = ArrayList<TaskTagStatus>(listHeader.size)
                            for (i in 0 until listHeader.size) {
                                val element = TaskTagStatus.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.readListEnd()
                            builder.taskTagStatusData(list)
                        }
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    // Field 4 decodes exactly like field 1 but fills the realtime list, so
                    // swapping the ids here would swap the two timeline lists.
                    0x0004 -> when (header.typeId) {
                        0x0F.toByte() -> {
                            val listHeader = protocol.readListBegin()
                            val list = ArrayList<TimelineData>(listHeader.size)
                            for (i in 0 until listHeader.size) {
                                val element = TimelineData.ADAPTER.read(protocol)
                                list.add(element)
                            }
                            protocol.readListEnd()
                            builder.timelineRealtimeData(list)
                        }
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, header.typeId)
                }
                // readFieldEnd runs after every handled or skipped field, but never after the stop
                // header.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(protocol: Protocol, struct: PollData) {
            protocol.writeStructBegin("PollData")

            // A null list writes no bytes at all for field 1, so reading yields null for it, while
            // an empty list still writes its header.
            if (struct.timelineData != null) {
                protocol.writeFieldBegin("timelineData", 1, TType.LIST)
                run {
                    // 0x0C is the Thrift struct type, recorded as the element type. The size must
                    // equal the number of elements written next, because a reader loops exactly
                    // that many times.
                    protocol.writeListBegin(0x0C.toByte(), struct.timelineData.size)
                    for (data in struct.timelineData) {
                        TimelineData.ADAPTER.write(protocol, data)
                    }
                    protocol.writeListEnd()
                }
                protocol.writeFieldEnd()
            }
            if (struct.conditionData != null) {
                protocol.writeFieldBegin("conditionData", 2, TType.LIST)
                run {
                    protocol.writeListBegin(0x0C.toByte(), struct.conditionData.size)
                    for (condition in struct.conditionData) {
                        Condition.ADAPTER.write(protocol, condition)
                    }
                    protocol.writeListEnd()
                }
                protocol.writeFieldEnd()
            }
            if (struct.taskTagStatusData != null) {
                protocol.writeFieldBegin("taskTagStatusData", 3, TType.LIST)
                run {
                    protocol.writeListBegin(0x0C.toByte(), struct.taskTagStatusData.size)
                    for (status in struct.taskTagStatusData) {
                        TaskTagStatus.ADAPTER.write(protocol, status)
                    }
                    protocol.writeListEnd()
                }
                protocol.writeFieldEnd()
            }
            if (struct.timelineRealtimeData != null) {
                protocol.writeFieldBegin("timelineRealtimeData", 4, TType.LIST)
                run {
                    protocol.writeListBegin(0x0C.toByte(), struct.timelineRealtimeData.size)
                    for (data in struct.timelineRealtimeData) {
                        TimelineData.ADAPTER.write(protocol, data)
                    }
                    protocol.writeListEnd()
                }
                protocol.writeFieldEnd()
            }

            // The stop marker ends the struct even when all four lists are null.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString() = "PollData(timelineData=$timelineData, conditionData=$conditionData, taskTagStatusData=$taskTagStatusData, timelineRealtimeData=$timelineRealtimeData)"

    class Builder() : StructBuilder<PollData> {
        private var timelineData: List<TimelineData>? = null

        private var conditionData: List<Condition>? = null

        private var taskTagStatusData: List<TaskTagStatus>? = null

        private var timelineRealtimeData: List<TimelineData>? = null

        /**
         * The builder takes the source's list references as they are; this constructor makes no
         * copies.
         */
        constructor(source: PollData) : this() {
            this.timelineData = source.timelineData
            this.conditionData = source.conditionData
            this.taskTagStatusData = source.taskTagStatusData
            this.timelineRealtimeData = source.timelineRealtimeData
        }

        /**
         * Setters return the builder for chaining. read calls one of them for each list field it
         * decodes, so a repeated field id replaces the earlier list.
         */
        fun timelineData(timelineData: List<TimelineData>?) = apply { this.timelineData = timelineData }

        fun conditionData(conditionData: List<Condition>?) = apply { this.conditionData = conditionData }

        fun taskTagStatusData(taskTagStatusData: List<TaskTagStatus>?) = apply { this.taskTagStatusData = taskTagStatusData }

        fun timelineRealtimeData(timelineRealtimeData: List<TimelineData>?) = apply { this.timelineRealtimeData = timelineRealtimeData }

        override fun build(): PollData = PollData(timelineData, conditionData, taskTagStatusData, timelineRealtimeData)

        /**
         * Sets all four lists back to null, so the next read starts with nothing left over from an
         * earlier one.
         */
        override fun reset() {
            this.timelineData = null
            this.conditionData = null
            this.taskTagStatusData = null
            this.timelineRealtimeData = null
        }
    }
}
