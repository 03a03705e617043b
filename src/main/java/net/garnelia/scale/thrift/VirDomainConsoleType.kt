/*
 * Console kinds by integer code; findByValue gives null for anything but 0.
 */
package net.garnelia.scale.thrift

enum class VirDomainConsoleType(val value: Int) {
  VNC(0);

  companion object {
    @JvmStatic
    fun findByValue(value: Int) = when(value) {
      0 -> VNC
      else -> null
    }
  }
}
