package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

data class TaskFilter(
    val taskID: String?,
    val taskTag: String?
) : b_2 {
    /**
     * Gives e.g. TaskFilter(taskID=null, taskTag=nightly); a null field prints as null.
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

    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class TaskFilterAdapter : a_2<TaskFilter, Builder> {
        override fun read(
            protocol: f_2
        ): TaskFilter = read(protocol, Builder())

        // Field type codes: 0 = stop, 11 = string
        override fun read(
            protocol: f_2,
            builder: Builder
        ): TaskFilter {
            protocol.s()
            // Reading stops only at type code 0; a repeated id keeps the last string read.
            while (true) {
                val field = protocol.d()
                when (field.a.toInt()) {
                    0 -> {
                        protocol.t()
                        return builder.build()
                    }
                    else -> {
                        // Id 1 fills taskID and id 2 fills taskTag, both only under code 11. Other
                        // ids or codes go to i_2.x0.
                        when (field.b.toInt()) {
                            1 -> {
                                when (field.a.toInt()) {
                                    11 -> {
                                        builder.taskID(protocol.r())
                                    }
                                    else -> i_2.x0(protocol, field.a)
                                }
                            }
                            2 -> {
                                when (field.a.toInt()) {
                                    11 -> {
                                        builder.taskTag(protocol.r())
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

        override fun write(protocol: f_2, struct: TaskFilter) {
            protocol.K()
            // Only null is left out. An empty string is still written under code 11 and reads back
            // as empty, not null.
            if (struct.taskID != null) {
                protocol.w(11, 1)
                protocol.J(struct.taskID)
                protocol.x()
            }
            if (struct.taskTag != null) {
                protocol.w(11, 2)
                protocol.J(struct.taskTag)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    class Builder : c<TaskFilter> {
        private var taskID: String? = null

        private var taskTag: String? = null
        constructor() {
        }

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

        override fun build() = TaskFilter(
            taskID,
            taskTag
        )

        /**
         * Clears both strings so a reused builder starts from an all-null filter.
         */
        override fun reset() {
            this.taskID = null
            this.taskTag = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<TaskFilter, Builder> = TaskFilterAdapter()
    }
}
