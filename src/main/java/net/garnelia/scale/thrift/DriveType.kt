/*
 * Maps the integers 0 to 4 to drive type constants; findByValue returns null for anything else,
 * for example 5.
 */
package net.garnelia.scale.thrift

enum class DriveType(@JvmField val value: Int) {
    UNKNOWN(0),
    SATA(1),
    SAS(2),
    VIRTUAL(3),
    SSD(4);

    companion object {
        @JvmStatic
        fun findByValue(value: Int) = when(value) {
            0 -> UNKNOWN
            1 -> SATA
            2 -> SAS
            3 -> VIRTUAL
            4 -> SSD
            else -> null
        }
    }
}
