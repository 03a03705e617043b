/*
 * Maps agent states to the integer codes 0 to 2; findByValue turns any other code into null.
 */
package net.garnelia.scale.thrift

enum class GuestAgentState(@JvmField val value: Int) {
    UNKNOWN(0),
    UNAVAILABLE(1),
    AVAILABLE(2);

    companion object {
        @JvmStatic
        fun findByValue(value: Int) = when(value) {
            0 -> UNKNOWN
            1 -> UNAVAILABLE
            2 -> AVAILABLE
            else -> null
        }
    }
}
