/*
 * Names six statistic source kinds, each fixed to an int that StatsDatum and StatsFilter write on
 * the wire.
 */
package net.garnelia.scale.thrift

enum class StatsSourceType(@JvmField val value: Int) {
    VIR_DOMAIN_CPU(0),
    VIR_DOMAIN_MEM_CURRENT(1),
    VIR_DOMAIN_MEM_SWAPPED(2),
    VIR_DOMAIN_NET(3),
    VIR_DOMAIN_STOR(4),
    VIR_DOMAIN_UPTIME(5);
    companion object {
        @JvmStatic
        fun findByValue(value: Int): StatsSourceType? {
            // Any int outside 0 to 5 gives null, which those readers turn into a ThriftException.
            return when(value) {
                0 -> VIR_DOMAIN_CPU
                1 -> VIR_DOMAIN_MEM_CURRENT
                2 -> VIR_DOMAIN_MEM_SWAPPED
                3 -> VIR_DOMAIN_NET
                4 -> VIR_DOMAIN_STOR
                5 -> VIR_DOMAIN_UPTIME
                else -> null
            }
        }
    }
}
