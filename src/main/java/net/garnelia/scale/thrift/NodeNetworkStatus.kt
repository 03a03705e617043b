/*
 * Maps the integers 0, 1 and 2 to three enum constants, and findByValue turns any other integer
 * into null.
 */
package net.garnelia.scale.thrift

enum class NodeNetworkStatus(@JvmField val value: Int) {
    ONLINE(0),
    OFFLINE(1),
    UNKNOWN(2);

    companion object {
        @JvmStatic
        fun findByValue(value: Int) = when (value) {
            0 -> ONLINE
            1 -> OFFLINE
            2 -> UNKNOWN
            else -> null
        }
    }
}
