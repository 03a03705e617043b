/*
 * Maps the integer snapshot state codes 0 and 1 to enum constants; findByValue returns null for
 * any other code.
 */
package net.garnelia.scale.thrift

enum class VirDomainSnapshotState(@JvmField val value: Int) {
  CREATED(0),
  DELETING(1);

  companion object {
    @JvmStatic
    fun findByValue(value: Int): VirDomainSnapshotState? {
      when (value) {
        0 -> return CREATED
        1 -> return DELETING
        else -> return null
      }
    }
  }
}
