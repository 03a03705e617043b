/*
 * Maps domain UI states to fixed integer codes 0 to 9 and back.
 */
package net.garnelia.scale.thrift

enum class VirDomainUIState(@JvmField val value: Int) {
    RUNNING(0),
    BLOCKED(1),
    PAUSED(2),
    SHUTDOWN(3),
    SHUTOFF(4),
    CRASHED(5),
    STARTING(6),
    PAUSING(7),
    STOPPING(8),
    MIGRATING(9);

companion object {
    @JvmStatic
    fun findByValue(id: Int): VirDomainUIState? {
        return when(id) {
            0 -> RUNNING
            1 -> BLOCKED
            2 -> PAUSED
            3 -> SHUTDOWN
            4 -> SHUTOFF
            5 -> CRASHED
            6 -> STARTING
            7 -> PAUSING
            8 -> STOPPING
            9 -> MIGRATING
            else -> null
        }
    }
  }
}
