/*
 * Maps eight severity levels to the integer codes 0 to 7, and findByValue turns a code back into
 * its level or returns null when it is out of range.
 */
package net.garnelia.scale.thrift

enum class SeverityLevel(@JvmField val value: Int) {
  EMERGENCY(0),
  ALERT(1),
  CRITICAL(2),
  ERROR(3),
  WARNING(4),
  NOTICE(5),
  INFO(6),
  DEBUG(7);

  companion object {
    @JvmStatic
    fun findByValue(value: Int): SeverityLevel? = when (value) {
      0 -> EMERGENCY
      1 -> ALERT
      2 -> CRITICAL
      3 -> ERROR
      4 -> WARNING
      5 -> NOTICE
      6 -> INFO
      7 -> DEBUG
      else -> null
    }
  }
}
