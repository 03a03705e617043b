/*
 * Lists volume states, each tied to a fixed integer value from 0 to 5, and findByValue maps an
 * integer back to its state.
 */
package net.garnelia.scale.thrift

enum class VolumeState(@JvmField val `value`: Int) {
    NOT_APPLICABLE(0),
    CREATING(1),
    RESTORING(2),
    ONLINE(3),
    FAILED_RECOVERABLE(4),
    FAILED_NONRECOVERABLE(5),
    ;

    companion object {
        /**
         * Returns null for any integer outside 0 to 5 instead of throwing, so callers must handle
         * an unknown value.
         */
        @JvmStatic
        fun findByValue(`value`: Int): VolumeState? =
            when (value) {
                0 -> NOT_APPLICABLE
                1 -> CREATING
                2 -> RESTORING
                3 -> ONLINE
                4 -> FAILED_RECOVERABLE
                5 -> FAILED_NONRECOVERABLE
                else -> null
            }
    }
}
