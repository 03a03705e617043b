/*
 * Maps share protocol constants to their i32 wire values, and findByValue returns null for any
 * other int.
 */
package net.garnelia.scale.thrift

public enum class ShareProtocol(
  @JvmField public val `value`: Int
) {
  ANY(0),
  CIFS(1),
  NFS(2);

  public companion object {
    @JvmStatic
    public fun findByValue(`value`: Int): ShareProtocol? = when (`value`) {
      0 -> ANY
      1 -> CIFS
      2 -> NFS
      else -> null
    }
  }
}
