/*
 * Maps the integers 0 to 3 to four enum constants in declaration order, and findByValue returns
 * null for any other integer, which callers must handle.
 */
package net.garnelia.scale.thrift

enum class PollDataInclude(@JvmField val value: Int) {
    TIMELINE(0),
    CONDITIONS(1),
    TASKTAGSTATUS(2),
    REALTIMEDATA(3);

    companion object {
        @JvmStatic
        fun findByValue(value: Int) = when (value) {
            0 -> TIMELINE
            1 -> CONDITIONS
            2 -> TASKTAGSTATUS
            3 -> REALTIMEDATA
            else -> null
        }
    }
}
