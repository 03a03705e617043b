/*
 * Maps snapshot type codes 0 to 2 to enum constants, and findByValue gives null for any code
 * outside that range.
 */
package net.garnelia.scale.thrift

enum class VirDomainSnapshotType(@JvmField val value: Int) {
  USER(0),
  AUTOMATED(1),
  SUPPORT(2);

  companion object {
    @JvmStatic
    fun findByValue(value: Int): VirDomainSnapshotType? {
      when (value) {
        0 -> return USER
        1 -> return AUTOMATED
        2 -> return SUPPORT
        else -> return null
      }
    }
  }
}
