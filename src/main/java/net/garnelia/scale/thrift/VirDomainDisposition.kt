/*
 * Domain run states by integer code; findByValue returns null for codes outside 0 to 2.
 */
package net.garnelia.scale.thrift

enum class VirDomainDisposition(val value: Int) {
  SHUTOFF(0),
  RUNNING(1),
  PAUSED(2);

  companion object {
    @JvmStatic
    fun findByValue(value: Int) = when(value) {
      0 -> SHUTOFF
      1 -> RUNNING
      2 -> PAUSED
      else -> null
    }
  }
}
