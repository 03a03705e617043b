/*
 * Carries a state record of id, name, internal state, its description and a list of region ints,
 * and serializes it through a Thrifty Protocol. The shared ADAPTER writes each non-null field in
 * order of ids 1 to 5, followed by a stop marker. It reads by looping over field headers until
 * that stop marker. Fields with an unknown id or a mismatched type are skipped, so the read still
 * stops at the right place in the stream. A fresh Builder starts with every field null, so any
 * field missing from the stream stays null in the built State.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class State(
  @JvmField val id: Int?,
  @JvmField val name: String?,
  @JvmField val internalState: Int?,
  @JvmField val internalStateDescription: String?,
  @JvmField val regions: List<Int>?
) : Struct {
  /**
   * regions is compared with List equality, so two lists holding the same ints in the same order
   * are equal even when they are different instances.
   */
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is net.garnelia.scale.thrift.State) return false
    if (this.id != other.id) return false
    if (this.name != other.name) return false
    if (this.internalState != other.internalState) return false
    if (this.internalStateDescription != other.internalStateDescription) return false
    if (this.regions != other.regions) return false
    return true
  }

  /**
   * With only id set to 5, the hash is 5 * 31^4 = 4617605, because each later null field
   * multiplies the result by 31 and adds 0.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + (id?.hashCode() ?: 0)
    result = 31 * result + (name?.hashCode() ?: 0)
    result = 31 * result + (internalState?.hashCode() ?: 0)
    result = 31 * result + (internalStateDescription?.hashCode() ?: 0)
    result = 31 * result + (regions?.hashCode() ?: 0)
    return result
  }

  public override fun toString(): String =
      """State(id=${id.toString()}, name=${name.toString()}, internalState=${internalState.toString()}, internalStateDescription=${internalStateDescription.toString()}, regions=${regions.toString()})"""

  public override fun write(protocol: Protocol) {
    ADAPTER.write(protocol, this)
  }

  public class StateAdapter : Adapter<net.garnelia.scale.thrift.State,
      net.garnelia.scale.thrift.State.Builder> {
    public override fun read(protocol: Protocol): net.garnelia.scale.thrift.State =
        read(protocol, net.garnelia.scale.thrift.State.Builder())

    /**
     * Fields already set on a passed-in builder stay set unless the stream overwrites them, and a
     * field id that appears twice keeps the last value read.
     */
    public override fun read(protocol: Protocol, builder: net.garnelia.scale.thrift.State.Builder):
        net.garnelia.scale.thrift.State {protocol.readStructBegin()
      // Field types: 0 = stop, 8 = i32, 11 = string, 15 = list
      while (true) {
        val header = protocol.readFieldBegin()
        if (header.typeId.toInt() == 0) break

        when (header.fieldId.toInt()) {
          1 -> if (header.typeId.toInt() == 8) {
            builder.id(protocol.readI32())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          2 -> if (header.typeId.toInt() == 11) {
            builder.name(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          3 -> if (header.typeId.toInt() == 8) {
            builder.internalState(protocol.readI32())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          4 -> if (header.typeId.toInt() == 11) {
            builder.internalStateDescription(protocol.readString())
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          // The list is sized from the header count before any element is read, so a negative
          // count makes ArrayList throw IllegalArgumentException. Each element is read with
          // protocol.readI32(), the same call used for fields 1 and 3.
          5 -> if (header.typeId.toInt() == 15) {
            val listHeader = protocol.readListBegin()
            val list = ArrayList<Int>(listHeader.size)
            repeat(listHeader.size) {
              list.add(protocol.readI32())
            }
            // readListEnd follows the last element so the protocol closes the list before
            // readFieldEnd closes the field.
            protocol.readListEnd()
            // The built State holds this ArrayList directly as its regions.
            builder.regions(list)
          } else {
            ProtocolUtil.skip(protocol, header.typeId)
          }

          else -> ProtocolUtil.skip(protocol, header.typeId)
        }
        protocol.readFieldEnd()
      }
      protocol.readStructEnd()
      return builder.build()}

    public override fun write(protocol: Protocol, struct: net.garnelia.scale.thrift.State):
        Unit {protocol.writeStructBegin("State")
      struct.id?.run {
        protocol.writeFieldBegin("id", 1, TType.I32)
        protocol.writeI32(this)
        protocol.writeFieldEnd()
      }
      struct.name?.run {
        protocol.writeFieldBegin("name", 2, TType.STRING)
        protocol.writeString(this)
        protocol.writeFieldEnd()
      }
      struct.internalState?.run {
        protocol.writeFieldBegin("internalState", 3, TType.I32)
        protocol.writeI32(this)
        protocol.writeFieldEnd()
      }
      struct.internalStateDescription?.run {
        protocol.writeFieldBegin("internalStateDescription", 4, TType.STRING)
        protocol.writeString(this)
        protocol.writeFieldEnd()
      }
      // The list header carries element type 8 and the current size, followed by each element. An
      // empty list still writes field 5 with size 0, and it reads back as an empty list, not as
      // null.
      struct.regions?.run {
        protocol.writeFieldBegin("regions", 5, TType.LIST)
        protocol.writeListBegin(8, size)
        this.forEach {
          protocol.writeI32(it)
        }
        protocol.writeListEnd()
        protocol.writeFieldEnd()
      }
      protocol.writeFieldStop()
      protocol.writeStructEnd()}
  }

  public class Builder : StructBuilder<net.garnelia.scale.thrift.State> {
    private var id: Int? = null

    private var name: String? = null

    private var internalState: Int? = null

    private var internalStateDescription: String? = null

    private var regions: List<Int>? = null

    public constructor()

    /**
     * Copies the source's references, so the new builder shares the same regions list instance as
     * the source State.
     */
    public constructor(source: net.garnelia.scale.thrift.State) : this() {
      this.id = source.id
      this.name = source.name
      this.internalState = source.internalState
      this.internalStateDescription = source.internalStateDescription
      this.regions = source.regions
    }

    public fun id(id: Int?): net.garnelia.scale.thrift.State.Builder = apply {
      this.id = id
    }

    public fun name(name: String?): net.garnelia.scale.thrift.State.Builder = apply {
      this.name = name
    }

    public fun internalState(internalState: Int?): net.garnelia.scale.thrift.State.Builder =
        apply {
      this.internalState = internalState
    }

    public fun internalStateDescription(internalStateDescription: String?):
        net.garnelia.scale.thrift.State.Builder = apply {
      this.internalStateDescription = internalStateDescription
    }

    /**
     * Stores the given list as it is, so later changes to a mutable list passed here show up in
     * the built State.
     */
    public fun regions(regions: List<Int>?): net.garnelia.scale.thrift.State.Builder =
        apply {
      this.regions = regions
    }

    public override fun build(): net.garnelia.scale.thrift.State = net.garnelia.scale.thrift.State(id, name, internalState, internalStateDescription, regions)

    /**
     * Returns every field to null, the same state as a new Builder.
     */
    public override fun reset() {
      this.id = null
      this.name = null
      this.internalState = null
      this.internalStateDescription = null
      this.regions = null
    }
  }

  /**
   * The adapter has no fields, so this single instance serves all reads and writes.
   */
  public companion object {
    @JvmField
    public val ADAPTER: Adapter<net.garnelia.scale.thrift.State, net.garnelia.scale.thrift.State.Builder> = net.garnelia.scale.thrift.State.StateAdapter()
  }
}
