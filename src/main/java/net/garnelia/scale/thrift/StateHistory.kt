/*
 * Records one history entry, a 64-bit timestamp paired with a state name, and moves it to and from
 * a Thrifty Protocol. The shared ADAPTER writes timestamp as field 1 of type i64 and stateName as
 * field 2 of type string, leaving out any null field, and then writes the stop marker. Its read
 * loop takes field headers until the stop type, fills a Builder with recognized fields and skips
 * the rest, and build then produces the entry. Both fields start as null in a new Builder and
 * after reset, so a missing field reads back as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class StateHistory(
  @JvmField val timestamp: Long?,
  @JvmField val stateName: String?
) : Struct {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.StateHistory) return false
    if (this.timestamp != other.timestamp) return false
    if (this.stateName != other.stateName) return false
    return true
  }

  /**
   * Long.hashCode folds the high and low 32 bits together, so timestamp 1 with a null stateName
   * hashes to 31 * (31 * 0 + 1) + 0 = 31.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (timestamp?.hashCode() ?: 0)
    result = 31 * result + (stateName?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String =
      "StateHistory(timestamp=${timestamp.toString()}, stateName=${stateName.toString()})"

  public override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  public class StateHistoryAdapter : Adapter<net.garnelia.scale.thrift.StateHistory,
      net.garnelia.scale.thrift.StateHistory.Builder> {
    public override fun read(protocol: Protocol): net.garnelia.scale.thrift.StateHistory =
        read(protocol, net.garnelia.scale.thrift.StateHistory.Builder())

    /**
     * A builder passed in keeps its earlier timestamp or stateName when the stream lacks that
     * field.
     */
    public override fun read(protocol: Protocol, builder: net.garnelia.scale.thrift.StateHistory.Builder):
        net.garnelia.scale.thrift.StateHistory {protocol.readStructBegin()
      // Field types: 0 = stop, 10 = i64, 11 = string
      while (true) {
        val header = protocol.readFieldBegin()
        if (header.typeId.toInt() == 0) break

        when (header.fieldId.toInt()) {
          // A timestamp sent with any other type, such as i32, is not converted. It goes to
          // ProtocolUtil.skip, and timestamp stays null on a fresh builder.
          1 -> if (header.typeId.toInt() == 10) {
            builder.timestamp(protocol.readI64())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          2 -> if (header.typeId.toInt() == 11) {
            builder.stateName(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          else -> ProtocolUtil.skip(protocol, header.typeId)
        }
        // readFieldEnd runs after every handled or skipped field, which keeps the reader aligned
        // for the next header.
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()}

    public override fun write(protocol: Protocol,
        struct: net.garnelia.scale.thrift.StateHistory): Unit {protocol.writeStructBegin("StateHistory")
      // A timestamp of 0 is non-null and is written; only null leaves field 1 out.
      struct.timestamp?.run {
        protocol.writeFieldBegin("timestamp", 1, TType.I64)
        protocol.writeI64(this)
        protocol.writeFieldEnd()
      }
      struct.stateName?.run {
        protocol.writeFieldBegin("stateName", 2, TType.STRING)
        protocol.writeString(this)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()}
  }

  public class Builder : StructBuilder<net.garnelia.scale.thrift.StateHistory> {
    private var timestamp: Long? = null

    private var stateName: String? = null

    public constructor()

    /**
     * Copies both fields so the builder can change one and build a new entry, while the immutable
     * source stays as it was.
     */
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

    public override fun reset() {
      this.timestamp = null
      this.stateName = null
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: Adapter<net.garnelia.scale.thrift.StateHistory,
        net.garnelia.scale.thrift.StateHistory.Builder> = net.garnelia.scale.thrift.StateHistory.StateHistoryAdapter()
  }
}
