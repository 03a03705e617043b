/*
 * Maps each transport kind to a fixed integer, and findByValue turns an integer back, giving null
 * for unknown codes.
 */
package net.garnelia.scale.thrift

enum class AlertTransport(@JvmField val value: Int) {
    SYSLOG(0),
    EMAIL(1);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): AlertTransport? = when (value) {
            0 -> AlertTransport.SYSLOG
            1 -> AlertTransport.EMAIL
            else -> null
        }
    }
}
