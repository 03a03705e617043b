/*
 * Names the UDP and TCP syslog transports with fixed ints; findByValue maps 0 or 1 back and gives
 * null for any other int.
 */
package net.garnelia.scale.thrift

enum class SyslogProtocol(@JvmField val value: Int) {
    SYSLOG_PROTOCOL_UDP(0),
    SYSLOG_PROTOCOL_TCP(1);
    companion object {
        @JvmStatic
        fun findByValue(value: Int): SyslogProtocol? {
            return when(value) {
                0 -> SYSLOG_PROTOCOL_UDP
                1 -> SYSLOG_PROTOCOL_TCP
                else -> null
            }
        }
    }
}
