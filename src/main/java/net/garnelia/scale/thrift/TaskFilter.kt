/*
 * Holds an optional task id and task tag and converts them to and from a Thrift protocol stream.
 * write hands the instance to the shared ADAPTER, which writes each non-null string as field 1 or
 * 2, then a stop field. read fills a Builder until that stop and returns what it builds. Builder
 * setters chain, and reset clears both strings for reuse.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * A null string is left out and reads back as null. An empty string is still written and reads
 * back empty.
 */
data class TaskFilter(
    val taskID: String?,
    val taskTag: String?
) : Struct {
    /**
     * For example, taskID a1 and taskTag null gives TaskFilter(taskID=a1, taskTag=null), because
     * append writes a null String as the text null.
     */
    override fun toString(): String = StringBuilder()
        .append("TaskFilter(")
        .append("taskID=")
        .append(taskID)
        .append(", ")
        .append("taskTag=")
        .append(taskTag)
        .append(")")
        .toString()

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class TaskFilterAdapter : Adapter<TaskFilter, Builder> {
        // Starting from a fresh Builder, a field missing from the stream stays null.
        override fun read(
            protocol: Protocol
        ): TaskFilter = read(protocol, Builder())

        // Field type codes: 0 = stop, 11 = string
        override fun read(
            protocol: Protocol,
            builder: Builder
        ): TaskFilter {
            protocol.readStructBegin()
            // Leaves only through the return on type code 0. A protocol exception propagates with
            // the builder partly filled.
            while (true) {
                val field = protocol.readFieldBegin()
                when (field.typeId.toInt()) {
                    0 -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> {
                        // Id 1 fills taskID and id 2 fills taskTag, both only under code 11. Other
                        // ids or codes go to ProtocolUtil.skip.
                        when (field.fieldId.toInt()) {
                            1 -> {
                                when (field.typeId.toInt()) {
                                    11 -> {
                                        builder.taskID(protocol.readString())
                                    }
                                    else -> ProtocolUtil.skip(protocol, field.typeId)
                                }
                            }
                            2 -> {
                                when (field.typeId.toInt()) {
                                    11 -> {
                                        builder.taskTag(protocol.readString())
                                    }
                                    else -> ProtocolUtil.skip(protocol, field.typeId)
                                }
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                }
                protocol.readFieldEnd()
            }
        }

        // For example, taskID null and taskTag nightly writes only field 2, then the stop marker
        // the reader waits for.
        override fun write(protocol: Protocol, struct: TaskFilter) {
            protocol.writeStructBegin("TaskFilter")
            if (struct.taskID != null) {
                protocol.writeFieldBegin("taskID", 1, TType.STRING)
                protocol.writeString(struct.taskID)
                protocol.writeFieldEnd()
            }
            if (struct.taskTag != null) {
                protocol.writeFieldBegin("taskTag", 2, TType.STRING)
                protocol.writeString(struct.taskTag)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    class Builder : StructBuilder<TaskFilter> {
        private var taskID: String? = null

        private var taskTag: String? = null
        constructor() {
        }

        /**
         * Copies both strings from an existing instance so one can be changed before build.
         */
        constructor(source: TaskFilter) {
            this.taskID = source.taskID
            this.taskTag = source.taskTag
        }

        fun taskID(taskID: String?): Builder {
            this.taskID = taskID
            return this
        }

        fun taskTag(taskTag: String?): Builder {
            this.taskTag = taskTag
            return this
        }

        /**
         * Nothing is required, so a builder with nothing set gives two nulls.
         */
        override fun build() = TaskFilter(
            taskID,
            taskTag
        )

        override fun reset() {
            this.taskID = null
            this.taskTag = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TaskFilter, Builder> = TaskFilterAdapter()
    }
}
