package net.garnelia.scale.thrift

import a0.e_2
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is optional. A null field is omitted on write and stays null on read unless the
 * builder passed to read already set it.
 */
data class State(
  @JvmField val id: Int?,
  @JvmField val name: String?,
  @JvmField val internalState: Int?,
  @JvmField val internalStateDescription: String?,
  @JvmField val regions: List<Int>?
) : b_2 {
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
   * With all fields null the result is 0. Regions compare by element order: [1, 2] gives 994 and
   * [2, 1] gives 1024, and the two are not equal.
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

  public override fun write(protocol: f_2) {
    ADAPTER.write(protocol, this)
  }

  public class StateAdapter : a_2<net.garnelia.scale.thrift.State,
      net.garnelia.scale.thrift.State.Builder> {
    public override fun read(protocol: f_2): net.garnelia.scale.thrift.State =
        read(protocol, net.garnelia.scale.thrift.State.Builder())

    public override fun read(protocol: f_2, builder: net.garnelia.scale.thrift.State.Builder):
        net.garnelia.scale.thrift.State {protocol.s()
      // Field types: 0 = stop, 8 = i32, 11 = string, 15 = list
      while (true) {
        val header = protocol.d()
        if (header.a.toInt() == 0) break

        when (header.b.toInt()) {
          1 -> if (header.a.toInt() == 8) {
            builder.id(protocol.g())
          } else {
            i_2.x0(protocol, header.a)
          }

          2 -> if (header.a.toInt() == 11) {
            builder.name(protocol.r())
          } else {
            i_2.x0(protocol, header.a)
          }

          3 -> if (header.a.toInt() == 8) {
            builder.internalState(protocol.g())
          } else {
            i_2.x0(protocol, header.a)
          }

          4 -> if (header.a.toInt() == 11) {
            builder.internalStateDescription(protocol.r())
          } else {
            i_2.x0(protocol, header.a)
          }

          // The list is sized from the header count before any element is read, so a negative
          // count makes ArrayList throw IllegalArgumentException. Each element is read with
          // protocol.g(), the same call used for fields 1 and 3.
          5 -> if (header.a.toInt() == 15) {
            val listHeader = protocol.j()
            val list = ArrayList<Int>(listHeader.b)
            repeat(listHeader.b) {
              list.add(protocol.g())
            }
            protocol.k()
            builder.regions(list)
          } else {
            i_2.x0(protocol, header.a)
          }

          else -> i_2.x0(protocol, header.a)
        }
        protocol.e()
      }
      protocol.t()
      return builder.build()}

    public override fun write(protocol: f_2, struct: net.garnelia.scale.thrift.State):
        Unit {protocol.K()
      struct.id?.run {
        protocol.w(8, 1)
        e_2.w(this, protocol)
      }
      struct.name?.run {
        protocol.w(11, 2)
        protocol.J(this)
        protocol.x()
      }
      struct.internalState?.run {
        protocol.w(8, 3)
        e_2.w(this, protocol)
      }
      struct.internalStateDescription?.run {
        protocol.w(11, 4)
        protocol.J(this)
        protocol.x()
      }
      // An empty list still writes field 5 with count 0 and reads back as an empty list. Null
      // regions write nothing and read back as null.
      struct.regions?.run {
        protocol.w(15, 5)
        // 8 marks the elements as i32, the same type code written for fields 1 and 3.
        protocol.B(8, size)
        this.forEach {
          protocol.z(it)
        }
        protocol.C()
        protocol.x()
      }
      protocol.y()
      protocol.L()}
  }

  public class Builder : c<net.garnelia.scale.thrift.State> {
    private var id: Int? = null

    private var name: String? = null

    private var internalState: Int? = null

    private var internalStateDescription: String? = null

    private var regions: List<Int>? = null

    public constructor()

    /**
     * The new builder shares the source's regions list instance rather than a copy.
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

    public fun regions(regions: List<Int>?): net.garnelia.scale.thrift.State.Builder =
        apply {
      this.regions = regions
    }

    public override fun build(): net.garnelia.scale.thrift.State = net.garnelia.scale.thrift.State(id, name, internalState, internalStateDescription, regions)

    public override fun reset() {
      this.id = null
      this.name = null
      this.internalState = null
      this.internalStateDescription = null
      this.regions = null
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: a_2<net.garnelia.scale.thrift.State, net.garnelia.scale.thrift.State.Builder> = net.garnelia.scale.thrift.State.StateAdapter()
  }
}
