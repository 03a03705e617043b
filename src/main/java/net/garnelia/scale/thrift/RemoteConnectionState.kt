/*
 * Two availability states with wire integers 0 and 1; findByValue returns null for any other
 * integer.
 */
package net.garnelia.scale.thrift

enum class RemoteConnectionState(@JvmField val value: Int) {
    AVAILABLE(0),
    UNAVAILABLE(1);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): RemoteConnectionState? = when (value) {
            0 -> AVAILABLE
            1 -> UNAVAILABLE
            else -> null
        }
    }
}
