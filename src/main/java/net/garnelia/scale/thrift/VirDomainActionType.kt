/*
 * Gives each action a fixed Int used on the wire, and findByValue reverses that mapping, returning
 * null for any number outside 0 to 6.
 */
package net.garnelia.scale.thrift

enum class VirDomainActionType(@JvmField val value: Int) {
    START(0),
    SHUTDOWN(1),
    STOP(2),
    PAUSE(3),
    REBOOT(4),
    RESET(5),
    LIVEMIGRATE(6);

    companion object {
        @JvmStatic
        fun findByValue(value: Int): VirDomainActionType? = when (value) {
            0 -> START
            1 -> SHUTDOWN
            2 -> STOP
            3 -> PAUSE
            4 -> REBOOT
            5 -> RESET
            6 -> LIVEMIGRATE
            else -> null
        }
    }
}
