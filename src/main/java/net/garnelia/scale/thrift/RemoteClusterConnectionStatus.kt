/*
 * Connection states paired with their wire integers 0 to 5; findByValue returns the matching
 * state, or null for any other integer, such as 6 or -1.
 */
package net.garnelia.scale.thrift

enum class RemoteClusterConnectionStatus(@JvmField val value: Int) {
    UNKNOWN(0),
    INITIALIZING(1),
    ESTABLISHED(2),
    DISCONNECTED(3),
    DELETING(4),
    UPDATING(5);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): RemoteClusterConnectionStatus? = when (value) {
            0 -> UNKNOWN
            1 -> INITIALIZING
            2 -> ESTABLISHED
            3 -> DISCONNECTED
            4 -> DELETING
            5 -> UPDATING
            else -> null
        }
    }
}
