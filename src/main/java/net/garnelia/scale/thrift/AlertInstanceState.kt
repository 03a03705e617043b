/*
 * Gives each state a fixed i32 code from 0 to 3; findByValue reverses the mapping and returns null
 * for any other code.
 */
package net.garnelia.scale.thrift

enum class AlertInstanceState(@JvmField val value: Int) {
    QUEUED(0),
    SENT(1),
    ABANDONED(2),
    SEND_ERROR(3);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): AlertInstanceState? = when (value) {
            0 -> QUEUED
            1 -> SENT
            2 -> ABANDONED
            3 -> SEND_ERROR
            else -> null
        }
    }
}
