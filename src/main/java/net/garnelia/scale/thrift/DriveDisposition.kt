/*
 * Maps the integers 0, 1 and 2 to disposition constants; findByValue returns null for any other
 * integer.
 */
package net.garnelia.scale.thrift

enum class DriveDisposition(@JvmField val value: Int) {
    UNKNOWN(0),
    IN(1),
    OUT(2);

    companion object {
        @JvmStatic
        fun findByValue(value: Int) = when(value) {
            0 -> UNKNOWN
            1 -> IN
            2 -> OUT
            else -> null
        }
    }
}
