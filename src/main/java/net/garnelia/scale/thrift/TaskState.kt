/*
 * Lists five task states with fixed ints 0 to 4.
 */
package net.garnelia.scale.thrift

enum class TaskState(@JvmField val value: Int) {
    UNINITIALIZED(0),
    QUEUED(1),
    RUNNING(2),
    COMPLETE(3),
    ERROR(4);
    companion object {
        @JvmStatic
        fun findByValue(value: Int): TaskState? {
            // Any int outside 0 to 4 returns null, so callers decide how to treat an unknown
            // state.
            return when(value) {
                0 -> UNINITIALIZED
                1 -> QUEUED
                2 -> RUNNING
                3 -> COMPLETE
                4 -> ERROR
                else -> null
            }
        }
    }
}
