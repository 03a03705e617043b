/*
 * Holds a share filter made of an optional name and a protocol, and moves it to and from a Thrifty
 * Protocol stream. Writing goes from write through the shared ADAPTER, which emits each non-null
 * field in id order and ends with a stop marker. Reading runs the adapter's loop, which feeds
 * recognized fields into a Builder and calls build once the stop marker arrives. The protocol
 * defaults to ANY in the constructor, in a fresh Builder and after reset, so a stream without
 * field 2 reads back as ANY.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class ShareFilter(
  @JvmField val name: String?,
  @JvmField val protocol: net.garnelia.scale.thrift.ShareProtocol? = net.garnelia.scale.thrift.ShareProtocol.ANY
) : Struct {
  /**
   * Two filters are equal only when both name and protocol match, and null matches only null.
   */
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.ShareFilter) return false
    if (this.name != other.name) return false
    if (this.protocol != other.protocol) return false
    return true
  }

  /**
   * Folds the fields with the multiplier 31 and counts a null field as 0, so with both fields null
   * the result is 31 * (31 * 0 + 0) + 0 = 0.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (name?.hashCode() ?: 0)
    result = 31 * result + (protocol?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String =
      "ShareFilter(name=${name.toString()}, protocol=${protocol.toString()})"

  public override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  public class ShareFilterAdapter : Adapter<net.garnelia.scale.thrift.ShareFilter,
      net.garnelia.scale.thrift.ShareFilter.Builder> {
    /**
     * Starts from a fresh Builder, so fields missing from the stream end as a null name and an ANY
     * protocol.
     */
    public override fun read(protocol: Protocol): net.garnelia.scale.thrift.ShareFilter =
        read(protocol, net.garnelia.scale.thrift.ShareFilter.Builder())

    /**
     * A builder passed in keeps any value the stream does not set, so a reused builder should be
     * reset first, or an earlier name carries over.
     */
    public override fun read(protocol: Protocol, builder: net.garnelia.scale.thrift.ShareFilter.Builder):
        net.garnelia.scale.thrift.ShareFilter {protocol.readStructBegin()
      // Field types: 0 = stop, 8 = i32, 11 = string
      while (true) {
        val header = protocol.readFieldBegin()
        // The stop type ends the loop before readFieldEnd, because a stop marker opens no field
        // that would need closing.
        if (header.typeId.toInt() == 0) break

        when (header.fieldId.toInt()) {
          1 -> if (header.typeId.toInt() == 11) {
            builder.name(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          // An i32 outside 0..2, such as 3, aborts the whole read with ThriftException instead of falling back
          // to ANY.
          2 -> if (header.typeId.toInt() == 8) {
            val value = protocol.readI32()
            builder.protocol(net.garnelia.scale.thrift.ShareProtocol.findByValue(value)
                ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type ShareProtocol: $value"))
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          else -> ProtocolUtil.skip(protocol, header.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()}

    public override fun write(protocol: Protocol,
        struct: net.garnelia.scale.thrift.ShareFilter): Unit {protocol.writeStructBegin("ShareFilter")
      // A null name writes no field 1, and a fresh reader turns that back into null.
      struct.name?.run {
        protocol.writeFieldBegin("name", 1, TType.STRING)
        protocol.writeString(this)
        protocol.writeFieldEnd()
      }
      // A null protocol writes no field 2, and a fresh reader then yields ANY, so null does not
      // survive a write and read round trip.
      struct.protocol?.run {
        protocol.writeFieldBegin("protocol", 2, TType.I32)
        protocol.writeI32(this.value)
        protocol.writeFieldEnd()
      }
      // The stop marker is what ends the read loop on the receiving side.
      protocol.writeFieldStop()
      protocol.writeStructEnd()}
  }

  public class Builder : StructBuilder<net.garnelia.scale.thrift.ShareFilter> {
    private var name: String? = null

    private var protocol: net.garnelia.scale.thrift.ShareProtocol? =
        net.garnelia.scale.thrift.ShareProtocol.ANY

    public constructor()

    public constructor(source: net.garnelia.scale.thrift.ShareFilter) : this() {
      this.name = source.name
      this.protocol = source.protocol
    }

    public fun name(name: String?): net.garnelia.scale.thrift.ShareFilter.Builder = apply {
      this.name = name
    }

    public fun protocol(protocol: net.garnelia.scale.thrift.ShareProtocol?): net.garnelia.scale.thrift.ShareFilter.Builder
        = apply {
      this.protocol = protocol
    }

    public override fun build(): net.garnelia.scale.thrift.ShareFilter =
        net.garnelia.scale.thrift.ShareFilter(name, protocol)

    public override fun reset() {
      this.name = null
      this.protocol = net.garnelia.scale.thrift.ShareProtocol.ANY
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: Adapter<net.garnelia.scale.thrift.ShareFilter,
        net.garnelia.scale.thrift.ShareFilter.Builder> = net.garnelia.scale.thrift.ShareFilter.ShareFilterAdapter()
  }
}
