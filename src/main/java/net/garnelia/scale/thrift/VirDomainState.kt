/*
 * Maps domain state codes 0 through 5 to enum constants. findByValue turns a received integer back
 * into its constant and yields null for an unknown code such as 6.
 */
package net.garnelia.scale.thrift

enum class VirDomainState(@JvmField val value: Int) {
  RUNNING(0),
  BLOCKED(1),
  PAUSED(2),
  SHUTDOWN(3),
  SHUTOFF(4),
  CRASHED(5);

  companion object {
    @JvmStatic
    fun findByValue(value: Int): VirDomainState? {
      when (value) {
        0 -> return RUNNING
        1 -> return BLOCKED
        2 -> return PAUSED
        3 -> return SHUTDOWN
        4 -> return SHUTOFF
        5 -> return CRASHED
        else -> return null
      }
    }
  }
}
