/*
 * Secure port states paired with their wire integers; findByValue maps an integer back to a state
 * and returns null for anything outside 0 to 4.
 */
package net.garnelia.scale.thrift

enum class RemoteClusterConnectionSecurePortStatus(@JvmField val value: Int) {
    UNKNOWN(0),
    INITIALIZING(1),
    OPEN(2),
    CLOSED(3),
    DELETING(4);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): RemoteClusterConnectionSecurePortStatus? = when (value) {
            0 -> UNKNOWN
            1 -> INITIALIZING
            2 -> OPEN
            3 -> CLOSED
            4 -> DELETING
            else -> null
        }
    }
}
