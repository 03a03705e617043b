/*
 * Lists the metric kinds a timeline source can name, each tied to the Int stored on the wire, and
 * turns such an Int back into a constant. The TimelineSource adapter writes value and reads back
 * through findByValue, so the two must agree.
 */
package net.garnelia.scale.thrift

/**
 * Values run without gaps from 0 to 30 in declaration order. The adapter serializes value, not
 * ordinal.
 */
enum class TimelineSourceType(@JvmField val value: Int) {
    ALL_THROUGHPUT_PERCENT(0),
    ALL_THROUGHPUT(1),
    ALL_THROUGHPUT_IN_PERCENT(2),
    ALL_THROUGHPUT_IN(3),
    ALL_THROUGHPUT_OUT_PERCENT(4),
    ALL_THROUGHPUT_OUT(5),
    LAN_THROUGHPUT_PERCENT(6),
    LAN_THROUGHPUT(7),
    LAN_THROUGHPUT_IN_PERCENT(8),
    LAN_THROUGHPUT_IN(9),
    LAN_THROUGHPUT_OUT_PERCENT(10),
    LAN_THROUGHPUT_OUT(11),
    BACKPLANE_THROUGHPUT_PERCENT(12),
    BACKPLANE_THROUGHPUT(13),
    BACKPLANE_THROUGHPUT_IN_PERCENT(14),
    BACKPLANE_THROUGHPUT_IN(15),
    BACKPLANE_THROUGHPUT_OUT_PERCENT(16),
    BACKPLANE_THROUGHPUT_OUT(17),
    DISK_USAGE(18),
    IOPS(19),
    IOPS_READ(20),
    IOPS_WRITE(21),
    CPU_LOAD(22),
    MEMORY_USAGE(23),
    VM_AND_SYSTEM_MEMORY_USAGE(24),
    VM_AND_SYSTEM_MEMORY_USAGE_PERCENT(25),
    CONNECTION_COUNT(26),
    TEMPERATURE(27),
    UPTIME(28),
    DISK_USAGE_PERCENT(29),
    DISK_USAGE_PERCENT_CLUSTER(30);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): TimelineSourceType? = when (value) {
            0 -> ALL_THROUGHPUT_PERCENT
            1 -> ALL_THROUGHPUT
            2 -> ALL_THROUGHPUT_IN_PERCENT
            3 -> ALL_THROUGHPUT_IN
            4 -> ALL_THROUGHPUT_OUT_PERCENT
            5 -> ALL_THROUGHPUT_OUT
            6 -> LAN_THROUGHPUT_PERCENT
            7 -> LAN_THROUGHPUT
            8 -> LAN_THROUGHPUT_IN_PERCENT
            9 -> LAN_THROUGHPUT_IN
            10 -> LAN_THROUGHPUT_OUT_PERCENT
            11 -> LAN_THROUGHPUT_OUT
            12 -> BACKPLANE_THROUGHPUT_PERCENT
            13 -> BACKPLANE_THROUGHPUT
            14 -> BACKPLANE_THROUGHPUT_IN_PERCENT
            15 -> BACKPLANE_THROUGHPUT_IN
            16 -> BACKPLANE_THROUGHPUT_OUT_PERCENT
            17 -> BACKPLANE_THROUGHPUT_OUT
            18 -> DISK_USAGE
            19 -> IOPS
            20 -> IOPS_READ
            21 -> IOPS_WRITE
            22 -> CPU_LOAD
            23 -> MEMORY_USAGE
            24 -> VM_AND_SYSTEM_MEMORY_USAGE
            25 -> VM_AND_SYSTEM_MEMORY_USAGE_PERCENT
            26 -> CONNECTION_COUNT
            27 -> TEMPERATURE
            28 -> UPTIME
            29 -> DISK_USAGE_PERCENT
            30 -> DISK_USAGE_PERCENT_CLUSTER
            else -> null
        }
    }
}
