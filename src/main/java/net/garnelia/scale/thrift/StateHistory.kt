package net.garnelia.scale.thrift

import a0.e_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2
import androidx.constraintlayout.widget.i_2

/**
 * The timestamp travels as i64 (type 10), so it is a Long, unlike the i32 fields in State.
 */
data class StateHistory(
  @JvmField val timestamp: Long?,
  @JvmField val stateName: String?
) : b_2 {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.StateHistory) return false
    if (this.timestamp != other.timestamp) return false
    if (this.stateName != other.stateName) return false
    return true
  }

  /**
   * Example: timestamp 1 and stateName null give 31 * (31 * 0 + 1) + 0 = 31.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (timestamp?.hashCode() ?: 0)
    result = 31 * result + (stateName?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String =
      "StateHistory(timestamp=${timestamp.toString()}, stateName=${stateName.toString()})"

  public override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  public class StateHistoryAdapter : a_2<net.garnelia.scale.thrift.StateHistory,
      net.garnelia.scale.thrift.StateHistory.Builder> {
    public override fun read(protocol: f_2): net.garnelia.scale.thrift.StateHistory =
        read(protocol, net.garnelia.scale.thrift.StateHistory.Builder())

    public override fun read(protocol: f_2, builder: net.garnelia.scale.thrift.StateHistory.Builder):
        net.garnelia.scale.thrift.StateHistory {protocol.s()
      // Field types: 0 = stop, 10 = i64, 11 = string
      while (true) {
        val header = protocol.d()
        if (header.a.toInt() == 0) break

        when (header.b.toInt()) {
          // A timestamp sent with any other type, such as i32, is not converted. It goes to
          // i_2.x0, and timestamp stays null on a fresh builder.
          1 -> if (header.a.toInt() == 10) {
            builder.timestamp(protocol.i())
          } else {
            i_2.x0(protocol, header.a)
          }

          2 -> if (header.a.toInt() == 11) {
            builder.stateName(protocol.r())
          } else {
            i_2.x0(protocol, header.a)
          }

          else -> i_2.x0(protocol, header.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()}

    public override fun write(protocol: f_2,
        struct: net.garnelia.scale.thrift.StateHistory): Unit {protocol.K()
      // Null fields are omitted, so a history with both fields null writes an empty struct and
      // reads back with both null.
      struct.timestamp?.run {
        protocol.w(10, 1)
        e_2.x(this, protocol)
      }
      struct.stateName?.run {
        protocol.w(11, 2)
        protocol.J(this)
        protocol.x()
      }
      protocol.y()
      protocol.L()}
  }

  public class Builder : c<net.garnelia.scale.thrift.StateHistory> {
    private var timestamp: Long? = null

    private var stateName: String? = null

    public constructor()

    public constructor(source: net.garnelia.scale.thrift.StateHistory) : this() {
      this.timestamp = source.timestamp
      this.stateName = source.stateName
    }

    public fun timestamp(timestamp: Long?): net.garnelia.scale.thrift.StateHistory.Builder =
        apply {
      this.timestamp = timestamp
    }

    public fun stateName(stateName: String?): net.garnelia.scale.thrift.StateHistory.Builder
        = apply {
      this.stateName = stateName
    }

    public override fun build(): net.garnelia.scale.thrift.StateHistory =
        net.garnelia.scale.thrift.StateHistory(timestamp, stateName)

    /**
     * Both fields revert to null, matching the no-argument constructor, so a reset builder builds
     * StateHistory(null, null).
     */
    public override fun reset() {
      this.timestamp = null
      this.stateName = null
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: a_2<net.garnelia.scale.thrift.StateHistory,
        net.garnelia.scale.thrift.StateHistory.Builder> = net.garnelia.scale.thrift.StateHistory.StateHistoryAdapter()
  }
}
