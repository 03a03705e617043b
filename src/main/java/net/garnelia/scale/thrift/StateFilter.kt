/*
 * Holds a filter with a single optional name and reads and writes it through a Thrifty Protocol.
 * write hands the struct to the shared ADAPTER, which emits field 1 only when name is non-null and
 * always ends with a stop marker. Reading loops over field headers until that marker and builds
 * the result from a Builder whose name starts as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class StateFilter(
  @JvmField val name: String?
) : Struct {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.StateFilter) return false
    if (this.name != other.name) return false
    return true
  }

  /**
   * With name null the hash is 0; otherwise it is 31 * 0 + name.hashCode(), which is just the
   * string's own hash.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (name?.hashCode() ?: 0)
    return result
  }

  /**
   * A null name prints as the text null, so a filter with a null name and one named with the
   * string "null" print the same, though they are not equal.
   */
  public override fun toString(): String = "StateFilter(name=${name.toString()})"

  public override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  public class StateFilterAdapter : Adapter<net.garnelia.scale.thrift.StateFilter,
      net.garnelia.scale.thrift.StateFilter.Builder> {
    /**
     * Because the Builder is fresh, a struct holding only a stop marker yields StateFilter(null).
     */
    public override fun read(protocol: Protocol): net.garnelia.scale.thrift.StateFilter =
        read(protocol, net.garnelia.scale.thrift.StateFilter.Builder())

    /**
     * Only field 1 with type 11 sets name. Any other id, or field 1 with another type, goes to
     * ProtocolUtil.skip and leaves the builder unchanged.
     */
    public override fun read(protocol: Protocol, builder: net.garnelia.scale.thrift.StateFilter.Builder):
        net.garnelia.scale.thrift.StateFilter {protocol.readStructBegin()
      // Field types: 0 = stop, 11 = string
      while (true) {
        val header = protocol.readFieldBegin()
        // The loop exits here without readFieldEnd, since the stop marker opens no field.
        if (header.typeId.toInt() == 0) break

        when (header.fieldId.toInt()) {
          1 -> if (header.typeId.toInt() == 11) {
            builder.name(protocol.readString())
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
        struct: net.garnelia.scale.thrift.StateFilter): Unit {protocol.writeStructBegin("StateFilter")
      // A null name writes nothing but the stop marker, and reading that back gives null again, so
      // null survives a round trip unchanged.
      struct.name?.run {
        protocol.writeFieldBegin("name", 1, TType.STRING)
        protocol.writeString(this)
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()}
  }

  public class Builder : StructBuilder<net.garnelia.scale.thrift.StateFilter> {
    private var name: String? = null

    public constructor()

    public constructor(source: net.garnelia.scale.thrift.StateFilter) : this() {
      this.name = source.name
    }

    public fun name(name: String?): net.garnelia.scale.thrift.StateFilter.Builder = apply {
      this.name = name
    }

    public override fun build(): net.garnelia.scale.thrift.StateFilter =
        net.garnelia.scale.thrift.StateFilter(name)

    /**
     * After reset the builder matches a new Builder.
     */
    public override fun reset() {
      this.name = null
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: Adapter<net.garnelia.scale.thrift.StateFilter,
        net.garnelia.scale.thrift.StateFilter.Builder> = net.garnelia.scale.thrift.StateFilter.StateFilterAdapter()
  }
}
